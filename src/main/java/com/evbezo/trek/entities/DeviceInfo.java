package com.evbezo.trek.entities;

/**
 * Entity class created to represent the structure of an DeviceInfo object.
 */
public class DeviceInfo {
    /* Class properties: */
    private short[] firmwareVersion;
    private short[] bleStackVersion;

    /**
     * Constructor for the DeviceInfo object.
     * @param firmwareVersion short[]
     * @param bleStackVersion short[]
     */
    public DeviceInfo(short[] firmwareVersion, short[] bleStackVersion) {

        /* Initialize the properties: */
        this.firmwareVersion = firmwareVersion;
        this.bleStackVersion = bleStackVersion;
    }

    /**
     * Returns the bleStackVersion of the device.
     * @return short[]
     */
    public short[] getBleStackVersion() {
        return bleStackVersion;
    }

    /**
     * Returns the firmwareVersion of the device.
     * @return short[]
     */
    public short[] getFirmwareVersion() {
        return firmwareVersion;
    }
}
