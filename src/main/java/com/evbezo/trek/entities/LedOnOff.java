package com.evbezo.trek.entities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * Entity class created to represent the structure of an LedOnOff object.
 */
public class LedOnOff {
    /* Class properties: */
    private short isLedOn;

    /**
     *
     * LedOnOff constructor.
     * @param isOn Boolean -true/false
     */
    public LedOnOff(boolean isOn) {
        isLedOn = (short) (isOn ? 1 : 0) ;
    }

    /**
     *
     * LedOnOff constructor.
     * @param isLedOn Short - 1/0
     */
    public LedOnOff(short isLedOn) {
        this.isLedOn = isLedOn;
    }

    /**
     *
     * Builds the bytes-payload data that will be sent out via the BLE connection.
     * @return byte[] payload
     */
    public byte[] getPayload() {
        /* Initialize a ByteBuffer with capacity for the values: */
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) (isLedOn & 0xFF));
        return buffer.array();
    }

    /*
     * Getters and Setters
     */
    public short getIsLedOn() {
        return isLedOn;
    }

    public void setIsLedOn(short isLedOn) {
        this.isLedOn = isLedOn;
    }
}
