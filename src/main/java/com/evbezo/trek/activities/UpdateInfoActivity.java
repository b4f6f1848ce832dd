/*
 * Shows the version of the latest firmware, taken from the application object, and a fixed
 * description, then waits for the base class to report a connected BLE device. Once a device is
 * recorded, the update action writes a bootloader request to it and opens the connect screen.
 * Cancelling sets the application's ignore-update flag and closes the screen. Back presses are
 * swallowed, and on destroy device-state notifications are switched off.
 */
package com.evbezo.trek.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.entities.DeviceState;
import com.evbezo.trek.entities.TrekBootloader;

import java.util.Locale;

public class UpdateInfoActivity extends BaseActivity {
    /**
     * Set only from bleConnectionState when a connection is reported, so it is null until then and
     * initiateUpdate does nothing if pressed earlier.
     */
    private BleTrekDevice bleTrekDevice;
    private static final String TAG = UpdateInfoActivity.class.getSimpleName();

    private void LogMessage(String msg) {
        Log.d(TAG, "=>\n" + msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_info);

        // Update the header label with the version info
        short[] nextFirmware = ((TrekApplication)getApplication()).getLatestFirmware();
        TextView tvHeader = findViewById(R.id.update_header_label);
        // Formats the three version components with Locale.US so the digits do not change with the
        // phone's locale; getLatestFirmware must return at least three elements or indexing fails.
        tvHeader.setText(String.format(Locale.US, getString(R.string.update_info_version), nextFirmware[0], nextFirmware[1], nextFirmware[2]));

        // Setup the description
        TextView tvDescription = findViewById(R.id.update_body_label);
        tvDescription.setText(R.string.update_info_description);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMessage("onDestroy called.");
        if(bleTrekDevice != null) {
            // Only runs when a device was recorded; passes false to stop state notifications for
            // that device.
            bleTrekDevice.notifyDeviceState(false);
        }
    }

    public void initiateUpdate(View view) {
        if(bleTrekDevice != null) {
            // Writes a TrekBootloader with value 1 before opening the connect screen; this
            // activity is not finished, so it stays on the back stack.
            bleTrekDevice.writeTrekBootloader(new TrekBootloader((short) 1));
            startActivity(new Intent(this, UpdateConnectActivity.class));
        }
    }

    public void cancelUpdate(View view) {
        ((TrekApplication)getApplication()).setIgnoreFirmwareUpdate(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Don't go back
    }

    @Override
    public void bleConnectionState(BleTrekDevice trekDevice, boolean isConnected) {
        super.bleConnectionState(trekDevice, isConnected);
        if(isConnected) {
            // A disconnect report leaves the previous reference in place.
            bleTrekDevice = trekDevice;
        }
    }

    @Override
    public void onDeviceStateRead(BleTrekDevice trekDevice, DeviceState deviceState) {
        // State 1 is treated as charging; every other value only logs a message.
        if(deviceState.getState() == 1) {
            // It's already charging.
            LogMessage("It's already charging.");
        } else {
            LogMessage("Tell the user to charge the device by showing the charging status view.");
        }
    }
}
