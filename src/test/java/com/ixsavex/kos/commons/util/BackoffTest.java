/*
 * Pins the delays Backoff produces for its exponential default, linear and fixed configurations,
 * and checks that an unknown type name falls back to exponential.
 */
package com.ixsavex.kos.commons.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BackoffTest {

    @Test
    void delaysOfEachType() {
        Backoff exponential = new Backoff();
        assertEquals(200, exponential.getDelay());
        exponential.setCount(3);
        assertEquals(437, exponential.getDelay());
        assertEquals(300000, exponential.getDelay(40));

        BackoffConfig linear = new BackoffConfig().setType(BackoffConfig.TYPE_LINEAR).setMaxCount(20);
        assertEquals(400, Backoff.getDelay(linear, 3));
        // A count of 30 is past the max count of 20 set on this config.
        assertEquals(2100, Backoff.getDelay(linear, 30));

        BackoffConfig fixed = new BackoffConfig().setType(BackoffConfig.TYPE_FIXED).setBaseDelayMs(50);
        // A fixed config returns its base delay whatever the count.
        assertEquals(50, Backoff.getDelay(fixed, 9));
        assertEquals(BackoffConfig.TYPE_EXPONENTIAL, new BackoffConfig().setType("other").getType());
    }
}
