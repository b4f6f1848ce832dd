/*
 * Manages one Bluetooth Low Energy connection to a Trek device. It connects, discovers services,
 * reads, writes and subscribes to characteristics, and turns incoming bytes into entity objects
 * passed to a BleServiceListener. Each GATT operation is wrapped in a Runnable and queued through
 * BleRequestManager. The overridden callback methods then report the matching request type back as
 * complete or retried. The usual path is connect, then a CONNECTED state change, then queued
 * service discovery, then onServicesDiscovered, which reports the device as connected. After that,
 * read and notification results pass through parseCharacteristicData, which picks a decoder by
 * characteristic UUID.
 */
package com.evbezo.trek.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.evbezo.trek.entities.AdvancedMode;
import com.evbezo.trek.entities.DeviceInfo;
import com.evbezo.trek.entities.DeviceState;
import com.evbezo.trek.entities.Heartbeat;
import com.evbezo.trek.entities.LedColor;
import com.evbezo.trek.entities.LedOnOff;
import com.evbezo.trek.entities.LiveMode;
import com.evbezo.trek.entities.NightMode;
import com.evbezo.trek.entities.SimpleMode;
import com.evbezo.trek.entities.TrekBootloader;
import com.evbezo.trek.entities.TrekButton;

import java.util.Locale;
import java.util.UUID;

/**
 * The instance is passed as the callback to connectGatt, so every result for its connection
 * arrives in the overridden methods at the bottom of the class.
 */
public class BleTrekDevice extends BluetoothGattCallback
{
    private final static String TAG = BleTrekDevice.class.getSimpleName();

    /**
     * Static, so shared by every instance and used only in log lines. Both rise on each CONNECTED
     * state; the active count falls only on a DISCONNECTED state whose status is GATT_SUCCESS.
     */
    private static int totalConnectionCount = 0;
    private static int activeConnectionCount = 0;
    /**
     * Receives the decoded characteristic values, write confirmations and connection state
     * changes.
     */
    private BleServiceListener listener;

    // This is the object the Android OS provide that is our handle to talking with Trek's BLE interface.
    private BluetoothGatt   gatt;

    private String          deviceId;
    /**
     * Set by connect and cleared when services are discovered successfully or when closeGatt runs.
     */
    private boolean         isConnecting = false;
    /**
     * Stops disconnect from queueing a second Disconnect request while one is pending. Only
     * closeGatt clears it.
     */
    private boolean         isDisconnecting = false;

    private final BleService bleService;
    /**
     * Every read, write, notification, discovery, connect and disconnect goes through this
     * manager. The callbacks below call completeRequest or retryRequest with the same request type
     * that was queued.
     */
    private final BleRequestManager bleRequestManager;

    BleTrekDevice(BleServiceListener bleServiceListener, BleService bleService)
    {
        listener = bleServiceListener;
        this.bleService = bleService;
        bleRequestManager = BleRequestManager.getInstance();
    }

    private void LogMessage(String message)
    {
        Log.d(TAG, "=>" + message);
    }

    public String getDeviceId() { return deviceId ; }

    void setDeviceId(String id) { deviceId = id ; }

    /**
     * Closes a previous, different gatt handle before replacing it, so the old connection is
     * released. Passing the same object again leaves it open.
     */
    private void setGatt(BluetoothGatt newGatt)
    {
        if (gatt != null && gatt != newGatt)
        {
            LogMessage("Closing pre-existing gatt object.");
            gatt.close();
        }

        this.gatt = newGatt;
    }

