package com.ixsavex.kos.commons.util;

import lombok.Getter;

/**
 * The configuration for a Backoff.
 */
@Getter
public class BackoffConfig {


    /**
     * The FIXED type.
     */
    public static final String TYPE_FIXED = "FIXED";
    /**
     * The LINEAR type.
     */
    public static final String TYPE_LINEAR = "LINEAR";
    /**
     * The EXPONENTIAL type.
     */
    public static final String TYPE_EXPONENTIAL = "EXPONENTIAL";

    /**
     * The Backoff type, the backoff type is used to determine the number of milliseconds that must pass before
     * the next operation
     * <p>
     * The following dynamic backoff types are supported: FIXED - The base (fixed) delay is used LINEAR - The
     * number of possible attempts is capped, the delay is computed by adding the base + (retry-count *
     * (configurable) unit delay EXPONENTIAL - The number of possible attempts is capped, the delay is computed
     * by adding the base + (unit delay * multiplier), where
     * multiplier=unitMultiplier^retryCount
     */
    private String type;

    /**
     * The Base delay in milliseconds or 0 for no base delay
     */
    private int baseDelayMs;

    /**
     * The Unit delay in milliseconds, used for LINEAR and EXPONENTIAL delay types.
     */
    private int unitDelayMs;

    /**
     * The Unit multiplier to be used for the EXPONENTIAL backoff type
     */
    private double unitMultiplier;

    /**
     * The Max delay in milliseconds, if greater than 0, the computed delay is capped at this value.
     */
    private int maxDelayMs;

    /**
     * The Max number of attempts, if greater than 0, the attempt count used to compute the delay is capped at
     * this value.
     */
    private int maxCount;


    /**
     * Instantiates a new Backoff config.
     */
    public BackoffConfig() {
        type = TYPE_EXPONENTIAL;
        baseDelayMs = 100;
        unitDelayMs = 100;
        unitMultiplier = Backoff.DEFAULT_EXPONENTIAL_MULTIPLIER;
        maxDelayMs = 300000;//300 seconds
        // The exponential delay is also capped at 40 attempts by Backoff, whatever maxCount is set
        // to.
        maxCount = 20;
    }


    /**
     * Sets type.
     *
     * @param type the type
     * @return the type
     */
    public BackoffConfig setType(String type) {
        String resolvedType;
        // A null type throws a NullPointerException from the string switch. Any other unknown
        // value becomes EXPONENTIAL.
        switch (type) {
            case TYPE_FIXED:
                resolvedType = TYPE_FIXED;
                break;
            case TYPE_LINEAR:
                resolvedType = TYPE_LINEAR;
                break;
            case TYPE_EXPONENTIAL:
                resolvedType = TYPE_EXPONENTIAL;
                break;
            default:
                resolvedType = TYPE_EXPONENTIAL;
                break;
        }
        this.type = resolvedType;
        return this;
    }

    /**
     * Sets base delay ms.
     *
     * @param baseDelay the base delay
     * @return the base delay ms
     */
    public BackoffConfig setBaseDelayMs(int baseDelay) {
        this.baseDelayMs = baseDelay;
        return this;
    }

    /**
     * Sets unit delay ms.
     *
     * @param unitDelay the unit delay
     * @return the unit delay ms
     */
    public BackoffConfig setUnitDelayMs(int unitDelay) {
        this.unitDelayMs = unitDelay;
        return this;
    }

    /**
     * Sets max delay ms.
     *
     * @param maxDelay the max delay
     * @return the max delay ms
     */
    public BackoffConfig setMaxDelayMs(int maxDelay) {
        this.maxDelayMs = maxDelay;
        return this;
    }

    /**
     * Sets max count.
     *
     * @param maxCount the max count
     * @return the max count
     */
    public BackoffConfig setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }


}
