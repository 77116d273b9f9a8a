package com.ixsavex.kos.commons.util.json.fragments;

/**
 * Represents a top level descriptor parent element.
 */
public interface KosDescriptorFragment {
}
