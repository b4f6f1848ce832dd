package com.evbezo.trek.entities;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * Entity class created to represent the structure of an NightMode object.
 */
public class NightMode implements Serializable {
    /* Class properties: */
    private int shutter;
    private int steps;
    private int interval;
    private int distance;
    private int direction;

    /**
     *
     * Constructor for the NightMode class.
     * @param shutter Int - Shutter speed (amount of time to keep shutter open)
     * @param steps Int - Number of steps
     * @param interval Int - Interval between shots
     * @param distance Int - Distance that will be traveled
     * @param direction Int - Direction of movement
     */
    public NightMode(int shutter, int steps, int interval, int distance, int direction) {
        /* Initialize the properties: */
        this.shutter = shutter;
        this.steps = steps;
        this.interval = interval;
        this.distance = distance;
        this.direction = direction;
    }

    /**
     *
     * Builds the bytes-payload data that will be sent out via the BLE connection.
     * @return byte[] payload
     */
    public byte[] getPayload() {
        /* Initialize a ByteBuffer with capacity for the values: */
        ByteBuffer buffer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (shutter & 0xFFFF));
        buffer.putShort((short) (steps & 0xFFFF));
        buffer.putShort((short) (interval & 0xFFFF));
        buffer.putShort((short) (distance & 0xFFFF));
        buffer.putShort((short) (direction & 0xFFFF));
        return buffer.array();
    }

    /*
     * Getters and Setters
     */
    public int getShutter() {
        return shutter;
    }

    public void setShutter(int shutter) {
        this.shutter = shutter;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }
}
