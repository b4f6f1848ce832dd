/*
 * Runs an Android bound service that scans for Bluetooth LE advertisers and connects to Trek
 * devices, either in normal mode (upper-cased advertised name starting with TREK) or in update
 * mode (starting with TOTA). A client binds, sets its listeners, then calls
 * connectToPeripheralWithId, connectToOtaDeviceWithId or scanAnyDevice; each activates Bluetooth
 * and starts a scan whose callback parses the advertised name and creates or reuses a
 * BleTrekDevice or OtaTrekDevice. Device callbacks pass through the inner local listeners, which
 * forward them to the client's listener and keep the bleTrekDevice and otaTrekDevice fields in
 * step with connection state. The fields peripheralId, otaId and tryConnect, set before scanning,
 * decide what the scan callback does with each result.
 */
package com.evbezo.trek.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evbezo.trek.entities.DeviceInfo;
import com.evbezo.trek.entities.DeviceState;
import com.evbezo.trek.entities.Heartbeat;
import com.evbezo.trek.entities.LedOnOff;
import com.evbezo.trek.entities.NightMode;
import com.evbezo.trek.entities.TrekButton;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.repositories.TreksRepository;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * BleService
 * This class constitutes the Android BLE interface.  It handles the following:
 *
 *      1.  Handles the discovery of Trek peripherals
 *      2.  Sets up the master listener for all Trek peripherals
 *
 */

public class BleService extends Service {
    private final static String TAG = BleService.class.getSimpleName();
    private BleServiceBinder binder = new BleServiceBinder();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * One callback instance is kept so stopScan can stop the same scan that startScan began; the
     * scanner identifies a scan by its callback.
     */
    private final BleScanCallback scanCallback = new BleScanCallback();

    private BleRequestManager bleRequestManager;
    private BleServiceListener bleServiceListener;
    private OtaServiceListener otaServiceListener;
    /**
     * Set when a connection starts from a scan result or is reported, and cleared on disconnect,
     * on a power-off button read, or when a new scan starts; isBleConnected only tests it for
     * null.
     */
    private BleTrekDevice bleTrekDevice;
    private OtaTrekDevice otaTrekDevice;

    private boolean isBle;
    /**
     * Maps trek ids to availability; the scan callback marks known treks true as their
     * advertisements arrive, and restartScan replaces the whole map with a fresh copy from the
     * repository.
     */
    private Map<String, Boolean> trekListWithAvailability = TreksRepository.trekListWithAvailability();
    /**
     * Substring looked for in TREK advertised names when tryConnect is true; it is compared
     * against the upper-cased name, so it must be upper case to match.
     */
    private String peripheralId;
    private String otaId;
    private final BleServiceListener localBleServiceListener = new LocalBleServiceListener();
    private final OtaServiceListener localOtaServiceListener = new LocalOtaServiceListener();
    private boolean isBleOn = false;
    /**
     * False means scan results only report discovered treks; true means a matching TREK result
     * starts a connection.
     */
    private boolean tryConnect = false;

