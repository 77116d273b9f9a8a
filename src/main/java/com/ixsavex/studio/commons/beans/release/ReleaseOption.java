/*
 * Describes one release option with its grouping, parent, key, alternative keys and expression
 * strings for enabling, disabling and forcing checked or unchecked state.
 */
package com.ixsavex.studio.commons.beans.release;

import java.util.List;

import lombok.Data;

@Data
public class ReleaseOption {
    private String name;
    private String desc;
    private List<String> groups;
    private String parent;
    private String key;
    private String enableExp;
    private String disableExp;
    private String forceCheckExp;
    private String forceUncheckExp;
    private List<String> altKeys;
}
