/*
 * Starts KabFileExtractor: extracts a KAB's entries into the working directory.
 */
package com.ixsavex.kos.studio.commons.localtools;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;

/**
 * Fills KabFileExtractor.Settings from two options and runs the extraction.
 */
public class KabExtractCmdLine extends BaseCmdLine {

    public KabExtractCmdLine() {
        super("kab-extract", "1.0.0");
    }

    @Override
    protected Opt[] getOpts() {
        return new Opt[] {
                Opt.builder().shortOpt("f").longOpt("file").argName("file").desc("the KAB file to extract").build(),
                Opt.builder().shortOpt("u").longOpt("public-key").argName("file").desc("a public key (X.509 DER) that decrypts encrypted entries").required(false).build(),
        };
    }

    @Override
    @SneakyThrows
    protected void processCmdLine(CommandLine cmdLine) {
        // A false result from processOptions skips the extraction entirely.
        if (!processOptions(cmdLine)) {
            return;
        }
        KabFileExtractor.Settings settings = new KabFileExtractor.Settings();
        settings.setKabFileName(cmdLine.getOptionValue("f"));
        // Without -u the public key file name is null, so the extractor is handed no key.
        settings.setPublicKeyFileName(cmdLine.getOptionValue("u"));
        // SneakyThrows lets checked exceptions from extract leave processCmdLine undeclared.
        new KabFileExtractor(settings).extract();
    }

    public static void main(String[] args) {
        new KabExtractCmdLine().go(args);
    }
}
