/*
 * Carries name, details, group and version from kos.softwareInfo; setters come from Lombok while
 * the getters are written out and return the fields as stored, null when never set.
 */
package com.ixsavex.kos.commons.util.json.fragments;

import lombok.Setter;

public class SoftwareInfoFragment implements KosDescriptorFragment {

    public static final String PATH = "kos.softwareInfo";

    @Setter
    private String name;

    @Setter
    private String details;

    @Setter
    private String group;

    @Setter
    private String version;

    public String getName() {
        return name;
    }

    public String getDetails() {
        return details;
    }

    public String getGroup() {
        return group;
    }

    public String getVersion() {
        return version;
    }
}
