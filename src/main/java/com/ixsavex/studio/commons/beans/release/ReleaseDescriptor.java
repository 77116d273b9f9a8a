/*
 * Top-level release description: a version that defaults to "0.0.0" when unset, raw JSON options
 * and a list of artifacts.
 */
package com.ixsavex.studio.commons.beans.release;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReleaseDescriptor {
    private String version = "0.0.0";
    private JsonNode options;
    private List<ReleaseArtifact> artifacts;
}
