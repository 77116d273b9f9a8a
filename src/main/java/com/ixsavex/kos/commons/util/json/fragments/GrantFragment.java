/*
 * Maps the kos.grant section to an authority and a list of named grants.
 */
package com.ixsavex.kos.commons.util.json.fragments;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
/**
 * Represents part of the KOS descriptor JSON. It takes the
 * kos.grant property and expects authority and grants fields within.
 *
 */
public class GrantFragment implements KosDescriptorFragment {

    public static final String PATH = "kos.grant";

    @Getter
    @Setter
    private String authority;

    @Getter
    @Setter
    private List<Grant> grants;

    public static class Grant {

        @Getter
        @Setter
        private String name;

        @Getter
        @Setter
        private String startDate;

        @Getter
        @Setter
        private String endDate;
    }


}
