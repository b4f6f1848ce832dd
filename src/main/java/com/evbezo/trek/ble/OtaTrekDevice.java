/*
 * Runs a firmware-update bootloader exchange with one BLE peripheral over a single GATT
 * characteristic, acting as the GATT callback for its own connection. Every GATT operation
 * (connect, disconnect, service discovery, read, notification setup, write) is wrapped in a
 * Runnable and queued on the shared OtaRequestManager. The matching callback later calls
 * completeRequest with the same request type so the manager can move on. Commands are framed by
 * createCommandPacketWithCommand and sent by writeValueToCharacteristicWithData, which records
 * each command code. Replies from reads or notifications go to parseCharacteristicData, which
 * matches each reply to the oldest recorded command, stores results behind the getters and
 * notifies the listener. setCheckSumType must be called before any packet is built.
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

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * One instance per peripheral connection; only the two static counters are shared between
 * instances.
 */
public class OtaTrekDevice extends BluetoothGattCallback {
    private static final String TAG = "OtaTrekDevice";

    /**
     * Shared request queue; requests are keyed by this instance, so removeDeviceFromQueue,
     * retryRequest and completeRequest affect only this device's work.
     */
    private final OtaRequestManager otaRequestManager;

    /**
     * Replaced by setGatt and nulled by closeGatt; each queued Runnable copies it into a local
     * first, because a callback may close it between queueing and running.
     */
    private BluetoothGatt gatt;
    private OtaServiceListener listener;
    private final BleService bleService;
    /**
     * Set by connect and cleared when services are discovered successfully or when closeGatt runs.
     */
    private boolean isConnecting = false;
    /**
     * Stops disconnect from queueing a second Disconnect request while one is pending; closeGatt
     * resets it.
     */
    private boolean isDisconnecting = false;
    private String deviceId;
    /**
     * Both silicon strings stay empty until a successful ENTER_BOOTLOADER reply is parsed.
     */
    private String siliconIdString = "";
    private String siliconRevString = "";
    /**
     * The row range comes from the GET_FLASH_SIZE reply and checkSum from the VERIFY_ROW reply;
     * each keeps its last value until a newer matching reply arrives.
     */
    private int startRowNumber;
    private int endRowNumber;
    private int checkSum;
    /**
     * The exact string "checkSum" selects the additive checksum, and any other non-null value
     * selects the CRC. If it is null when a packet is built, equals throws NullPointerException.
     */
    private String checkSumType;

    /**
     * FIFO of command codes whose write was accepted. Its head is paired with each parsed reply
     * and then removed, so replies must arrive in send order. If a reply is parsed while the list
     * is empty, get(0) throws IndexOutOfBoundsException.
     */
    private ArrayList<Integer> commandArray = new ArrayList<>();

    /**
     * Set by SEND_DATA and PROGRAM_ROW replies: true for status zero, false otherwise. Unrelated
     * replies leave them untouched.
     */
    private boolean isWriteRowDataSuccess;
    private boolean isWritePacketDataSuccess;
    private boolean isApplicationValid;

    /**
     * Counters across all instances, used only in log text. activeConnectionCount goes up on every
     * connect but down only on a disconnect reported with GATT_SUCCESS.
     */
    private static int activeConnectionCount = 0;
    private static int totalConnectionCount = 0;

    OtaTrekDevice(OtaServiceListener listener, BleService bleService) {
        this.listener = listener;
        this.bleService = bleService;
        this.otaRequestManager = OtaRequestManager.getInstance();
    }

    public String getSiliconIdString() {
        return siliconIdString;
    }

    public String getSiliconRevString() {
        return siliconRevString;
    }

    public boolean isWriteRowDataSuccess() {
        return isWriteRowDataSuccess;
    }

    public boolean isWritePacketDataSuccess() {
        return isWritePacketDataSuccess;
    }

    public boolean isApplicationValid() {
        return isApplicationValid;
    }

    public int getStartRowNumber() {
        return startRowNumber;
    }

    public int getEndRowNumber() {
        return endRowNumber;
    }

    public int getCheckSum() {
        return checkSum;
    }

