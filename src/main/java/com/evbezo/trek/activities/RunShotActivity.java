/*
 * Runs the run screen for a Trek device. Outside demo mode it binds to BleService and copies the
 * device's button, heartbeat, battery and LED state into the UI, and it writes start, stop and LED
 * commands back to the device. A main-looper Handler drives the clock. runTrek posts either a
 * countdown or a count-up runnable, and that runnable reposts itself every second until the
 * Handler's queue is cleared. totalDuration comes from the launching intent: a negative value
 * gives an open-ended stopwatch, zero waits for the device's heartbeat to supply a duration, and a
 * positive value counts down that many seconds. Clicks, BLE callbacks and the timer all change the
 * shared run and isFinished flags, and runTrek and setupTimerBlocks read those flags to choose the
 * UI state.
 */
package com.evbezo.trek.activities;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.ble.BleConstants;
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
import com.evbezo.trek.enumerations.InfoType;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.enumerations.PopupNextPage;
import com.evbezo.trek.enumerations.PopupType;
import com.evbezo.trek.enumerations.TutorialType;
import com.evbezo.trek.fragments.HeaderFragment;
import com.evbezo.trek.fragments.TutorialFragment;
import com.evbezo.trek.repositories.TutorialRepository;
import com.evbezo.trek.utils.Utility;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RunShotActivity extends AppCompatActivity implements BleServiceListener {
    private static final String TAG = "RunShotActivity";

    /**
     * Upper-cases every message and logs it at debug level under TAG.
     */
    private void LogMessage (String message) {
        Log.d(TAG, message.toUpperCase());
    }

    private boolean serviceBound = false;
    private BleService bleService;
    private BleTrekDevice bleTrekDevice;
    private ServiceConnection serviceConnection;
    /**
     * Compared against ModeType values to show or hide controls, and sent with every TrekButton
     * write.
     */
    private short mode;
    /**
     * Run length in seconds: below zero for a stopwatch, zero until a heartbeat supplies it, above
     * zero for a countdown.
     */
    private int totalDuration;
    /**
     * Seconds the device reports as already run. The clock start is shifted by this amount so the
     * display resumes where the device is, and it is reset to 0 when the run stops or finishes.
     */
    private int heartbeatRunTime;
    private TextView tvBattery;
    private ImageView ivBattery;
    private Button btnProgressLed, btnReset;
    private ProgressBar pbRunProgress;
    private TextView tvRunTime;
    private Button btnRunInfo;
    private Button btnControl;
    private RelativeLayout rlProgressBlock;
    private ImageButton btnLedControl;
    /**
     * Assumed on until onLedOnOffRead reports the device's real state.
     */
    private boolean isLedOn = true;
    private boolean run;
    /**
     * Set only when the countdown reaches zero. While it is set, the stop write from the control
     * button is skipped and a LOADED_STOP from the device is ignored.
     */
    private boolean isFinished;
    /**
     * Both are in epoch seconds: startTime is when the current run began, shifted back by
     * heartbeatRunTime, and endTime is when the countdown hits zero.
     */
    private long startTime;
    private long endTime;
    /**
     * Remaining seconds in countdown mode, elapsed seconds in stopwatch mode.
     */
    private int progressTime;
    private TutorialFragment tutorialFragment;
    /**
     * When the countdown ends, timerRunnable broadcasts timerIntent and then reposts itself. The
     * broadcast is delivered later on the main thread, and the receiver then clears the Handler,
     * which cancels that final repost.
     */
    protected TimerReceiver timerReceiver = new TimerReceiver();
    private Intent timerIntent = new Intent("timerIntent");
    protected IntentFilter timerFilter = new IntentFilter("timerIntent");
    /**
     * Every timer runnable is posted here, so removeCallbacksAndMessages(null) is the single
     * switch that stops whichever clock is running.
     */
    private Handler timeHandler  = new Handler(Looper.getMainLooper());

    /**
     * Example: totalDuration 600, heartbeatRunTime 120, started at epoch second 1000, so endTime
     * is 1480. At second 1100, progressTime is 380, the bar shows 220 of 600 and the label reads
     * 00:06:20.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            progressTime = (int) (endTime - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()));
            LogMessage("Running timer: progress time is " + progressTime);
            if (progressTime > 0) {
                setupProgressBar(totalDuration - progressTime);
                setupTimerLabels(progressTime);
            } else {
                setupProgressBar(totalDuration);
                setupTimerLabels(0);
                heartbeatRunTime = 0;
                isFinished = true;
                run = false;
                btnReset.setVisibility(View.VISIBLE);
                setLedImages();
                sendBroadcast(timerIntent);
            }
            // The repost happens in both branches. After the finish it is stopped only by the
            // broadcast receiver.
            timeHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Example: started at second 1000 with heartbeatRunTime 45, so startTime is 955. At second
     * 1030 the label shows 75 seconds as 00:01:15. This runnable never stops itself.
     */
    private Runnable stopWatchRunnable = new Runnable() {
        @Override
        public void run() {
            progressTime = (int) (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - startTime);
            LogMessage("Running stopWatch: progress time is " + progressTime);
            setupTimerLabels(progressTime);
            timeHandler.postDelayed(this, 1000);
        }
    };

    private class TimerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            timeHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogMessage("onCreate called.");
        setContentView(R.layout.activity_run_shot);
        setupHeaderFragment();
        // A missing mode defaults to 0, and a missing duration defaults to -1, which gives
        // stopwatch behaviour.
        mode = getIntent().getShortExtra("mode", (short) 0);
        totalDuration = getIntent().getIntExtra("totalDuration", -1);
        LogMessage("Received intent. Mode is " + mode + ". Total duration is " + totalDuration);
        initializeUI();
        attachEventCallback();

        // Posted so it runs after layout. setupProgressBar places the LED marker using view
        // widths, which read as zero before the first layout pass.
        rlProgressBlock.post(new Runnable() {
            @Override
            public void run() {
                setupProgressBar(0);
            }
        });
        btnReset.setVisibility(View.INVISIBLE);
        if (mode == ModeType.SIMPLE.getValue()) {
            btnRunInfo.setVisibility(View.INVISIBLE);
        }

        // In demo mode no service is bound and serviceConnection stays null, so onDestroy skips
        // both the unload write and unbindService. The battery shows a fixed 94.
        if (!((TrekApplication) getApplication()).isDemo()) {
            serviceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    bleService = ((BleService.BleServiceBinder) service).getService();
                    bleService.setBleServiceListener(RunShotActivity.this);
                    serviceBound = true;
                    // If the service is already connected, the connect callback is replayed so
                    // this screen enables its controls and issues its device reads.
                    if (bleService.isBleConnected()) {
                        bleConnectionState(bleService.getBleTrekDevice(), true);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                    bleService = null;
                }
            };
            Intent serviceIntent = new Intent(this, BleService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            tvBattery.setText(String.format(Locale.getDefault(), getString(R.string.battery_level), 94));
            Utility.setBatteryImage(94, ivBattery);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");
        // Paired with unregisterReceiver in onStop, so the receiver only listens between onStart
        // and onStop.
        registerReceiver(timerReceiver, timerFilter);
        setupTutorialFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
        if (bleService != null) { // back from a screen that took the Trek's callbacks, such as the camera
            bleService.setBleServiceListener(this);
        }
        // Reconnects to the remembered Trek when the service is bound but has lost the link.
        if (((TrekApplication) getApplication()).getConnectedTrek() != null && bleService != null && !bleService.isBleConnected()) {
            LogMessage("connected trek was " + ((TrekApplication) getApplication()).getConnectedTrek().getTrekId());
            bleService.connectToPeripheralWithId(((TrekApplication) getApplication()).getConnectedTrek().getTrekId());
        }
        // Fresh heartbeat and button values come back through onHeartbeatRead and onButtonRead,
        // which can restart the clock with the device's elapsed time.
        if (bleTrekDevice != null) {
            bleTrekDevice.readHeartbeat();
            bleTrekDevice.readButton();
        }
        // onPause cleared the Handler, so the clock is restarted here from the current run flag.
        runTrek();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogMessage("onPause called. Don't unload trek.");
        timeHandler.removeCallbacksAndMessages(null); // This will stop the timer runnables
        if (bleService != null) {
            bleService.stopScan();
        }
        // If the tutorial is still not done, setupTutorialFragment in the next onStart adds it
        // again.
        if (tutorialFragment != null) {
            LogMessage("tutorial fragment is not null. remove the tutorial fragment.");
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(tutorialFragment);
            fragmentTransaction.commit();
            tutorialFragment = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");
        unregisterReceiver(timerReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMessage("onDestroy called.");
        // serviceConnection is non-null only outside demo mode. In that case the device is told
        // UNLOADED_STOP for the current mode before the service is unbound.
        if (serviceConnection != null) {
            if (bleTrekDevice != null) {
                bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.UNLOADED_STOP.getValue(),  mode));
            }
            unbindService(serviceConnection);
        }
    }

    /**
     * Shows the run tutorial fragment until the repository records it as done; after that, only
     * the overlay is hidden.
     */
    private void setupTutorialFragment () {
        if (!TutorialRepository.isRunTutorialDone(this)) {
            tutorialFragment = TutorialFragment.newInstance(TutorialType.RUN);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.frame_tutorial_run, tutorialFragment);
            fragmentTransaction.commit();
        } else {
            findViewById(R.id.overlay_tutorial_run).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Records the run tutorial as finished, so later onStart calls hide the overlay instead of
     * adding the fragment again.
     */
    public void onTutorialButtonClick (View view) {
        TutorialRepository.finishRunTutorial();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (tutorialFragment != null) {
            fragmentTransaction.remove(tutorialFragment);
            fragmentTransaction.commit();
        }
        findViewById(R.id.overlay_tutorial_run).setVisibility(View.INVISIBLE);
    }

    private void setupHeaderFragment () {
        HeaderFragment headerFragment = HeaderFragment.newInstance("", false);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.page_header, headerFragment);
        fragmentTransaction.commit();
    }

    private void initializeUI() {
        tvBattery = findViewById(R.id.tv_battery_level);
        ivBattery = findViewById(R.id.iv_battery_level);
        btnProgressLed = findViewById(R.id.btn_trek_progress_led);
        btnLedControl = findViewById(R.id.btn_led_control);
        pbRunProgress = findViewById(R.id.pb_run_progress);
        tvRunTime = findViewById(R.id.tv_run_time);
        btnControl = findViewById(R.id.btn_control);
        btnRunInfo = findViewById(R.id.btn_run_info);
        btnReset = findViewById(R.id.btn_reset);
        rlProgressBlock = findViewById(R.id.rl_progress_block);
        // Stretches the progress bar to three times its height.
        pbRunProgress.setScaleY(3f);
    }

    private void attachEventCallback() {
        btnControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first, so the device write below and runTrek both act on the
                // new state.
                run = !run;
                if (bleTrekDevice != null) {
                    if (run) {
                        bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.LOADED_START.getValue(),  mode));
                    } else {
                        if (mode != ModeType.SIMPLE.getValue()) {
                            btnRunInfo.setVisibility(View.VISIBLE);
                        }
                        // After the countdown has completed, pressing the button only resets the
                        // screen and no stop command is sent.
                        if (!isFinished) {
                            bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.LOADED_STOP.getValue(), mode));
                        }
                    }
                }
                if (((TrekApplication)getApplication()).isDemo() && !run && mode != ModeType.SIMPLE.getValue()) {
                    btnRunInfo.setVisibility(View.VISIBLE);
                }
                startTime = (int) System.currentTimeMillis() / 1000;
                // Applies the new run flag: it either starts a clock or returns to the start
                // state.
                runTrek();
            }
        });
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnReset.setVisibility(View.INVISIBLE);
                // Stops any running clock before the labels and bar are reset to the full
                // duration.
                timeHandler.removeCallbacksAndMessages(null);
                setupTimerBlocks();
            }
        });
    }

    /**
     * Opens CaptureActivity with the same mode and duration. This needs a camera, a mode other
     * than NIGHT, and one of these: demo mode, simple mode, or a device that exposes the
     * step-trigger characteristic. Otherwise nothing opens.
     */
    public void goToCamera(View view) {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            LogMessage("Camera feature is not available nor enabled.");
        } else {
            if (mode != ModeType.NIGHT.getValue()) {
                if (((TrekApplication) getApplication()).isDemo()
                        || (bleTrekDevice != null
                            && bleTrekDevice.doesCharacteristicExist(BleConstants.trekStatusServiceUUID, BleConstants.tsStepTriggerCharUUID))
                        || mode == ModeType.SIMPLE.getValue()) {
                    Intent captureIntent = new Intent(this, CaptureActivity.class);
                    captureIntent.putExtra("mode", mode);
                    captureIntent.putExtra("totalDuration", totalDuration);
                    startActivity(captureIntent);
                }
            }
        }
    }

    /**
     * Three looks: LED off shows a plain marker, LED on while running shows blue, and LED on while
     * idle shows green. It is wrapped in runOnUiThread because BLE callbacks call it too.
     */
    private void setLedImages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isLedOn) {
                    btnLedControl.setImageResource(R.drawable.led_on);
                    if (run) {
                        btnProgressLed.setBackgroundResource(R.drawable.trek_empty_blue);
                    } else {
                        btnProgressLed.setBackgroundResource(R.drawable.trek_empty_green);
                    }
                } else {
                    btnLedControl.setImageResource(R.drawable.led_off);
                    btnProgressLed.setBackgroundResource(R.drawable.trek_empty);
                }
            }
        });
    }

    private void runTrek() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing first means at most one clock runnable is ever queued.
                timeHandler.removeCallbacksAndMessages(null);
                LogMessage("Run trek. totalDuration is " + totalDuration);
                // A zero duration never starts a clock; the screen waits until onHeartbeatRead
                // supplies a duration and calls this method again.
                if (run && totalDuration != 0) {
                    btnRunInfo.setVisibility(View.INVISIBLE);
                    btnControl.setVisibility(View.VISIBLE);
                    btnReset.setVisibility(View.INVISIBLE);
                    btnControl.setBackgroundResource(R.drawable.stop);
                    btnControl.setText(R.string.btn_stop);
                    btnControl.setTextColor(ContextCompat.getColor(RunShotActivity.this, R.color.stopFontColor));

                    startTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                    LogMessage("Run trek: Heartbeat run time is " + heartbeatRunTime);
                    // Stopwatch: startTime is moved back by the device's elapsed time. Countdown:
                    // only the remaining time is added, so 600 seconds with 120 already run gives
                    // endTime = start + 480.
                    if (totalDuration < 0) {
                        startTime = startTime - (heartbeatRunTime);
                        timeHandler.post(stopWatchRunnable);
                    } else {
                        endTime = startTime + (totalDuration - heartbeatRunTime);
                        timeHandler.post(timerRunnable);
                    }

                } else {
                    // Any stop drops the stored elapsed time, so the next start counts from zero
                    // unless a new heartbeat arrives.
                    heartbeatRunTime = 0;
                    if (mode != ModeType.SIMPLE.getValue()) {
                        btnRunInfo.setVisibility(View.VISIBLE);
                    }
                    setupTimerBlocks();
                }
                setLedImages();
            }
        });
    }

    /**
     * Returns to the idle start state. A stopwatch hides the progress block and shows 00:00:00, a
     * countdown shows its full length with an empty bar, and a zero duration leaves the labels as
     * they are.
     */
    private void setupTimerBlocks() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isFinished = false;
                run = false;
                btnControl.setBackgroundResource(R.drawable.start);
                btnControl.setText(R.string.btn_start);
                btnControl.setTextColor(ContextCompat.getColor(RunShotActivity.this, R.color.startFontColor));
                if (totalDuration < 0) {
                    rlProgressBlock.setVisibility(View.INVISIBLE);
                    setupTimerLabels(0);
                } else {
                    if (totalDuration > 0) {
                        pbRunProgress.setMax(totalDuration);
                        setupTimerLabels(totalDuration);
                        setupProgressBar(0);
                    }
                }
            }
        });
    }

    /**
     * Splits seconds into h:m:s. For example, 3725 gives 3725/3600 = 1, 125/60 = 2 and 3725%60 =
     * 5, which prints 01:02:05.
     */
    private void setupTimerLabels(int progressTime) {
        int hour = progressTime / 3600;
        int minute = (progressTime % 3600) / 60;
        int second = progressTime % 60;
        tvRunTime.setText(String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second));
    }

    /**
     * Centres the LED button at the progress fraction of the bar. Example: bar x 40, bar width
     * 800, button width 60, progress 150 of 600 gives a portion of 0.25, x = 40 - 30 + 200 = 210,
     * and the text 25%.
     */
    private void setupProgressBar (int progress) {
        pbRunProgress.setProgress(progress);
        float progressPortion = (float) progress / totalDuration;
        btnProgressLed.setX(pbRunProgress.getX() - btnProgressLed.getWidth()/2 + pbRunProgress.getWidth() * progressPortion);
        btnProgressLed.setText(String.format(Locale.US, "%d%%",(int) (progressPortion * 100)));
    }

    /**
     * The local flag and images change first. Without a connected device only the screen changes.
     */
    public void switchLed(View view) {
        isLedOn ^= true;
        setLedImages();
        if (bleTrekDevice != null) {
            bleTrekDevice.writeLedOnOff(new LedOnOff(isLedOn));
        }
    }

    public void showInfo(View view) {
        Intent intent = new Intent(RunShotActivity.this, InfoActivity.class);
        intent.putExtra("overlayInfo", InfoType.RUN);
        startActivity(intent);
    }

    @Override
    public void bleTrekDiscovered(String trekId) {

    }

    /**
     * On connect, battery and button notifications are enabled and the current state is read.
     * Night mode is read only outside simple mode, and its result is only logged.
     */
    @Override
    public void bleConnectionState(BleTrekDevice device, boolean connected) {
        if (connected) {
            LogMessage("ble connected.");
            bleTrekDevice = device;
            if (null != bleTrekDevice) {
                bleTrekDevice.notifyBattery(true);
                bleTrekDevice.notifyButton(true);
                LogMessage("Connected!! Read heartbeat.");
                bleTrekDevice.readHeartbeat();
                bleTrekDevice.readBattery();
                bleTrekDevice.readButton();
                if (mode != ModeType.SIMPLE.getValue()) {
                    bleTrekDevice.readNightMode();
                }
            }

            // The controls are usable only while connected; the disconnect branch greys them out
            // again.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnLedControl.setEnabled(true);
                    btnProgressLed.setClickable(true);
                    btnControl.setEnabled(true);
                    btnReset.setEnabled(true);
                    tvBattery.setVisibility(View.VISIBLE);
                    ivBattery.setVisibility(View.VISIBLE);
                    tvRunTime.setTextColor(ContextCompat.getColor(RunShotActivity.this, R.color.white));
                }
            });
        } else {
            LogMessage("ble disconnected");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btnLedControl.setEnabled(false);
                    btnProgressLed.setClickable(false);
                    btnControl.setEnabled(false);
                    btnReset.setEnabled(false);
                    tvBattery.setVisibility(View.INVISIBLE);
                    ivBattery.setVisibility(View.INVISIBLE);
                    tvRunTime.setTextColor(ContextCompat.getColor(RunShotActivity.this, R.color.lightFontColor));
                }
            });
            // After a drop, the screen reconnects to the remembered Trek. With none remembered, an
            // error popup leads back to the home page.
            if (((TrekApplication) getApplication()).getConnectedTrek() != null) {
                LogMessage("connected trek was " + ((TrekApplication) getApplication()).getConnectedTrek().getTrekId());
                bleService.connectToPeripheralWithId(((TrekApplication) getApplication()).getConnectedTrek().getTrekId());
            } else {
                Intent errorIntent = new Intent(this, PopupActivity.class);
                errorIntent.putExtra("popupType", PopupType.ERROR);
                errorIntent.putExtra("popupNext", PopupNextPage.HOME);
                errorIntent.putExtra("popupHeader", getString(R.string.header_unknown));
                errorIntent.putExtra("popupBody", getString(R.string.body_unknown));
                startActivity(errorIntent);
            }
        }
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

    @Override
    public void onCalibrationRead(BleTrekDevice device, int calibrationValue) {
        // No need to do anything
    }

    /**
     * calculateBatteryLevel can return the LOW and READING sentinel values, which get text labels.
     * Any other value is shown as a percentage.
     */
    @Override
    public void onBatteryRead(BleTrekDevice device, final int batteryValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int batteryLevel = Utility.calculateBatteryLevel(batteryValue);
                if (batteryLevel == BatteryType.LOW.getValue()) {
                    tvBattery.setText(getString(R.string.battery_low));
                } else if (batteryLevel == BatteryType.READING.getValue()) {
                    tvBattery.setText(getString(R.string.battery_reading));
                } else {
                    tvBattery.setText(String.format(Locale.getDefault(), getString(R.string.battery_level), batteryLevel));
                }
                Utility.setBatteryImage(batteryLevel, ivBattery);
            }
        });
    }

    /**
     * Maps the device's physical button state onto the screen. The start and stop branches go
     * through runTrek so the clock follows the device.
     */
    @Override
    public void onButtonRead(BleTrekDevice device, TrekButton trekButton) {
        short button = trekButton.getTrekButton();
        if (trekButton.getTrekButton() % 2 == ButtonType.POWER_OFF.getValue()) {
            Intent successIntent = new Intent(this, PopupActivity.class);
            successIntent.putExtra("popupType", PopupType.SUCCESS);
            successIntent.putExtra("popupNext", PopupNextPage.HOME);
            successIntent.putExtra("popupHeader", getString(R.string.header_power_off));
            successIntent.putExtra("popupBody", getString(R.string.body_power_off));
            startActivity(successIntent);
        } else if (button == ButtonType.LOADED_STOP.getValue()) {
            // A device stop is ignored after the countdown has finished, so the completed state
            // stays on screen until Reset.
            if (!isFinished) {
                run = false;
                runTrek();
            }
        } else if (button == ButtonType.LOADED_START.getValue()) {
            run = true;
            isFinished = false;
            runTrek();
        } else if (button == ButtonType.UNLOADED_STOP.getValue()) {
            // The screen finishes itself before opening the unloaded error, so this page is closed
            // by the time the popup appears.
            Intent errorIntent = new Intent(this, PopupActivity.class);
            errorIntent.putExtra("popupType", PopupType.ERROR);
            errorIntent.putExtra("popupNext", PopupNextPage.CURRENT_PAGE);
            errorIntent.putExtra("popupHeader", getString(R.string.header_unloaded));
            errorIntent.putExtra("popupBody", getString(R.string.body_unloaded));
            finish();
            startActivity(errorIntent);
        }
        // Re-reading the LED after every button event keeps the LED icon in step through
        // onLedOnOffRead.
        device.readLedOnOff();
    }

    @Override
    public void onNightModeRead(BleTrekDevice device, NightMode night) {
        LogMessage("Read night mode: exposure time: " + night.getShutter() + ", steps: " + night.getSteps() +
                ", interval: " + night.getInterval() + ", distance: " + night.getDistance() + ", direction: " + night.getDirection());
    }

    /**
     * Stores the elapsed time, which is used the next time runTrek starts a clock. If no duration
     * came from the intent, the device's duration is adopted and the screen is redrawn with it.
     */
    @Override
    public void onHeartbeatRead(BleTrekDevice device, Heartbeat heartbeat) {
        heartbeatRunTime = (int)heartbeat.getRunTime();
        if (totalDuration == 0) {
            totalDuration = (int)heartbeat.getDuration();
            timeHandler.removeCallbacksAndMessages(null);
            runTrek();
        }

        LogMessage("Heart beat run time is " + heartbeatRunTime + ". Total duration is " + totalDuration);
    }

    @Override
    public void onLedOnOffRead(BleTrekDevice device, LedOnOff ledOnOff) {
        // A value of 1 means on; any other value is treated as off.
        isLedOn = ledOnOff.getIsLedOn() == 1;
        LogMessage("Led is " + (isLedOn ? "on": "off"));
        setLedImages();
    }

    /**
     * Each call opens the over-current error popup with the current page as the next page.
     */
    @Override
    public void onOverCurrentRead(BleTrekDevice device, boolean overCurrent) {
        Intent errorIntent = new Intent(this, PopupActivity.class);
        errorIntent.putExtra("popupType", PopupType.ERROR);
        errorIntent.putExtra("popupNext", PopupNextPage.CURRENT_PAGE);
        errorIntent.putExtra("popupHeader", getString(R.string.header_over_current));
        errorIntent.putExtra("popupBody", getString(R.string.body_over_current));
        startActivity(errorIntent);
    }

    @Override
    public void onDeviceInfoRead(BleTrekDevice device, DeviceInfo deviceInfo) {
    }

    @Override
    public void onDeviceStateRead(BleTrekDevice device, DeviceState deviceState) {
    }
}
