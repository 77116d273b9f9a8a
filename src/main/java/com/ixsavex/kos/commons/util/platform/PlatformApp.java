/*
 * An app of the current user on a platform. Both its install and data roots are the app's folder
 * in the user's home (~/<name>); user.home is read on each call.
 */
package com.ixsavex.kos.commons.util.platform;

import java.io.File;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class PlatformApp {
    private final Platform platform;
    private final String name;

    public String getInstallRoot() {
        return getDataRoot();
    }

    public String getDataRoot() {
        return new File(System.getProperty("user.home"), name).getPath();
    }
}
