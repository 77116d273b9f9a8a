/*
 * Parses selector lists and tests them against qualifiers: a selector matches when any of its
 * entries appears among the qualifier names.
 */
package com.ixsavex.kos.commons.util;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SelectorUtil {
    /**
     * Unlike QualifierUtil.parse, this keeps order and duplicates, so "x, y,,x" becomes [x, y, x].
     */
    public static List<String> parse(String str) {
        List<String> list = new LinkedList<>();
        if ((str != null) && (!str.isBlank())) {
            for (String sel : str.split(",")) {
                if (!sel.isBlank()) {
                    list.add(sel.trim());
                }
            }
        }

        return list;
    }

    public static List<String> parse(String str, List<String> parts) {
        List<String> list = parse(str);
        if (parts != null) {
            list.addAll(parts);
        }

        return list;
    }

    public static boolean match(List<String> selector, String qualifier) {
        return match(selector, QualifierUtil.parse(qualifier));
    }

    public static boolean match(List<String> selector, Set<String> qualifier) {
        // No qualifier means no restriction, so null, empty or blank-only qualifier strings match
        // every selector.
        if ((qualifier == null) || (qualifier.isEmpty())) {
            return true;
        }

        // For example, selector [a-b, a] against qualifier "a,c" matches on a.
        for (String str : selector) {
            if (qualifier.contains(str)) {
                return true;
            }
        }

        return false;
    }
}
