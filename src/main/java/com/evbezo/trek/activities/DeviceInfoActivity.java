/*
 * Shows details for the connected trek and lets the user rename it, choose imperial or metric
 * units, reveal a calibration value, open the calibration, license and contact screens,
 * disconnect, or power the device off. onCreate takes the connected trek from the application and
 * finishes at once if there is none, then binds views and attaches listeners. Device data arrives
 * through BLE callbacks inherited from BaseActivity: bleConnectionState stores the BleTrekDevice
 * and requests device info and battery, and each read callback posts its result to the views on
 * the UI thread. The bleTrekDevice field stays null until a connected state is reported, and the
 * calls made on it outside that callback check for null first.
 */
package com.evbezo.trek.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.ble.BleConstants;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.entities.DeviceInfo;
import com.evbezo.trek.entities.Trek;
import com.evbezo.trek.entities.TrekButton;
import com.evbezo.trek.enumerations.BatteryType;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.enumerations.PopupNextPage;
import com.evbezo.trek.enumerations.PopupType;
import com.evbezo.trek.fragments.HeaderFragment;
import com.evbezo.trek.repositories.SettingsRepository;
import com.evbezo.trek.repositories.TreksRepository;
import com.evbezo.trek.utils.Utility;

import java.util.Locale;

public class DeviceInfoActivity extends BaseActivity {
    private final static String TAG = "DeviceInfoActivity";
    private void LogMessage(String message) {
        Log.d(TAG, "=>\n" + message);
    }

    /**
     * Trek read from the application in onCreate; the rename flow updates its name in place, so
     * the next same-name check compares against the latest name.
     */
    private Trek connectedTrek;
    private TextView tvDeviceName;
    private EditText etDeviceName;
    private TextView tvFirmwareVersion, tvAppVersion;
    private TextView tvBattery;
    private TextView tvCalibrationTitle, tvCalibrationValue;
    private Button ibCalibrationValue;
    /**
     * Controls whether the calibration title and value are visible; readCalibration flips it and
     * onStart resets it to false, so the value is hidden each time the screen comes back into
     * view.
     */
    private boolean showCalibrationData;

    private TabLayout tlUnitConversion;

    private TextView tvLicenses;
    private TextView tvContactUs;

    /**
     * Set only by bleConnectionState when a connected state arrives; null until then, which is why
     * the BLE calls are guarded.
     */
    private BleTrekDevice bleTrekDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        setupHeaderFragment();

        // Without a connected trek the screen has nothing to show, and later listeners dereference
        // connectedTrek, so the activity finishes before any views are bound.
        connectedTrek = ((TrekApplication)getApplication()).getConnectedTrek();
        if (connectedTrek == null) {
            LogMessage("connected trek is null");
            finish();
            return;
        }
        initializeUI();
        attachEventCallback();

        tvDeviceName.setText(connectedTrek.getTrekName());
        tvAppVersion.setText(TrekApplication.getAppVersion(this));

        // Demo mode has no device to read from, so fixed firmware and battery values fill the
        // views instead.
        if (((TrekApplication)getApplication()).isDemo()) {
            tvFirmwareVersion.setText(String.format(Locale.US, "v%d.%d.%d", 0, 0, 0));
            tvBattery.setText(String.format(Locale.getDefault(), getString(R.string.battery_level), 94));
        }

