/*
 * Holds a user's identity, email, acceptance id, timestamps and version, and derives a suspended
 * flag from suspendTime.
 */
package com.ixsavex.studio.commons.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class User {
    private String id;
    private String name;
    private String email;
    private int acceptanceId;
    private long suspendTime;
    private long createTime;
    private long lastConnectTime;
    private int version;
    
    @JsonIgnore
    public boolean isSuspended() {
        return suspendTime > 0;
    }
}
