/*
 * Holds an API key's identity, creation and last-connect times, version and suspension time, with
 * a derived suspended flag.
 */
package com.ixsavex.studio.commons.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ApiKey {
    private String id;
    private String name;
    private long suspendTime;
    private long createTime;
    private long lastConnectTime;
    private int version;
    
    @JsonIgnore
    public boolean isSuspended() {
        return suspendTime > 0;
    }
}