    boolean isConnected() {
        // Asks bleService for the live profile state instead of trusting the isConnecting and
        // isDisconnecting flags, so this turns false as soon as the link drops, even before
        // closeGatt runs.
        return gatt != null && gatt.getDevice() != null &&
                bleService.getConnectionState(gatt.getDevice()) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Tells the manager if the device is attempting to connect to the device in-progress
     */
    boolean isConnecting() { return isConnecting ; }


    // region Connectivity Methods

    void connect(final Context context, final BluetoothDevice device)
    {
        // The flag is set before queueing so that isConnecting reports true while the Connect
        // request waits its turn.
        isConnecting = true;
        // Drops any requests still queued for this device so that a new connection does not start
        // behind stale work from an earlier one.
        bleRequestManager.removeDeviceFromQueue(this) ;
        bleRequestManager.queueRequest(this, BleRequest.RequestType.Connect, 10000, new Runnable()
        {
            @Override
            public void run()
            {
                // autoConnect set to false to try to connect right away
                setGatt(device.connectGatt(context, false, BleTrekDevice.this));
                LogMessage("Connecting device: " + gatt.getDevice());
            }
        });
    }


    public void disconnect()
    {
        // With no gatt there is nothing to disconnect, and no request is queued.
        if (gatt == null) {
            LogMessage("Disconnecting with no gatt.");
            return;
        }

        // Queues a Disconnect only once, and only while the profile reports connected. Repeated
        // calls before closeGatt runs fall through and do nothing.
        if (!isDisconnecting && isConnected())
        {
            isDisconnecting = true;
            bleRequestManager.queueRequest(this, BleRequest.RequestType.Disconnect, new Runnable()
            {
                @Override
                public void run()
                {
                    // Reads the field again when the request finally runs, because closeGatt or
                    // setGatt may have replaced or cleared it after the request was queued.
                    final BluetoothGatt gatt = BleTrekDevice.this.gatt;
                    if (gatt != null)
                    {
                        LogMessage("Disconnecting device: " + gatt.getDevice());
                        gatt.disconnect();
                    }
                }
            });
        }
    }

    /**
     * Tells the manager that the current request of this type has finished, so the next queued
     * request can proceed.
     */
    private void completeRequest(BleRequest.RequestType requestType)
    {
        bleRequestManager.completeRequest(this, requestType);
    }


    /**
     * Looks only at the services already held by gatt, so it returns false before service
     * discovery has completed as well as when the device lacks the service or characteristic.
     */
    public boolean doesCharacteristicExist(UUID serviceUUID, UUID characteristicUUID) {
        if (gatt == null) {
            return false;
        }

        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            return false;
        }

        if (service.getCharacteristic(characteristicUUID) == null) {
            return false;
        }

        return true;
    }




    // endregion


    // region Trek Char Read/Write Methods

    public void readBattery()
    {
        LogMessage("Request to read battery.");
        readCharacteristic(BleConstants.batteryServiceUUID, BleConstants.batteryCharUUID);
    }

    public void notifyBattery(boolean enable)
    {
        enableNotification(BleConstants.batteryServiceUUID, BleConstants.batteryCharUUID, enable);
    }

    public void readDeviceInfo()
    {
        LogMessage("Request to read device info.");
        readCharacteristic(BleConstants.trekInfoServiceUUID, BleConstants.tiDeviceInfoCharUUID);
    }

    public void writeTrekBootloader(TrekBootloader bootloader)
    {
        writeCharacteristic(BleConstants.trekInfoServiceUUID,
                BleConstants.tiTrekBloaderCharUUID,
                bootloader.getPayload());
    }

    public void readDeviceState()
    {
        readCharacteristic(BleConstants.trekInfoServiceUUID, BleConstants.tiDeviceStateCharUUID);
    }

    public void notifyDeviceState(boolean enable)
    {
        enableNotification(BleConstants.trekInfoServiceUUID,
                BleConstants.tiDeviceStateCharUUID,
                enable);

    }

    public void notifyOverCurrent(boolean enable)
    {
        LogMessage("Notify over current char.");
        enableNotification(BleConstants.trekInfoServiceUUID,
                BleConstants.tiOverCurrentCharUUID,
                enable);
    }

    public void readCalibrationValue()
    {
        // Checked before queueing, so nothing is queued when the device does not expose the
        // calibration characteristic.
        if (doesCharacteristicExist(BleConstants.trekInfoServiceUUID, BleConstants.tiCalibrationCharUUID)) {
            readCharacteristic(BleConstants.trekInfoServiceUUID,
                    BleConstants.tiCalibrationCharUUID);
        }
    }

    public void readButton()
    {
        LogMessage("Request to read button.");
        readCharacteristic(BleConstants.trekButtonServiceUUID, BleConstants.tbButtonCharUUID);
    }

