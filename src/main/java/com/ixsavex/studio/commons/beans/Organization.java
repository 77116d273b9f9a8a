/*
 * Holds an organization's id, name, authority, notes, creation time and suspension time, and
 * exposes a derived suspended flag.
 */
package com.ixsavex.studio.commons.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Organization {
    private String id;
    private String name;
    private String authority;
    private String notes;
    private long createTime;
    private long suspendTime;
    
    @JsonIgnore
    public boolean isSuspended() {
        return suspendTime > 0;
    }
}
