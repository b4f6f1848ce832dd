/*
 * Drives a connected Trek device live from a circular dial: turning it picks a signed speed whose
 * sign sets the direction, and a Start/Stop button switches the motion on and off. The saved live
 * mode is loaded in onStart and written back in onStop, so whatever the dial was set to persists
 * between visits. Speed and direction changes are sent over BLE only while the run flag is set and
 * a device has been handed over through bleConnectionState. Battery and over-current callbacks
 * update the battery display or open an error popup, and a one-time tutorial overlay is shown
 * until it is dismissed.
 */
package com.evbezo.trek.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.entities.LiveMode;
import com.evbezo.trek.entities.TrekButton;
import com.evbezo.trek.enumerations.BatteryType;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.enumerations.PopupNextPage;
import com.evbezo.trek.enumerations.PopupType;
import com.evbezo.trek.enumerations.TutorialType;
import com.evbezo.trek.fragments.HeaderFragment;
import com.evbezo.trek.fragments.TutorialFragment;
import com.evbezo.trek.repositories.SettingsRepository;
import com.evbezo.trek.repositories.TutorialRepository;
import com.evbezo.trek.utils.Utility;

import java.util.Locale;

import me.tankery.lib.circularseekbar.CircularSeekBar;

public class LiveSettingActivity extends BaseActivity {

    private static final String TAG = LiveSettingActivity.class.getSimpleName();
    private TextView tvBattery;
    private ImageView ivBattery;
    private TextView tvSpeed;
    private TextView tvSpeedUnit;
    private CircularSeekBar circularSeekBar;
    private ImageView ivDirectionLeft;
    private ImageView ivDirectionRight;
    private Button btnControl;
    private TutorialFragment tutorialFragment;

    /**
     * Loaded in onStart, so it is null before then; while the screen is visible its speed holds a
     * non-negative magnitude (tenths, i.e. value times ten) with direction kept separately as 1
     * for right and 0 for left.
     */
    private LiveMode liveMode;
    /**
     * Signed dial value after clamping: positive means right, negative means left; it is the last
     * value sent or restored.
     */
    private int lastSpeedValue;
    private boolean goRight;
    /**
     * Stays null until bleConnectionState reports a connection, and every write to the device is
     * guarded on that.
     */
    private BleTrekDevice bleTrekDevice;
    /**
     * True while the device has been told to move; the dial only streams changes when this is set.
     */
    private boolean run;

