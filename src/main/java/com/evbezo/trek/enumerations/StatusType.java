package com.evbezo.trek.enumerations;

/**
 *
 * Enumeration containing the status messages/screens to be used throughout the program.
 */
public enum StatusType {
    BLE_OFF,
    SCAN_ANY,
    SCAN_FOUND,
    SCAN_NAME,
    SCAN_QR_CODE,
    OTA_CHARGER,
    OTA_CONNECT,
    OTA_ERROR
}
