package com.evbezo.trek.enumerations;

/**
 *
 *  Enumeration to classify device button press values.
 */
public enum ButtonType {
    POWER_OFF((short) 0),
    UNLOADED_STOP((short) 1),
    UNLOADED_START((short) 3),
    LOADED_STOP((short) 5),
    LOADED_START((short) 7);

    /* Class properties: */
    private short value;

    /**
     *
     * ButtonType Enum Constructor.
     * @param val Short - The value for this enum.
     */
    ButtonType(short val) {
        value = val;
    }

    /**
     *
     * Getter for the enum value.
     * @return Short - The value for the enum.
     */
    public short getValue() {
        return value;
    }
}
