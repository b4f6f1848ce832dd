package com.evbezo.trek.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.evbezo.trek.ble.BleConstants;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.ModeType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Trek, the Bluetooth LE camera slider (a device: not rebuilt). It sits behind
 * Robolectric's Bluetooth shadows (with TrekGatt), so the app reaches it through its own scan,
 * connectGatt and GATT calls. It advertises as "TREK <id>", offers every service and
 * characteristic of BleConstants, answers reads from its state, keeps the programs and button
 * presses it is sent, notifies the characteristics the app enabled when they change, and answers
 * a little later on its own thread. Its state and its own button can be set from code.
 */
public class TrekStandIn {
    private static final Map<String, TrekStandIn> BY_ADDRESS = new ConcurrentHashMap<>();
    private static final UUID[][] SERVICES = {
            {BleConstants.batteryServiceUUID, BleConstants.batteryCharUUID},
            {BleConstants.trekInfoServiceUUID, BleConstants.tiDeviceInfoCharUUID, BleConstants.tiTrekBloaderCharUUID,
                    BleConstants.tiDeviceStateCharUUID, BleConstants.tiOverCurrentCharUUID, BleConstants.tiCalibrationCharUUID},
            {BleConstants.trekButtonServiceUUID, BleConstants.tbButtonCharUUID},
            {BleConstants.trekDataServiceUUID, BleConstants.tdLiveCharUUID, BleConstants.tdSimpleCharUUID, BleConstants.tdNightCharUUID},
            {BleConstants.trekStatusServiceUUID, BleConstants.tsHeartbeatCharUUID, BleConstants.tsStepTriggerCharUUID},
            {BleConstants.trekLedServiceUUID, BleConstants.tlOnOffCharUUID, BleConstants.tlColorCharUUID}};

    /** One write of the app: the characteristic and its bytes. */
    public static class Write {
        public final UUID uuid;
        public final byte[] bytes;

        Write(UUID uuid, byte[] bytes) {
            this.uuid = uuid;
            this.bytes = bytes;
        }
    }

