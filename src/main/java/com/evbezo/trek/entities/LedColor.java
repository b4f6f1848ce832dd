package com.evbezo.trek.entities;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * Entity class created to represent the structure of an LedColor object
 */
public class LedColor {
    /* Class properties: */
    private int ledEvent;
    private short red;
    private short green;
    private short blue;
    private short alpha;

    /**
     *
     * Constructor for the LedColor class
     * @param ledEvent Int - LED event
     * @param red Short - (0-255)
     * @param green Short - (0-255)
     * @param blue Short - (0-255)
     * @param alpha Short
     */
    public LedColor(int ledEvent, short red, short green, short blue, short alpha) {
        this.ledEvent = ledEvent;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    /**
     *
     * Builds the bytes-payload data that will be sent out via the BLE connection.
     * @return byte[] payload
     */
    public byte[] getPayload() {
        /* Initialize a ByteBuffer with capacity for the values: */
        ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (ledEvent & 0xFFFF));
        buffer.put((byte) (red & 0xFF));
        buffer.put((byte) (green & 0xFF));
        buffer.put((byte) (blue & 0xFF));
        buffer.put((byte) (alpha & 0xFF));
        return buffer.array();
    }

    /*
     * Getters and Setters
     */
    public int getLedEvent() {
        return ledEvent;
    }

    public void setLedEvent(int ledEvent) {
        this.ledEvent = ledEvent;
    }

    public short getRed() {
        return red;
    }

    public void setRed(short red) {
        this.red = red;
    }

    public short getGreen() {
        return green;
    }

    public void setGreen(short green) {
        this.green = green;
    }

    public short getBlue() {
        return blue;
    }

    public void setBlue(short blue) {
        this.blue = blue;
    }

    public short getAlpha() {
        return alpha;
    }

    public void setAlpha(short alpha) {
        this.alpha = alpha;
    }
}
