/*
 * Hands out the platform of the running machine.
 */
package com.ixsavex.kos.commons.util.platform;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class PlatformFactory {
    private static final Platform PLATFORM = new Platform();

    public static Platform getInstance() {
        return PLATFORM;
    }
}
