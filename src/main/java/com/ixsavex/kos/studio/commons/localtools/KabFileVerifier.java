/*
 * Checks a KAB file's digital signature. verify() opens the file and calls verifySignature; it
 * returns true if no IOException occurs, otherwise it logs the error and returns false.
 */
package com.ixsavex.kos.studio.commons.localtools;

import com.ixsavex.kos.commons.kab.KabFile;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
public class KabFileVerifier {


    private final Settings settings;

    public boolean verify() {
        try {
            // A null name throws NullPointerException, which this method does not catch. It
            // propagates instead of producing false.
            Objects.requireNonNull(settings.getKabFileName(), "The kab filename must be specified");
            File file = new File(settings.getKabFileName());
            KabFile kabFile = new KabFile(file);
            // Only IOException is turned into false. Any runtime exception from here propagates to
            // the caller.
            kabFile.verifySignature();
            return true;
        } catch (IOException ex) {
            log.error("The digital signature of '{}' is NOT valid.", settings.getKabFileName(), ex);
            return false;
        }
    }

    @Data
    public static class Settings {
        private String kabFileName;
    }
}