        // The calibration button only responds when the device exposes the calibration
        // characteristic; at this point the field is normally still null, so bleConnectionState
        // repeats this check once a device is connected.
        if (bleTrekDevice != null && bleTrekDevice.doesCharacteristicExist(BleConstants.trekInfoServiceUUID, BleConstants.tiCalibrationCharUUID)) {
            ibCalibrationValue.setClickable(true);
        } else {
            ibCalibrationValue.setClickable(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");

        // Hiding the calibration rows on every start means a value revealed earlier is not still
        // showing when the user returns.
        showCalibrationData = false;
        updateCalibrationData();

        // Tab 0 is imperial and tab 1 is metric, matching the positions handled in onTabSelected;
        // selecting a tab that is not already selected fires that listener, which writes the same
        // setting back.
        if (SettingsRepository.isUnitMetric()) {
            tlUnitConversion.getTabAt(1).select();
        } else {
            tlUnitConversion.getTabAt(0).select();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");
    }

    private void setupHeaderFragment() {
        HeaderFragment headerFragment = HeaderFragment.newInstance("", false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.page_header, headerFragment);
        transaction.commit();
    }

    private void initializeUI() {
        tvDeviceName = findViewById(R.id.tv_device_name);
        etDeviceName = findViewById(R.id.et_device_name);
        tvFirmwareVersion = findViewById(R.id.firmware_version);
        tvAppVersion = findViewById(R.id.app_version);
        tvBattery = findViewById(R.id.battery_level);
        ibCalibrationValue = findViewById(R.id.btn_show_calibration);
        tvCalibrationTitle = findViewById(R.id.calibration_title);
        tvCalibrationValue = findViewById(R.id.calibration_value);
        tlUnitConversion = findViewById(R.id.tl_unit_conversion);
        // The EditText sits hidden until the name label is tapped; the two views swap visibility
        // so only one is shown at a time.
        etDeviceName.setVisibility(View.INVISIBLE);
        tvLicenses = findViewById(R.id.tv_licenses);
        tvContactUs = findViewById(R.id.tv_contact_us);
    }

    private void attachEventCallback() {
        tvDeviceName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Renaming is turned off in demo mode. Otherwise the field is prefilled with the
                // current name, focused and fully selected, and the keyboard is shown, so typing
                // replaces the whole name.
                if (!((TrekApplication)getApplication()).isDemo()) {
                    etDeviceName.setText(connectedTrek.getTrekName());
                    etDeviceName.setVisibility(View.VISIBLE);
                    etDeviceName.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(etDeviceName, InputMethodManager.SHOW_IMPLICIT);
                    etDeviceName.selectAll();
                    tvDeviceName.setVisibility(View.INVISIBLE);
                }
            }
        });
        etDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action is handled. An empty entry returns false, so the edit field
                // stays open, and the label is not restored until a non-empty name is confirmed.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    LogMessage("input textView is " + textView.getText() + ".");
                    if (!TextUtils.isEmpty(textView.getText())) {
                        String newName = textView.getText().toString();
                        // An unchanged name only closes the editor and hides the keyboard; nothing
                        // is saved.
                        if (connectedTrek.getTrekName().equals(newName)) {
                            etDeviceName.setVisibility(View.INVISIBLE);
                            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textView.getWindowToken(), 0);
                            tvDeviceName.setVisibility(View.VISIBLE);
                            return true;
                        } else {
                            etDeviceName.setVisibility(View.INVISIBLE);
                            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textView.getWindowToken(), 0);
                            tvDeviceName.setText(newName);
                            tvDeviceName.setVisibility(View.VISIBLE);

