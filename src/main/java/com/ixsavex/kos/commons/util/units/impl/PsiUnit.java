/*
 * Declares the psi pressure unit with a fixed factor; the no-argument form uses alias psi with def
 * set to true.
 */
package com.ixsavex.kos.commons.util.units.impl;

import com.ixsavex.kos.commons.util.units.Unit;

public class PsiUnit extends Unit {

    public PsiUnit() {
        this("psi", true);
    }
    public PsiUnit(String alias, boolean def) {
        super("pressure", "psi", alias,def, 14.503773773, 0.0, 0);
    }
}
