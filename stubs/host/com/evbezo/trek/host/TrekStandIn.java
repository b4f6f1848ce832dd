/*
 * Imitates the Trek slider behind Robolectric's Bluetooth shadows. The constructor registers the
 * device under an address built from its id, puts its advertisement into the shadow LE scanner and
 * intercepts connectGatt, and TrekGatt forwards each GATT request to read, write, writeDescriptor
 * or dropLink here. Each answer passed to later runs on one daemon thread 20 ms after the request,
 * so callbacks reach the app off its calling thread, in the order they were asked for. Writes are
 * recorded in writes and then applied by take, which changes the program, mode, button, LED or
 * bootloader state; notifications reach only characteristics whose descriptor write enabled them,
 * and only while a link is up. The bootloader trigger restarts it offering just the bootloader
 * service, whose framed, checksummed commands fill flash rows until the exit command sets firmware
 * to updateVersion and restarts it as a Trek.
 */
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.evbezo.trek.ble.BleConstants;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.ModeType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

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
 * Sent the bootloader trigger, it restarts as its bootloader ("TOTA <id>"), which takes a
 * firmware update command by command and restarts as a Trek of the new version on exit.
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
    private static final UUID[][] BOOTLOADER = {{UUID.fromString("00060000-F8CE-11E4-ABF4-0002A5D5C51B"),
            UUID.fromString("00060001-F8CE-11E4-ABF4-0002A5D5C51B")}};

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
    private final int calibration = 1024;
    // The bootloader's chip, and the version an update installs (the image carries none).
    public volatile String siliconId = "1a2b3c4d";
    public volatile int siliconRev = 0;
    public volatile short[] updateVersion = {1, 5, 0};
    private final BluetoothDevice device;
    private final ShadowBluetoothLeScanner scanner =
            shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    private ScanResult advertisement;
    private volatile boolean bootloader;
    private final Map<Integer, byte[]> flash = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream sentData = new ByteArrayOutputStream();
    private int rowsProgrammed;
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
    private volatile byte[] bootloaderReply = new byte[0];

    /** A Trek, switched on and advertising in range of the phone. */
    public TrekStandIn(String id) {
        this.id = id;
        String address = "54:52:" + id.substring(0, 2) + ":" + id.substring(2, 4) + ":" + id.substring(4, 6) + ":" + id.substring(14, 16);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        BY_ADDRESS.put(address, this);
        advertise("TREK " + id);
    }

    // Advertises under a new name: the scans that start from now on, and those running, see it.
    private void advertise(String name) {
        shadowOf(device).setName(name);
        byte[] advertised = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(advertised.length + 2).put((byte) (advertised.length + 1)).put((byte) 0x09).put(advertised);
        Set<ScanResult> results = ReflectionHelpers.getField(scanner, "scanResults");
        results.remove(advertisement);
        advertisement = new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0);
        scanner.addScanResult(advertisement);
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
        }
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
        for (UUID[] service : bootloader ? BOOTLOADER : SERVICES) {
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
        } else if (uuid.equals(BleConstants.tiTrekBloaderCharUUID) && bytes[0] == 1) {
            reboot(true);
        } else if (uuid.equals(BOOTLOADER[0][1])) {
            bootloaderCommand(bytes);
        }
    }

    // Restarts, into its bootloader ("TOTA <id>") or as a Trek, after a moment.
    private void reboot(boolean intoBootloader) {
        BluetoothGatt from = gatt;
        radio.schedule(() -> {
            bootloader = intoBootloader;
            advertise((intoBootloader ? "TOTA " : "TREK ") + id);
            dropLink(from, 19);
        }, 200, TimeUnit.MILLISECONDS);
    }

    // The bootloader: 0x01, command, length (2 bytes), data, checksum (2 bytes), 0x17.
    private void bootloaderCommand(byte[] packet) {
        int command = packet[1] & 0xFF;
        int length = (packet[2] & 0xFF) | (packet[3] & 0xFF) << 8;
        ByteBuffer data = ByteBuffer.wrap(packet, 4, Math.max(0, packet.length - 4)).slice().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer answer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        int status = 0;
        if (packet.length != length + 7 || packet[0] != 1 || packet[packet.length - 1] != 0x17) {
            status = 0x03;
        } else if (checksum(packet, packet.length - 3) != ((packet[packet.length - 3] & 0xFF) << 8 | (packet[packet.length - 2] & 0xFF))) {
            status = 0x08;
        } else if (command == 0x38) {
            answer.putInt((int) Long.parseLong(siliconId, 16)).put((byte) siliconRev).put((byte) 1).put((byte) 1).put((byte) 0);
        } else if (command == 0x32) {
            answer.putShort((short) 0).putShort((short) 0x1FF);
        } else if (command == 0x37) {
            sentData.write(packet, 4, length);
        } else if (command == 0x39) {
            sentData.write(packet, 7, length - 3);
            flash.put((int) data.getShort(1), sentData.toByteArray());
            sentData.reset();
            rowsProgrammed++;
        } else if (command == 0x3A && flash.containsKey((int) data.getShort(1))) {
            int sum = 0;
            for (byte value : flash.get((int) data.getShort(1))) {
                sum += value & 0xFF;
            }
            answer.put((byte) -sum);
        } else if (command == 0x31) {
            answer.put((byte) (rowsProgrammed > 0 && flash.size() == rowsProgrammed ? 1 : 0));
        } else if (command == 0x3B) {
            firmware = updateVersion;
            reboot(false);
            return;
        } else {
            status = command == 0x3A ? 0x0A : 0x05;
        }
        int size = answer.position();
        ByteBuffer reply = ByteBuffer.allocate(size + 7).order(ByteOrder.LITTLE_ENDIAN);
        reply.put((byte) 1).put((byte) status).putShort((short) size).put(answer.array(), 0, size);
        int sum = checksum(reply.array(), size + 4);
        reply.put((byte) (sum >> 8)).put((byte) sum).put((byte) 0x17);
        bootloaderReply = reply.array();
        notify(BOOTLOADER[0][1]);
    }

    // The packet checksum: CRC-16 (CCITT, reflected, as the bootloader is built), high byte first.
    private static int checksum(byte[] packet, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            int value = packet[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc ^ value) & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
                value >>= 1;
            }
        }
        return ~crc & 0xFFFF;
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
        } else if (uuid.equals(BOOTLOADER[0][1])) {
            return bootloaderReply;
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