    public void notifyButton(boolean enable)
    {
        enableNotification(BleConstants.trekButtonServiceUUID, BleConstants.tbButtonCharUUID, enable);
    }

    public void writeTrekButton(TrekButton data)
    {
        writeCharacteristic(BleConstants.trekButtonServiceUUID, BleConstants.tbButtonCharUUID, data.getPayload() );
    }

    public void writeLiveMode(LiveMode data)
    {
        writeCharacteristic(BleConstants.trekDataServiceUUID, BleConstants.tdLiveCharUUID, data.getPayload() );
    }

    public void writeSimpleMode(SimpleMode data)
    {
        writeCharacteristic(BleConstants.trekDataServiceUUID, BleConstants.tdSimpleCharUUID, data.getPayload() );
    }

    public void writeNightMode(NightMode data)
    {
        writeCharacteristic(BleConstants.trekDataServiceUUID, BleConstants.tdNightCharUUID, data.getPayload() );
    }

    // The Trek tells the advanced program from the night one by the payload's length.
    public void writeAdvancedMode(AdvancedMode data)
    {
        // Because this writes to the night characteristic, onCharacteristicWrite confirms it
        // through didWriteNightMode, the same as writeNightMode.
        writeCharacteristic(BleConstants.trekDataServiceUUID, BleConstants.tdNightCharUUID, data.getPayload() );
    }

    public void readNightMode()
    {
        // The same existence check as readCalibrationValue: without the night characteristic no
        // read is queued.
        if (doesCharacteristicExist(BleConstants.trekDataServiceUUID, BleConstants.tdNightCharUUID) ) {
            readCharacteristic(BleConstants.trekDataServiceUUID, BleConstants.tdNightCharUUID );
        }
    }

    public void readHeartbeat()
    {
        LogMessage("Request to read heartbeat.");
        readCharacteristic(BleConstants.trekStatusServiceUUID, BleConstants.tsHeartbeatCharUUID );
    }

    public void notifyHeartbeat(boolean enable)
    {
        enableNotification(BleConstants.trekStatusServiceUUID, BleConstants.tsHeartbeatCharUUID, enable);
    }

    public void readLedOnOff()
    {
        readCharacteristic(BleConstants.trekLedServiceUUID, BleConstants.tlOnOffCharUUID );
    }

    public void writeLedOnOff(LedOnOff data)
    {
        writeCharacteristic(BleConstants.trekLedServiceUUID, BleConstants.tlOnOffCharUUID, data.getPayload());
    }

    public void readLedColor()
    {
        readCharacteristic(BleConstants.trekLedServiceUUID, BleConstants.tlColorCharUUID );
    }

    public void writeLedColor(LedColor data)
    {
        LogMessage("Writing led color data to the device.");

        // The payload is fetched once here for per-byte logging and again for the write, so each
        // byte index and value appears in the log before the request is queued.
        byte[] payload = data.getPayload();

        for (int i = 0; i < payload.length; i++) {
            LogMessage("Index: " + i + ", data: " + payload[i]);
        }

        writeCharacteristic(BleConstants.trekLedServiceUUID, BleConstants.tlColorCharUUID, data.getPayload());
    }



    private void readCharacteristic(final UUID serviceUUID,
                                    final UUID characteristicUUID)
    {
        // With no gatt the read is dropped silently and never reaches the queue.
        if (gatt == null) {
            return;
        }

        bleRequestManager.queueRequest(this, BleRequest.RequestType.Read, new Runnable()
        {
            @Override
            public void run()
            {
                // The local copy shadows the field so that the checks and the read below all use
                // one handle, even if the field changes while this runs.
                final BluetoothGatt gatt = BleTrekDevice.this.gatt;
                if (gatt != null)
                {
                    final BluetoothGattService service = gatt.getService(serviceUUID);
                    // A missing service or characteristic only logs and returns, without calling
                    // completeRequest or retryRequest.
                    if (service == null)
                    {
                        LogMessage("Service doesn't exist");
                        return;
                    }

                    final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                    if (characteristic == null)
                    {
                        LogMessage("Characteristic doesn't exist");
                        return;
                    }


                    // readCharacteristic returning false means the stack did not start the read,
                    // so no onCharacteristicRead will arrive. The request is handed back to the
                    // manager to retry.
                    if (!gatt.readCharacteristic(characteristic))
                    {
                        bleRequestManager.retryRequest(BleTrekDevice.this, BleRequest.RequestType.Read);
                        LogMessage("Read attempt was unsuccessful, retrying");
                    }
                }
            }
        });
    }


