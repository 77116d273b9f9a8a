/*
 * Reads the localization object nested under kos: a default locale plus named namespaces, each
 * mapping locales to strings and to fallback locale lists.
 */
package com.ixsavex.kos.commons.util.json.fragments;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * POJO to represent localization info in descriptor.json files
 */
public class LocalizationFragment implements KosDescriptorFragment {

    /**
     * PATH is kos itself, so localization is a field of that object.
     */
    public static final String PATH = "kos";

    @Setter
    @Getter
    private Localization localization;

    @Data
    public static class Localization {
        private Map<String, Namespace> namespaces;
        private String defaultLocale;
    }

    @Data
    public static class Namespace {
        private Map<String, String> locales;
        private Map<String, List<String>> fallbackLocales;
    }
}
