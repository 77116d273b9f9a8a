/*
 * Pairs a data object with a JSON view class through JsonViewWrapper, for carrying inside a
 * ReasonException.
 */
package com.ixsavex.kos.commons.util;

import com.ixsavex.kos.commons.util.json.JsonViewWrapper;

public class ReasonData extends JsonViewWrapper {

    public ReasonData() {
    }

    public ReasonData(Object data, Class<?> view) {
        super(data, view);
    }
}
