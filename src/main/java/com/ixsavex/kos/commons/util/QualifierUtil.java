/*
 * Turns a comma-separated qualifier string into a set of trimmed, non-blank names, and into a
 * canonical sorted form of that set.
 */
package com.ixsavex.kos.commons.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QualifierUtil {

    public static Set<String> parse(String str) {
        Set<String> set = new HashSet<>();
        if ((str != null) && (!str.isBlank())) {
            for (String sel : str.split(",")) {
                if (!sel.isBlank()) {
                    set.add(sel.trim());
                }
            }
        }

        return set;
    }

    public static String normalize(String str) {
        List<String> list = new ArrayList<>();
        list.addAll(parse(str));
        Collections.sort(list);

        // Sorting makes input order irrelevant: " b, a,,b " parses to {a, b} and normalizes to
        // "a,b", while input with no names gives null rather than an empty string.
        return list.isEmpty() ? null : String.join(",", list);
    }
}
