/*
 * Makes the ObjectMapper that KosUtil.getMapper hands out. Unknown properties are ignored, so a
 * bean reads JSON that carries more fields than it has.
 */
package com.ixsavex.kos.commons.util.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ObjectMapperFactory {

    public static ObjectMapper getInstance() {
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
