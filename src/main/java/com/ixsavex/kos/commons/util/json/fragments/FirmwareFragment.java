/*
 * Maps the kos.firmware section to a list of entries, each naming a board type and revisions,
 * firmware type, version and file path; entries stays null until set.
 */
package com.ixsavex.kos.commons.util.json.fragments;

import java.util.List;

import lombok.Data;
import lombok.Getter;
import lombok.Setter;

public class FirmwareFragment implements KosDescriptorFragment {

    public static final String PATH = "kos.firmware";


    @Data
    public static class FirmwareEntry {
        private String boardType;
        private List<String> boardRevisions;
        private String firmwareType;
        private String version;
        private String filePath;
    }

    @Setter
    @Getter
    private List<FirmwareEntry> entries;
}
