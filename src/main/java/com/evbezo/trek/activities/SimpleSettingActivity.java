/*
 * Lets the user choose a distance, a speed and a direction for a simple run, shows the resulting
 * run time, and sends the choice to a connected device. onStart loads the stored mode into two
 * seek bars that snap to steps and into the direction flag. onStop writes it back, and sendData
 * saves it before sending. Every slider or stepper change reformats its label and recomputes the
 * duration field. A persisted tutorial stage decides which overlay and tutorial fragment onResume
 * shows, onPause removes that fragment, and each tutorial button click advances the stage.
 * RunShotActivity opens with the computed duration, either at once in demo mode or when the device
 * reports the write done.
 */
package com.evbezo.trek.activities;

import android.app.FragmentManager;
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
import com.evbezo.trek.entities.SimpleMode;
import com.evbezo.trek.enumerations.InfoType;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.enumerations.TutorialType;
import com.evbezo.trek.fragments.HeaderFragment;
import com.evbezo.trek.fragments.TutorialFragment;
import com.evbezo.trek.repositories.SettingsRepository;
import com.evbezo.trek.repositories.TutorialRepository;
import com.evbezo.trek.utils.Utility;

import java.util.Locale;

public class SimpleSettingActivity extends BaseActivity
{
    private static final String TAG = SimpleSettingActivity.class.getSimpleName();
    private void LogMessage(final String message)
    {
        Log.d(TAG, "=>\n" + message);
    }

    private TutorialFragment tutorialFragment;
    private SeekBar sbDistance;
    private SeekBar sbSpeed;
    private TextView tvHour;
    private TextView tvHourLabel;
    private TextView tvMinute;
    private TextView tvMinuteLabel;
    private TextView tvDistance;
    private TextView tvDistanceUnit;
    private TextView tvSpeed;
    private TextView tvSpeedUnit;
    /**
     * Added to the speed slider's progress to get the stored speed, so progress 0..240 maps to
     * stored speeds 60..300 and shown values 6..30.
     */
    private final int speedOffset = 60;
    /**
     * True only when the stored direction is 1; any other value reads as left, and saving writes
     * back 1 or 0.
     */
    private boolean goRight = true;

    /**
     * Set only when a connection is reported; while it is null, sendData skips the device write.
     */
    private BleTrekDevice bleTrekDevice;

    private SimpleMode simpleMode;
    /**
     * 0 shows the general tutorial, 1 the direction tutorial, 2 the next-button hint, and 3 or
     * more shows nothing.
     */
    private int tutorialStage;

