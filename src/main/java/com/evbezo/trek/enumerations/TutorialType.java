/*
 * Declaration order fixes each constant's ordinal, so inserting or reordering entries shifts
 * values returned by ordinal().
 */
package com.evbezo.trek.enumerations;

/**
 *
 * Enumeration to store tutorial types
 */
public enum TutorialType {
    CONNECT,
    NAME,
    OPTION_GENERAL,
    OPTION_LIVE,
    OPTION_SIMPLE,
    OPTION_ADVANCED,
    OPTION_NIGHT,
    OPTION_START,
    LIVE,
    SIMPLE_GENERAL,
    SIMPLE_DIRECTION,
    SIMPLE_NEXT,
    RUN
}
