/*
 * Describes one release artifact by name, version, market flag, selector, section and option keys.
 * Lombok @Data adds equality and toString.
 */
package com.ixsavex.studio.commons.beans.release;

import java.util.List;

import lombok.Data;

@Data
public class ReleaseArtifact {
    private boolean market;
    private String name;
    private String version;
    private String selector;
    private String section;
    private List<String> optionKeys;
}
