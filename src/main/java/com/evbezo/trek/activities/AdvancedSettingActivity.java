/*
 * Lets the user edit the advanced motion program (steps, interval, distance and direction) with
 * three sliders, stepper buttons and direction buttons, and shows the run duration those values
 * give. onStart loads the saved AdvancedMode from SettingsRepository into the controls and onStop
 * writes the controls back. Between those two calls the slider positions are the working state,
 * and advancedMode is current only after saveAdvancedMode. Every change, whether a drag or a
 * stepper tap, ends in calculateDuration, which reads the sliders rather than the model. sendData
 * saves, writes the program to a device if a connection was reported, and the run screen then
 * opens either at once in demo mode or from the write callback.
 */
package com.evbezo.trek.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.entities.AdvancedMode;
import com.evbezo.trek.enumerations.InfoType;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.fragments.HeaderFragment;
import com.evbezo.trek.repositories.SettingsRepository;
import com.evbezo.trek.utils.Utility;

import java.util.Locale;

public class AdvancedSettingActivity extends BaseActivity {
    // Final Strings
    private static final String TAG = AdvancedSettingActivity.class.getSimpleName();

    // Setting Fields
    private final int stepsOffset = 2;
    /**
     * Refers to the same array Utility holds. Slider position i stands for intervalTimes[i], and
     * the saved interval is that entry times ten.
     */
    private final int[] intervalTimes = Utility.ADVANCED_INTERVAL_TIMES;

    // Runtime Variables
    private AdvancedMode advancedMode;
    /**
     * Saved as direction 1 when true and 0 when false; on loading, any value other than 1 counts
     * as left.
     */
    private boolean goRight = true;
    /**
     * The last value calculateDuration computed, shown as seconds below an hour. openRunShot
     * passes it on as totalDuration, so it is recalculated after every control change.
     */
    private int duration;

    // UI Components
    private SeekBar sbSteps;
    private TextView tvSteps;
    private SeekBar sbInterval;
    private TextView tvInterval;
    private SeekBar sbDistance;
    private TextView tvDistance;
    private TextView tvDistanceUnit;
    private TextView tvHour;
    private TextView tvHourLabel;
    private TextView tvMinute;
    private TextView tvMinuteLabel;

    // Communication
    private BleTrekDevice bleTrekDevice;

    /*******************
     * Utility Methods *
     *******************/

    private void LogMessage(String msg) {
        Log.d(TAG, "=>\n" + msg);
    }

