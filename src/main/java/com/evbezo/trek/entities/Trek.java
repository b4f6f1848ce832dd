package com.evbezo.trek.entities;

import java.io.Serializable;

/**
 *
 * Class created as a structure for Trek objects.
 */
public class Trek implements Serializable {
    /* Class properties: */
    private String trekId;
    private String trekName;

    /**
     *
     * Trek constructor used to initialize the Trek object.
     * @param trekId String - Identifier of the BLE device
     * @param trekName String - Name of the BLE device
     */
    public Trek(String trekId, String trekName) {
        this.trekId = trekId;
        this.trekName = trekName;
    }

    /*
     * Getters and Setters
     */
    public String getTrekId() {
        return trekId;
    }

    public String getTrekName() {
        return trekName;
    }

    public void setTrekName(String trekName) {
        this.trekName = trekName;
    }
}
