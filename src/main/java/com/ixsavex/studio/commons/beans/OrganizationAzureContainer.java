/*
 * Lists per-organization containers. Each constant holds only a name postfix, not a full name,
 * which callers read through getContainerNamePostfix().
 */
package com.ixsavex.studio.commons.beans;

import lombok.Getter;

@Getter
public enum OrganizationAzureContainer {
    /**
     * This is the only constant whose postfix is the empty string.
     */
    DEFAULT_ARTIFACT_STORE(""),
    DEFAULT_MARKET_ARTIFACT_STORE("default-market-repo"),
    RELEASES("releases"),
    SHARED_KABS("shared-kabs");
    
    private final String containerNamePostfix;
    OrganizationAzureContainer(final String containerNamePostfix) {
        this.containerNamePostfix = containerNamePostfix;
    }
}
