/*
 * Receives the Pause when its reason set becomes non-empty.
 */
package com.ixsavex.kos.commons.util;

public interface PauseListener extends BasePauseListener {

    void onPause(Pause pause);
}
