package com.ixsavex.kos.commons.util;

public interface ResumeListener extends BasePauseListener {
    void onResume(Pause pause);
}
