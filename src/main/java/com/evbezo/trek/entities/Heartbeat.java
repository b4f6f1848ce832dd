package com.evbezo.trek.entities;

/**
 * Entity class created to represent the structure of an Heartbeat object.
 */
public class Heartbeat {
    /* Class properties: */
    private long runTime;
    private long coverage;
    private long duration;

    /**
     * Constructor for the Heartbeat object.
     * @param runTime long
     * @param coverage long
     * @param duration long
     */
    public Heartbeat(long runTime, long coverage, long duration) {

        /* Initialize the properties: */
        this.runTime = runTime;
        this.coverage = coverage;
        this.duration = duration;
    }

    /**
     * Returns the runTime of the device.
     * @return long
     */
    public long getRunTime() {
        return runTime;
    }

    /**
     * Returns the coverage of the device.
     * @return long
     */
    public long getCoverage() {
        return coverage;
    }

    /**
     * Returns the duration of the device.
     * @return long
     */
    public long getDuration() {
        return duration;
    }
}
