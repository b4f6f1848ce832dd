package com.evbezo.trek.enumerations;

/**
 *
 * Enumeration of the info screen.
 */
public enum InfoType {
    RUN,
    SHUTTER,
    STEPS,
    TIME_LAPSE,
    DISTANCE
}
