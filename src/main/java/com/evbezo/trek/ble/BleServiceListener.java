/*
 * Callback contract through which BleService reports discovered treks, connection changes, values
 * read from a Trek device and completed writes. The service's LocalBleServiceListener implements
 * it and forwards each call to the client listener set on the service.
 */
package com.evbezo.trek.ble;

import com.evbezo.trek.entities.DeviceInfo;
import com.evbezo.trek.entities.DeviceState;
import com.evbezo.trek.entities.Heartbeat;
import com.evbezo.trek.entities.LedOnOff;
import com.evbezo.trek.entities.NightMode;
import com.evbezo.trek.entities.TrekButton;

public interface BleServiceListener {
    /**
     * After this call the service holds the device when true, or null when false.
     */
    void bleConnectionState(BleTrekDevice device, boolean isConnected);
    void bleTrekDiscovered(String trekId);
    void onDeviceInfoRead(BleTrekDevice device, DeviceInfo deviceInfo);
    void onDeviceStateRead(BleTrekDevice device, DeviceState deviceState);
    void onBatteryRead(BleTrekDevice device, int battery);

    void onButtonRead(BleTrekDevice device, TrekButton trekButton);

    void onHeartbeatRead(BleTrekDevice device, Heartbeat heartbeat);
    void onNightModeRead(BleTrekDevice device, NightMode nightMode);
    void onLedOnOffRead(BleTrekDevice device, LedOnOff ledOnOff);
    void onOverCurrentRead(BleTrekDevice device, boolean overcurrent);
    void onCalibrationRead(BleTrekDevice device, int calibrationValue);

    void didWriteSimpleMode();

    void didWriteNightMode();

    void didWriteTrekBootloader();
}
