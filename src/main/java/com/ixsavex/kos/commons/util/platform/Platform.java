/*
 * The machine this JVM runs on: its OS name, type, architecture, root path and binary file
 * extension, and the apps installed for the current user.
 */
package com.ixsavex.kos.commons.util.platform;

import java.io.File;

import lombok.Getter;

@Getter
public class Platform {

    public enum Type {
        LINUX,
        MAC,
        WINDOWS
    }

    private final String osName = System.getProperty("os.name");
    private final String arch = System.getProperty("os.arch");
    private final Type type = osName.startsWith("Windows") ? Type.WINDOWS : osName.startsWith("Mac") ? Type.MAC : Type.LINUX;

    /**
     * The root of the file system, such as "/" or "C:\".
     */
    public String getRootPath() {
        return File.listRoots()[0].getPath();
    }

    /**
     * ".exe" on Windows, empty elsewhere.
     */
    public String getBinExt() {
        return type == Type.WINDOWS ? ".exe" : "";
    }

    public PlatformApp getApp(final String name) {
        return new PlatformApp(this, name);
    }
}
