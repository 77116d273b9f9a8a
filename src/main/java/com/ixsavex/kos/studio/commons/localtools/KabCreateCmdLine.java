/*
 * Starts KabFileCreator: creates a KAB from a directory or a zip, signed with a keyset.
 */
package com.ixsavex.kos.studio.commons.localtools;

import java.util.Objects;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;

/**
 * Translates parsed command-line options one for one into KabFileCreator.Settings, then runs the
 * creator. The options only fill in settings; the creator does the building and signing.
 */
public class KabCreateCmdLine extends BaseCmdLine {

    public KabCreateCmdLine() {
        super("kab-create", "1.0.0");
    }

    @Override
    protected Opt[] getOpts() {
        return new Opt[] {
                Opt.builder().shortOpt("o").longOpt("output").argName("file").desc("the KAB file to create").build(),
                Opt.builder().shortOpt("t").longOpt("type").argName("type").desc("the KAB type, such as kos.app").build(),
                Opt.builder().shortOpt("g").longOpt("tag").argName("tag").desc("the KAB tag").required(false).build(),
                Opt.builder().shortOpt("n").longOpt("name").argName("name").desc("the KAB name").required(false).build(),
                Opt.builder().shortOpt("v").longOpt("version").argName("version").desc("the KAB version, 1.0 if not given").required(false).build(),
                Opt.builder().shortOpt("k").longOpt("keyset").argName("file").desc("the signing keyset, the default keyset if not given").required(false).build(),
                Opt.builder().shortOpt("p").longOpt("private-key").argName("file").desc("a private key (PKCS#8 DER) that turns on encryption").required(false).build(),
                Opt.builder().shortOpt("d").longOpt("dir").argName("dir").desc("the directory to put in the KAB").required(false).build(),
                Opt.builder().shortOpt("z").longOpt("zip").argName("file").desc("the zip file to put in the KAB, when no directory is given").required(false).build(),
        };
    }

    @Override
    @SneakyThrows
    protected void processCmdLine(CommandLine cmdLine) {
        // When processOptions returns false, nothing is built and no file is created.
        if (!processOptions(cmdLine)) {
            return;
        }
        KabFileCreator.Settings settings = new KabFileCreator.Settings();
        settings.setKabFileName(cmdLine.getOptionValue("o"));
        settings.setKabType(cmdLine.getOptionValue("t"));
        settings.setKabTag(cmdLine.getOptionValue("g"));
        settings.setKabName(cmdLine.getOptionValue("n"));
        // The fallback is read from a freshly constructed Settings, so without -v the version
        // stays whatever Settings starts with.
        settings.setKabVersion(cmdLine.getOptionValue("v", settings.getKabVersion()));
        // Objects.toString with a null default keeps the name null when there is no default keyset
        // file. Otherwise it uses that file's string form. An explicit -k always wins.
        settings.setKeySetFileName(cmdLine.getOptionValue("k", Objects.toString(getDefaultKeysetFile(), null)));
        // getOptionValue returns null for an absent option, so the private key, dir and zip
        // settings each stay null unless given.
        settings.setPrivateKeyFileName(cmdLine.getOptionValue("p"));
        settings.setDirectoryPath(cmdLine.getOptionValue("d"));
        settings.setZipFileName(cmdLine.getOptionValue("z"));
        // create runs before the message, so "Created" prints only when it returns normally.
        // SneakyThrows lets its checked exceptions leave this method undeclared.
        new KabFileCreator(settings).create();
        println("Created " + settings.getKabFileName());
    }

    public static void main(String[] args) {
        new KabCreateCmdLine().go(args);
    }
}
