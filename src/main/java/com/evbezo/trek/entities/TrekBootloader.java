package com.evbezo.trek.entities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * Entity class created to represent the structure of an TrekBootloader object.
 */
public class TrekBootloader {
    /* Class properties: */
    private short triggerBootloader;

    /**
     *
     * Constructor for the TrekBootloader object.
     * @param triggerBootloader Short - Bootloader trigger value
     */
    public TrekBootloader(short triggerBootloader) {
        this.triggerBootloader = triggerBootloader;
    }

    /**
     *
     * Builds the bytes-payload data that will be sent out via the BLE connection.
     * @return byte[] payload
     */
    public byte[] getPayload() {
        /* Initialize a ByteBuffer with capacity for the values: */
        ByteBuffer buffer = ByteBuffer.allocate(1).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put((byte) (triggerBootloader & 0xFF));
        return buffer.array();
    }

    /*
     * Getters and Setters
     */
    public short getTriggerBootloader() {
        return triggerBootloader;
    }

    public void setTriggerBootloader(short triggerBootloader) {
        this.triggerBootloader = triggerBootloader;
    }
}
