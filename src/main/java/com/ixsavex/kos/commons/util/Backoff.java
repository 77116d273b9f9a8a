package com.ixsavex.kos.commons.util;

import lombok.Getter;

/**
 * A class used to configure/track a backoff delay The backoff is meant to be used to implement a retry of an
 * operation and supports three delay types: FIXED (configurable base delay), LINEAR (configurable base +
 * number of attempts * configurable attempt delay) and EXPONENTIAL (configurable base + multiplier ^ number of
 * attempts * configurable attempt delay).
 */
public class Backoff {

    /**
     * Default for linear backoff type used when the configured max count is not greater than O.
     */
    public static final int DEFAULT_LINEAR_MAX_COUNT = 25;

    /**
     * The default for exponential backoff type used when the configured max count is not greater than O.
     */
    public static final int DEFAULT_EXPONENTIAL_MAX_COUNT = 10;

    /**
     * The default exponential multiplier will be used when the configured multiplier is less than 1
     */
    public static final double DEFAULT_EXPONENTIAL_MULTIPLIER = 1.5;


    /**
     * Upper limit for the exponential count
     */
    private static final int EXPONENTIAL_COUNT_LIMIT = 40;

    /**
     * The backoff type, the backoff type is used to determine the number of milliseconds that must pass
     * before the next operation
     */
    @Getter
    protected BackoffConfig config;


    /**
     * The number of previous attempts
     */
    private int count;


    /**
     * Instantiates a new Backoff.
     */
    public Backoff() {
        this(null);
    }

    /**
     * Instantiates a new Backoff.
     *
     * @param config the config
     */
    public Backoff(BackoffConfig config) {
        this.config = config != null ? config : new BackoffConfig();
    }

    /**
     * Sets config.
     *
     * @param config the config
     */
    public void setConfig(final BackoffConfig config) {
        if (config == null) {
            throw new NullPointerException();
        }
        this.config = config;
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Inc.
     */
    public void inc() {
        count++;
    }

    /**
     * Sets count.
     *
     * @param count the count
     */
    public void setCount(final int count) {
        // A negative count is clamped to 0.
        this.count = Math.max(count, 0);
    }

    /**
     * Reset the counter
     */
    public void clear() {
        count = 0;
    }

    /**
     * Get the delay (in milliseconds) for the current number of attempts
     *
     * @return the delay
     */
    public long getDelay() {
        return getDelay(config, count);
    }


    /**
     * Get the delay (in milliseconds) for the specified number of attempts
     *
     * @param attempts the attempts
     * @return the delay
     */
    public long getDelay(int attempts) {
        return getDelay(config, attempts);
    }


    /**
     * Gets delay.
     *
     * @param config   the config
     * @param attempts the attempts
     * @return the delay
     */
    public static long getDelay(BackoffConfig config, int attempts) {
        long delay;

        switch (config.getType()) {
            case BackoffConfig.TYPE_FIXED -> delay = config.getBaseDelayMs();
            case BackoffConfig.TYPE_LINEAR -> delay = getLinearDelay(config, attempts);
            case BackoffConfig.TYPE_EXPONENTIAL -> delay = getExponentialDelay(config, attempts);
            // Any unrecognised type falls back to exponential.
            default -> delay = getExponentialDelay(config, attempts);
        }

        return delay;
    }

    /**
     * Gets linear delay.
     *
     * @param config   the config
     * @param attempts the attempts
     * @return the linear delay
     */
    private static long getLinearDelay(BackoffConfig config, int attempts) {
        int maxCount = config.getMaxCount() > 0 ? config.getMaxCount() : DEFAULT_LINEAR_MAX_COUNT;
        // The attempts are capped before multiplying. For example, with base 100, unit 100 and
        // maxCount 20, attempt 30 gives 100 + 20*100 = 2100 ms.
        attempts = Math.min(attempts, maxCount);
        long delay = config.getBaseDelayMs();
        // The int product is computed before being widened to long, so a very large attempts times
        // unitDelayMs can overflow.
        delay += attempts * config.getUnitDelayMs();
        if (config.getMaxDelayMs() > 0) {
            delay = Math.min(delay, config.getMaxDelayMs());
        }
        return delay;
    }

    /**
     * Gets exponential delay.
     *
     * @param config   the config
     * @param attempts the attempts
     * @return the exponential delay
     */
    private static long getExponentialDelay(BackoffConfig config, int attempts) {
        int maxCount = config.getMaxCount() > 0 ? config.getMaxCount() : DEFAULT_EXPONENTIAL_MAX_COUNT;

        // Don't let the count go above our compile-time limit
        maxCount = Math.min(maxCount, EXPONENTIAL_COUNT_LIMIT);

        // Make sure our attempts don't exceed our calculated maximum
        attempts = Math.min(attempts, maxCount);

        double unitMultiplier =
                config.getUnitMultiplier() >= 1 ? config.getUnitMultiplier() : DEFAULT_EXPONENTIAL_MULTIPLIER;
        double maxDelayLimit = config.getMaxDelayMs();
        double multiplierLimit = 0x40000000;
        double multiplier = 1;
        // With the defaults (multiplier 1.5), attempt 3 gives multiplier 3.375, so the delay is
        // 100 + 337 = 437 ms. Zero attempts gives base + unit = 200 ms.
        for (int i = 0; i < attempts; i++) {
            multiplier *= unitMultiplier;
            // Stopping once the multiplier alone passes maxDelayMs is enough, since the final
            // delay is capped at maxDelayMs below.
            if (maxDelayLimit > 0 && multiplier > maxDelayLimit) {
                break;
            }
            if (multiplier > multiplierLimit) {
                // Steps back one multiplication so the multiplier stays at or below 2^30.
                multiplier /= unitMultiplier;
                break;
            }
        }
        long delay = config.getBaseDelayMs();
        // The double sum is truncated toward zero by the compound assignment to long.
        delay += (multiplier * config.getUnitDelayMs());
        if (config.getMaxDelayMs() > 0) {
            delay = Math.min(delay, config.getMaxDelayMs());
        }
        return delay;
    }
}