    /**
     * Subscribing takes two steps: enable local delivery with setCharacteristicNotification, then
     * write the Client Characteristic Configuration descriptor on the device. onDescriptorWrite
     * completes the request.
     */
    private void enableNotification(final UUID serviceUUID,
                                    final UUID characteristicUUID,
                                    final boolean enable)
    {
        if (gatt == null) {
            return;
        }

        bleRequestManager.queueRequest(this, BleRequest.RequestType.SetNotification, new Runnable()
        {
            @Override
            public void run()
            {
                final BluetoothGatt gatt = BleTrekDevice.this.gatt;
                if (gatt != null)
                {
                    final BluetoothGattService service = gatt.getService(serviceUUID);
                    if (service == null)
                    {
                        LogMessage("Service doesn't exist");
                        return;
                    }

                    final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                    if (characteristic == null)
                    {
                        LogMessage("Characteristic doesn't exist");
                        return;
                    }
                    LogMessage("Characteristic found");

                    // If local registration fails, the method returns without writing the
                    // descriptor and without completing or retrying the request.
                    if (!gatt.setCharacteristicNotification(characteristic, enable))
                    {
                        LogMessage(String.format("Failed to enable notifications on %s", characteristicUUID.toString()));
                        return;
                    }

                    // The same descriptor turns notifications on or off, depending on whether
                    // ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE is written.
                    final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG);
                    if (!descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
                    {
                        LogMessage(String.format("Failed to setValue for characteristic %s descriptor.", characteristicUUID.toString()));
                        return;
                    }

                    // Only a failure to start the descriptor write is retried. A rejected setValue
                    // or setCharacteristicNotification just returns.
                    if (!gatt.writeDescriptor(descriptor))
                    {
                        LogMessage(String.format("Failed to writeValue for characteristic %s descriptor.", characteristicUUID.toString()));

                        // retry the notification request
                        bleRequestManager.retryRequest(BleTrekDevice.this, BleRequest.RequestType.SetNotification);
                    }
                }
            }
        });
    }


    private void writeCharacteristic(final UUID serviceUUID,
                                     final UUID characteristicUUID,
                                     final byte[] data)
    {
        // Like the read path, a write made while gatt is null is dropped before it reaches the
        // queue.
        if (gatt == null) {
            return;
        }

        bleRequestManager.queueRequest(this, BleRequest.RequestType.Write, new Runnable()
        {
            @Override
            public void run()
            {
                final BluetoothGatt gatt = BleTrekDevice.this.gatt;
                if (gatt != null)
                {
                    final BluetoothGattService service = gatt.getService(serviceUUID);
                    if (service == null)
                    {
                        LogMessage("Service doesn't exist");
                        return;
                    }

                    final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
                    if (characteristic == null)
                    {
                        LogMessage("Characteristic doesn't exist");
                        return;
                    }

                    // The write type follows the characteristic's properties. For example,
                    // properties 0x0C (write plus write-without-response) has the 0x04 bit set, so
                    // WRITE_TYPE_NO_RESPONSE is used; properties 0x08 alone gives
                    // WRITE_TYPE_DEFAULT.
                    final int writeType = isCharacteristicPropertyWriteWithNoResponse(characteristic) ?
                            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE :
                            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                    characteristic.setWriteType(writeType);

                    // A failed setValue is only logged, and the write below is still attempted
                    // with whatever value the characteristic holds.
                    if (!characteristic.setValue(data))
                    {
                        LogMessage("Config wrote: Failed to set config value.");
                    }

                    // As with reads, false means the write was not started and no
                    // onCharacteristicWrite will follow, so the request goes back to the manager
                    // for a retry.
                    if (!gatt.writeCharacteristic(characteristic))
                    {
                        bleRequestManager.retryRequest(BleTrekDevice.this, BleRequest.RequestType.Write);
                        LogMessage("on Config wrote unsuccessfully, retrying");
                    }
                    else
                    {
                        LogMessage("Queued request successfully. Characteristic was: " + characteristic.getUuid());
                    }
                }
            }
        });
    }

