package com.evbezo.trek.entities;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * Entity class created to represent the structure of an SimpleMode object.
 */
public class SimpleMode implements Serializable {
    /* Class properties: */
    private int speed;
    private int distance;
    private int direction;

    /**
     *
     * Constructor for the SimpleMode object.
     * @param speed Int - Speed in tenths of an inch per second (60..300).
     * @param distance Int - Distance in 1/120 ft (120..1200).
     * @param direction Int - Direction of movement (1 right, 0 left).
     */
    public SimpleMode(int speed, int distance, int direction) {
        /* Initialize the properties: */
        this.speed = speed;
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
        ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) (speed & 0xFFFF));
        buffer.putShort((short) (distance & 0xFFFF));
        buffer.putShort((short) (direction & 0xFFFF));
        return buffer.array();
    }

    /*
     * Getters and Setters
     */
    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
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
