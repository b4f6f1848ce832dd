/*
 * Waits for a device to reconnect in update mode and then hands over to the update progress
 * screen. onCreate binds to BleService and registers for both normal and OTA events. If no device
 * is connected when the bind completes, an error popup leading home is shown. When the normal
 * connection drops, the service is asked to connect to the OTA device with the connected trek's
 * id, and an OTA connect finishes this screen and opens UpdateProgressActivity. A status fragment
 * is shown while visible, back is ignored, and cancel writes a bootloader value of 0 before
 * closing.
 */
package com.evbezo.trek.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.ble.BleService;
import com.evbezo.trek.ble.BleServiceListener;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.ble.OtaServiceListener;
import com.evbezo.trek.ble.OtaTrekDevice;
import com.evbezo.trek.entities.DeviceInfo;
import com.evbezo.trek.entities.DeviceState;
import com.evbezo.trek.entities.Heartbeat;
import com.evbezo.trek.entities.LedOnOff;
import com.evbezo.trek.entities.NightMode;
import com.evbezo.trek.entities.TrekBootloader;
import com.evbezo.trek.entities.TrekButton;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.PopupNextPage;
import com.evbezo.trek.enumerations.PopupType;
import com.evbezo.trek.enumerations.StatusType;
import com.evbezo.trek.fragments.StatusFragment;

public class UpdateConnectActivity extends AppCompatActivity implements BleServiceListener, OtaServiceListener
{
    private static final String TAG = UpdateConnectActivity.class.getSimpleName();
    private void LogMessage(final String message)
    {
        Log.d(TAG, "=>\n" + message);
    }

    private StatusFragment statusFragment;

    private ServiceConnection serviceConnection;
    private BleService bleService;
    private boolean serviceBound = false;

    private BleTrekDevice bleTrekDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogMessage("onCreate called.");
        setContentView(R.layout.activity_update_connect);

        // Listener registration and the connection check wait for the binder, since bleService is
        // null until then.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder)
            {
                bleService = ((BleService.BleServiceBinder)iBinder).getService();
                bleService.setBleServiceListener(UpdateConnectActivity.this);
                bleService.setOtaServiceListener(UpdateConnectActivity.this);
                serviceBound = true;

                // If BLE is NOT connected, show popup to notify user of the situation.
                if (!bleService.isBleConnected()) {
                    Intent intent = new Intent(UpdateConnectActivity.this, PopupActivity.class);
                    intent.putExtra("popupType", PopupType.ERROR);
                    intent.putExtra("popupNext", PopupNextPage.HOME);
                    intent.putExtra("popupHeader", getString(R.string.header_disconnect));
                    intent.putExtra("popupBody", getString(R.string.body_disconnect));
                    startActivity(intent);
                } else {
                    // Reuses bleConnectionState to store the current device, which
                    // onStatusCancelClick needs for its write.
                    bleConnectionState(bleService.getBleTrekDevice(), true);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName)
            {
                // Clearing bleService makes bleConnectionState skip the OTA reconnect.
                serviceBound = false;
                bleService = null;
            }
        };

        bindService(new Intent(this, BleService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Recreated on each start and removed in onStop, so it exists only while the screen is
        // visible.
        statusFragment = StatusFragment.newInstanceWithExtra(StatusType.OTA_CONNECT, "");
        fragmentTransaction.replace(R.id.frame_status, statusFragment);
        fragmentTransaction.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LogMessage("onPause called.");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LogMessage("onStop called.");

        if (statusFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(statusFragment);
            // onStop can run after the state is saved, when a plain commit throws
            // IllegalStateException.
            fragmentTransaction.commitAllowingStateLoss();
            statusFragment = null;
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogMessage("onDestroy called.");

        // serviceConnection is always set in onCreate, so the bind made there is released here.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    /**
     * Back does nothing; the screen is left through cancel, a popup, or the OTA handover.
     */
    @Override
    public void onBackPressed() {

    }

    public void onStatusCancelClick(View view)
    {
        if (bleTrekDevice != null) {
            // The bootloader write is skipped when no device was stored, and the screen closes
            // either way.
            bleTrekDevice.writeTrekBootloader(new TrekBootloader((short) 0));
        }

        finish();
    }

    @Override
    public void bleTrekDiscovered(String trekId) {

    }

    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean connected)
    {
        if (connected) {
            this.bleTrekDevice = bleTrekDevice;
        } else {
            // Without a connected trek recorded in the application or a bound service, no OTA
            // connection is attempted.
            LogMessage("Trek disconnected");
            TrekApplication application = (TrekApplication)getApplication();
            if (application.getConnectedTrek() == null || bleService == null) {
                return;
            }

            LogMessage("connected trek was " + application.getConnectedTrek().getTrekId());
            bleService.connectToOtaDeviceWithId(application.getConnectedTrek().getTrekId());
        }
    }

    /**
     * Reads that do not affect the update handover are ignored.
     */
    @Override
    public void onBatteryRead(BleTrekDevice bleTrekDevice, int batteryLevel) {

    }

    @Override
    public void onDeviceStateRead(BleTrekDevice bleTrekDevice, DeviceState deviceState) {

    }

    @Override
    public void onButtonRead(BleTrekDevice bleTrekDevice, TrekButton button) {
        // Only the remainder modulo 2 is compared, so any code with that remainder equal to
        // POWER_OFF's value opens the power-off popup leading home.
        if (button.getTrekButton() % 2 == ButtonType.POWER_OFF.getValue()) {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("popupType", PopupType.SUCCESS);
            intent.putExtra("popupNext", PopupNextPage.HOME);
            intent.putExtra("popupHeader", getString(R.string.header_power_off));
            intent.putExtra("popupBody", getString(R.string.body_power_off));
            startActivity(intent);
        }
    }

    @Override
    public void onLedOnOffRead(BleTrekDevice bleTrekDevice, LedOnOff ledOnOff) {

    }

    @Override
    public void onHeartbeatRead(BleTrekDevice bleTrekDevice, Heartbeat heartbeat) {
    }

    @Override
    public void onOverCurrentRead(BleTrekDevice bleTrekDevice, boolean overCurrent) {

    }

    @Override
    public void onDeviceInfoRead(BleTrekDevice bleTrekDevice, DeviceInfo deviceInfo) {

    }

    @Override
    public void onCalibrationRead(BleTrekDevice bleTrekDevice, int calibration) {

    }

    @Override
    public void onNightModeRead(BleTrekDevice bleTrekDevice, NightMode nightMode) {

    }

    @Override
    public void didWriteNightMode() {

    }

    @Override
    public void didWriteTrekBootloader() {

    }

    @Override
    public void didWriteSimpleMode()
    {

    }

    @Override
    public void otaConnectionState(OtaTrekDevice otaTrekDevice, boolean connected)
    {
        LogMessage("Ota connection state: " + connected);

        // A disconnect is only logged; finishing first keeps this screen off the back stack behind
        // UpdateProgressActivity.
        if (connected) {
            finish();
            Intent intent = new Intent(UpdateConnectActivity.this, UpdateProgressActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void otaUpdateHandler(boolean success, int commandCode) {

    }
}