    private boolean isCharacteristicPropertyWriteWithNoResponse(final BluetoothGattCharacteristic characteristic)
    {
        // Masks out the single PROPERTY_WRITE_NO_RESPONSE bit and compares it with itself, so any
        // other property bits do not affect the result.
        return (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    }

    /**
     * Serves both read results and notifications. It matches the UUID against each known
     * characteristic in turn, decodes little-endian fields, and calls the matching listener
     * method. A value shorter than its required length, or an unknown UUID, produces no callback.
     */
    private void parseCharacteristicData(BluetoothGattCharacteristic characteristic)
    {
        byte[] data = characteristic.getValue();

        if (characteristic.getUuid().equals(BleConstants.tsHeartbeatCharUUID) == true) {
            if (data.length >= 12) {
                // Each field is four little-endian bytes. The masks remove the sign extension from
                // Java's signed bytes. For example, bytes 0x10, 0x27, 0x00, 0x00 give 0x2710 =
                // 10000. The top byte is shifted unmasked, so its sign becomes the sign of the
                // int.
                int runTime   = ((data[0] & 0xFF) | (data[1] << 8 & 0xFFFF) | (data[2] << 16 & 0xFFFFFF) | (data[3] << 24));
                int sendCount = ((data[4] & 0xFF) | (data[5] << 8 & 0xFFFF) | (data[6] << 16 & 0xFFFFFF) | (data[7] << 24));
                int duration  = ((data[8] & 0xFF) | (data[9] << 8 & 0xFFFF) | (data[10] << 16 & 0xFFFFFF) | (data[11] << 24));

                LogMessage("Heartbeat characteristic read ====> run time: " + runTime
                            + ", coverage: " + sendCount + ", duration: " + duration);
                LogMessage("Send notification to listener.");
                listener.onHeartbeatRead(this, new Heartbeat(runTime, sendCount, duration));

            }
        } else if (characteristic.getUuid().equals(BleConstants.batteryCharUUID) == true ) {
            if (data.length >= 1) {
                // The signed byte is widened to a short, so a raw value of 0x64 becomes 100.
                short batteryLvl = data[0];
                LogMessage("Battery received: " + batteryLvl);
                listener.onBatteryRead(this, batteryLvl);
            }
        } else if (characteristic.getUuid().equals(BleConstants.tbButtonCharUUID) == true) {
            if (data.length >= 2) {
                // Byte 0 carries the button and byte 1 the mode. The TrekButton built here has the
                // same shape as the one writeTrekButton sends.
                short button = data[0];
                short mode = data[1];
                LogMessage("Button characteristic read ====> button: " + button
                            + ", mode: " + mode);

                listener.onButtonRead(this, new TrekButton(button, mode));
            }
        } else if (characteristic.getUuid().equals(BleConstants.tdNightCharUUID) == true) {
            if (data.length >= 10) {
                // Five unsigned 16-bit little-endian fields in the first ten bytes. For example,
                // bytes 0x2C, 0x01 give 0x012C = 300. Masking the shifted high byte with 0xFFFF
                // keeps 0x80 from turning into a negative number.
                int shutter = ((data[0] & 0xFF) | (data[1] << 8 & 0xFFFF) );
                int steps = ((data[2] & 0xFF) | (data[3] << 8 & 0xFFFF) );
                int interval = ((data[4] & 0xFF) | (data[5] << 8 & 0xFFFF) );
                int distance = ((data[6] & 0xFF) | (data[7] << 8 & 0xFFFF) );
                int direction = ((data[8] & 0xFF) | (data[9] << 8 & 0xFFFF) );

                listener.onNightModeRead(this, new NightMode(shutter, steps, interval, distance, direction));
            }
        } else if (characteristic.getUuid().equals(BleConstants.tlOnOffCharUUID) == true) {
            if (data.length >= 1) {
                short isLedOn = data[0];
                listener.onLedOnOffRead(this, new LedOnOff(isLedOn));
            }
        } else if (characteristic.getUuid().equals(BleConstants.tiDeviceInfoCharUUID) == true) {
            if (data.length >= 6) {
                // Each version is three bytes in order: bytes 0 to 2 for the firmware and bytes 3
                // to 5 for the BLE stack, logged as major.minor.patch.
                short[] firmwareVersion = {data[0], data[1], data[2]};
                short[] bleStackVersion = {data[3], data[4], data[5]};

                LogMessage("Device info characteristic read => firmware version: " + firmwareVersion[0] + "." + firmwareVersion[1] + "." + firmwareVersion[2]
                        + ", bleStackVersion: " + bleStackVersion[0] + "." + bleStackVersion[1] + "." + bleStackVersion[2]);

                // send firmware version
                // send ble stack version

                listener.onDeviceInfoRead(this, new DeviceInfo(firmwareVersion,bleStackVersion));
            }
        } else if (characteristic.getUuid().equals(BleConstants.tiDeviceStateCharUUID) == true) {
            if (data.length >= 1) {
                short state = data[0];

                // Send state
                listener.onDeviceStateRead(this, new DeviceState(state));
            }
        } else if (characteristic.getUuid().equals(BleConstants.tiOverCurrentCharUUID) == true) {
            LogMessage("Over current characteristic read.");

            if (data.length >= 1) {
                // Only a first byte exactly equal to 1 counts as over-current; 0 and any other
                // value give false.
                boolean overCurrent = data[0] == 1;

                listener.onOverCurrentRead(this, overCurrent);
            }
        } else if (characteristic.getUuid().equals(BleConstants.tiCalibrationCharUUID) == true) {
            if (data.length >= 2) {
                // The calibration value is one unsigned 16-bit little-endian number, for example
                // bytes 0xE8, 0x03 give 1000.
                int calVal   = ((data[0] & 0xFF) | (data[1] << 8 & 0xFFFF));
                listener.onCalibrationRead(this, calVal);
            }
        }
    }


    /**
     * Queued from the CONNECTED branch of onConnectionStateChange. Its completion comes from
     * onServicesDiscovered, or from the failure branch below.
     */
    private void discoverServices()
    {
        if (gatt == null) {
            return;
        }

        bleRequestManager.queueRequest(this, BleRequest.RequestType.ServiceDiscovery, new Runnable()
        {
            @Override
            public void run()
            {
                final BluetoothGatt gatt = BleTrekDevice.this.gatt;
                if (gatt != null)
                {
                    // If discoverServices starts and gatt already holds services, the handler is
                    // called directly with GATT_SUCCESS. Otherwise the method waits for the
                    // stack's own onServicesDiscovered callback.
                    if (gatt.discoverServices()) {
                        // wait for direction from callback
                        if (gatt.getServices().size() > 0) {
                            LogMessage("Already have the services?");
                            onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                        }
                    }
                    else
                    {
                        // The request is completed before disconnect is called, so the failed
                        // discovery is cleared and the Disconnect request that disconnect may
                        // queue is not left waiting behind it.
                        LogMessage("Failed to discover services.");
                        completeRequest(BleRequest.RequestType.ServiceDiscovery);
                        disconnect();
                    }
                }
            }
        });
    }



    /**
     * Resets all per-connection state in one place and reports the device to the listener as
     * disconnected. Both DISCONNECTED branches call it, whatever the status.
     */
    private void closeGatt()
    {
        if (gatt != null)
        {
            gatt.close();
            gatt = null;
        }

        isConnecting = false;
        isDisconnecting = false;
        listener.bleConnectionState(this, false);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogMessage(String.format(Locale.US, "onConnectionStateChange: status=%d, newState=%d", status, newState));

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            activeConnectionCount++;
            totalConnectionCount++;

            LogMessage(String.format(Locale.US, "CONNECTED (%d, %d): device=%s", activeConnectionCount, totalConnectionCount, gatt.getDevice().getAddress().replaceAll(":", "")));
            // Discovery is queued here, before the Connect request is completed at the end of this
            // method.
            discoverServices();
        }
        else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // On a failed status the active counter is left unchanged; the only difference from
            // the success branch is the extra log when the status is 133.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (status == 133) {
                    LogMessage("Status=133 error!!  Aborting connection.");
                }
                // Pending requests for this device are removed before closeGatt, so none of them
                // run against the handle that is about to be closed.
                bleRequestManager.removeDeviceFromQueue(this);
                closeGatt();
            }
            else {
                // Only a clean disconnect lowers the active count, and the new count is logged
                // with the device address stripped of colons.
                activeConnectionCount--;
                LogMessage(String.format(Locale.US, "DISCONNECTED (%d): device=%s", activeConnectionCount, gatt.getDevice().getAddress().replaceAll(":", "")));
                bleRequestManager.removeDeviceFromQueue(this);
                closeGatt();
            }
        }
        else if (status != BluetoothGatt.GATT_SUCCESS) {
            // An error happened...
            disconnect();
            // Error states other than connected or disconnected queue a disconnect and return
            // early, leaving the Connect request uncompleted. A successful intermediate state
            // instead falls through and completes Connect.
            return ;
        }

        // clear request from the queue
        completeRequest((newState == BluetoothProfile.STATE_DISCONNECTED) ? BleRequest.RequestType.Disconnect : BleRequest.RequestType.Connect);
    }


    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        LogMessage(String.format(Locale.US, "onServicesDiscovered: status=%d", status));

        // Discovery success ends the connecting phase and reports the device as connected. Failure
        // asks for a disconnect. In both cases the ServiceDiscovery request is then completed.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            isConnecting = false;
            listener.bleConnectionState(this, true);
        } else {
            disconnect();
        }

        // clear request from the queue
        completeRequest(BleRequest.RequestType.ServiceDiscovery);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        LogMessage(String.format(Locale.US, "On Characteristic Read: status=%d, characteristic: %s", status, characteristic.getUuid().toString()));

        // A failed read is logged and not decoded, but the Read request is still completed so the
        // queue can move on.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            parseCharacteristicData(characteristic);
        } else {
            LogMessage("Failed") ;
        }

        // clear request from the queue
        completeRequest(BleRequest.RequestType.Read);
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        LogMessage(String.format(Locale.US,
                "On Characteristic Write    status=%d    characteristic: %s",
                status,
                characteristic.getUuid().toString()));
        // The Write request is completed before the listener is told, whatever the status. Only
        // the simple, night and bootloader characteristics have confirmation callbacks.
        completeRequest(BleRequest.RequestType.Write);


        if (characteristic.getUuid().equals(BleConstants.tdSimpleCharUUID)) {
            listener.didWriteSimpleMode();
        } else if(characteristic.getUuid().equals(BleConstants.tdNightCharUUID)) {
            listener.didWriteNightMode();
        } else if (characteristic.getUuid().equals(BleConstants.tiTrekBloaderCharUUID)) {
            listener.didWriteTrekBootloader();
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        // Notified values use the same decoder as read results, but no request is completed,
        // because a notification does not answer a queued request.
        parseCharacteristicData(characteristic);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only a Client Characteristic Configuration write completes a SetNotification request,
        // and it does so whatever the status.
        if (descriptor.getUuid().equals(BleConstants.CLIENT_CHARACTERISTIC_CONFIG))
        {
            LogMessage("Enabled Notification: " + descriptor.getCharacteristic().getUuid());
            completeRequest(BleRequest.RequestType.SetNotification);
        }
        LogMessage(String.format(Locale.US, "onDescriptorWrite: status=%d, characteristic: %s", status, descriptor.getCharacteristic().getUuid().toString()));
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        LogMessage(String.format(Locale.US, "onReliableWriteCompleted: status=%d", status));
        // A completed reliable write is reported as a finished Write request, the same as
        // onCharacteristicWrite.
        completeRequest(BleRequest.RequestType.Write);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        // RSSI and MTU results are only logged; they complete no request and reach no listener.
        LogMessage(String.format(Locale.US, "onReadRemoteRssi: status=%d, rssi=%d", status, rssi));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogMessage(String.format(Locale.US, "onMtuChanged: status=%d, mtu=%d", status, mtu));
    }

    // endregion
}
