package com.evbezo.trek.enumerations;

/**
 * Enumeration to store mode types
 */
public enum ModeType {
    LIVE((short) 0),
    SIMPLE((short) 1),
    ADVANCED((short) 2),
    NIGHT((short) 3),
    CALIBRATION((short) 4);

    /* Class properties: */
    private short value;

    /**
     * ModeType Enum Constructor.
     * @param val Short
     */
    ModeType(short val) {
        value = val;
    }

    /**
     * Getter for value.
     * @return Short
     */
    public short getValue() {
        return value;
    }
}
