/*
 * Accumulates selector entries, each built by joining one group of values with hyphens.
 */
package com.ixsavex.kos.commons.util;

import java.util.LinkedList;
import java.util.List;

import lombok.Getter;

public class SelectorBuilder {
    @Getter
    private List<String> selector;

    public SelectorBuilder() {
        this.selector = new LinkedList<>();
    }

    public void add(String ...vals) {
        StringBuilder buf = new StringBuilder();

        for (int i =0; i < vals.length; i++) {
            String val = vals[i];
            if ((val == null) || (val.isEmpty())) {
                // A single null or empty value drops the whole group: add("a", "b") adds "a-b",
                // while add("a", null) adds nothing.
                return;
            }

            if (i > 0) {
                buf.append("-");
            }

            buf.append(val);
        }

        this.selector.add(buf.toString());
    }
}
