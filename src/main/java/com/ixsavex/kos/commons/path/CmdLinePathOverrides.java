package com.ixsavex.kos.commons.path;

import com.ixsavex.kos.commons.util.CmdLineArgs;

import java.util.HashMap;
import java.util.Map;

/**
 * Named path overrides provided via the command line
 * <p>
 * The form of the command line option is:<br>
 *     --path:name=path<br>
 * Where name is the name of the path and path is the new path.
 * <p>
 * For example:<br>
 *     --path:root=C:\test\kos_home
 */
public class CmdLinePathOverrides implements NamedPathOverrides {

    /**
     * The command line option prefix
     */
    private final static String OVERRIDE_PREFIX = "--path:";

    /**
     * Map name to path
     */
    private Map<String, String> overrides = new HashMap<>();

    /**
     * Instantiates a new Cmd line path overrides.
     *
     * @param args the args
     */
    public CmdLinePathOverrides(final CmdLineArgs args) {
        this(args.getArgs());
    }

    /**
     * Instantiates a new Cmd line path overrides.
     *
     * @param args the args
     */
    public CmdLinePathOverrides(final String[] args) {
        for (String arg : args) {
            if (arg.startsWith(OVERRIDE_PREFIX)) {
                String override = arg.substring(OVERRIDE_PREFIX.length());
                // split("=") drops any value that itself contains '=', because it then yields more
                // than two parts, and such arguments are silently ignored. So is an empty value
                // such as "--path:root=".
                String[] parts = override.split("=");
                if (parts.length == 2) {
                    overrides.put(parts[0], parts[1]);
                }
            }
        }
    }

    @Override
    public String getOverride(String name) {
        return overrides.get(name);
    }

}
