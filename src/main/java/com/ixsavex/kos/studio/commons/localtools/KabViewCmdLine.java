/*
 * Starts KabFileViewer: prints a KAB's header fields and entry list.
 */
package com.ixsavex.kos.studio.commons.localtools;

import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;

/**
 * Fills KabFileViewer.Settings from the options and prints whatever view returns.
 */
public class KabViewCmdLine extends BaseCmdLine {

    public KabViewCmdLine() {
        super("kab-view", "1.0.0");
    }

    @Override
    protected Opt[] getOpts() {
        return new Opt[] {
                Opt.builder().shortOpt("f").longOpt("file").argName("file").desc("the KAB file to view").build(),
                Opt.builder().shortOpt("c").longOpt("certpath").desc("also show the cert path").required(false).build(),
        };
    }

    @Override
    @SneakyThrows
    protected void processCmdLine(CommandLine cmdLine) {
        if (!processOptions(cmdLine)) {
            return;
        }
        KabFileViewer.Settings settings = new KabFileViewer.Settings();
        settings.setKabFileName(cmdLine.getOptionValue("f"));
        // -c takes no argument; hasOption turns its presence alone into the cert-path display
        // flag.
        settings.setDisplayCertPath(cmdLine.hasOption("c"));
        // view builds the report and outputToConsole prints it; nothing is printed if view throws.
        outputToConsole(new KabFileViewer(settings).view());
    }

    public static void main(String[] args) {
        new KabViewCmdLine().go(args);
    }
}
