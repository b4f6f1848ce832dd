/*
 * Edits a night-mode shot configuration with four sliders (shutter, steps, interval, distance) and
 * a direction toggle, and shows the total duration that results. The saved NightMode is loaded
 * into the controls in onStart and built back from the slider positions in onStop or sendData, so
 * edits live only in the widgets until then. Drag listeners and stepper buttons follow the same
 * path: update the label, reconfigure the interval range when the shutter changes, then recompute
 * the duration. Sending saves first, asks the BLE device to write the mode, and opens
 * RunShotActivity when the write is acknowledged, or at once in demo mode.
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
import com.evbezo.trek.entities.NightMode;
import com.evbezo.trek.enumerations.InfoType;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.fragments.HeaderFragment;
import com.evbezo.trek.repositories.SettingsRepository;
import com.evbezo.trek.utils.Utility;

import java.util.Locale;

public class NightSettingActivity extends BaseActivity {
    // Final Strings
    private static final String TAG = NightSettingActivity.class.getSimpleName();

    // Setting Fields
    private final int[] shutterTimes = Utility.SHUTTER_TIMES;
    /**
     * Added to steps-slider progress to get the real step count, so progress 0 means 2 steps.
     */
    private final int stepsOffset = 2;
    private final int[] intervalTimes = Utility.NIGHT_INTERVAL_TIMES;
    /**
     * Count of leading intervalTimes entries hidden from the interval slider; the shown interval
     * is intervalTimes[progress + intervalOffset]. configureIntervalSeekBar recomputes it whenever
     * the shutter changes.
     */
    private int intervalOffset = 0;
    /**
     * Distances at or above this value count as infinite: the label shows the infinity string and
     * saveNightMode stores 32768 instead.
     */
    private final int maximumDistance = 1260;

    // Runtime Variables
    private NightMode nightMode;
    /**
     * Direction toggle; saved as 1 for right and 0 for left.
     */
    private boolean goRight = true;
    /**
     * Total duration in seconds from the last calculateDuration, or -1 when the distance is
     * outside the finite range; passed to RunShotActivity as totalDuration.
     */
    private int duration;

    // UI Components
    private SeekBar sbShutter;
    private TextView tvShutter;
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
        // The layout must be inflated before initializeUI looks up views and before the header
        // fragment is placed into page_header.
        setContentView(R.layout.activity_night_setting);

        // Setup Headerfragment
        setupHeaderFragment();
        // Initialize UI Components
        initializeUI();
        // Attach Event Callbacks
        attachEventCallback();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Settings are reloaded each time the screen becomes visible, so returning to it shows the
        // last saved values.
        LogMessage("onStart called.");
        // Setup Night Mode
        setupNightMode();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on every stop keeps slider edits when the user leaves without sending.
        LogMessage("onStop called.");
        // Save Night Mode
        saveNightMode();
    }

    /*******************
     * Private Methods *
     *******************/
    private void setupHeaderFragment() {
        HeaderFragment headerFragment = HeaderFragment.newInstance(
                getString(R.string.night_setting),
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
        tvShutter = findViewById(R.id.value_shutter);
        sbShutter = findViewById(R.id.slider_shutter);
        tvSteps = findViewById(R.id.value_steps);
        sbSteps = findViewById(R.id.slider_steps);
        tvInterval = findViewById(R.id.value_interval);
        sbInterval = findViewById(R.id.slider_interval);
        tvDistance = findViewById(R.id.value_distance);
        sbDistance = findViewById(R.id.slider_distance);
        tvDistanceUnit = findViewById(R.id.tv_distance_unit);

        // Shutter and interval sliders index their arrays directly, so each max is the last index;
        // distance progress is the distance minus Utility.MINIMUM_DISTANCE.
        sbShutter.setMax(shutterTimes.length - 1);
        // With stepsOffset added, 0 to 14 gives a step range of 2 to 16.
        sbSteps.setMax(14);
        sbInterval.setMax(intervalTimes.length - 1);
        sbDistance.setMax(maximumDistance - Utility.MINIMUM_DISTANCE);
    }

    private void attachEventCallback() {
        sbShutter.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls arrive with fromUser false and are ignored here,
                // since setup and the steppers set labels and recompute themselves. A new shutter
                // changes which intervals are allowed, so the interval slider is reconfigured
                // before the duration is recomputed from it.
                if (fromUser) {
                    if (progress < shutterTimes.length) {
                        tvShutter.setText(String.format(Locale.US, "%d", shutterTimes[progress]));
                    }
                    // Dynamically Change Interval Slider
                    configureIntervalSeekBar();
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
        sbSteps.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                    if (progress < intervalTimes.length) {
                        // Progress is relative to the hidden entries, so the index adds
                        // intervalOffset; progress 1 with offset 2 shows intervalTimes[3].
                        tvInterval.setText(String.format(Locale.US, "%d",
                                intervalTimes[progress + intervalOffset]));
                    }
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
                    // Integer division snaps progress down to a multiple of Utility.DISTANCE_STEP;
                    // with a step of 10, progress 437 becomes 430.
                    int localDistance = progress / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP;
                    // Below the top of the slider the distance is finite: snapped value plus
                    // MINIMUM_DISTANCE, divided by 120.0, shown through Utility.convertFtToCm as
                    // an integer or directly with one decimal; at the top it shows infinity with
                    // no unit.
                    if (localDistance < maximumDistance - Utility.MINIMUM_DISTANCE) {
                        if (SettingsRepository.isUnitMetric()) {
                            tvDistance.setText(String.format(Locale.US, "%d",
                                    Utility.convertFtToCm((float)(
                                            (localDistance + Utility.MINIMUM_DISTANCE) / 120.0))));
                            tvDistanceUnit.setText(R.string.unit_distance_metric);
                        } else {
                            tvDistance.setText(String.format(Locale.US, "%.1f",
                                    (float) (localDistance + Utility.MINIMUM_DISTANCE) / 120.0));
                            tvDistanceUnit.setText(R.string.unit_distance_imperial);
                        }
                    } else {
                        tvDistance.setText(R.string.infinity);
                        tvDistanceUnit.setText("");
                    }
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

    private void setupNightMode() {
        // Retrieve Saved Night Mode
        nightMode = SettingsRepository.getNightMode();

        // Setup Shutter Times
        for (int iter = 0; iter < shutterTimes.length; iter++) {
            // The stored shutter is ten times the array value, so it is divided by 10 before
            // matching; if nothing matches, the label and slider keep their previous state.
            if (nightMode.getShutter() / 10 == shutterTimes[iter]) {
                tvShutter.setText(String.format(Locale.US, "%d", shutterTimes[iter]));
                sbShutter.setProgress(iter);
                break;
            }
        }
        // Setup Steps
        tvSteps.setText(String.format(Locale.US, "%d", nightMode.getSteps()));
        // Stored steps minus stepsOffset gives the slider position; 5 steps becomes progress 3.
        sbSteps.setProgress(nightMode.getSteps() - stepsOffset);
        // Setup Interval Times
        for (int iter = 0; iter < intervalTimes.length; iter++) {
            if (nightMode.getInterval() / 10 == intervalTimes[iter]) {
                tvInterval.setText(String.format(Locale.US, "%d", intervalTimes[iter]));
                // Progress is made relative to the current intervalOffset;
                // configureIntervalSeekBar at the end recomputes the offset from the restored
                // shutter and remaps this position.
                sbInterval.setProgress(iter - intervalOffset);
                break;
            }
        }
        // Setup Distance
        if (nightMode.getDistance() < maximumDistance) {
            sbDistance.setProgress(nightMode.getDistance() - Utility.MINIMUM_DISTANCE);
            if (SettingsRepository.isUnitMetric()) {
                tvDistance.setText(String.format(Locale.US, "%d",
                        Utility.convertFtToCm((float)(nightMode.getDistance() / 120.0))));
                tvDistanceUnit.setText(R.string.unit_distance_metric);
            } else {
                tvDistance.setText(String.format(Locale.US, "%.1f",
                        (float)nightMode.getDistance() / 120.0));
                tvDistanceUnit.setText(R.string.unit_distance_imperial);
            }
        } else {
            tvDistance.setText(R.string.infinity);
            sbDistance.setProgress(maximumDistance - Utility.MINIMUM_DISTANCE);
            tvDistanceUnit.setText("");
        }
        // Setup Direction
        goRight = (nightMode.getDirection() == 1);
        // The remaining calls run once all sliders are restored: configureIntervalSeekBar needs
        // the shutter position and calculateDuration reads steps, interval and distance.
        updateDirectionUI();
        // Setup Interval Seek Bar
        configureIntervalSeekBar();
        // Setup Duration
        calculateDuration();
    }

    /**
     * Mirrors setupNightMode in reverse: shutter and interval times ten, steps plus stepsOffset,
     * distance snapped to DISTANCE_STEP plus MINIMUM_DISTANCE, then persisted through
     * SettingsRepository.
     */
    private void saveNightMode() {
        // Update Shutter Time
        nightMode.setShutter(shutterTimes[sbShutter.getProgress()] * 10);
        // Update Steps
        nightMode.setSteps(sbSteps.getProgress() + stepsOffset);
        // Update Interval Times
        nightMode.setInterval(intervalTimes[sbInterval.getProgress() + intervalOffset] * 10);
        // Update Distance
        nightMode.setDistance(sbDistance.getProgress() / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP + Utility.MINIMUM_DISTANCE);
        // Convert Infinity
        if (nightMode.getDistance() >= maximumDistance) {
            // setupNightMode reads this value back as infinity because it is not below
            // maximumDistance.
            nightMode.setDistance(32768);
        }
        // Update Direction
        nightMode.setDirection((goRight ? 1 : 0));

        // Save Night Mode
        SettingsRepository.setNightMode(nightMode);
    }

    /**
     * Works from the current slider positions rather than nightMode, so it reflects unsaved edits.
     */
    private void calculateDuration() {
        int localSteps = sbSteps.getProgress() + stepsOffset;
        int localInterval = intervalTimes[sbInterval.getProgress() + intervalOffset];
        int localDistance = sbDistance.getProgress() / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP + Utility.MINIMUM_DISTANCE;
        // The distance is reduced by 40 before use; only results up to 1200 give a finite
        // duration.
        localDistance -= 40;
        if (localDistance <= 1200) {
            // Example: 5 steps, interval 10 and a reduced distance of 200 give 5*10*200/10+3 =
            // 1003, shown as 16 min 43 sec; 4000 would show 1 hr 6 min. All integer arithmetic, so
            // the division by 10 truncates.
            duration = localSteps * localInterval * localDistance / 10 + 3;
            // The two label pairs are reused: hours and minutes from one hour up, otherwise
            // minutes and seconds.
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
        } else {
            // -1 marks an unbounded duration and is still passed on as totalDuration.
            duration = -1;
            tvHour.setText(getString(R.string.infinity));
            tvHourLabel.setText(getString(R.string.unit_hr));
            tvMinute.setText(getString(R.string.infinity));
            tvMinuteLabel.setText(getString(R.string.unit_min));
        }
    }

    /**
     * Hides each leading interval that is not longer than the current shutter, keeping the same
     * absolute interval selected where it is still allowed.
     */
    private void configureIntervalSeekBar() {
        int localShutter = shutterTimes[sbShutter.getProgress()];
        int newOffset = 0;
        // Counts entries up to the first one longer than the shutter; for intervals 1, 2, 5, 10
        // and a shutter of 3, newOffset becomes 2.
        for (int iter = 0; iter < intervalTimes.length; iter++) {
            if (intervalTimes[iter] <= localShutter) {
                newOffset++;
            } else {
                break;
            }
        }
        // No interval longer than the shutter: keep the full range
        if (newOffset >= intervalTimes.length) {
            newOffset = 0;
        }
        // Change Seek Bar Position If Too Far Off (the full range first, so that no old maximum cuts it)
        sbInterval.setMax(intervalTimes.length - 1);
        // The absolute index is progress plus the old offset; if it now falls on or before
        // newOffset the slider moves to 0, otherwise it shifts so the same interval stays chosen.
        // Example: progress 3 at offset 0 with newOffset 2 becomes progress 1, still
        // intervalTimes[3].
        if (sbInterval.getProgress() + intervalOffset <= newOffset) {
            sbInterval.setProgress(0);
        } else {
            sbInterval.setProgress(sbInterval.getProgress() + intervalOffset - newOffset);
        }
        // Update Interval Offset
        intervalOffset = newOffset;

        tvInterval.setText(String.format(Locale.US, "%d",
                intervalTimes[sbInterval.getProgress() + intervalOffset]));

        // Shrinking the max only after the position is set limits the slider to the visible
        // entries.
        sbInterval.setMax(intervalTimes.length - 1 - intervalOffset);
    }

    /**
     * Each button swaps between an orange and a blank drawable, so exactly one direction is
     * highlighted.
     */
    private void updateDirectionUI() {
        findViewById(R.id.btn_direction_right).setBackgroundResource(
                goRight ? R.drawable.right_orange : R.drawable.right_blank);
        findViewById(R.id.btn_direction_left).setBackgroundResource(
                goRight ? R.drawable.left_blank : R.drawable.left_orange);
    }

    /******************
     * Action Methods *
     ******************/
    public void stepShutter(View v) {
        // Moves one position within 0..max, then repeats the drag listener's work, because
        // setProgress here reports fromUser false and the listener skips it.
        int progress = sbShutter.getProgress();
        switch (v.getId()) {
            case R.id.stepper_left_shutter:
                if (progress > 0) progress--;
                break;
            case R.id.stepper_right_shutter:
                if (progress < sbShutter.getMax()) progress++;
                break;
        }
        tvShutter.setText(String.format(Locale.US, "%d", shutterTimes[progress]));
        sbShutter.setProgress(progress);
        configureIntervalSeekBar();
        calculateDuration();
    }

    public void stepSteps(View v) {
        // Same pattern as stepShutter, with stepsOffset added for the label.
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
        // Same pattern as stepShutter; the label index adds intervalOffset like the drag listener.
        int progress = sbInterval.getProgress();
        switch (v.getId()) {
            case R.id.stepper_left_interval:
                if (progress > 0) progress--;
                break;
            case R.id.stepper_right_interval:
                if (progress < sbInterval.getMax()) progress++;
                break;
        }
        tvInterval.setText(String.format(Locale.US, "%d", intervalTimes[intervalOffset + progress]));
        sbInterval.setProgress(progress);
        calculateDuration();
    }

    public void stepDistance(View v) {
        // Snaps to a DISTANCE_STEP multiple first, so each press moves exactly one step from a
        // grid value.
        int progress = sbDistance.getProgress() / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP;
        switch (v.getId()) {
            case R.id.stepper_left_distance:
                if (progress > 0) progress -= Utility.DISTANCE_STEP;
                break;
            case R.id.stepper_right_distance:
                // A step past the maximum is clamped by SeekBar.setProgress, while the unclamped
                // value still reaches the infinity branch below.
                if (progress < sbDistance.getMax()) progress += Utility.DISTANCE_STEP;
                break;
        }
        sbDistance.setProgress(progress);
        if (progress < maximumDistance - Utility.MINIMUM_DISTANCE) {
            if (SettingsRepository.isUnitMetric()) {
                tvDistance.setText(String.format(Locale.US, "%d",
                        Utility.convertFtToCm((float) (
                                (progress + Utility.MINIMUM_DISTANCE) / 120.0))));
                tvDistanceUnit.setText(R.string.unit_distance_metric);
            } else {
                tvDistance.setText(String.format(Locale.US, "%.1f",
                        (float) (progress + Utility.MINIMUM_DISTANCE) / 120.0));
                tvDistanceUnit.setText(R.string.unit_distance_imperial);
            }
        } else {
            tvDistance.setText(R.string.infinity);
            tvDistanceUnit.setText("");
        }
        calculateDuration();
    }

    /**
     * The left and right buttons set the direction and the icon toggles it; the choice is
     * persisted only with the rest of nightMode.
     */
    public void switchDirection(View v){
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

    /**
     * Saves before writing so the device gets the same values that are persisted. Without a
     * connected device nothing is written and, outside demo mode, nothing more happens.
     */
    public void sendData(View v) {
        // Update Night Mode
        saveNightMode();
        // Send to Device
        if (bleTrekDevice != null) {
            bleTrekDevice.writeNightMode(nightMode);
        }

        // For Demo
        if (((TrekApplication)getApplication()).isDemo()) {
            Intent intent = new Intent(this, RunShotActivity.class);
            intent.putExtra("mode", ModeType.NIGHT.getValue());
            intent.putExtra("totalDuration", duration);
            startActivity(intent);
        }
    }

    public void showInfo(View v) {
        Intent intent = new Intent(this, InfoActivity.class);
        // Any other view id starts InfoActivity without an overlayInfo extra.
        switch (v.getId()) {
            case R.id.info_shutter:
                intent.putExtra("overlayInfo", InfoType.SHUTTER);
                break;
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
        // The base class is notified first; only a connected callback replaces the stored device.
        if (connected) {
            bleTrekDevice = device;
        }
    }

    @Override
    public void didWriteNightMode() {
        // Runs after the device acknowledges the night-mode write; the run screen gets the mode
        // and the duration from the last calculateDuration.
        Intent intent = new Intent(this, RunShotActivity.class);
        intent.putExtra("mode", ModeType.NIGHT.getValue());
        intent.putExtra("totalDuration", duration);
        startActivity(intent);
    }

}