    /**
     * Run time in seconds as calculateDuration splits it into hr/min/sec; passed to
     * RunShotActivity as totalDuration.
     */
    private int duration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_setting);

        setupHeaderFragment();
        initializeUI();
        attachEventCallback();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        LogMessage("onStart called.");

        // Reloads the saved mode on every start, so the values saved in onStop are what the
        // sliders show on return.
        setupSimpleMode();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        LogMessage("onResume called.");

        setupTutorialFragment();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Removed on every pause and rebuilt from the stored stage in onResume, so the fragment is
        // never added twice.
        if (tutorialFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(tutorialFragment);
            fragmentTransaction.commit();
            tutorialFragment = null;
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        LogMessage("onStop called.");

        // Relies on simpleMode having been filled by setupSimpleMode in onStart.
        saveSimpleMode();
    }

    private void setupHeaderFragment()
    {
        HeaderFragment headerFragment = HeaderFragment.newInstance(getString(R.string.simple_setting), true);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.page_header, headerFragment);
        fragmentTransaction.commit();
    }

    private void initializeUI()
    {
        tvHour = findViewById(R.id.value_hour);
        tvHourLabel = findViewById(R.id.unit_hr);
        tvMinute = findViewById(R.id.value_minute);
        tvMinuteLabel = findViewById(R.id.unit_min);

        tvDistance = findViewById(R.id.value_distance);
        sbDistance = findViewById(R.id.slider_distance);
        tvDistanceUnit = findViewById(R.id.tv_distance_unit);

        tvSpeed = findViewById(R.id.value_speed);
        sbSpeed = findViewById(R.id.slider_speed);
        tvSpeedUnit = findViewById(R.id.tv_speed_unit);

        // The distance slider spans 18 steps of DISTANCE_STEP above MINIMUM_DISTANCE, and the
        // speed slider spans 24 steps of 10 above speedOffset.
        sbDistance.setMax(18 * Utility.DISTANCE_STEP);
        sbSpeed.setMax(24 * 10);
    }

    private void attachEventCallback()
    {
        sbDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags are handled here; setProgress calls from setupSimpleMode and the
                // steppers report fromUser false, so those callers refresh the label and duration
                // themselves.
                if (fromUser) {
                    // Rounds down to a whole DISTANCE_STEP for display only; the slider keeps the
                    // raw value, so calculateDuration and saveSimpleMode round again.
                    progress = progress / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP;

                    if (SettingsRepository.isUnitMetric()) {
                        // Metric passes the distance divided by 120 to convertFtToCm and shows an
                        // integer, while imperial shows that quotient with one decimal.
                        tvDistance.setText(String.format(Locale.US, "%d", Utility.convertFtToCm((float)((progress + Utility.MINIMUM_DISTANCE) / 120.0))));
                    } else {
                        tvDistance.setText(String.format(Locale.US, "%.1f", (float)(progress + Utility.MINIMUM_DISTANCE) / 120.0));
                    }

                    calculateDuration();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        sbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser) {
                    // Rounds down to a multiple of 10: raw 47 becomes 40, stored speed 100, shown
                    // as 10, or convertInToCm(10) in metric, because integer division runs before
                    // the conversion.
                    progress = progress / 10 * 10;

                    if (SettingsRepository.isUnitMetric()) {
                        tvSpeed.setText(String.format(Locale.US, "%d", Utility.convertInToCm((progress + speedOffset) / 10)));
                    } else {
                        tvSpeed.setText(String.format(Locale.US, "%d", (progress + speedOffset) / 10));
                    }

                    calculateDuration();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });
    }

    private void setupSimpleMode()
    {
        simpleMode = SettingsRepository.getSimpleMode();
        int distance = simpleMode.getDistance();
        // Subtracts the same offsets the listeners add; these setProgress calls skip the listener
        // bodies, hence the explicit label updates below.
        sbDistance.setProgress(distance - Utility.MINIMUM_DISTANCE);
        int speed = simpleMode.getSpeed();
        sbSpeed.setProgress(speed - speedOffset);

        if (SettingsRepository.isUnitMetric()) {
            tvDistance.setText(String.format(Locale.US, "%d", Utility.convertFtToCm((float)(simpleMode.getDistance() / 120.0))));
            tvDistanceUnit.setText(R.string.unit_distance_metric);
            tvSpeed.setText(String.format(Locale.US, "%d", Utility.convertInToCm(simpleMode.getSpeed() / 10)));
            tvSpeedUnit.setText(R.string.unit_speed_metric);
        } else {
            tvDistance.setText(String.format(Locale.US, "%.1f", (float)simpleMode.getDistance() / 120.0));
            tvDistanceUnit.setText(R.string.unit_distance_imperial);
            tvSpeed.setText(String.format(Locale.US, "%d", simpleMode.getSpeed() / 10));
            tvSpeedUnit.setText(R.string.unit_speed_imperial);
        }

        goRight = simpleMode.getDirection() == 1;
        updateDirectionUI();

        calculateDuration();
    }

    private void saveSimpleMode()
    {
        // Adds the offsets back and rounds down to whole steps; for speed, progress 47 saves as
        // (47 + 60) / 10 * 10 = 100.
        simpleMode.setDistance((sbDistance.getProgress() + Utility.MINIMUM_DISTANCE) / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP);
        simpleMode.setSpeed((sbSpeed.getProgress() + speedOffset) / 10 * 10);
        simpleMode.setDirection(goRight ? 1 : 0);

        SettingsRepository.setSimpleMode(simpleMode);
    }

    // Read the distance and speed and compute duration of the program.
    private void calculateDuration()
    {
        int actualDistance = sbDistance.getProgress() / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP + Utility.MINIMUM_DISTANCE;
        int actualSpeed = sbSpeed.getProgress() / 10 * 10 + speedOffset;
        // Float division truncated to int, and speed is at least 60, so the divisor is at least 1.
        // For example, actualDistance 4840 at speed 60 gives 4800, shown as 1 hr 20 min, and 1240
        // at speed 120 gives 600, shown as 10 min 0 sec.
        duration = (int)((actualDistance - 40) / (actualSpeed / 60.0f));
        // From an hour up, the two fields show hours and minutes and seconds are dropped; below an
        // hour, the same fields show minutes and seconds with their labels switched.
        if (duration >= 3600) {
            tvHour.setText(String.format(Locale.US, "%d", duration / 3600)); // hour set to hour
            tvHourLabel.setText(getString(R.string.unit_hr));
            tvMinute.setText(String.format(Locale.US, "%d", (duration % 3600) / 60)); // minute set to minute
            tvMinuteLabel.setText(getString(R.string.unit_min));

        } else {
            tvHour.setText(String.format(Locale.US, "%d", duration / 60)); // hour set to min
            tvHourLabel.setText(getString(R.string.unit_min));
            tvMinute.setText(String.format(Locale.US, "%d", duration % 60)); // minute set to sec
            tvMinuteLabel.setText(getString(R.string.unit_sec));
        }
    }

    private void updateDirectionUI()
    {
        // Exactly one arrow button gets the filled drawable, chosen by goRight.
        findViewById(R.id.btn_direction_right).setBackgroundResource(goRight ? R.drawable.right_orange : R.drawable.right_blank);
        findViewById(R.id.btn_direction_left).setBackgroundResource(goRight ? R.drawable.left_blank : R.drawable.left_orange);
    }

    private void setupTutorialFragment()
    {
        tutorialStage = TutorialRepository.getSimpleTutorialStage();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Each stage shows only its own overlays and hides the rest before adding its fragment.
        if (tutorialStage == 0) {

            findViewById(R.id.overlay_tutorial_simple_general).setVisibility(View.VISIBLE);
            findViewById(R.id.overlay_tutorial_simple_direction_1).setVisibility(View.INVISIBLE);
            findViewById(R.id.overlay_tutorial_simple_direction_2).setVisibility(View.INVISIBLE);
            tutorialFragment = TutorialFragment.newInstance(TutorialType.SIMPLE_GENERAL);
            fragmentTransaction.add(R.id.frame_tutorial_simple_general, tutorialFragment);
            fragmentTransaction.commit();

        } else if (tutorialStage == 1) {

            findViewById(R.id.overlay_tutorial_simple_direction_1).setVisibility(View.VISIBLE);
            findViewById(R.id.overlay_tutorial_simple_direction_2).setVisibility(View.VISIBLE);
            findViewById(R.id.overlay_tutorial_simple_general).setVisibility(View.INVISIBLE);
            tutorialFragment = TutorialFragment.newInstance(TutorialType.SIMPLE_DIRECTION);
            fragmentTransaction.add(R.id.frame_tutorial_simple_direction, tutorialFragment);
            fragmentTransaction.commit();

        } else {

            findViewById(R.id.overlay_tutorial_simple_general).setVisibility(View.INVISIBLE);
            findViewById(R.id.overlay_tutorial_simple_direction_1).setVisibility(View.INVISIBLE);
            findViewById(R.id.overlay_tutorial_simple_direction_2).setVisibility(View.INVISIBLE);

            // At stage 3 or beyond nothing is added, and tutorialFragment stays null because
            // onPause or the tutorial click cleared it.
            if (tutorialStage == 2) {

                tutorialFragment = TutorialFragment.newInstance(TutorialType.SIMPLE_NEXT);
                fragmentTransaction.add(R.id.frame_tutorial_simple_next, tutorialFragment);
                fragmentTransaction.commit();

            }
        }
    }

    public void showInfo(View view)
    {
        Intent intent = new Intent(this, InfoActivity.class);
        // Only the distance info button adds an overlayInfo extra; any other view opens
        // InfoActivity without one.
        switch (view.getId()) {

            case R.id.info_distance:

                intent.putExtra("overlayInfo", InfoType.DISTANCE);
                break;
        }
        startActivity(intent);
    }

    public void onTutorialButtonClick(View view)
    {
        // Persists the new stage before removing the current fragment, so setupTutorialFragment
        // then reads the advanced stage.
        tutorialStage++;
        TutorialRepository.setSimpleTutorialStage(tutorialStage);

        if (tutorialFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(tutorialFragment);
            fragmentTransaction.commit();
            tutorialFragment = null;
        }

        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                setupTutorialFragment();
            }
        });
    }

    public void stepDistance(View view)
    {
        // Works on the rounded progress and moves one step, kept within 0 and the slider maximum;
        // an unknown view id leaves the value rounded but unchanged.
        int progress = sbDistance.getProgress() / Utility.DISTANCE_STEP * Utility.DISTANCE_STEP;
        switch (view.getId()) {
            case R.id.stepper_left_distance:

                if (progress > 0) {
                    progress -= Utility.DISTANCE_STEP;
                }
                break;

            case R.id.stepper_right_distance:

                if (progress < sbDistance.getMax()) {
                    progress += Utility.DISTANCE_STEP;
                }
                break;
        }

        // A programmatic setProgress reports fromUser false, so the label and duration are
        // refreshed here by hand.
        sbDistance.setProgress(progress);

        // update ui
        if (SettingsRepository.isUnitMetric()) {
            tvDistance.setText(String.format(Locale.US, "%d", Utility.convertFtToCm((float)((progress + Utility.MINIMUM_DISTANCE) / 120.0))));
        } else {
            tvDistance.setText(String.format(Locale.US, "%.1f", (float)(progress + Utility.MINIMUM_DISTANCE) / 120.0));
        }
        calculateDuration();
    }

    public void stepSpeed(View view)
    {
        // Same stepping as stepDistance with a fixed step of 10: at 240 the right stepper does
        // nothing, and at 0 the left one does nothing.
        int progress = sbSpeed.getProgress() / 10 * 10;
        switch (view.getId()) {
            case R.id.stepper_left_speed:

                if (progress > 0) {
                    progress -= 10;
                }
                break;

            case R.id.stepper_right_speed:

                if (progress < sbSpeed.getMax()) {
                    progress += 10;
                }
                break;
        }

        sbSpeed.setProgress(progress);

        // update ui
        if (SettingsRepository.isUnitMetric()) {
            tvSpeed.setText(String.format(Locale.US, "%d", Utility.convertInToCm((progress + speedOffset) / 10)));
        } else {
            tvSpeed.setText(String.format(Locale.US, "%d", (progress + speedOffset) / 10));
        }
        calculateDuration();
    }

    public void switchDirection(View view)
    {
        // Right and left set the direction outright, while the icon toggles it; the choice lives
        // only in goRight until saveSimpleMode.
        switch (view.getId()) {
            case R.id.btn_direction_right:

                goRight = true;
                updateDirectionUI();
                break;

            case R.id.btn_direction_left:

                goRight = false;
                updateDirectionUI();
                break;

            case R.id.btn_direction_icon:

                goRight = !goRight;
                updateDirectionUI();
                break;
        }
    }

    public void sendData(View view)
    {
        // Sending counts as finishing the tutorial, so no tutorial fragment appears on later
        // resumes.
        if (tutorialStage < 3) {
            tutorialStage = 3;
            TutorialRepository.setSimpleTutorialStage(tutorialStage);
        }

        // Saves first so the repository and the device receive the same values.
        saveSimpleMode();

        if (bleTrekDevice != null) {
            bleTrekDevice.writeSimpleMode(simpleMode);
        }

        TrekApplication application = (TrekApplication)getApplication();
        // Outside demo mode the run screen opens from didWriteSimpleMode; with no device and no
        // demo mode, nothing opens.
        if (application.isDemo()) {
            Intent intent = new Intent(this, RunShotActivity.class);
            intent.putExtra("mode", ModeType.SIMPLE.getValue());
            intent.putExtra("totalDuration", duration);
            startActivity(intent);
        }
    }

    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean connected)
    {
        super.bleConnectionState(bleTrekDevice, connected);

        // Only a connect replaces the stored device; a disconnect leaves the previous reference.
        if (connected) {
            this.bleTrekDevice = bleTrekDevice;
        }
    }

    @Override
    public void didWriteSimpleMode()
    {
        // Uses the duration from the last calculateDuration call.
        Intent intent = new Intent(this, RunShotActivity.class);
        intent.putExtra("mode", ModeType.SIMPLE.getValue());
        intent.putExtra("totalDuration", duration);
        startActivity(intent);
    }
}