    public void setCheckSumType(String checkSumType) {
        this.checkSumType = checkSumType;
    }

    private void LogMessage(String message) {
        Log.d(TAG, message);
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Closes the previous handle only when a different one replaces it, releasing its client
     * resources; passing the same object again leaves it open.
     */
    private void setGatt(BluetoothGatt value) {
        if (gatt != null && gatt != value) {
            LogMessage("Closing pre-existing gatt object.");
            gatt.close();
        }

        gatt = value;
    }

    /**
     * Needs a handle, a device on it, and BleService reporting STATE_CONNECTED; a handle alone
     * does not count.
     */
    boolean isConnected() {
        return gatt != null
                && gatt.getDevice() != null
                && bleService.getConnectionState(gatt.getDevice()) == BluetoothGatt.STATE_CONNECTED;
    }

    boolean isConnecting() {
        return isConnecting;
    }

    /**
     * Drops any requests still queued for this device, so stale work cannot run against the new
     * connection, then queues Connect. That request is completed in onConnectionStateChange.
     */
    void connect(final Context context, final BluetoothDevice device) {

        isConnecting = true;
        otaRequestManager.removeDeviceFromQueue(OtaTrekDevice.this);
        otaRequestManager.queueRequest(OtaTrekDevice.this, OtaRequest.RequestType.Connect, 10000L,
                new Runnable() {
                    public void run() {
                        LogMessage("create bond with a bluetooth device");
                        // Bonding is requested before the GATT connection; with autoConnect false,
                        // connectGatt makes a direct attempt and sends all callbacks to this
                        // object.
                        device.createBond();
                        setGatt(device.connectGatt(context, false, OtaTrekDevice.this));
                        LogMessage("Connecting device: " + gatt.getDevice());
                    }
                });
    }

    /**
     * Does nothing when there is no handle, a disconnect is already pending, or the link is not
     * connected. The Disconnect request is completed when onConnectionStateChange reports
     * STATE_DISCONNECTED.
     */
    void disconnect() {
        LogMessage("Ota trek device disconnect requested!");
        if (gatt == null) {
            LogMessage("Disconnecting with no gatt.");
            return;
        }

        if (!isDisconnecting && isConnected()) {
            isDisconnecting = true;
            otaRequestManager.queueRequest(OtaTrekDevice.this, OtaRequest.RequestType.Disconnect,
                    new Runnable() {
                        public void run() {
                            // The handle is re-read at run time because closeGatt may have nulled
                            // it since queueing.
                            BluetoothGatt local = gatt;
                            if (local != null) {
                                LogMessage("Disconnecting device: " + local.getDevice());
                                local.disconnect();
                            }
                        }
                    });
        }
    }

    /**
     * Tells the manager that the in-flight request of this type has finished, so the next queued
     * request for this device can start.
     */
    private void completeRequest(OtaRequest.RequestType requestType) {
        LogMessage("complete request for type " + requestType.toString());
        otaRequestManager.completeRequest(OtaTrekDevice.this, requestType);
    }

    /**
     * The reply lands in onCharacteristicRead, which parses it and completes the Read. A false
     * return from readCharacteristic means the stack did not start the read, so the same request
     * is retried.
     */
    private void readCharacteristic() {
        if (gatt == null) return;

        otaRequestManager.queueRequest(OtaTrekDevice.this, OtaRequest.RequestType.Read,
                new Runnable() {
                    public void run() {
                        final BluetoothGatt localGatt = gatt;
                        if (localGatt != null) {

                            BluetoothGattService cyBootloaderService = localGatt.getService(OtaConstants.cyBootloaderServiceUUID);
                            if (!localGatt.readCharacteristic(
                                    cyBootloaderService.getCharacteristic(OtaConstants.cyBootloaderCharUUID))) {
                                otaRequestManager.retryRequest(OtaTrekDevice.this, OtaRequest.RequestType.Read);
                                LogMessage("Read attempt was unsuccessful, retrying");
                            }
                        }
                    }
                }
        );
    }

    /**
     * Steps run in this order: set the client configuration descriptor value, write it to the
     * peripheral, then turn on local delivery with setCharacteristicNotification. The
     * SetNotification request is completed in onDescriptorWrite.
     */
    public void enableNotification(final boolean enable) {
        if (gatt == null) return;

        otaRequestManager.queueRequest(
                OtaTrekDevice.this, OtaRequest.RequestType.SetNotification,
                new Runnable() {
                    public void run() {
                        final BluetoothGatt gatt = OtaTrekDevice.this.gatt;
                        if (gatt != null) {

                            BluetoothGattService cyBootloaderService = gatt.getService(OtaConstants.cyBootloaderServiceUUID);

                            if (cyBootloaderService == null) {
                                LogMessage("Service doesn't exist");
                                return;
                            }

                            BluetoothGattCharacteristic cyBootloaderCharacteristic =
                                    cyBootloaderService.getCharacteristic(OtaConstants.cyBootloaderCharUUID);

                            if (cyBootloaderCharacteristic == null) {
                                LogMessage("Characteristic doesn't exist");
                                return;
                            }

                            // Bit test on the property mask; a characteristic without the notify
                            // bit gets no descriptor write here.
                            if ((cyBootloaderCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {

                                LogMessage("Enable notification for OTA.");

                                BluetoothGattDescriptor descriptor = cyBootloaderCharacteristic.getDescriptor(
                                        BleConstants.CLIENT_CHARACTERISTIC_CONFIG);

                                // A false setValue returns without a retry; only a refused
                                // writeDescriptor is retried.
                                if (!descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {

                                    Log.e(TAG, String.format("Failed to setValue for characteristic %s descriptor.",
                                            OtaConstants.cyBootloaderCharUUID.toString()));

                                    return;
                                }

                                if (!gatt.writeDescriptor(descriptor)) {
                                    Log.e(TAG, String.format("Failed to writeValue for characteristic %s descriptor.",
                                            OtaConstants.cyBootloaderCharUUID.toString()));
                                    otaRequestManager.retryRequest(OtaTrekDevice.this,
                                            OtaRequest.RequestType.SetNotification);

                                    return;
                                }

                                // This step only routes incoming notifications to
                                // onCharacteristicChanged; the descriptor write above is what asks
                                // the peripheral to send them.
                                if (!gatt.setCharacteristicNotification(cyBootloaderCharacteristic, enable)) {
                                    Log.e(TAG, String.format("Failed to enable notifications on %s",
                                            OtaConstants.cyBootloaderCharUUID.toString()));
                                    return;
                                }
                                Log.e(TAG, "Should have no problem enabling the notification");
                            }
                        }
                    }
                });
    }

    /**
     * data must be non-null, since its length is logged before the handle check. The command code
     * is appended to commandArray only after writeCharacteristic accepts the write, so replies
     * pair with commands in send order.
     */
    public void writeValueToCharacteristicWithData(final byte[] data, final int commandCode) {

        LogMessage("Write data to the peripheral. Command: "+ commandCode +" data length: " + data.length);

        if (gatt == null) return;
        otaRequestManager.queueRequest(OtaTrekDevice.this, OtaRequest.RequestType.Write,
                new Runnable() {
                    public void run() {
                        LogMessage("Inside queueing the request");
                        final BluetoothGatt gatt = OtaTrekDevice.this.gatt;
                        if (gatt != null) {
                            BluetoothGattService cyBootloaderService = gatt.getService(OtaConstants.cyBootloaderServiceUUID);

                            if (cyBootloaderService == null) {
                                LogMessage("Service doesn't exist");
                                return;
                            }

                            BluetoothGattCharacteristic cyBootloaderCharacteristic =
                                    cyBootloaderService.getCharacteristic(OtaConstants.cyBootloaderCharUUID);

                            if (cyBootloaderCharacteristic == null) {
                                LogMessage("Characteristic doesn't exist");
                                return;
                            }

                            // Write-without-response is used whenever the characteristic
                            // advertises it; otherwise the default acknowledged write is used.
                            int writeType = isCharacteristicPropertyWriteWithNoResponse(cyBootloaderCharacteristic)
                                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
                            LogMessage("Write type is "+writeType);
                            cyBootloaderCharacteristic.setWriteType(writeType);

                            if (!cyBootloaderCharacteristic.setValue(data)) {

                                LogMessage("Config wrote: Failed to set config value.");
                                return;
                            }

                            LogMessage("Before writing characteristic right now.");
                            if (!gatt.writeCharacteristic(cyBootloaderCharacteristic)) {
                                // A refused write is retried as the same Write request, and its
                                // command code is not recorded.
                                otaRequestManager.retryRequest(OtaTrekDevice.this, OtaRequest.RequestType.Write);
                                LogMessage("on Config wrote unsuccessfully, retrying");
                            } else {
                                commandArray.add(commandCode);
                                // The Write is completed as soon as the stack accepts it.
                                // onCharacteristicWrite and onReliableWriteCompleted also report
                                // Write completion to the manager.
                                completeRequest(OtaRequest.RequestType.Write);
                                LogMessage("Queued request successfully. Characteristic was: " + cyBootloaderCharacteristic.getUuid());
                                LogMessage("Write value to characteristic with data that has " + data.length +" elements.");
                            }
                        }
                    }
                }
        );
    }

    /**
     * True only when the PROPERTY_WRITE_NO_RESPONSE bit is set in the property mask.
     */
    private boolean isCharacteristicPropertyWriteWithNoResponse(BluetoothGattCharacteristic cyBootloaderCharacteristic) {
        return (cyBootloaderCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) ==
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
    }

    /**
     * Writes, in order: start byte, command, 16-bit length in little-endian, payload, 16-bit
     * checksum in little-endian, end byte. dataLength must equal the payload bytes put; more
     * throws BufferOverflowException, fewer leaves zero bytes before the checksum. For example,
     * PROGRAM_ROW needs 1 array byte, 2 row bytes and the row data.
     */
    public byte[] createCommandPacketWithCommand(int commandCode,
                                                 int dataLength,
                                                 Map<String, Object> commandData) {

        int packetLength = OtaConstants.COMMAND_PACKET_MIN_SIZE + dataLength;
        ByteBuffer byteBuffer = ByteBuffer.allocate(packetLength)
                .order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put((byte) OtaConstants.COMMAND_START_BYTE);
        byteBuffer.put((byte) commandCode);
        // Low byte first; for example, dataLength 260 (0x0104) is written as 0x04, 0x01.
        byteBuffer.put((byte) (dataLength & 0x00FF));
        byteBuffer.put((byte) ((dataLength & 0xFF00) >> 8));

        if (commandCode == OtaConstants.GET_FLASH_SIZE) {

            // flashArrayID must be a String holding hex digits, parsed base 16 and truncated to
            // one byte.
            byteBuffer.put((byte) Integer.parseInt((String) commandData.get("flashArrayID"), 16));
        }

        if (commandCode == OtaConstants.PROGRAM_ROW || commandCode == OtaConstants.VERIFY_ROW) {

            byteBuffer.put((byte) Integer.parseInt((String) commandData.get("flashArrayID"), 16));
            // The map value must be an Integer. It is written low byte first, so row 300 (0x012C)
            // becomes 0x2C, 0x01.
            int flashRowNumber = (int) commandData.get("flashRowNumber");
            byteBuffer.put((byte) (flashRowNumber & 0x00FF));
            byteBuffer.put((byte) ((flashRowNumber & 0xFF00) >> 8));
        }

        if (commandCode == OtaConstants.SEND_DATA || commandCode == OtaConstants.PROGRAM_ROW) {

            // Each entry is a hex string parsed base 16 and cast to a byte; for example, "FF"
            // gives 255, stored as 0xFF.
            ArrayList<String> rowData = (ArrayList<String>) commandData.get("rowData");

            LogMessage("Adding data to send through the command packet.");
            for (int i=0; i < rowData.size(); i++){
                int currentByte = Integer.parseInt(rowData.get(i), 16);
                LogMessage("Current byte value: " + currentByte);
                byteBuffer.put((byte) currentByte);
            }
        }

        // The last three bytes (two checksum bytes and the end byte) are excluded, so the sum
        // covers header plus payload when dataLength is exact.
        int checkSum = calculateChecksumWithCommandPacket(byteBuffer, packetLength - 3, checkSumType);
        byteBuffer.put((byte) (checkSum & 0x00FF));
        byteBuffer.put((byte) ((checkSum & 0xFF00) >> 8));

        byteBuffer.put((byte) OtaConstants.COMMAND_END_BYTE);

        // Returns the buffer's whole backing array, which is exactly packetLength bytes.
        return byteBuffer.array();
    }

    /**
     * Reads bytes by absolute index from 0, so the buffer's position does not matter. Only the low
     * 16 bits of the result are used by the caller.
     */
    private int calculateChecksumWithCommandPacket(ByteBuffer packet, int bufferPacketLength, String type) {
        int crc, i = 0;
        int checkSum = 0;
        if (type.equals("checkSum")) {
            while (bufferPacketLength-- > 0){
                checkSum += packet.get(i) & 0xFF;
                i++;
            }
            // Two's-complement negation of the unsigned byte sum. For example, bytes 0x01, 0x38,
            // 0x00, 0x00 sum to 0x39, and -0x39 has low bytes 0xC7, 0xFF, which are written in
            // that order.
            checkSum = ~checkSum + 0x01;
            return checkSum;
        }else{
            // CRC-16 (reflected polynomial 0x8408), result byte-swapped
            int dataSize = bufferPacketLength;

            crc = 0xFFFF;
            // An empty range returns ~0xFFFF, whose low 16 bits are zero, so the packet gets
            // checksum bytes 0x00, 0x00.
            if (bufferPacketLength == 0){
                return ~crc;
            }

            i = 0;

            // Each byte is fed least significant bit first. The zero check above makes this
            // do-while run exactly bufferPacketLength times.
            do {
                int data = packet.get(i) & 0xFF;
                for( int j=0; j < 8; j++ ) {
                    if( ((crc & 0x01) ^ (data & 0x01)) !=0 )
                        crc = (crc>>1) ^ 0x8408;
                    else
                        crc >>= 1;
                    data >>= 1;
                }
                i++;
            } while(( --dataSize ) > 0 );

            crc = ~crc;

            // After the swap, the caller's low byte is the inverted CRC's high byte. For example,
            // an inverted CRC of 0x1234 is sent as 0x12 then 0x34.
            crc = (crc << 8) | ( crc >> 8 & 0xFF );

            return crc;
        }
    }

    /**
     * Bytes 4 to 7 hold the silicon ID least significant byte first. Walking from 7 down to 4
     * prints it most significant first, so 0x78, 0x56, 0x34, 0x12 gives "12345678". The payload
     * must be at least 9 bytes.
     */
    private void getBootloaderDataFromPayload(byte[] payload) {

        StringBuilder siliconID = new StringBuilder(8);
        for(int i=7; i>= 4; i--) {
            siliconID.append(String.format(Locale.US, "%02x", payload[i]));
        }

        siliconIdString = siliconID.toString();
        siliconRevString = String.format(Locale.US, "%02x", payload[8]);
    }

    private void getFlashDataFromPayload(byte[] payload) {

        // Bytes 4-5 give the start row and 6-7 the end row, both little-endian. The masks strip
        // sign extension, so 0x00, 0x01 gives 256 and 0xFF, 0xFF gives 65535.
        startRowNumber = ((payload[5] << 8) & 0xffff) | (payload[4] & 0xff);
        endRowNumber = ((payload[7] << 8) & 0xffff) | (payload[6] & 0xff);

    }

    private void getRowCheckSumFromPayload(byte[] payload) {

        // Stored as a signed byte, so 0xF0 becomes -16; the range is -128 to 127.
        checkSum = payload[4];
    }

    private void checkApplicationCheckSumFromCharacteristic(byte[] payload) {

            // Because the byte is signed, only 1 to 127 count as valid; 0 and 0x80 to 0xFF give
            // false.
            isApplicationValid = payload[4] > 0;
    }

    /**
     * Only replies from the bootloader characteristic are handled. Byte 1 is the status, and the
     * stored field that gets updated depends on the oldest command in commandArray.
     */
    private void parseCharacteristicData(BluetoothGattCharacteristic incomingCharacteristic) {

        LogMessage("Parsing data from the peripheral");
        byte dataSet[] = incomingCharacteristic.getValue();

        if (incomingCharacteristic.getUuid().equals(OtaConstants.cyBootloaderCharUUID)) {

            // %2x pads with a space, which is replaced by 0: status 5 gives "0x05", and a negative
            // byte such as 0xA0 gives "0xa0". Only "0x00" counts as success.
            String errorCode = String.format(Locale.US, "0x%2x", dataSet[1]).replace(" ", "0");
            LogMessage("Error code is " + errorCode);
            if (errorCode.equals("0x00")) {


                if (commandArray.get(0) == OtaConstants.ENTER_BOOTLOADER) {

                    getBootloaderDataFromPayload(dataSet);
                }else if (commandArray.get(0) == OtaConstants.GET_FLASH_SIZE) {

                    getFlashDataFromPayload(dataSet);
                } else if (commandArray.get(0) == OtaConstants.SEND_DATA) {

                    isWritePacketDataSuccess = true;
                } else if (commandArray.get(0) == OtaConstants.PROGRAM_ROW) {

                    isWriteRowDataSuccess = true;
                } else if (commandArray.get(0) == OtaConstants.VERIFY_ROW) {

                    getRowCheckSumFromPayload(dataSet);
                } else if (commandArray.get(0) == OtaConstants.VERIFY_CHECKSUM) {
                    checkApplicationCheckSumFromCharacteristic(dataSet);
                }
            } else {

                // A non-zero status changes only the two write flags; row, silicon and checksum
                // fields keep their earlier values.
                if (commandArray.get(0) == OtaConstants.SEND_DATA) {

                    isWritePacketDataSuccess = false;
                } else if (commandArray.get(0) == OtaConstants.PROGRAM_ROW) {

                    isWriteRowDataSuccess = false;
                }

            }

            // The listener is told with true for both outcomes, before the head command is
            // removed, so it can read the updated getters. Every reply consumes exactly one
            // recorded command.
            listener.otaUpdateHandler(true, commandArray.get(0));
            commandArray.remove(0);

        } else {
            LogMessage("Tried to read from an unknown characteristic");
        }
    }

    /**
     * A false return from discoverServices completes the request and disconnects. If the stack
     * already holds services, onServicesDiscovered is called directly with success, which
     * completes the request; otherwise the system callback does.
     */
    private void discoverServices() {

        LogMessage("Discover services for OTA");

        if (gatt == null) return;

        otaRequestManager.queueRequest(OtaTrekDevice.this, OtaRequest.RequestType.ServiceDiscovery,
                new Runnable() {
                    public void run() {
                        final BluetoothGatt gatt = OtaTrekDevice.this.gatt;
                        if (gatt != null) {
                            if (!gatt.discoverServices()) {
                                LogMessage("Failed to discover services.");
                                completeRequest(OtaRequest.RequestType.ServiceDiscovery);
                                OtaTrekDevice.this.disconnect();
                            } else if (gatt.getServices().size() > 0) {
                                LogMessage("Already have the services?");
                                onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                            }
                        }
                    }
                }
        );
    }

    /**
     * Resets both flags and reports disconnected to the listener even when no handle exists.
     */
    private void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }

        isConnecting = false;
        isDisconnecting = false;
        listener.otaConnectionState(OtaTrekDevice.this, false);

    }

    /**
     * On connect it counts and queues discovery. On disconnect it clears this device's queue and
     * closes the handle, whatever the status; status 133 only gets its own log line. Other states
     * with an error status disconnect and return early. Every other path completes Disconnect or
     * Connect.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

        LogMessage(String.format(Locale.US, "onConnectionStateChange: status=%d, newState=%d", status, newState));

        if (newState == BluetoothProfile.STATE_CONNECTED) {

            activeConnectionCount += 1;
            totalConnectionCount += 1;
            LogMessage(String.format(Locale.US, "CONNECTED (%d, %d): device=%s", activeConnectionCount,
                    totalConnectionCount, gatt.getDevice().getAddress().replaceAll(":", "")));

            discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (status == 133) {
                    LogMessage("Status=133 error!!  Aborting connection.");
                }
                otaRequestManager.removeDeviceFromQueue(OtaTrekDevice.this);
                closeGatt();
            } else {
                // Only a disconnect reported with GATT_SUCCESS lowers the active count.
                activeConnectionCount -= 1;
                LogMessage(String.format(Locale.US, "DISCONNECTED (%d): device=%s", activeConnectionCount,
                        gatt.getDevice().getAddress().replaceAll(":", "")));

                otaRequestManager.removeDeviceFromQueue(OtaTrekDevice.this);
                closeGatt();
            }
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            disconnect();
            return;
        }

        // Any state other than disconnected, such as connected, completes a Connect request.
        completeRequest((newState == BluetoothProfile.STATE_DISCONNECTED)
                ? OtaRequest.RequestType.Disconnect
                : OtaRequest.RequestType.Connect);
    }

    /**
     * Success ends the connecting phase, reports connected to the listener and completes
     * ServiceDiscovery. Authentication or encryption failures are only logged and keep the link;
     * any other failure disconnects.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        LogMessage(String.format(Locale.US, "onServicesDiscovered: status=%d",
                status));

        if (status == BluetoothGatt.GATT_SUCCESS) {

            LogMessage("Success! advertise that an ota device was connected.");
            isConnecting = false;
            listener.otaConnectionState(OtaTrekDevice.this, true);
            completeRequest(OtaRequest.RequestType.ServiceDiscovery);
        } else if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION ||
                status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) {

            LogMessage("onServiceDiscovered failed due to insufficient authentication.");
        } else {

            LogMessage("Failed! disconnect.");
            disconnect();
        }
    }

    /**
     * The Read is completed whether or not it succeeded; only a successful read is parsed.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {

        LogMessage(String.format(Locale.US, "On Characteristic Read\n    status=%d\n    characteristic: %s",
                status, characteristic.getUuid().toString()));

        if (status == BluetoothGatt.GATT_SUCCESS) {
            parseCharacteristicData(characteristic);
        } else {
            LogMessage("Failed");
        }

        completeRequest(OtaRequest.RequestType.Read);
    }

    /**
     * Completes the Write request whatever the status; failures are only logged.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        LogMessage("on Characteristic Write called.");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            LogMessage("On Characteristic Write successful!");
        } else {

            LogMessage(String.format(Locale.US, "On Characteristic Write\n    status=%d\n    characteristic: %s",
                    status, characteristic.getUuid().toString()));
        }

        completeRequest(OtaRequest.RequestType.Write);
    }

    /**
     * Notifications are parsed directly and complete no request, since none is queued for them.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

        parseCharacteristicData(characteristic);
    }

    /**
     * Only a write to the client configuration descriptor completes SetNotification, whatever its
     * status.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        LogMessage("on Descriptor Write called.");

        if (descriptor.getUuid().equals(BleConstants.CLIENT_CHARACTERISTIC_CONFIG)) {

            LogMessage("Enabled Notification: " + descriptor.getCharacteristic().getUuid());
            completeRequest(OtaRequest.RequestType.SetNotification);
        } else {

            LogMessage("Descriptor's uuid is " + descriptor.getUuid().toString());
        }

        LogMessage(String.format(Locale.US, "onDescriptorWrite: status=%d, characteristic: %s", status,
                descriptor.getCharacteristic().getUuid().toString()));
    }

    /**
     * A reliable-write transaction finishing also completes the Write request.
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        LogMessage(String.format(Locale.US, "onReliableWriteCompleted: status=%d", status));

        completeRequest(OtaRequest.RequestType.Write);
    }

    /**
     * Logging only, like onMtuChanged; neither touches the queue.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        LogMessage(String.format(Locale.US, "onReadRemoteRssi: status=%d, rssi=%d", status, rssi));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogMessage(String.format(Locale.US, "onMtuChanged: status=%d, mtu=%d", status, mtu));
    }


}
