/*
 * Runs a command-line tool in a fixed order. goWithEx removes a hidden debug argument, builds the
 * commons-cli options (help, then the subclass's Opt list, then prop-file), parses the rest with
 * DefaultParser and hands the result to the abstract processCmdLine. processOptions is not called
 * here, so a subclass must call it: it prints help and returns false when there are no options or
 * -h is given, rejects missing required Opts, then loads the defaults. Until that point, the path
 * manager, organization, properties and default getters return null. go wraps the whole run and
 * ends the JVM with status 1 on any exception.
 */
package com.ixsavex.kos.studio.commons.localtools;

import com.ixsavex.kos.commons.logging.Log;
import com.ixsavex.kos.commons.util.CmdLineArgs;
import com.ixsavex.kos.commons.util.misc.StringUtil;
import com.ixsavex.studio.commons.beans.Organization;
import com.ixsavex.studio.commons.paths.StudioPathMgr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.MissingOptionException;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public abstract class BaseCmdLine {

    /**
     * Same key strings that CmdLineDefaults reads from the tools properties file.
     */
    public static final String PROP_APIKEY = "apikey";

    public static final String PROP_KEYSET = "keyset";

    /**
     * Removed by processHiddenArgs before parsing, so it never appears in the options or the help
     * page.
     */
    private static final String DEBUG_OPTION ="debug";

    public static final String OPT_HELP = "h";
    public static final String OPT_PROP_FILE = "prop-file";

    public static final String DEFAULT_STUDIO_SERVER_URI = "https://studio.example";

    private final @Getter String programName;
    private final @Getter String versionNumber;

    /**
     * These five fields are set only by processDefaults, after processOptions has validated the
     * command line.
     */
    private @Getter StudioPathMgr pathMgr;
    private @Getter Organization organization;
    private @Getter Properties properties;
    private @Getter File defaultKeysetFile;
    private @Getter String defaultApiKey;

    private final @Getter Options options = new Options();

    protected BaseCmdLine(final String programName, final String versionNumber) {
        this.programName = programName;
        this.versionNumber = versionNumber;

        System.setProperty("kos.logDir", ".");

        // Logging starts disabled; only the hidden debug argument turns it on.
        enableLogging(false);
    }

    /**
     * Read by both buildOptions and processOptions, so an override should return the same Opts
     * each time.
     */
    protected Opt[] getOpts() {
        return new Opt[0];
    }

    protected void buildOptions() {

        Option option = null;

        option = Option.builder()
                .option(OPT_HELP)
                .longOpt("help")
                .desc("show this help page")
                .build();
        addOption(option);

        // Required-ness is not set on the Option itself, so commons-cli does not enforce it;
        // processOptions checks it. A required Opt gets a mandatory argument, and any other Opt
        // gets an optional one.
        for (Opt opt : getOpts()) {
            option = Option.builder()
                    .option(opt.getShortOpt())
                    .longOpt(opt.getLongOpt())
                    .desc(opt.getDesc())
                    .hasArg(opt.hasArg())
                    .argName(opt.getArgName())
                    .type(opt.getArgType())
                    .optionalArg(!opt.isRequired())
                    .build()
                    ;
            addOption(option);
        }

        // Long form only; because the argument is optional, a bare --prop-file yields a null value
        // and the default file is used.
        option = Option.builder()
                .longOpt(OPT_PROP_FILE)
                .desc("Use a file other than ~/kosStudio/tools.properties to lookup defaults")
                .hasArg(true)
                .optionalArg(true)
                .build()
                ;
        addOption(option);
    }

    protected void addOption(final Option option) {
        options.addOption(option);
    }

    @SneakyThrows
    protected boolean processOptions(final CommandLine cmdLine) {
        if (!processHelpOption(cmdLine)) {
            // performed help option
            return false;
        }

        List<String> listOfMissingOptions = new ArrayList<>();

        // Presence is checked by short name only; a missing required Opt with short o and long org
        // is listed as "o/org".
        for (final Opt opt : getOpts()) {
            if (opt.isRequired()) {
                if (!cmdLine.hasOption(opt.getShortOpt())) {
                    listOfMissingOptions.add(combine(opt));
                }
            }
        }

        if (listOfMissingOptions.size() > 0) {
            // @SneakyThrows lets this checked exception escape undeclared; go then prints it as a
            // FAILED line.
            throw new MissingOptionException(listOfMissingOptions);
        }

        // Defaults load only after validation; CmdLineDefaults throws IllegalStateException when
        // an explicit prop file is missing or fails to load.
        processDefaults(cmdLine);

        return true;
    }

    protected void processDefaults(final CommandLine cmdLine) {
        // Null when --prop-file is absent or given without a value.
        CmdLineDefaults cmdLineDefaults = new CmdLineDefaults(cmdLine.getOptionValue(OPT_PROP_FILE));

        pathMgr = cmdLineDefaults.getPathMgr();
        organization = cmdLineDefaults.getOrganization();
        properties = cmdLineDefaults.getProperties();
        defaultApiKey = cmdLineDefaults.getDefaultApiKey();
        defaultKeysetFile = cmdLineDefaults.getDefaultKeysetFile();
    }
    public void goWithEx(final String[] args) throws Exception {
        CmdLineArgs parsedArgs = new CmdLineArgs(args);

        // Runs before parsing, so the debug token, which is not a declared option, is gone before
        // DefaultParser sees the arguments.
        processHiddenArgs(parsedArgs);
        String[] cleanArgs = parsedArgs.getArgs();

        // build the options
        buildOptions();

        // process the command line
        CommandLineParser parser = new DefaultParser();
        // parse the command line arguments
        CommandLine cmdLine = parser.parse(options, cleanArgs);

        // process the command line
        processCmdLine(cmdLine);

    }
        /**
         * A failure prints to stdout, for example "FAILED: tool: java.lang.IllegalStateException:
         * msg > cause", and then calls System.exit(1); a successful run simply returns.
         */
        public void go(final String args[]) {
        try {
            goWithEx(args);
        }
        catch (final Exception ex) {
            System.out.printf("FAILED: %s: %s%s%n",
                    programName,
                    ex,
                    (ex.getCause()!=null) ? " > " + ex.getCause() : "");

            System.exit(1);
        }
    }

    protected abstract void processCmdLine(CommandLine cmdLine);

    protected boolean processHelpOption(final CommandLine cmdLine) {
        // Only options are counted, so a run with positional arguments but no options also prints
        // help and stops.
        int numOptions = cmdLine.getOptions().length;
        if (numOptions == 0 || cmdLine.hasOption(OPT_HELP)) {
            // the help option was specified or there are no arguments
            // show help and cancel execution
            showHelp();
            return false;
        }

        // we are executing
        return true;
    }

    protected void showHelp() {
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(100);
        formatter.printHelp(programName + " [OPTIONS...]",
                getHeader(),
                options,
                getFooter()
                );
    }

    protected String getHeader() {
        return "";
    }

    protected String getFooter() {
        return """

%s v%s
(C) Copyright 2023 Example Corp. All rights reserved.
""".formatted(programName, versionNumber);
    }

    protected void println(final String text) {
        System.out.println(StringUtil.notNull(text));
    }

    protected void processHiddenArgs(CmdLineArgs args) {
        // Runs the logger configuration a second time, now enabled, only when the debug token was
        // present and removed.
        if (args.remove(DEBUG_OPTION)) {
            enableLogging(true);
        }
    }

    protected void enableLogging(boolean enable) {
        try {
            // A failure is reported on stderr and not thrown, so neither the constructor nor the
            // debug switch fails because of logging.
            Log.configure(null, null, enable, null);
        }
        catch(Exception ex){
            outputToErrorLn("Failed to configure logger");
        }
    }

    static public void outputToConsole(final String output) {
        System.out.print(output);
    }

    static public void outputToConsoleLn(final String output) {
        System.out.println(output);
    }

    static public void outputToErrorLn(final String output) {
        System.err.println(output);
    }

    /**
     * Reader around System.in, made on the first console read and kept, so the lines it reads
     * ahead are there for the next call.
     */
    private static BufferedReader consoleReader;

    /**
     * Returns null on an I/O error and also at end of input.
     */
    static public String inputFromConsole() {
        try {
            if (consoleReader == null) {
                consoleReader = new BufferedReader(new InputStreamReader(System.in));
            }
            return consoleReader.readLine();
        }
        catch(IOException ignored) {
        }
        return null;
    }

    static public String passwordFromConsole() {
        // System.console() is null when no terminal is attached, such as with piped input; the
        // fallback then reads the line visibly through the shared reader.
        if (System.console() != null) {
            return new String(System.console().readPassword());
        }
        else {
            return inputFromConsole();
        }
    }

    /**
     * Builds the "short/long" label used in the missing-options message, for example "o/org".
     */
    static public String combine(final Opt opt) {
        return opt.getShortOpt() + "/" + opt.getLongOpt();
    }

}
