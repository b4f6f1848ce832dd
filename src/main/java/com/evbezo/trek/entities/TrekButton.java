package com.evbezo.trek.entities;

import java.nio.ByteBuffer;

/**
 * Entity class created to represent the structure of an TrekButton object.
 */
public class TrekButton {
    /* Class properties: */
    private short trekButton;
    private short mode;

    /**
     * Constructor for the TrekButton class
     * @param trekButton Short
     * @param mode Short
     */
    public TrekButton(short trekButton, short mode) {
        this.trekButton = trekButton;
        this.mode = mode;
    }

    /**
     * Builds the bytes-payload data that will be sent out via the BLE connection.
     * @return byte[] payload
     */
    public byte[] getPayload() {
        /* Initialize a ByteBuffer with capacity for the values: */
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) (trekButton & 0xFF));
        buffer.put((byte) (mode & 0xFF));
        return buffer.array();
    }

    /*
     * Getters and Setters
     */
    public short getTrekButton() {
        return trekButton;
    }

    public void setTrekButton(short trekButton) {
        this.trekButton = trekButton;
    }

    public short getMode() {
        return mode;
    }

    public void setMode(short mode) {
        this.mode = mode;
    }
}
