package com.evbezo.trek.enumerations;

/**
 *
 * Enumeration to classify battery values.
 */
public enum BatteryType {
    READING(255),
    CRITICAL(-255),
    LOW(0);

    /* Class properties: */
    private int value;

    /**
     *
     * BatteryType Enum Constructor.
     * @param val Int - The value for the battery state.
     */
    BatteryType(int val) {
        value = val;
    }

    /**
     *
     * Getter for the enum value.
     * @return Int - The value for the enum.
     */
    public int getValue() {
        return value;
    }
}