    private void LogMessage(String message) {
        Log.d(TAG, "=> " + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The header goes in before the views are looked up, and initializeUI must run before
        // attachEventCallback because the listeners are set on the views it finds.
        setContentView(R.layout.activity_live_setting);
        setupHeaderFragment();
        initializeUI();
        attachEventCallback();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");
        // Restoring here rather than in onCreate reloads the saved mode each time the screen
        // becomes visible again, matching the save done in onStop.
        setupLiveMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
        // The tutorial is re-added on every resume because onPause removes it;
        // setupTutorialFragment uses replace, so it does not stack.
        setupTutorialFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogMessage("onPause called.");
        if (tutorialFragment != null) {
            LogMessage("onPause. tutorial fragment is not null. Remove.");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(tutorialFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");
        // Saving happens before the stop command, so the stored speed is what the dial showed when
        // the screen was left.
        saveLiveMode();
        if (bleTrekDevice != null) {
            // Leaving the screen always sends a stop, so the device does not keep running with no
            // controls on screen.
            bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.UNLOADED_STOP.getValue(), ModeType.LIVE.getValue()));
        }
        // The Trek is stopped: so is the screen
        run = false;
        btnControl.setBackgroundResource(R.drawable.start);
        btnControl.setText(R.string.btn_start);
        btnControl.setTextColor(ContextCompat.getColor(this, R.color.startFontColor));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMessage("onDestroy called.");
    }

    private void initializeUI() {
        circularSeekBar = findViewById(R.id.circular_seek_bar);
        tvBattery = findViewById(R.id.tv_battery_level);
        ivBattery = findViewById(R.id.iv_battery_level);
        tvSpeed = findViewById(R.id.value_speed);
        tvSpeedUnit = findViewById(R.id.tv_speed_unit);
        ivDirectionLeft = findViewById(R.id.iv_direction_left);
        ivDirectionRight = findViewById(R.id.iv_direction_right);
        btnControl = findViewById(R.id.btn_control);

        // In demo mode no battery reading will arrive, so a default level and full battery image
        // are shown instead.
        if (((TrekApplication) getApplication()).isDemo()) {
            tvBattery.setText(R.string.battery_default);
            ivBattery.setImageResource(R.drawable.battery_100);
        }

        // A maximum of 680 puts the zero point at 340; each 10 progress units equals one speed
        // step, giving a range of -34 to +34 before clamping.
        circularSeekBar.setMax(680.f);
    }

    private void attachEventCallback() {
        circularSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnCircularSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CircularSeekBar circularSeekBar, float progress, boolean fromUser) {
                if (fromUser) {
                    // The cast applies before the integer division, so it truncates toward zero;
                    // progress 500 gives (500 - 340) / 10 = 16, and progress 180 gives -16.
                    int progressValue = (int) (progress - circularSeekBar.getMax() / 2) / 10;

                    // Anything with a magnitude below the minimum is pushed out to the minimum, so
                    // zero itself becomes the minimum leftward speed; values past the maximum are
                    // capped at it.
                    if (progressValue > -Utility.MINIMUM_SPEED && progressValue <= 0) {
                        progressValue = -Utility.MINIMUM_SPEED;
                    } else if (progressValue > 0 && progressValue < Utility.MINIMUM_SPEED) {
                        progressValue = Utility.MINIMUM_SPEED;
                    } else if (progressValue < -Utility.MAXIMUM_SPEED) {
                        progressValue = -Utility.MAXIMUM_SPEED;
                    } else if (progressValue > Utility.MAXIMUM_SPEED) {
                        progressValue = Utility.MAXIMUM_SPEED;
                    }

                    if (SettingsRepository.isUnitMetric()) {
                        // The label is converted only for metric display; the stored and sent
                        // values always stay in the unconverted unit.
                        tvSpeed.setText(String.format(Locale.US, "%d", Utility.convertInToCm(progressValue)));
                    } else {
                        tvSpeed.setText(String.format(Locale.US, "%d", progressValue));
                    }
                    goRight = progressValue > 0;
                    updateDirectionUI();

                    // Only an actual change in the clamped value updates the mode, so small dial
                    // moves inside one step send nothing over BLE.
                    if (lastSpeedValue != progressValue) {
                        lastSpeedValue = progressValue;
                        if (goRight) {
                            liveMode.setDirection(1);
                            // The device gets a positive magnitude in tenths plus a direction
                            // flag; for example, -16 becomes direction 0 and speed 160.
                            liveMode.setSpeed(lastSpeedValue * 10);
                        } else {
                            liveMode.setDirection(0);
                            liveMode.setSpeed(-1 * lastSpeedValue * 10);
                        }
                        // While stopped, the mode is only updated locally; it is sent when Start
                        // is pressed.
                        if (run && (bleTrekDevice != null)) {
                            bleTrekDevice.writeLiveMode(liveMode);
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar circularSeekBar) {
            }

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
            }
        });

        btnControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogMessage("Control button pressed.");
                // The local flag flips first; the device is then sent the current live mode before
                // the start or stop button command, so it starts with the latest speed and
                // direction.
                run = !run;
                if (run) {
                    btnControl.setBackgroundResource(R.drawable.stop);
                    btnControl.setText(R.string.btn_stop);
                    btnControl.setTextColor(ContextCompat.getColor(LiveSettingActivity.this, R.color.stopFontColor));
                    if (bleTrekDevice != null) {
                        bleTrekDevice.writeLiveMode(liveMode);
                        bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.UNLOADED_START.getValue(), ModeType.LIVE.getValue()));
                    }
                } else {
                    btnControl.setBackgroundResource(R.drawable.start);
                    btnControl.setText(R.string.btn_start);
                    btnControl.setTextColor(ContextCompat.getColor(LiveSettingActivity.this, R.color.startFontColor));
                    if (bleTrekDevice != null) {
                        bleTrekDevice.writeLiveMode(liveMode);
                        bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.UNLOADED_STOP.getValue(), ModeType.LIVE.getValue()));
                    }
                }
            }
        });
    }

    private void setupLiveMode() {
        liveMode = SettingsRepository.getLiveMode();
        LogMessage("Setup live mode. Saved speed is " + liveMode.getSpeed() + ". Direction is " + liveMode.getDirection());
        // The stored speed is signed, as saveLiveMode writes it; for example, a stored -160 gives
        // lastSpeedValue -16.
        lastSpeedValue = liveMode.getSpeed() / 10;

        // Adding the centre offset turns the signed speed back into a dial position; -160 + 340 =
        // 180, which the listener maps back to -16.
        circularSeekBar.setProgress(liveMode.getSpeed() + circularSeekBar.getMax() / 2);
        if (SettingsRepository.isUnitMetric()) {
            tvSpeed.setText(String.format(Locale.US, "%d", Utility.convertInToCm(lastSpeedValue)));
            tvSpeedUnit.setText(R.string.unit_speed_metric);
        } else {
            tvSpeed.setText(String.format(Locale.US, "%d", lastSpeedValue));
            tvSpeedUnit.setText(R.string.unit_speed_imperial);
        }
        goRight = liveMode.getDirection() == 1;
        // This rewrites the in-memory speed as a positive magnitude with a separate direction, the
        // form the dial listener sends; -16 with left gives 160.
        if (goRight) {
            liveMode.setSpeed(lastSpeedValue * 10);
        } else {
            liveMode.setSpeed(-1 * lastSpeedValue * 10);
        }
        updateDirectionUI();
    }

    private void saveLiveMode() {
        // Stores the signed value times ten, the form setupLiveMode expects to read back, so
        // direction is carried both by the sign and by the flag.
        liveMode.setSpeed(lastSpeedValue * 10);
        liveMode.setDirection(goRight ? 1 : 0);
        SettingsRepository.setLiveMode(liveMode);
    }

    private void updateDirectionUI() {
        // Exactly one arrow is highlighted; a zero value counts as left because goRight needs a
        // strictly positive value.
        ivDirectionRight.setBackgroundResource(goRight ? R.drawable.right_orange : R.drawable.right_blank);
        ivDirectionLeft.setBackgroundResource(goRight ? R.drawable.left_blank : R.drawable.left_orange);
    }

    private void setupHeaderFragment() {
        LogMessage("Attach header to the fragment.");
        HeaderFragment fragment = HeaderFragment.newInstance(getString(R.string.live_setting), false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.page_header, fragment);
        transaction.commit();
    }

    private void setupTutorialFragment() {
        // The tutorial shows until it is marked done; otherwise the overlay behind it is hidden.
        if (!TutorialRepository.isLiveTutorialDone()) {
            tutorialFragment = TutorialFragment.newInstance(TutorialType.LIVE);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_tutorial_live, tutorialFragment);
            transaction.commit();
        } else {
            findViewById(R.id.overlay_tutorial_live).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Marks the tutorial done so it is not shown again, then removes the fragment and hides its
     * overlay.
     */
    public void onTutorialButtonClick(View v) {
        TutorialRepository.finishLiveTutorial();
        if (tutorialFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(tutorialFragment);
            transaction.commit();
        }
        findViewById(R.id.overlay_tutorial_live).setVisibility(View.INVISIBLE);
    }

    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean status) {
        // Only a connect event is handled here; the device reference is kept after a disconnect
        // report.
        super.bleConnectionState(bleTrekDevice, status);
        if (status) {
            LogMessage("ble connected.");
            this.bleTrekDevice = bleTrekDevice;
            // A battery read is requested right away; the answer comes back through onBatteryRead.
            this.bleTrekDevice.readBattery();
            // The button is enabled through runOnUiThread, since the view may only be changed on
            // the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnControl.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onBatteryRead(BleTrekDevice bleTrekDevice, final int batteryLevel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The raw reading is mapped to a level, and special values for low or
                // still-reading battery get their own text instead of a percentage.
                int calculatedBatteryLevel = Utility.calculateBatteryLevel(batteryLevel);
                if (calculatedBatteryLevel == BatteryType.LOW.getValue()) {
                    tvBattery.setText(getString(R.string.battery_low));
                } else if (calculatedBatteryLevel == BatteryType.READING.getValue()) {
                    tvBattery.setText(getString(R.string.battery_reading));
                } else {
                    tvBattery.setText(String.format(Locale.getDefault(), getString(R.string.battery_level), calculatedBatteryLevel));
                }
                Utility.setBatteryImage(calculatedBatteryLevel, ivBattery);
            }
        });
    }

    @Override
    public void onOverCurrentRead(BleTrekDevice bleTrekDevice, boolean isOverCurrent) {
        // Opens an error popup that returns to this page, with the header and body text passed as
        // extras.
        Intent intent = new Intent(LiveSettingActivity.this, PopupActivity.class);
        intent.putExtra("popupType", PopupType.ERROR);
        intent.putExtra("popupNext", PopupNextPage.CURRENT_PAGE);
        intent.putExtra("popupHeader", getString(R.string.header_over_current));
        intent.putExtra("popupBody", getString(R.string.body_over_current));
        startActivity(intent);
    }

}
