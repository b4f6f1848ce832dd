package com.evbezo.trek.entities;

/**
 * Entity class created to represent the structure of an DeviceState object.
 */
public class DeviceState {
    /* Class properties: */
    private short state;

    /**
     * Constructor for the DeviceState object.
     * @param state short - 1 while the Trek is charging.
     */
    public DeviceState(short state) {
        this.state = state;
    }

    /**
     * Returns the state of the device.
     * @return short
     */
    public short getState() {
        return state;
    }
}
