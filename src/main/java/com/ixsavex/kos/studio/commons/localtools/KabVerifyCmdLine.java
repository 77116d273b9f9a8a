/*
 * Starts KabFileVerifier: prints whether a KAB's signature is valid; an invalid one fails.
 */
package com.ixsavex.kos.studio.commons.localtools;

import java.io.IOException;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;

/**
 * Runs KabFileVerifier on one file and turns a false result into a thrown failure rather than a
 * printed one.
 */
public class KabVerifyCmdLine extends BaseCmdLine {

    public KabVerifyCmdLine() {
        super("kab-verify", "1.0.0");
    }

    @Override
    protected Opt[] getOpts() {
        return new Opt[] {
                Opt.builder().shortOpt("f").longOpt("file").argName("file").desc("the KAB file to verify").build(),
        };
    }

    @Override
    @SneakyThrows
    protected void processCmdLine(CommandLine cmdLine) {
        // No verification runs when processOptions returns false.
        if (!processOptions(cmdLine)) {
            return;
        }
        KabFileVerifier.Settings settings = new KabFileVerifier.Settings();
        settings.setKabFileName(cmdLine.getOptionValue("f"));
        // The boolean from verify becomes an IOException, which SneakyThrows passes out
        // undeclared. The "valid" line is reached only when verify returns true.
        if (!new KabFileVerifier(settings).verify()) {
            throw new IOException("The digital signature of '" + settings.getKabFileName() + "' is NOT valid");
        }
        println("The digital signature of '" + settings.getKabFileName() + "' is valid");
    }

    public static void main(String[] args) {
        new KabVerifyCmdLine().go(args);
    }
}
