/*
 * Holds the values bound from the kos.app section of a descriptor; isValid only reports whether
 * the two required fields are set, leaving callers to act on the result.
 */
package com.ixsavex.kos.commons.util.json.fragments;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
/**
 * Represents part of the KOS descriptor JSON specific to APPs. It takes the
 * kos.app property and expects appId and appClass fields within.
 *
 */
public class AppInfoFragment implements KosDescriptorFragment {

    public static final String PATH = "kos.app";

    private static final String DEFAULT_CLASSES_DIR = "classes";

    private static final String DEFAULT_LIB_DIR = "lib";

    @Getter
    @Setter
    private String appId;

    @Getter
    @Setter
    private int apiVersion;

    @Getter
    @Setter
    private String appClass;

    /**
     * Starts at classes, like libDir at lib, and keeps that value unless a setter replaces it.
     */
    @Getter
    @Setter
    private String classesDir = DEFAULT_CLASSES_DIR;

    @Getter
    @Setter
    private String libDir = DEFAULT_LIB_DIR;

    @Getter
    @Setter
    private String appDataDir;

    @Getter
    @Setter
    private List<String> sdkClassPrefixes;

    @Getter
    @Setter
    private String localDevId;

    @JsonIgnore
    public boolean isValid() {
        // Every check runs, so each missing field is logged; with only appClass null, one error is
        // logged and false is returned.
        boolean res = true;
        if (appId == null) {
            log.error("Missing appId");
            res = false;
        }

        if (appClass == null) {
            log.error("Missing appClass");
            res = false;
        }
        return res;
    }
}
