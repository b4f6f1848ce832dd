/*
 * Finds and connects to a new trek over Bluetooth Low Energy, then hands its id to the naming
 * screen. The activity binds to BleService and registers itself as listener. Once location
 * permission is granted and Bluetooth is on, it scans for five seconds. The first discovered
 * device that TreksRepository reports as new switches the status fragment to a found state and
 * starts a connection. A successful connection opens NameDeviceActivity. If the timer expires
 * before any connection attempt, an error popup leading home is shown instead. The mutex-guarded
 * tryingToConnect flag links discovery, the timeout and the popup decision.
 */
package com.evbezo.trek.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.evbezo.trek.R;
import com.evbezo.trek.ble.BleService;
import com.evbezo.trek.ble.BleServiceListener;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.entities.DeviceInfo;
import com.evbezo.trek.entities.DeviceState;
import com.evbezo.trek.entities.Heartbeat;
import com.evbezo.trek.entities.LedOnOff;
import com.evbezo.trek.entities.NightMode;
import com.evbezo.trek.entities.TrekButton;
import com.evbezo.trek.enumerations.BatteryType;
import com.evbezo.trek.enumerations.PopupNextPage;
import com.evbezo.trek.enumerations.PopupType;
import com.evbezo.trek.enumerations.StatusType;
import com.evbezo.trek.fragments.StatusFragment;
import com.evbezo.trek.repositories.TreksRepository;
import com.evbezo.trek.utils.Utility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Of the listener callbacks, only bleTrekDiscovered, bleConnectionState and onBatteryRead act; the
 * others have empty bodies.
 */
public class ScanDeviceActivity extends AppCompatActivity implements BleServiceListener {

    private static final String TAG = "ScanDeviceActivity";
    /**
     * Request code for the location permission request, matched again in
     * onRequestPermissionsResult.
     */
    private static final int RC_ENABLE_BT = 9000;

    private void LogMessage(String message) {
        Log.d(TAG, "=>\n" + message);
    }

    private BleService bleService;
    private ServiceConnection serviceConnection;
    /**
     * Becomes true only in onServiceConnected, so onDestroy unbinds only a connection that was
     * actually established.
     */
    private boolean serviceBound = false;

    private StatusFragment statusFragment;
    /**
     * Set once, when the first new trek is found, and never cleared here, so later discoveries are
     * ignored and the timeout popup is suppressed.
     */
    private boolean tryingToConnect = false;
    /**
     * Lock for the check-and-set of tryingToConnect in bleTrekDiscovered.
     */
    private final Object mutex = new Object();

    private String trekId;
    /**
     * One timer per activity instance; onStatusCancelClick and onDestroy both cancel it.
     */
    private Timer scanTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_device);

        // Registering the listener before any scan starts ensures that discovery callbacks reach
        // this activity.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                bleService = ((BleService.BleServiceBinder)service).getService();
                bleService.setBleServiceListener(ScanDeviceActivity.this);
                serviceBound = true;

                // Without location permission the scan waits: the request's outcome resumes the
                // flow in onRequestPermissionsResult.
                if (ActivityCompat.checkSelfPermission(ScanDeviceActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(ScanDeviceActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            RC_ENABLE_BT);
                } else {
                    if (bleService.isBluetoothEnabled()) {
                        // Drops any existing peripheral connection before scanning for a new one.
                        bleService.disconnectPeripheral();
                        startScanTimer(bleService);
                    } else {
                        // With Bluetooth off the screen closes without scanning.
                        finish();
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
                bleService = null;
            }
        };

        // BIND_AUTO_CREATE starts the service if needed; all scan setup waits for
        // onServiceConnected.
        bindService(new Intent(this, BleService.class),
                serviceConnection,
                BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Runs on every start, so returning to the activity always shows the scan-any status
        // again, even after a device was found.
        statusFragment = StatusFragment.newInstance(StatusType.SCAN_ANY);
        fragmentTransaction.replace(R.id.frame_status, statusFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogMessage("onPause called.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");

        if (statusFragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(statusFragment);
            // commitAllowingStateLoss avoids the IllegalStateException that commit throws once
            // instance state has been saved.
            fragmentTransaction.commitAllowingStateLoss();
            statusFragment = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here stops a pending timeout from launching the popup after the activity is
        // gone.
        if (scanTimer != null) {
            scanTimer.cancel();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_ENABLE_BT) {
            // Denial, an empty result array from a cancelled request, or Bluetooth being off all
            // close the screen; otherwise it follows the same scan path as onServiceConnected.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && bleService.isBluetoothEnabled()) {
                bleService.disconnectPeripheral();
                startScanTimer(bleService);
            } else {
                finish();
            }
        }
    }

    /**
     * Cancels the pending timeout so no error popup appears after the user closes the screen.
     */
    public void onStatusCancelClick(View v) {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        finish();
    }

    private void startScanTimer(final BleService bleService) {
        // Starts the scan and schedules its stop 5000 ms later. TimerTask runs on the timer's own
        // thread, so the UI work is posted with runOnUiThread.
        bleService.scanAnyDevice();
        scanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                LogMessage("Inside start scan timer: main thread " + (Looper.myLooper() == Looper.getMainLooper() ? "is" : "is not") + " running");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The scan always stops at timeout. The popup appears only if no
                        // discovered device has started a connection attempt.
                        bleService.stopScan();

                        if (!tryingToConnect) {
                            Intent popupIntent = new Intent(ScanDeviceActivity.this, PopupActivity.class);
                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            popupIntent.putExtra("popupType", PopupType.ERROR);
                            popupIntent.putExtra("popupNext", PopupNextPage.HOME);
                            popupIntent.putExtra("popupHeader", getString(R.string.header_no_new_device));
                            popupIntent.putExtra("popupBody", getString(R.string.body_no_new_device));
                            startActivity(popupIntent);
                        }
                    }
                });
            }
        }, 5000);
    }

    /**
     * Does nothing when the service is unbound. If activateBluetooth returns false, a dialog
     * offers the Bluetooth settings screen instead of connecting. The connection outcome arrives
     * later through bleConnectionState.
     */
    private void scanForScannedId(String trekDeviceId) {
        if (bleService != null) {
            if (bleService.activateBluetooth()) {
                bleService.disconnectPeripheral();
                bleService.connectToPeripheralWithId(trekDeviceId);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.ble_title)
                        .setMessage(R.string.ble_required_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(intent);
                            }
                        })
                        .create().show();
            }
        }
    }