    /********************
     * Lifecycle Method *
     ********************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setting);

        // Setup Headerfragment
        setupHeaderFragment();
        // Initialize UI Components
        initializeUI();
        // Attach Event Callbacks
        attachEventCallback();
    }

    @Override
    protected void onStart() {
        // Loading in onStart and saving in onStop pairs each visit, so coming back from the info
        // or run screen reloads what was saved on leaving.
        super.onStart();
        LogMessage("onStart called.");
        // Setup Advanced Mode
        setupAdvancedMode();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");
        // Save Advanced Mode
        saveAdvancedMode();
    }

    /*******************
     * Private Methods *
     *******************/
    private void setupHeaderFragment() {
        // Replaces whatever is in page_header with a header titled for this screen.
        HeaderFragment headerFragment = HeaderFragment.newInstance(
                getString(R.string.advanced_setting),
                true);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.page_header, headerFragment);
        ft.commit();
    }

    private void initializeUI() {
        tvHour = findViewById(R.id.value_hour);
        tvHourLabel = findViewById(R.id.unit_hr);
        tvMinute = findViewById(R.id.value_minute);
        tvMinuteLabel = findViewById(R.id.unit_min);
        tvSteps = findViewById(R.id.value_steps);
        sbSteps = findViewById(R.id.slider_steps);
        tvInterval = findViewById(R.id.value_interval);
        sbInterval = findViewById(R.id.slider_interval);
        tvDistance = findViewById(R.id.value_distance);
        sbDistance = findViewById(R.id.slider_distance);
        tvDistanceUnit = findViewById(R.id.tv_distance_unit);

        // Steps run from 2 to 16: slider progress 0..14 plus stepsOffset.
        sbSteps.setMax(14);
        // One slider position for each entry of intervalTimes.
        sbInterval.setMax(intervalTimes.length - 1);
        // Progress is the distance above MINIMUM_DISTANCE. Positions between multiples of
        // DISTANCE_STEP are rounded down wherever progress is read.
        sbDistance.setMax(Utility.MAXIMUM_DISTANCE - Utility.MINIMUM_DISTANCE);
    }

    private void attachEventCallback() {
        sbSteps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls report fromUser false, so the stepper and load
                // paths set the text and duration themselves rather than through these listeners.
                if (fromUser) {
                    tvSteps.setText(String.format(Locale.US, "%d", progress + stepsOffset));
                    // Calculate Duration
                    calculateDuration();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    tvInterval.setText(String.format(Locale.US, "%d", intervalTimes[progress]));
                    // Calculate Duration
                    calculateDuration();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Integer division snaps the drag down to a multiple of DISTANCE_STEP before
                    // display; if DISTANCE_STEP were 10, a progress of 37 would show as 30.
                    showDistance(progress / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP);
                    // Calculate Duration
                    calculateDuration();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void setupAdvancedMode() {
        // Retrieve Saved Advanced Mode
        advancedMode = SettingsRepository.getAdvancedMode();

        // Setup Steps
        tvSteps.setText(String.format(Locale.US, "%d", advancedMode.getSteps()));
        // Removing stepsOffset turns the saved step count back into a slider position.
        sbSteps.setProgress(advancedMode.getSteps() - stepsOffset);
        // Setup Interval Times
        for (int iter = 0; iter < intervalTimes.length; iter++) {
            // A saved interval is ten times a table entry. If no entry matches, the slider and its
            // text keep their previous values.
            if (advancedMode.getInterval() / 10 == intervalTimes[iter]) {
                tvInterval.setText(String.format(Locale.US, "%d", intervalTimes[iter]));
                sbInterval.setProgress(iter);
                break;
            }
        }
        // Setup Distance
        sbDistance.setProgress(advancedMode.getDistance() - Utility.MINIMUM_DISTANCE);
        // showDistance takes the offset progress and adds MINIMUM_DISTANCE back itself.
        showDistance(advancedMode.getDistance() - Utility.MINIMUM_DISTANCE);
        // Setup Direction
        goRight = (advancedMode.getDirection() == 1);
        updateDirectionUI();
        // Setup Duration
        calculateDuration();
    }

    /**
     * Overwrites the fields of the object loaded in setupAdvancedMode and hands it back to
     * SettingsRepository, so setupAdvancedMode must have run first or advancedMode is null.
     */
    private void saveAdvancedMode() {
        // Update Steps
        advancedMode.setSteps(sbSteps.getProgress() + stepsOffset);
        // Update Interval Times
        advancedMode.setInterval(intervalTimes[sbInterval.getProgress()] * 10);
        // Update Distance
        advancedMode.setDistance(sbDistance.getProgress() / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP + Utility.MINIMUM_DISTANCE);
        // Update Direction
        advancedMode.setDirection((goRight ? 1 : 0));

        // Save Advanced Mode
        SettingsRepository.setAdvancedMode(advancedMode);
    }

    // Shows the distance of a slider position in the chosen units.
    private void showDistance(int progress) {
        // Both branches divide the full distance (progress plus MINIMUM_DISTANCE) by 120. Imperial
        // shows that quotient with one decimal, so 600 shows as 5.0, while metric passes it
        // through convertFtToCm and prints the integer result.
        if (SettingsRepository.isUnitMetric()) {
            tvDistance.setText(String.format(Locale.US, "%d",
                    Utility.convertFtToCm((float) ((progress + Utility.MINIMUM_DISTANCE) / 120.0))));
            tvDistanceUnit.setText(R.string.unit_distance_metric);
        } else {
            tvDistance.setText(String.format(Locale.US, "%.1f",
                    (float) (progress + Utility.MINIMUM_DISTANCE) / 120.0));
            tvDistanceUnit.setText(R.string.unit_distance_imperial);
        }
    }

    private void calculateDuration() {
        // Reads the sliders, not advancedMode, so the display reflects unsaved edits.
        int localSteps = sbSteps.getProgress() + stepsOffset;
        int localInterval = intervalTimes[sbInterval.getProgress()];
        int localDistance = sbDistance.getProgress() / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP + Utility.MINIMUM_DISTANCE;
        localDistance -= 40;
        // Example: 5 steps, an interval entry of 2 and a snapped distance of 440 give 5*2*400/10+3
        // = 403.
        duration = localSteps * localInterval * localDistance / 10 + 3;
        // At 3600 or more the first pair shows hours and minutes, so 3725 shows 1 hr 2 min and the
        // remaining 5 are dropped. Below 3600 the same views show minutes and seconds, so 403
        // shows 6 min 43 sec, and the labels are swapped to match.
        if (duration >= 3600) {
            tvHour.setText(String.format(Locale.US, "%d", duration / 3600));
            tvHourLabel.setText(getString(R.string.unit_hr));
            tvMinute.setText(String.format(Locale.US, "%d", duration % 3600 / 60));
            tvMinuteLabel.setText(getString(R.string.unit_min));
        } else {
            tvHour.setText(String.format(Locale.US, "%d", duration / 60));
            tvHourLabel.setText(getString(R.string.unit_min));
            tvMinute.setText(String.format(Locale.US, "%d", duration % 60));
            tvMinuteLabel.setText(getString(R.string.unit_sec));
        }
    }

    private void updateDirectionUI() {
        // Exactly one of the two arrows gets the orange drawable.
        findViewById(R.id.btn_direction_right).setBackgroundResource(
                goRight ? R.drawable.right_orange : R.drawable.right_blank);
        findViewById(R.id.btn_direction_left).setBackgroundResource(
                goRight ? R.drawable.left_blank : R.drawable.left_orange);
    }

    private void openRunShot() {
        Intent intent = new Intent(this, RunShotActivity.class);
        intent.putExtra("mode", ModeType.ADVANCED.getValue());
        intent.putExtra("totalDuration", duration);
        startActivity(intent);
    }

    /******************
     * Action Methods *
     ******************/
    public void stepSteps(View v) {
        // Steppers move one position within 0..max. setProgress does not reach the listener as a
        // user change, so the text and duration are set here.
        int progress = sbSteps.getProgress();
        switch (v.getId()) {
            case R.id.stepper_left_steps:
                if (progress > 0) progress--;
                break;
            case R.id.stepper_right_steps:
                if (progress < sbSteps.getMax()) progress++;
                break;
        }
        tvSteps.setText(String.format(Locale.US, "%d", progress + stepsOffset));
        sbSteps.setProgress(progress);
        calculateDuration();
    }

    public void stepInterval(View v) {
        int progress = sbInterval.getProgress();
        switch (v.getId()) {
            case R.id.stepper_left_interval:
                if (progress > 0) progress--;
                break;
            case R.id.stepper_right_interval:
                if (progress < sbInterval.getMax()) progress++;
                break;
        }
        tvInterval.setText(String.format(Locale.US, "%d", intervalTimes[progress]));
        sbInterval.setProgress(progress);
        calculateDuration();
    }

    public void stepDistance(View v) {
        // Snaps the current position down to a multiple of DISTANCE_STEP, then moves one step in
        // either direction.
        int progress = sbDistance.getProgress() / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP;
        switch (v.getId()) {
            case R.id.stepper_left_distance:
                if (progress > 0) progress -= Utility.DISTANCE_STEP;
                break;
            case R.id.stepper_right_distance:
                if (progress < sbDistance.getMax()) progress += Utility.DISTANCE_STEP;
                break;
        }
        sbDistance.setProgress(progress);
        showDistance(progress);
        calculateDuration();
    }

    /**
     * The icon toggles the direction and the arrows set it outright; any other id changes nothing.
     */
    public void switchDirection(View v) {
        switch (v.getId()) {
            case R.id.btn_direction_left:
                goRight = false;
                updateDirectionUI();
                break;
            case R.id.btn_direction_right:
                goRight = true;
                updateDirectionUI();
                break;
            case R.id.btn_direction_icon:
                goRight = !goRight;
                updateDirectionUI();
                break;
        }
    }

    public void sendData(View v) {
        // Update Advanced Mode
        saveAdvancedMode();
        // Send to Device
        if (bleTrekDevice != null) {
            // bleTrekDevice is set only from bleConnectionState, so nothing is written until a
            // connection has been reported.
            bleTrekDevice.writeAdvancedMode(advancedMode);
        }

        // For Demo
        if (((TrekApplication) getApplication()).isDemo()) {
            // In demo mode the run screen opens here, without waiting for didWriteNightMode.
            openRunShot();
        }
    }

    public void showInfo(View v) {
        Intent intent = new Intent(this, InfoActivity.class);
        // An id other than the three info buttons starts InfoActivity with no overlayInfo extra.
        switch (v.getId()) {
            case R.id.info_steps:
                intent.putExtra("overlayInfo", InfoType.STEPS);
                break;
            case R.id.info_interval:
                intent.putExtra("overlayInfo", InfoType.TIME_LAPSE);
                break;
            case R.id.info_distance:
                intent.putExtra("overlayInfo", InfoType.DISTANCE);
                break;
        }
        startActivity(intent);
    }

    /***********************
     * Base Activity Stuff *
     ***********************/

    @Override
    public void bleConnectionState(BleTrekDevice device, boolean connected) {
        super.bleConnectionState(device, connected);
        // Only a connect replaces the stored device; a disconnect leaves the last one in place.
        if (connected) {
            bleTrekDevice = device;
        }
    }

    // The advanced program goes to the time-lapse characteristic, so its write is confirmed here.
    @Override
    public void didWriteNightMode() {
        openRunShot();
    }
}
