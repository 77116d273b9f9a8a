/*
 * Starts KeySetBuilder: packs a private key and a cert path into a keyset file signed with a
 * keyset.
 */
package com.ixsavex.kos.studio.commons.localtools;

import java.util.Objects;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;

/**
 * Fills KeySetBuilder.Settings from four options and builds the keyset file.
 */
public class KeySetBuildCmdLine extends BaseCmdLine {

    public KeySetBuildCmdLine() {
        super("keyset-build", "1.0.0");
    }

    @Override
    protected Opt[] getOpts() {
        return new Opt[] {
                Opt.builder().shortOpt("o").longOpt("output").argName("file").desc("the keyset file to create").build(),
                Opt.builder().shortOpt("c").longOpt("cert").argName("file").desc("the certificate path (DER or PEM, leaf first)").build(),
                Opt.builder().shortOpt("p").longOpt("private-key").argName("file").desc("the private key (PKCS#8 DER)").build(),
                Opt.builder().shortOpt("k").longOpt("keyset").argName("file").desc("the signing keyset, the default keyset if not given").required(false).build(),
        };
    }

    @Override
    @SneakyThrows
    protected void processCmdLine(CommandLine cmdLine) {
        // When processOptions returns false, no settings are filled and no file is written.
        if (!processOptions(cmdLine)) {
            return;
        }
        KeySetBuilder.Settings settings = new KeySetBuilder.Settings();
        settings.setOutFileName(cmdLine.getOptionValue("o"));
        settings.setCertificateFileName(cmdLine.getOptionValue("c"));
        settings.setPrivateKeyFileName(cmdLine.getOptionValue("p"));
        // Without -k the default keyset file is used; when that is null too, the keyset file name
        // stays null.
        settings.setKeySetFileName(cmdLine.getOptionValue("k", Objects.toString(getDefaultKeysetFile(), null)));
        // build runs before the message, so "Created" prints only after it returns normally. Its
        // checked exceptions pass out undeclared through SneakyThrows.
        new KeySetBuilder(settings).build();
        println("Created " + settings.getOutFileName());
    }

    public static void main(String[] args) {
        new KeySetBuildCmdLine().go(args);
    }
}
