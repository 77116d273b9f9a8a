/*
 * Links an id to a server user id, together with an admin flag and a creation time.
 */
package com.ixsavex.studio.commons.beans;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SimpleOrgUser {
    private String id;
    private String serverUserId;
    private boolean admin;
    private long createTime;
}
