/*
 * Enumerates fixed, application-wide container names. Each constant stores its name, which callers
 * read through the Lombok-generated getContainerName().
 */
package com.ixsavex.studio.commons.beans;

import lombok.Getter;

@Getter
public enum GlobalAzureContainer {
    PROD_KEYSETS("prod-keysets"),
    LOGS("studio-logs"),
    DATABASES("studio-databases"),
    SETTINGS("studio-settings");
    
    private final String containerName;
    GlobalAzureContainer(final String name) {
        this.containerName = name;
    }
}