//*****************************************************************************
//  BleServiceListener
//*****************************************************************************

    @Override
    public void bleTrekDiscovered(String deviceId) {
        LogMessage("Device discovered with device name " + deviceId);
        // Only ids that TreksRepository reports as new are considered. The synchronized
        // check-and-set means just one device is connected to, even if several are reported.
        if (TreksRepository.isNewTrek(deviceId)) {
            synchronized (mutex) {
                if (!tryingToConnect) {
                    tryingToConnect = true;
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    statusFragment = StatusFragment.newInstanceWithExtra(StatusType.SCAN_FOUND, deviceId);
                    fragmentTransaction.replace(R.id.frame_status, statusFragment);
                    fragmentTransaction.commit();

                    scanForScannedId(deviceId);
                }
            }
        }
    }

    @Override
    public void bleConnectionState(BleTrekDevice device, boolean connectionState) {
        // Acts only on a successful connection whose id contains TREK in any letter case. For
        // example, with id "TREK 0123456789ABCDEF", indexOf returns 4, so startIndex is 5 and
        // substring(5, 21) yields the 16 characters. With no space, startIndex is 0. Fewer than 16
        // characters after the start make substring throw StringIndexOutOfBoundsException.
        if (connectionState && device.getDeviceId() != null && device.getDeviceId().toUpperCase().contains("TREK")) {
            // The 16-character trek id follows the first space character.
            int startIndex = device.getDeviceId().indexOf(" ") + 1;
            String trekId = device.getDeviceId().substring(startIndex, startIndex + 16);
            Intent intent = new Intent(this, NameDeviceActivity.class);
            intent.putExtra("trekId", trekId);
            startActivity(intent);
        }
    }

    /**
     * This screen needs none of the data read from the device, so these callbacks are left empty.
     */
    @Override
    public void onOverCurrentRead(BleTrekDevice device, boolean isOverCurrent) {

    }

    @Override
    public void onNightModeRead(BleTrekDevice device, NightMode nightMode) {

    }

    @Override
    public void didWriteNightMode() {

    }

    @Override
    public void didWriteSimpleMode() {

    }

    @Override
    public void onCalibrationRead(BleTrekDevice device, int calibration) {

    }

    @Override
    public void onHeartbeatRead(BleTrekDevice device, Heartbeat heartbeat) {

    }

    @Override
    public void onDeviceStateRead(BleTrekDevice device, DeviceState deviceState) {

    }

    @Override
    public void onDeviceInfoRead(BleTrekDevice device, DeviceInfo deviceInfo) {

    }

    @Override
    public void onButtonRead(BleTrekDevice device, TrekButton button) {

    }

    @Override
    public void onBatteryRead(BleTrekDevice device, int batteryLevel) {
        // The raw level is mapped through Utility.calculateBatteryLevel; only the critical
        // category leads to the dead-battery popup. Unlike the timeout popup, this intent sets no
        // task flags.
        if (Utility.calculateBatteryLevel(batteryLevel) == BatteryType.CRITICAL.getValue()) {
            Intent popupIntent = new Intent(this, PopupActivity.class);
            popupIntent.putExtra("popupType", PopupType.ERROR);
            popupIntent.putExtra("popupNext", PopupNextPage.HOME);
            popupIntent.putExtra("popupHeader", getString(R.string.header_dead_battery));
            popupIntent.putExtra("popupBody", getString(R.string.body_dead_battery));
            startActivity(popupIntent);
        }
    }

    @Override
    public void onLedOnOffRead(BleTrekDevice device, LedOnOff ledOnOff) {

    }

    /**
     * Bootloader writes are not part of pairing, so this callback is left empty as well.
     */
    @Override
    public void didWriteTrekBootloader() {

    }
}
