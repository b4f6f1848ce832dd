/*
 * Runs a calibration as a start/stop toggle. The device reference arrives through
 * bleConnectionState after the base class binds. Each button click flips start, and runTrek then
 * sends either a live-mode setting followed by the start command, or the stop command. It also
 * restyles the button, and on stop it opens DoneActivity. If the device reports a stop during a
 * run, the run ends the same way. The back key is ignored while a run is active.
 */
package com.evbezo.trek.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;

import com.evbezo.trek.R;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.entities.LiveMode;
import com.evbezo.trek.entities.TrekButton;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.enumerations.PopupNextPage;

/*
    Calibrate trek to eliminate offset and non-linearity
 */
public class CalibrateStartActivity extends BaseActivity {

    private static final String TAG = CalibrateStartActivity.class.getSimpleName();

    private Button btnControl;
    /**
     * Null until a connected callback arrives. While it is null, runTrek skips the device writes
     * but still restyles the button and navigates on stop.
     */
    private BleTrekDevice bleTrekDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_start);

        btnControl = findViewById(R.id.btn_control);
    }

    private boolean goRight;
    private boolean start;
    @Override
    protected void onStart() {
        super.onStart();

        start = false;
        // The direction is read again on every start, and it defaults to true. start is reset so
        // that a screen the user returns to begins idle.
        goRight = getIntent().getBooleanExtra("calibrateDirection", true);
    }


    private void runTrek() {

        if (start) {
            //start the trek
            if (bleTrekDevice != null) {
                // The direction is sent as 1 when goRight and as 0 otherwise, before the start
                // command is written.
                bleTrekDevice.writeLiveMode(new LiveMode(300, goRight ? 1 : 0));
                bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.UNLOADED_START.getValue(), ModeType.CALIBRATION.getValue()));
            }
            btnControl.setBackgroundResource(R.drawable.stop);
            btnControl.setText(R.string.btn_stop);
            btnControl.setTextColor(ContextCompat.getColor(this, R.color.stopFontColor));

        } else {
            //stop the trek
            if (bleTrekDevice != null) {
                // This branch also runs when onButtonRead has already cleared start after a stop
                // sent by the device.
                bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.UNLOADED_STOP.getValue(), ModeType.CALIBRATION.getValue()));
            }
            btnControl.setBackgroundResource(R.drawable.start);
            btnControl.setText(R.string.btn_start);
            btnControl.setTextColor(ContextCompat.getColor(this, R.color.startFontColor));

            //go the next page
            Intent intent = new Intent(CalibrateStartActivity.this, DoneActivity.class);
            intent.putExtra("doneHeader",getString(R.string.done_calibrate_title));
            intent.putExtra("doneBody",getString(R.string.done_calibrate_body));
            intent.putExtra("popupNext", PopupNextPage.SELECT_OPTION);

            intent.putExtra("popupNext", PopupNextPage.SELECT_OPTION);
            startActivity(intent);
        }
    }
    
    /**
     * start must be flipped first, because runTrek reads it to choose between the start and stop
     * branches.
     */
    public void toggleCalibrate(View v) {
        start = !start;
        runTrek();
    }


    @Override
    public void onBackPressed() {
        // While a run is active, back presses are swallowed, so the user has to stop the run to
        // leave.
        if (start) return;
        super.onBackPressed();
    }

    //region BleServiceListener

    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean connected) {
        // super runs first, so a disconnect still opens the popup before the device reference is
        // stored.
        super.bleConnectionState(bleTrekDevice, connected);
        if (connected) {
            this.bleTrekDevice = bleTrekDevice;
        }
    }
    @Override
    public void onButtonRead(BleTrekDevice bleTrekDevice, TrekButton trekButton) {
        super.onButtonRead(bleTrekDevice, trekButton);
        // The full button code is compared here, not the low bit the base class uses. The start
        // check makes a stop received while idle do nothing.
        if (start && trekButton.getTrekButton() == ButtonType.UNLOADED_STOP.getValue()) {
            //stop the calibration
            start = false;
            // runTrek changes views, so it is posted to the UI thread instead of running inside
            // the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runTrek();
                }
            });

        }
    }
    //endregion
}
