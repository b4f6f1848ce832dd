/*
 * Shows four mode buttons (live, simple, advanced, night), each of which opens its own settings
 * activity, and walks the user through them with a stepwise tutorial overlay. The overlay is
 * driven by a stage counter stored in TutorialRepository. On every resume the stored stage chooses
 * which button is highlighted and which tutorial fragment is added, and tutorial clicks advance
 * and persist the stage before rebuilding. The BLE callbacks form a chain: connecting reads the
 * heartbeat, the heartbeat read triggers a button read, and the button value either hands off to
 * RunShotActivity or leads to a device-info read that can open UpdateInfoActivity.
 */
package com.evbezo.trek.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.entities.DeviceInfo;
import com.evbezo.trek.entities.Heartbeat;
import com.evbezo.trek.entities.TrekButton;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.TutorialType;
import com.evbezo.trek.fragments.HeaderFragment;
import com.evbezo.trek.fragments.TutorialFragment;
import com.evbezo.trek.repositories.TutorialRepository;

public class SelectOptionActivity extends BaseActivity {

    private static final String TAG = SelectOptionActivity.class.getSimpleName();
    /**
     * Fragment most recently added to the tutorial overlay, kept so onPause and
     * onTutorialButtonClick can remove it; null until a stage 0–5 setup runs, and it is not
     * reassigned once the tutorial is finished.
     */
    private TutorialFragment tutorialFragment;
    /**
     * Stages 0–5 are tutorial steps and any other value means the tutorial is done; overwritten
     * from the repository each time setupTutorialFragment runs.
     */
    private int tutorialStage;
    /**
     * Duration from the last heartbeat read; onButtonRead treats 0 as "no usable heartbeat yet".
     */
    private long heartbeatDuration;
    /**
     * Only assigned when bleConnectionState reports a connection, and not cleared on disconnect.
     */
    private BleTrekDevice bleTrekDevice;

