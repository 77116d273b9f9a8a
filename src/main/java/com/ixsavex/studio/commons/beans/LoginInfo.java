/*
 * Bundles a User, an Organization, a SimpleOrgUser and a minimum acceptance id into one mutable
 * object.
 */
package com.ixsavex.studio.commons.beans;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class LoginInfo {
    private int minAcceptanceId;
    private SimpleOrgUser orgUser;
    private User user;
    private Organization org;
}
