/*
 * Parses program arguments into an ordered list, telling "--name=value" and bare "--name" entries
 * apart from positional ones. Callers can look up, test for or remove named entries, and getArgs
 * rebuilds a string array from whatever remains. Every lookup matches names exactly and uses the
 * first match in the original order.
 */
package com.ixsavex.kos.commons.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CmdLineArgs {
    public static final String PREFIX = "--";
    public static final String SEPARATOR = "=";

    public final static String PORT = "port";

    /**
     * Keeps the original argument order, which getArgs reproduces.
     */
    private List<CmdLineArg> args;

    public CmdLineArgs(String[] args) {
        this.args = new ArrayList<>();
        for (String arg : args) {
            this.args.add(new CmdLineArg(arg));
        }
    }

    public String[] getArgs() {
        String[] arr = new String[args.size()];
        int i = 0;
        for (CmdLineArg arg : args) {
            // Each entry is rebuilt from its parts, so "--a=b" comes back as "--a=b" and a
            // positional argument comes back unchanged.
            arr[i++] = arg.toString();
        }
        return arr;
    }

    /**
     * Removes only the first matching entry; removeAll removes every match.
     */
    public boolean remove(String name) {
        Iterator<CmdLineArg> iter = args.iterator();
        while (iter.hasNext()) {
            CmdLineArg arg = iter.next();
            if (arg.named && arg.name.equals(name)) {
                iter.remove();
                return true;
            }
        }
        return false;
    }

    public void removeAll(String name) {
        Iterator<CmdLineArg> iter = args.iterator();
        while (iter.hasNext()) {
            CmdLineArg arg = iter.next();
            if (arg.named && arg.name.equals(name)) {
                iter.remove();
            }
        }
    }

    /**
     * Leaves only the positional arguments.
     */
    public void removeNamed() {
        Iterator<CmdLineArg> iter = args.iterator();
        while (iter.hasNext()) {
            CmdLineArg arg = iter.next();
            if (arg.named) {
                iter.remove();
            }
        }
    }

    public String getStrVal(String name, String def) {
        for (CmdLineArg arg : args) {
            if (arg.named && arg.name.equals(name)) {
                // A bare "--port" has a null value and returns null here, not def; getIntVal then
                // treats it as absent and returns its default.
                return arg.val;
            }
        }
        return def;
    }

    public int getIntVal(String name, int def) {
        String val = getStrVal(name, null);
        // A value that is not a number throws NumberFormatException.
        return val != null ? Integer.parseInt(val) : def;
    }

    public boolean hasArg(String name) {
        for (CmdLineArg arg : args) {
            if (arg.named && arg.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public int getPort(int def) {
        return getIntVal(PORT, def);
    }

    private class CmdLineArg {
        private boolean named;
        private String name;
        private String val;

        CmdLineArg(String text) {
            // Positional entries have named false and a null name, which is why every lookup
            // checks named before calling name.equals.
            if (text.startsWith(PREFIX)) {
                this.named = true;
                this.name = text.substring(PREFIX.length());
                int idx = name.indexOf(SEPARATOR);
                // Splits at the first "=": "--a=b=c" gives name a and value "b=c", and "--a="
                // gives an empty value; "--=x" keeps the name "=x" with a null value.
                if (idx > 0) {
                    this.val = name.substring(idx + 1);
                    this.name = name.substring(0, idx);
                }
            } else {
                this.val = text;
            }
        }

        @Override
        public String toString() {
            String result;
            if (named) {
                result = PREFIX + name;
                if (val != null) {
                    result += SEPARATOR + val;
                }
            } else {
                result = val;
            }
            return result;
        }
    }
}
