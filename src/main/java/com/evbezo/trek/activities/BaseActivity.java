/*
 * Base for the Trek screens that follow the BLE device. Unless the app runs in demo mode, onStart
 * binds to BleService and makes this screen the service's listener. If the device link is down it
 * opens the disconnect error popup; if it is up it replays bleConnectionState with the service's
 * device. onStop drops the listener only if this screen still holds it, then unbinds. Subclasses
 * override the listener methods and call super, so the disconnect, critical battery and power-off
 * popups keep working.
 */
package com.evbezo.trek.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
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
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.PopupNextPage;
import com.evbezo.trek.enumerations.PopupType;
import com.evbezo.trek.utils.Utility;

public abstract class BaseActivity extends AppCompatActivity implements BleServiceListener {
    private static final String TAG = BaseActivity.class.getSimpleName();

    private void LogMessage(String message) {
        Log.d(TAG, "=>" + message);
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. It stays null in demo mode,
     * because no binding is made then.
     */
    private BleService bleService;
    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    private boolean serviceBound = false;
    /**
     * Non-null from onStart until onStop. onStop uses it as the sign that a bind was made, so
     * nothing is unbound in demo mode.
     */
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");

        TrekApplication app = (TrekApplication) getApplication();
        if (!app.isDemo()) {
            // A fresh connection is built on each start, because onStop clears the field after it
            // unbinds.
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    bleService = ((BleService.BleServiceBinder) service).getService();
                    // The service keeps a single listener, so the screen that started last
                    // replaces the one before it.
                    bleService.setBleServiceListener(BaseActivity.this);
                    serviceBound = true;
                    // Being bound to the service does not mean the peripheral is connected, so the
                    // link is checked here before the screen goes on.
                    if (!bleService.isBleConnected()) {
                        Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
                        intent.putExtra("popupType", PopupType.ERROR);
                        intent.putExtra("popupNext", PopupNextPage.HOME);
                        intent.putExtra("popupHeader", getString(R.string.header_disconnect));
                        intent.putExtra("popupBody", getString(R.string.body_disconnect));
                        startActivity(intent);
                    }else{
                        // Replays the current state so that subclasses can store the device, which
                        // they only receive through this callback.
                        bleConnectionState(bleService.getBleTrekDevice(), true);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                    bleService = null;
                }
            };
            // BIND_AUTO_CREATE starts the service if it is not running. onServiceConnected arrives
            // later, not during this call.
            bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");

        // Unbind even before the connection arrived, and stop this screen's callbacks unless another screen took them
        if (serviceConnection != null) {
            if (bleService != null && bleService.getBleServiceListener() == this) {
                bleService.setBleServiceListener(null);
            }
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMessage("onDestroy called.");
    }


    //region BleServiceListener

    @Override
    public void bleTrekDiscovered(String trekId) {
    }

    /**
     * Only loss of the link is handled here; the connected case is left to subclasses. The flag
     * that onButtonRead sets on power-off separates a planned shutdown from a lost link.
     */
    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean connected) {
        LogMessage("Device connection state changed.");
        if (!connected) {
            //Display success popup if the power off was intentional else error
            TrekApplication app = (TrekApplication) getApplication();
            if (app.isDisconnectIntentional()) {
                Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
                // CLEAR_TOP closes any activities that sit above an existing PopupActivity in its
                // task, so the success popup is not buried under other screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("popupType", PopupType.SUCCESS);
                intent.putExtra("popupNext", PopupNextPage.HOME);
                intent.putExtra("popupHeader", getString(R.string.header_power_off));
                intent.putExtra("popupBody", getString(R.string.body_power_off));
                startActivity(intent);
            } else {
                Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
                intent.putExtra("popupType", PopupType.ERROR);
                intent.putExtra("popupNext", PopupNextPage.HOME);
                intent.putExtra("popupHeader", getString(R.string.header_disconnect));
                intent.putExtra("popupBody", getString(R.string.body_disconnect));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onHeartbeatRead(BleTrekDevice bleTrekDevice, Heartbeat heartbeat) {

    }
    @Override
    public void onBatteryRead(BleTrekDevice bleTrekDevice, int batteryLevel) {

        // The raw reading is first mapped by Utility.calculateBatteryLevel and then compared to
        // CRITICAL's value. Each critical reading starts the popup again.
        if (Utility.calculateBatteryLevel(batteryLevel) == BatteryType.CRITICAL.getValue()) {
            //go to popup activity with the dead battery overlay with home button then go to the home page
            Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
            intent.putExtra("popupType", PopupType.ERROR);
            intent.putExtra("popupNext", PopupNextPage.HOME);
            intent.putExtra("popupHeader", getString(R.string.header_dead_battery));
            intent.putExtra("popupBody", getString(R.string.body_dead_battery));
            startActivity(intent);

        }
    }
    @Override
    public void onCalibrationRead(BleTrekDevice bleTrekDevice, int calibration) {

    }

    @Override
    public void onButtonRead(BleTrekDevice bleTrekDevice, TrekButton trekButton) {
        LogMessage("Button value received on base activity");
        // Only the low bit of the code is compared. For example, 5 % 2 gives 1 and 4 % 2 gives 0,
        // so all odd codes and all even codes each fall into one value before the POWER_OFF check.
        short button = (short)(trekButton.getTrekButton() % 2);
        //Check if device is switched off.
        if (button == ButtonType.POWER_OFF.getValue()) {
            //Disconnect
            ((TrekApplication) getApplication()).setDisconnectIntentional(true);
            // The flag is set before disconnecting, so the later bleConnectionState(false) shows
            // the success popup instead of the error.
            bleService.disconnectPeripheral();

            //Once disconnected, the popup is shown with success message.
            Intent intent = new Intent(BaseActivity.this, PopupActivity.class);
            intent.putExtra("popupType", PopupType.SUCCESS);
            intent.putExtra("popupNext", PopupNextPage.HOME);
            intent.putExtra("popupHeader", getString(R.string.header_power_off));
            intent.putExtra("popupBody", getString(R.string.body_power_off));
            startActivity(intent);
        }
    }
    @Override
    public void onNightModeRead(BleTrekDevice bleTrekDevice, NightMode nightMode) {

    }

    @Override
    public void onLedOnOffRead(BleTrekDevice bleTrekDevice, LedOnOff ledOnOff) {

    }

    @Override
    public void onDeviceInfoRead(BleTrekDevice bleTrekDevice, DeviceInfo deviceInfo) {

    }

    @Override
    public void onDeviceStateRead(BleTrekDevice bleTrekDevice, DeviceState deviceState) {

    }

    @Override
    public void onOverCurrentRead(BleTrekDevice bleTrekDevice, boolean overCurrent) {

    }

    @Override
    public void didWriteSimpleMode() {

    }

    @Override
    public void didWriteNightMode() {

    }

    @Override
    public void didWriteTrekBootloader() {

    }

    //endregion
}
