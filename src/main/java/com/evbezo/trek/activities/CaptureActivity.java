/*
 * Hosts the camera capture screen full-screen. It reads a mode and a total duration from the
 * launching intent and puts a Camera2BasicFragment into the container on first creation. It also
 * keeps the device passed to the BLE connection callback once that device reports connected.
 */
package com.evbezo.trek.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.ble.BleTrekDevice;

public class CaptureActivity extends BaseActivity {

    private static final String TAG = CaptureActivity.class.getSimpleName();

    private void LogMessage(String message) {
        Log.d(TAG, message);
    }

    private BleTrekDevice bleTrekDevice;
    private short mode;
    private int totalDuration;

    private TextView tvMode;
    private TextView tvTotalDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);

        // The full-screen flag hides the status bar while the camera preview is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // If the extras are absent, mode falls back to 0 and totalDuration to -1, so -1 marks a
        // missing duration.
        mode = getIntent().getShortExtra("mode", (short) 0x00);
        totalDuration = getIntent().getIntExtra("totalDuration", -1);

        // Only on first creation, because after recreation the fragment manager restores the
        // existing fragment and it should not be added a second time.
        if (null == savedInstanceState) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, Camera2BasicFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");
    }

    //region BleServiceListener

    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean connected) {
        super.bleConnectionState(bleTrekDevice, connected);
        // A disconnect leaves the last connected device stored rather than clearing it.
        if (connected) {
            this.bleTrekDevice = bleTrekDevice;
        }
    }

    //endregion
}