    public final String id;
    public final List<Write> writes = Collections.synchronizedList(new ArrayList<>());
    public volatile short[] firmware = {1, 5, 0};
    public volatile int calibration = 1024;
    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Trek radio");
        thread.setDaemon(true);
        return thread;
    });
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();
    private volatile BluetoothGatt gatt;
    private volatile int battery = 80;
    private volatile boolean overCurrent;
    private volatile short button = ButtonType.UNLOADED_STOP.getValue();
    private volatile short mode = ModeType.LIVE.getValue();
    private volatile byte[] program = new byte[0];
    private volatile boolean ledOn = true;
    private volatile long startedAt;

    /** A Trek, switched on and advertising in range of the phone. */
    public TrekStandIn(String id) {
        this.id = id;
        String address = "54:52:" + id.substring(0, 2) + ":" + id.substring(2, 4) + ":" + id.substring(4, 6) + ":" + id.substring(14, 16);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        String name = "TREK " + id;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        BY_ADDRESS.put(address, this);
        byte[] advertised = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(advertised.length + 2).put((byte) (advertised.length + 1)).put((byte) 0x09).put(advertised);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0));
    }

    static TrekStandIn of(BluetoothGatt gatt) {
        return BY_ADDRESS.get(gatt.getDevice().getAddress());
    }

    void later(Runnable action) {
        radio.schedule(action, 20, TimeUnit.MILLISECONDS);
    }

    private static BluetoothGattCallback callback(BluetoothGatt gatt) {
        return ((TrekGatt) Shadow.extract(gatt)).getGattCallback();
    }

    private void connected(BluetoothGatt newGatt) {
        TrekGatt shadow = Shadow.extract(newGatt);
        for (UUID[] service : SERVICES) {
            BluetoothGattService gattService = new BluetoothGattService(service[0], BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < service.length; i++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(service[i],
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                characteristic.addDescriptor(new BluetoothGattDescriptor(BleConstants.CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                gattService.addCharacteristic(characteristic);
            }
            shadow.addDiscoverableService(gattService);
        }
        later(() -> {
            gatt = newGatt;
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                    .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
            callback(newGatt).onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    boolean read(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
        later(() -> {
            characteristic.setValue(valueOf(characteristic.getUuid()));
            callback(from).onCharacteristicRead(from, characteristic, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    boolean write(BluetoothGatt from, BluetoothGattCharacteristic characteristic) {
        byte[] bytes = characteristic.getValue().clone();
        writes.add(new Write(characteristic.getUuid(), bytes));
        later(() -> {
            callback(from).onCharacteristicWrite(from, characteristic, BluetoothGatt.GATT_SUCCESS);
            take(characteristic.getUuid(), bytes);
        });
        return true;
    }

    boolean writeDescriptor(BluetoothGatt from, BluetoothGattDescriptor descriptor) {
        UUID uuid = descriptor.getCharacteristic().getUuid();
        boolean enable = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        later(() -> {
            if (enable) {
                notifying.add(uuid);
            } else {
                notifying.remove(uuid);
            }
            callback(from).onDescriptorWrite(from, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** The link drops: asked for by the app (status 0) or lost (any other status). */
    void dropLink(BluetoothGatt from, int status) {
        later(() -> {
            if (gatt != from) {
                return;
            }
            gatt = null;
            notifying.clear();
            ShadowBluetoothManager.reset();
            callback(from).onConnectionStateChange(from, status, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    // What the Trek does with the bytes the app writes.
    private void take(UUID uuid, byte[] bytes) {
        if (uuid.equals(BleConstants.tdLiveCharUUID) || uuid.equals(BleConstants.tdSimpleCharUUID)
                || uuid.equals(BleConstants.tdNightCharUUID)) {
            program = bytes;
            mode = (uuid.equals(BleConstants.tdLiveCharUUID) ? ModeType.LIVE : uuid.equals(BleConstants.tdSimpleCharUUID)
                    ? ModeType.SIMPLE : bytes.length == 8 ? ModeType.ADVANCED : ModeType.NIGHT).getValue();
            setButton(ButtonType.LOADED_STOP.getValue(), mode);
        } else if (uuid.equals(BleConstants.tbButtonCharUUID)) {
            if (bytes[0] == ButtonType.POWER_OFF.getValue()) {
                dropLink(gatt, 19);
            } else {
                press(bytes[0], bytes[1]);
            }
        } else if (uuid.equals(BleConstants.tlOnOffCharUUID)) {
            ledOn = bytes[0] == 1;
        }
    }

    // A start (odd value above the stop's) sets the run going, a stop ends it.
    private void press(short newButton, short newMode) {
        if (newButton == ButtonType.LOADED_START.getValue() || newButton == ButtonType.UNLOADED_START.getValue()) {
            startedAt = System.currentTimeMillis();
        } else {
            startedAt = 0;
        }
        setButton(newButton, newMode);
    }

    private void setButton(short newButton, short newMode) {
        boolean changed = newButton != button || newMode != mode;
        button = newButton;
        mode = newMode;
        if (changed) {
            notify(BleConstants.tbButtonCharUUID);
        }
    }

    private void notify(UUID uuid) {
        BluetoothGatt current = gatt;
        if (current == null || !notifying.contains(uuid)) {
            return;
        }
        // A copy, so a notification never changes the value the app is about to write.
        BluetoothGattCharacteristic changed = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        changed.setValue(valueOf(uuid));
        callback(current).onCharacteristicChanged(current, changed);
    }

    private byte[] valueOf(UUID uuid) {
        ByteBuffer value = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        if (uuid.equals(BleConstants.batteryCharUUID)) {
            value.put((byte) battery);
        } else if (uuid.equals(BleConstants.tsHeartbeatCharUUID)) {
            int runTime = startedAt == 0 ? 0 : (int) ((System.currentTimeMillis() - startedAt) / 1000);
            value.putInt(runTime).putInt(runTime).putInt(duration());
        } else if (uuid.equals(BleConstants.tbButtonCharUUID)) {
            value.put((byte) button).put((byte) mode);
        } else if (uuid.equals(BleConstants.tiDeviceInfoCharUUID)) {
            value.put((byte) firmware[0]).put((byte) firmware[1]).put((byte) firmware[2]).put((byte) 4).put((byte) 1).put((byte) 0);
        } else if (uuid.equals(BleConstants.tiDeviceStateCharUUID)) {
            value.put((byte) 0);
        } else if (uuid.equals(BleConstants.tiCalibrationCharUUID)) {
            value.putShort((short) calibration);
        } else if (uuid.equals(BleConstants.tdNightCharUUID)) {
            value.put(Arrays.copyOf(mode == ModeType.NIGHT.getValue() ? program : new byte[0], 10));
        } else if (uuid.equals(BleConstants.tlOnOffCharUUID)) {
            value.put((byte) (ledOn ? 1 : 0));
        } else if (uuid.equals(BleConstants.tiOverCurrentCharUUID)) {
            value.put((byte) (overCurrent ? 1 : 0));
        }
        return Arrays.copyOf(value.array(), value.position());
    }

    // Seconds the loaded program takes (0 for live): its distance over its speed, or its time-lapse steps.
    private int duration() {
        ByteBuffer loaded = ByteBuffer.wrap(program).order(ByteOrder.LITTLE_ENDIAN);
        if (mode == ModeType.SIMPLE.getValue() && program.length == 6) {
            int speed = loaded.getShort(0);
            return (loaded.getShort(2) - 40) * 60 / speed;
        } else if (mode == ModeType.ADVANCED.getValue() || mode == ModeType.NIGHT.getValue()) {
            int at = program.length == 10 ? 2 : 0;
            return loaded.getShort(at) * (loaded.getShort(at + 2) / 10) * (loaded.getShort(at + 4) - 40) / 10 + 3;
        }
        return 0;
    }

    /*
     * The Trek's own controls, for the start and the tests.
     */

    /** Its own button: start, stop or power off. */
    public void pressButton(ButtonType pressed) {
        later(() -> {
            if (pressed == ButtonType.POWER_OFF) {
                setButton(pressed.getValue(), mode);
                dropLink(gatt, 19);
            } else {
                press(pressed.getValue(), mode);
            }
        });
    }

    public void setBattery(int percent) {
        later(() -> {
            battery = percent;
            notify(BleConstants.batteryCharUUID);
        });
    }

    public void setOverCurrent() {
        later(() -> {
            overCurrent = true;
            notify(BleConstants.tiOverCurrentCharUUID);
        });
    }

    /** The program is dropped, as after the Trek restarts. */
    public void unload() {
        later(() -> {
            program = new byte[0];
            setButton(ButtonType.UNLOADED_STOP.getValue(), mode);
        });
    }

    /** The link is lost, as when the Trek goes out of range. */
    public void loseLink() {
        dropLink(gatt, 8);
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public boolean isNotifying(UUID uuid) {
        return notifying.contains(uuid);
    }

    public boolean isLedOn() {
        return ledOn;
    }

    /** The bytes of the app's last write to a characteristic, or null. */
    public byte[] last(UUID uuid) {
        synchronized (writes) {
            for (int i = writes.size() - 1; i >= 0; i--) {
                if (writes.get(i).uuid.equals(uuid)) {
                    return writes.get(i).bytes;
                }
            }
        }
        return null;
    }
}