    private void LogMessage(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Returned from onBind so an in-process client can get this service instance and call its
     * public methods directly.
     */
    public class BleServiceBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * Every device is given the local listener, not the client's, so connection changes update
     * this service's fields before reaching the client.
     */
    private BleTrekDevice createBleDevice(String deviceName) {
        BleTrekDevice bleDevice = new BleTrekDevice(localBleServiceListener, this);
        bleDevice.setDeviceId(deviceName);
        return bleDevice;
    }

    private OtaTrekDevice createOtaDevice(String deviceName){
        OtaTrekDevice otaDevice = new OtaTrekDevice(localOtaServiceListener, this);
        otaDevice.setDeviceId(deviceName);
        return otaDevice;
    }

    public void setBleServiceListener(BleServiceListener listener) {
        this.bleServiceListener = listener;
    }

    public BleServiceListener getBleServiceListener() {
        return this.bleServiceListener;
    }

    public void setOtaServiceListener(OtaServiceListener listener){
        this.otaServiceListener = listener;
    }

    public BleTrekDevice getBleTrekDevice(){
        return this.bleTrekDevice;
    }

    public OtaTrekDevice getOtaTrekDevice(){
        return this.otaTrekDevice;
    }

    public Map<String, Boolean> getTrekListWithAvailability() {
        return this.trekListWithAvailability;
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public boolean isBleConnected(){
        return this.bleTrekDevice != null;
    }

    public boolean isOtaConnected(){
        return this.otaTrekDevice != null;
    }

    /**
     * Lazily fetches the manager, adapter and scanner on the first call; later calls only retry
     * the scanner. The result is whether the adapter is enabled, and each connect or scan method
     * starts scanning only when it is true.
     */
    public boolean activateBluetooth() {
        if (bluetoothAdapter != null) {
            if (bluetoothLeScanner == null) { // none while Bluetooth was off
                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            }
            return isBluetoothEnabled();
        }
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            return isBluetoothEnabled();
        } else {
            Log.e(TAG, "Activate Bluetooth failed.");
            return false;
        }
    }

    /**
     * Any current normal or update device is disconnected and dropped first, so the next matching
     * scan result builds a fresh device object instead of reusing a stale one.
     */
    private void startScan(){
        if (this.bleTrekDevice != null) {
            this.bleTrekDevice.disconnect();
            this.bleTrekDevice = null;
        }
        if (this.otaTrekDevice != null){
            this.otaTrekDevice.disconnect();
            this.otaTrekDevice = null;
        }
        if (bluetoothLeScanner != null) {
            ScanSettings manualScanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                    .build();
            // A null filter list means every advertiser nearby is reported, so the callback does
            // its own filtering by name prefix.
            bluetoothLeScanner.startScan(null, manualScanSettings, scanCallback);
        }
    }

    public void connectToPeripheralWithId(String peripheralId){
        this.peripheralId = peripheralId;
        this.tryConnect = true;
        if (this.activateBluetooth()){
            startScan();
        }
    }

    /**
     * Sets otaId and tryConnect but leaves peripheralId as it was, so a TREK result that still
     * matches an earlier peripheral id can also start a connection during this scan.
     */
    public void connectToOtaDeviceWithId(String otaId){
        this.otaId = otaId;
        this.tryConnect = true;
        if (this.activateBluetooth()) {
            startScan();
        }
    }

    /**
     * Clears the target peripheral so scan results are only reported as discoveries; otaId is left
     * as set.
     */
    public void scanAnyDevice() {
        this.tryConnect = false;
        this.peripheralId = null;
        if (this.activateBluetooth()) {
            startScan();
        }
    }

    public void stopScan(){
        if (bluetoothLeScanner != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
    }

    /**
     * Refreshes the availability map between disconnecting and scanning, so treks seen in the new
     * scan are marked on a fresh map.
     */
    public void restartScan() {
        disconnectPeripheral();
        this.trekListWithAvailability = TreksRepository.trekListWithAvailability();
        startScan();
    }

    /**
     * Notifications for button and battery are switched off before the disconnect so the device
     * stops sending them; the field is cleared even when nothing was connected.
     */
    public void disconnectPeripheral() {
        this.peripheralId = null;
        this.tryConnect = false;
        if (isBleConnected()) {
            bleTrekDevice.notifyButton(false);
            bleTrekDevice.notifyBattery(false);
            bleTrekDevice.disconnect();
        }
        this.bleTrekDevice = null;
        this.stopScan();
    }

    /**
     * The update device field is not cleared here; it becomes null when the device reports
     * disconnection through otaConnectionState, or when a new scan starts.
     */
    public void disconnectOta(){
        this.otaId = null;
        this.tryConnect = false;
        if (isOtaConnected()){
            otaTrekDevice.disconnect();
        }
    }

    public int getConnectionState(BluetoothDevice device){
        // Relies on bluetoothManager, which is only set once activateBluetooth has fetched it.
        return bluetoothManager.getConnectionState(device, BluetoothGatt.GATT);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Scanning stops and both client listeners are dropped, so callbacks arriving after the
        // client leaves go nowhere.
        this.stopScan();
        this.bleServiceListener = null;
        this.otaServiceListener = null;
        return false; // Meaning onRebind(intent) will not be called when a new client binds.
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The request manager is only obtained when the service is started, not when it is only
        // bound, which is why onDestroy checks it for null; START_STICKY asks the system to
        // recreate the service if it is killed.
        this.bleRequestManager = BleRequestManager.getInstance();
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy(){
        this.stopScan();
        if (this.bleRequestManager != null) {
            this.bleRequestManager.shutdown();
        }
    }

    /**
     * This class "intercepts" the callbacks from the BleTrekDevice, does some
     * processing, and "passes" the message on to the bleServiceListener that was set on this service.
     * 
     */
    
    private class LocalBleServiceListener implements BleServiceListener {
        public void bleTrekDiscovered(String foundTrekDeviceID) {
            if (bleServiceListener != null) {
                bleServiceListener.bleTrekDiscovered(foundTrekDeviceID);
            }
        }

        /**
         * The client is notified before the field changes, so during its callback getBleTrekDevice
         * still returns the previous value.
         */
        public void bleConnectionState(BleTrekDevice device, boolean isConnected) {
            if (bleServiceListener != null) {
                bleServiceListener.bleConnectionState(device, isConnected);
            }
            if (isConnected) {
                LogMessage("Ble trek device is set to the connected device.");
                bleTrekDevice = device;
            } else {
                LogMessage("Ble disconnected. Set connected device to null.");
                bleTrekDevice= null;
            }
        }

        public void onBatteryRead(BleTrekDevice device, int battery) {
            if (bleServiceListener != null) {
                bleServiceListener.onBatteryRead(device, battery);
            }
        }

        public void onDeviceInfoRead(BleTrekDevice device, DeviceInfo deviceInfo) {
            if (bleServiceListener != null) {
                bleServiceListener.onDeviceInfoRead(device, deviceInfo);
            }
        }

        public void didWriteTrekBootloader() {
            if (bleServiceListener != null) {
                bleServiceListener.didWriteTrekBootloader();
            }
        }

        public void onDeviceStateRead(BleTrekDevice device, DeviceState deviceState) {
            if (bleServiceListener != null) {
                bleServiceListener.onDeviceStateRead(device, deviceState);
            }
        }

        public void onButtonRead(BleTrekDevice device, TrekButton trekButton) {
            if (bleServiceListener != null) {
                bleServiceListener.onButtonRead(device, trekButton);
            }

            // Here we intercept the POWER_OFF trek button press and set the trek device to null
            // to disallow any more writes to the device once the trek has been powered off.

            if (trekButton.getTrekButton() % 2 == ButtonType.POWER_OFF.getValue()) {
                LogMessage("Got trek button in Local Listener");
                bleTrekDevice = null;
            }
        }

        public void didWriteSimpleMode() {
            if (bleServiceListener != null) {
                bleServiceListener.didWriteSimpleMode();
            }
        }

        public void didWriteNightMode() {
            if (bleServiceListener != null) {
                bleServiceListener.didWriteNightMode();
            }
        }

        public void onNightModeRead(BleTrekDevice device, NightMode nightMode) {
            if (bleServiceListener != null) {
                bleServiceListener.onNightModeRead(device, nightMode);
            }
        }

        public void onHeartbeatRead(BleTrekDevice device, Heartbeat heartbeat) {
            if (bleServiceListener != null) {
                bleServiceListener.onHeartbeatRead(device, heartbeat);
            }
        }

        public void onLedOnOffRead(BleTrekDevice device, LedOnOff ledOnOff) {
            if (bleServiceListener != null) {
                bleServiceListener.onLedOnOffRead(device, ledOnOff);
            }
        }

        public void onOverCurrentRead(BleTrekDevice device, boolean overcurrent){
            if (bleServiceListener != null){
                // The message is logged only when a client listener is set.
                LogMessage("Overcurrent detected!");
                bleServiceListener.onOverCurrentRead(device, overcurrent);
            }
        }

        public void onCalibrationRead(BleTrekDevice device, int calibrationValue){
            if (bleServiceListener != null){
                bleServiceListener.onCalibrationRead(device, calibrationValue);
            }
        }
    }

    /**
     * Follows the same pattern as the BLE listener: forward to the client first, then store or
     * clear otaTrekDevice according to the reported state.
     */
    private class LocalOtaServiceListener implements OtaServiceListener{
        public void otaConnectionState(OtaTrekDevice device, boolean isConnected){
            if (otaServiceListener != null){
                otaServiceListener.otaConnectionState(device, isConnected);
            }
            if (isConnected){
                otaTrekDevice = device;
            } else {
                otaTrekDevice = null;
            }
        }

        public void otaUpdateHandler(boolean success, int commandCode){
            if (otaServiceListener != null){
                otaServiceListener.otaUpdateHandler(success, commandCode);
            }
        }
    }

    /**
     * Filters each result by name in steps: no device name, no scan record or no advertised name
     * ends handling, then the upper-cased advertised name's prefix picks the normal or update
     * branch; other prefixes are ignored.
     */
    private class BleScanCallback extends ScanCallback {

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            String advertisedName = null;
            BluetoothDevice device = result.getDevice();
            // This name, not the advertised one, becomes the device id of any device object
            // created below.
            String deviceName = device.getName();
            if (deviceName == null){
                return;
            }
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord != null) {
                advertisedName = result.getScanRecord().getDeviceName();
                if (advertisedName == null){
                    return;
                }
                advertisedName = advertisedName.toUpperCase();
                LogMessage("Ble scan callback: found " + advertisedName);
            } else {
                LogMessage("No advertised name.");
                return;
            }

            if (advertisedName.startsWith("TREK")){
                isBle = true;
                // The id is the 16 characters after the first space: for "TREK 0123456789ABCDEF"
                // the space is at 4, so namePosition is 5, the length must be at least 21, and the
                // id is characters 5 to 20. With no space, indexOf gives -1, namePosition becomes
                // 0 and the id starts with "TREK" itself.
                int namePosition = advertisedName.indexOf(" ");
                namePosition++;
                if (advertisedName.length() < namePosition + 16) {
                    LogMessage("Advertised name too short: " + advertisedName);
                    return;
                }
                String trekId = advertisedName.substring(namePosition, namePosition + 16);
                if (!tryConnect){
                    // Only treks the repository already knows are marked available, but every
                    // parsed id is reported to the client as discovered.
                    if (!TreksRepository.isNewTrek(trekId)){
                        LogMessage(trekId + " is available now.");
                        trekListWithAvailability.put(trekId, true);
                    }
                    bleServiceListener.bleTrekDiscovered(trekId);
                } else if (peripheralId != null && advertisedName.contains(peripheralId)){
                    LogMessage("Try connecting to the device with the local name of " + peripheralId);
                    // An existing connected device is disconnected and this result dropped, and a
                    // device still connecting makes this result a duplicate; in both cases the
                    // scan keeps running and a later result can connect.
                    if (bleTrekDevice == null){
                        bleTrekDevice = createBleDevice(deviceName);
                    } else {
                        if (bleTrekDevice.isConnected()){
                            bleTrekDevice.disconnect();
                            return;
                        } else if (bleTrekDevice.isConnecting()){
                            return;
                        }
                    }
                    bleTrekDevice.connect(BleService.this, device);
                    // The scan is stopped only after a connection attempt starts, so repeated
                    // advertisements cannot start a second attempt.
                    bluetoothLeScanner.stopScan(this);
                }
            } else if (advertisedName.startsWith("TOTA")) {
                isBle = false;
                LogMessage("Advertised name is " + advertisedName);
                // With an otaId only a name containing it is connected; without one, the first
                // TOTA advertiser found is connected. tryConnect is not checked in this branch.
                if (otaId != null){
                    if (advertisedName.contains(otaId)) {
                        LogMessage("Try connecting to Trek ota device");
                        if (otaTrekDevice == null) {
                            otaTrekDevice = createOtaDevice(deviceName);
                        } else {
                            if (otaTrekDevice.isConnected()) {
                                otaTrekDevice.disconnect();
                                return;
                            } else if (otaTrekDevice.isConnecting()) {
                                return;
                            }
                        }
                        otaTrekDevice.connect(BleService.this, device);
                        bluetoothLeScanner.stopScan(this);
                    }
                } else {
                    LogMessage("Found TOTA without knowing its ota id. Connect to the device right away to complete the OTA update.");
                    if (otaTrekDevice == null){
                        LogMessage("Ota trek device is null");
                        otaTrekDevice = createOtaDevice(deviceName);
                    } else {
                        if (otaTrekDevice.isConnected()) {
                            LogMessage("Ota trek device is connected.");
                            otaTrekDevice.disconnect();
                            return;
                        } else if (otaTrekDevice.isConnecting()) {
                            LogMessage("Ota trek device is connecting.");
                            return;
                        }
                    }
                    otaTrekDevice.connect(BleService.this, device);
                    bluetoothLeScanner.stopScan(this);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only counted and logged; no device in them is handled.
            LogMessage(String.format(Locale.US,"Batched Scan Results with results size of %d", results.size()));
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan is only logged; nothing retries it.
            LogMessage(String.format(Locale.US,"Scan failed.  Error code = %d", errorCode));
        }
    }
}
