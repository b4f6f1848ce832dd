/*
 * Callbacks for OTA connection state changes and update command results.
 */
package com.evbezo.trek.ble;

public interface OtaServiceListener {
    public void otaConnectionState(OtaTrekDevice connectedTrekDevice, boolean isConnected);

    public void otaUpdateHandler(boolean status, int commandCode);
}