                            // A new name is written to the repository, stored as a fresh Trek on
                            // the application, and copied into the local trek, so all three agree.
                            TreksRepository.editTrekName(new Trek(connectedTrek.getTrekId(), newName));
                            ((TrekApplication)getApplication()).setConnectedTrek(new Trek(connectedTrek.getTrekId(), newName));
                            connectedTrek.setTrekName(newName);
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        // Writes the unit choice to settings whenever a tab becomes selected; reselecting the
        // current tab does nothing.
        tlUnitConversion.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        LogMessage("Imperial unit selected");
                        SettingsRepository.setIsUnitMetric(false);
                        break;
                    case 1:
                        LogMessage("Metric unit selected");
                        SettingsRepository.setIsUnitMetric(true);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        tvLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceInfoActivity.this, LicenseActivity.class);
                startActivity(intent);
            }
        });
        tvContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DeviceInfoActivity.this, ContactUsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Flips visibility and asks the device for a fresh calibration value. The view changes
     * immediately, and the number is filled in later by onCalibrationRead when the read completes.
     */
    public void readCalibration(View view) {
        showCalibrationData = !showCalibrationData;
        if (bleTrekDevice != null)
            bleTrekDevice.readCalibrationValue();

        updateCalibrationData();
    }

    private void updateCalibrationData() {
        if (showCalibrationData) {
            tvCalibrationTitle.setVisibility(View.VISIBLE);
            tvCalibrationValue.setVisibility(View.VISIBLE);
        } else {
            tvCalibrationTitle.setVisibility(View.GONE);
            tvCalibrationValue.setVisibility(View.GONE);
        }
    }

    public void calibrate(View view) {
        Intent intent = new Intent(this, CalibrateStraightActivity.class);
        startActivity(intent);
    }

    /**
     * Returns to the device selection screen; with FLAG_ACTIVITY_CLEAR_TOP, any activities above
     * an existing instance of that screen are removed.
     */
    public void disconnect(View view) {
        Intent intent = new Intent(this, SelectDeviceActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Sends a POWER_OFF button in LIVE mode and marks the coming disconnect as intentional on the
     * application. Only demo mode opens the success popup here; otherwise onButtonRead opens it
     * when the device reports a matching button value.
     */
    public void powerOff(View view) {
        LogMessage("Clicked the power off button");
        if (bleTrekDevice != null) {
            bleTrekDevice.writeTrekButton(new TrekButton(ButtonType.POWER_OFF.getValue(), ModeType.LIVE.getValue()));
            ((TrekApplication)getApplication()).setDisconnectIntentional(true);
        }

        if (((TrekApplication)getApplication()).isDemo()) {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("popupType", PopupType.SUCCESS);
            intent.putExtra("popupNext", PopupNextPage.HOME);
            intent.putExtra("popupHeader", getString(R.string.header_power_off));
            intent.putExtra("popupBody", getString(R.string.body_power_off));
            startActivity(intent);
        }
    }

    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean isConnected) {
        super.bleConnectionState(bleTrekDevice, isConnected);
        if (isConnected) {
            LogMessage("set bleTrekDevice.");
            this.bleTrekDevice = bleTrekDevice;
            this.bleTrekDevice.readDeviceInfo();
            this.bleTrekDevice.readBattery();
            if (bleTrekDevice.doesCharacteristicExist(BleConstants.trekInfoServiceUUID, BleConstants.tiCalibrationCharUUID)) {
                ibCalibrationValue.setClickable(true);
            } else  {
                ibCalibrationValue.setClickable(false);
            }
        }
    }

    @Override
    public void onBatteryRead(BleTrekDevice bleTrekDevice, final int batteryValue) {
        super.onBatteryRead(bleTrekDevice, batteryValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int batteryLevel = Utility.calculateBatteryLevel(batteryValue);
                if (batteryLevel == BatteryType.LOW.getValue())
                    tvBattery.setText(getString(R.string.battery_low));
                else if (batteryLevel == BatteryType.READING.getValue())
                    tvBattery.setText(getString(R.string.battery_reading));
                else
                    tvBattery.setText(String.format(Locale.getDefault(), getString(R.string.battery_level), batteryLevel));
            }
        });
    }

    @Override
    public void onDeviceInfoRead(BleTrekDevice bleTrekDevice, final DeviceInfo deviceInfo) {
        LogMessage("Read device info... Firmware version is v" + deviceInfo.getFirmwareVersion()[0] + "." + deviceInfo.getFirmwareVersion()[1] + "." + deviceInfo.getFirmwareVersion()[2] + ".");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvFirmwareVersion.setText(String.format(Locale.US, "v%d.%d.%d",
                        deviceInfo.getFirmwareVersion()[0], deviceInfo.getFirmwareVersion()[1], deviceInfo.getFirmwareVersion()[2]));
            }
        });
    }

    @Override
    public void onButtonRead(BleTrekDevice bleTrekDevice, final TrekButton trekButton) {
        super.onButtonRead(bleTrekDevice, trekButton);
        LogMessage("Button value received on device info page");
        //Handling power button clicks
        if (trekButton.getTrekButton() % 2 == ButtonType.POWER_OFF.getValue()) {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("popupType", PopupType.SUCCESS);
            intent.putExtra("popupNext", PopupNextPage.HOME);
            intent.putExtra("popupHeader", getString(R.string.header_power_off));
            intent.putExtra("popupBody", getString(R.string.body_power_off));
            startActivity(intent);
        }
    }

    @Override
    public void onCalibrationRead(BleTrekDevice bleTrekDevice, final int calibrationValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvCalibrationValue.setText(String.format(Locale.US, "%d", calibrationValue));
                updateCalibrationData();
            }
        });
    }
}
