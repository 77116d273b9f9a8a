/*
 * Describes one command-line option; instances built with the builder default to a required String
 * argument.
 */
package com.ixsavex.kos.studio.commons.localtools;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@Builder
@NoArgsConstructor
public class Opt {

    private String shortOpt;
    private String longOpt;
    private String desc;
    private String argName;
    @Builder.Default
    private Class<?> argType = String.class;
    @Builder.Default
    private boolean required = true;

    /**
     * An option takes an argument only when argName is set, whatever argType holds.
     */
    public boolean hasArg() {
        return argName != null;
    }
}