    private void LogMessage(String message) {
        Log.d(TAG, "=>" + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogMessage("onCreate called.");
        setContentView(R.layout.activity_select_option);
        setupHeaderFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
        // The stage is re-read here so that returning from a settings screen shows the current
        // tutorial step; onPause removes the fragment this adds, so repeated resumes do not stack
        // fragments in the same frame.
        setupTutorialFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogMessage("onPause called.");
        // Pairs with the add in setupTutorialFragment; without the removal, each resume would add
        // another tutorial fragment on top of the old one.
        if(tutorialFragment!= null){
            LogMessage("tutorial fragment is not null. remove the tutorial fragment.");
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.remove(tutorialFragment);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMessage("onDestroy called.");
    }

    private void setupHeaderFragment(){
        LogMessage("Attach header to the fragment.");
        HeaderFragment headerFragment = HeaderFragment.newInstance("", true);

        FragmentTransaction fragmentTx = getFragmentManager().beginTransaction();
        // replace rather than add, so the header container holds only this one header fragment.
        fragmentTx.replace(R.id.select_option_page_header, headerFragment);
        fragmentTx.commit();
    }

    /**
     * Maps the clicked view's id to the matching settings activity; any other id falls through and
     * does nothing.
     */
    public void onOptionButtonClick(View view){
        Intent intent;
        switch(view.getId()){
            case R.id.btn_live:
                intent = new Intent(this, LiveSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_simple:
                // In practice this is stage 5, the only tutorial stage in which this button is
                // both enabled and clickable; the tutorial is advanced (5 to 6, i.e. finished) and
                // persisted before the simple settings screen opens.
                if(tutorialStage < 6) {
                    LogMessage("Btn simple pressed. Current tutorial stage is " + tutorialStage);
                    onTutorialButtonClick(null);
                }
                intent = new Intent(this, SimpleSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_advanced:
                intent = new Intent(this, AdvancedSettingActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_night:
                intent = new Intent(this, NightSettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void setupTutorialFragment(){
        LogMessage("Set up tutorial fragment. Current tutorial stage is " + tutorialStage);
        // The log line above prints the previous in-memory stage, because the stored value
        // replaces it only here.
        tutorialStage = TutorialRepository.getOptionTutorialStage();
        FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
        // In stages 1–4, exactly one button is enabled but made non-clickable so it cannot start
        // its activity while its tutorial is shown, and the other three are disabled; stage 0
        // disables all four.
        if(tutorialStage == 0) {
            this.findViewById(R.id.btn_live).setEnabled(false);
            this.findViewById(R.id.btn_simple).setEnabled(false);
            this.findViewById(R.id.btn_advanced).setEnabled(false);
            this.findViewById(R.id.btn_night).setEnabled(false);
            tutorialFragment = TutorialFragment.newInstance(TutorialType.OPTION_GENERAL);
            fragmentTransaction.add(R.id.frame_tutorial_option_general, tutorialFragment);
            fragmentTransaction.commit();
        } else if(tutorialStage == 1) {
            this.findViewById(R.id.btn_live).setEnabled(true);
            this.findViewById(R.id.btn_live).setClickable(false);
            this.findViewById(R.id.btn_simple).setEnabled(false);
            this.findViewById(R.id.btn_advanced).setEnabled(false);
            this.findViewById(R.id.btn_night).setEnabled(false);
            tutorialFragment = TutorialFragment.newInstance(TutorialType.OPTION_LIVE);
            fragmentTransaction.add(R.id.frame_tutorial_option_live, tutorialFragment);
            fragmentTransaction.commit();
        } else if(tutorialStage == 2) {
            this.findViewById(R.id.btn_live).setEnabled(false);
            this.findViewById(R.id.btn_simple).setEnabled(true);
            this.findViewById(R.id.btn_simple).setClickable(false);
            this.findViewById(R.id.btn_advanced).setEnabled(false);
            this.findViewById(R.id.btn_night).setEnabled(false);
            tutorialFragment = TutorialFragment.newInstance(TutorialType.OPTION_SIMPLE);
            fragmentTransaction.add(R.id.frame_tutorial_option_simple, tutorialFragment);
            fragmentTransaction.commit();
        }  else if(tutorialStage == 3) {
            this.findViewById(R.id.btn_live).setEnabled(false);
            this.findViewById(R.id.btn_simple).setEnabled(false);
            this.findViewById(R.id.btn_advanced).setEnabled(true);
            this.findViewById(R.id.btn_advanced).setClickable(false);
            this.findViewById(R.id.btn_night).setEnabled(false);
            tutorialFragment = TutorialFragment.newInstance(TutorialType.OPTION_ADVANCED);
            fragmentTransaction.add(R.id.frame_tutorial_option_advanced, tutorialFragment);
            fragmentTransaction.commit();
        } else if(tutorialStage == 4) {
            this.findViewById(R.id.btn_live).setEnabled(false);
            this.findViewById(R.id.btn_simple).setEnabled(false);
            this.findViewById(R.id.btn_advanced).setEnabled(false);
            this.findViewById(R.id.btn_night).setEnabled(true);
            this.findViewById(R.id.btn_night).setClickable(false);
            tutorialFragment = TutorialFragment.newInstance(TutorialType.OPTION_NIGHT);
            fragmentTransaction.add(R.id.frame_tutorial_option_night, tutorialFragment);
            fragmentTransaction.commit();
        } else if(tutorialStage == 5) {
            this.findViewById(R.id.btn_live).setEnabled(false);
            this.findViewById(R.id.btn_simple).setEnabled(true);
            this.findViewById(R.id.btn_simple).setClickable(true);
            this.findViewById(R.id.btn_advanced).setEnabled(false);
            this.findViewById(R.id.btn_night).setEnabled(false);
            tutorialFragment = TutorialFragment.newInstance(TutorialType.OPTION_START);
            fragmentTransaction.add(R.id.frame_tutorial_option_start, tutorialFragment);
            fragmentTransaction.commit();
        } else {
            LogMessage("Enable all the buttons.");
            this.findViewById(R.id.btn_live).setEnabled(true);
            this.findViewById(R.id.btn_live).setClickable(true);
            this.findViewById(R.id.btn_simple).setEnabled(true);
            this.findViewById(R.id.btn_simple).setClickable(true);
            this.findViewById(R.id.btn_advanced).setEnabled(true);
            this.findViewById(R.id.btn_advanced).setClickable(true);
            this.findViewById(R.id.btn_night).setEnabled(true);
            this.findViewById(R.id.btn_night).setClickable(true);
            // INVISIBLE keeps the overlay's layout space while hiding it.
            this.findViewById(R.id.overlay_tutorial_select_option).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Advances the stage by one and persists it before rebuilding, so the next resume starts from
     * the new step; for example, stage 3 becomes 4 and the night tutorial replaces the advanced
     * one.
     */
    public void onTutorialButtonClick(View view){
        tutorialStage++;
        TutorialRepository.setOptionTutorialStage(tutorialStage);
        if(tutorialFragment!= null){
            FragmentTransaction fragmentTransaction = this.getFragmentManager().beginTransaction();
            fragmentTransaction.remove(tutorialFragment);
            fragmentTransaction.commit();
        }
        // When called on the UI thread, runOnUiThread runs the action at once, so the old
        // fragment's removal is committed before the next stage's fragment is added.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupTutorialFragment();
            }
        });
    }

    @Override
    public void onBackPressed() {
        //The back button does nothing on this screen
    }

    /**
     * Only a connection does work here: it turns on button, battery and over-current
     * notifications, then starts the read chain, which continues in onHeartbeatRead.
     */
    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean isConnected) {
        super.bleConnectionState(bleTrekDevice, isConnected);
        if(isConnected){
            LogMessage("ble connected.");
            this.bleTrekDevice = bleTrekDevice;
            if(bleTrekDevice != null) {
                bleTrekDevice.notifyButton(true);
                bleTrekDevice.notifyBattery(true);
                bleTrekDevice.notifyOverCurrent(true);
                bleTrekDevice.readHeartbeat();
            }
        }
    }

    /**
     * The duration is stored before the button is read because onButtonRead needs it to decide
     * where to go.
     */
    @Override
    public void onHeartbeatRead(BleTrekDevice bleTrekDevice, Heartbeat heartbeat) {
        super.onHeartbeatRead(bleTrekDevice, heartbeat);
        LogMessage("Heartbeat duration is " + heartbeat.getDuration());
        this.heartbeatDuration = heartbeat.getDuration();
        if(bleTrekDevice != null) {
            bleTrekDevice.readButton();
        }
    }

    @Override
    public void onButtonRead(BleTrekDevice bleTrekDevice, TrekButton trekButton) {
        super.onButtonRead(bleTrekDevice, trekButton);
        short buttonType = trekButton.getTrekButton();
        LogMessage("Button value is " + buttonType);

        // A LOADED_START value with a zero duration re-reads the heartbeat, which in turn reads
        // the button again, so the chain repeats until a non-zero duration arrives.
        if (buttonType == ButtonType.LOADED_START.getValue()) {
            if (this.heartbeatDuration == 0) {
                if (this.bleTrekDevice != null) {
                    bleTrekDevice.readHeartbeat();
                }
            } else {
                Intent intent = new Intent(this, RunShotActivity.class);
                intent.putExtra("mode", trekButton.getMode());
                // The long duration is narrowed to int, so a value above Integer.MAX_VALUE would
                // wrap.
                intent.putExtra("totalDuration", (int)this.heartbeatDuration);
                LogMessage("A trek is detected to be running a shot. Send to RunShotActivity with a duration of " + this.heartbeatDuration);
                startActivity(intent);
            }
        } else{
            // Any other button value moves on to reading device info, which ends in
            // onDeviceInfoRead.
            if(this.bleTrekDevice!= null){
                bleTrekDevice.readDeviceInfo();
            }
        }
    }

    /**
     * Compares the device firmware, read as [major, minor, patch], against the latest firmware one
     * part at a time and opens UpdateInfoActivity if the device is behind. The check is skipped
     * when updates are being ignored or the device is below 0.4 (major 0 and minor under 4). For
     * example, 1.2.3 against a latest of 1.3.0 gives equal majors, then 2 < 3, so the update
     * screen opens; 0.3.9 fails the gate; 2.0.0 against 1.5.0 has a higher major, so nothing
     * happens.
     */
    @Override
    public void onDeviceInfoRead(BleTrekDevice bleTrekDevice, DeviceInfo deviceInfo) {
        //Check if any firmware update is needed.
        short[] latestFirmware = ((TrekApplication)getApplication()).getLatestFirmware();
        if(!((TrekApplication)getApplication()).isIgnoreFirmwareUpdate()
                && (deviceInfo.getFirmwareVersion()[0] > 0 || deviceInfo.getFirmwareVersion()[1] >= 4)){
            if(deviceInfo.getFirmwareVersion()[0] < latestFirmware[0]){
                //Major Version not up-to-date. need to upgrade.
                Intent intent = new Intent(this, UpdateInfoActivity.class);
                startActivity(intent);
            } else if (deviceInfo.getFirmwareVersion()[0] == latestFirmware[0]){
                if(deviceInfo.getFirmwareVersion()[1] < latestFirmware[1]){
                    //Minor Version not up-to-date. need to upgrade.
                    Intent intent = new Intent(this, UpdateInfoActivity.class);
                    startActivity(intent);
                } else if (deviceInfo.getFirmwareVersion()[1] == latestFirmware[1]){
                    if(deviceInfo.getFirmwareVersion()[2] < latestFirmware[2]){
                        //Patch Version not up-to-date. need to upgrade.
                        Intent intent = new Intent(this, UpdateInfoActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
    }
}
