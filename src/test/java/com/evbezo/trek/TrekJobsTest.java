/*
 * Runs the app's user flows against a TrekStandIn that answers the app's Bluetooth traffic.
 * saved() puts a Trek named Slider in the saved list with every tutorial seen, connect() opens it
 * and waits until the options screen has subscribed to the Trek's button characteristic, and
 * open() moves to a screen and returns it once settled. The tests then check screens, popups,
 * saved files and the last bytes written to each characteristic through waitForWrite. The phone
 * field is replaced to relaunch the app, and a TrekStandIn created in one part of a test keeps its
 * state, such as a running program or its firmware, into the next launch.
 */
package com.evbezo.trek;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.View;

import com.evbezo.trek.activities.CalibrateStartActivity;
import com.evbezo.trek.activities.DeviceInfoActivity;
import com.evbezo.trek.activities.DoneActivity;
import com.evbezo.trek.activities.LiveSettingActivity;
import com.evbezo.trek.activities.NameDeviceActivity;
import com.evbezo.trek.activities.PopupActivity;
import com.evbezo.trek.activities.RunShotActivity;
import com.evbezo.trek.activities.ScanDeviceActivity;
import com.evbezo.trek.activities.SelectDeviceActivity;
import com.evbezo.trek.activities.SelectOptionActivity;
import com.evbezo.trek.activities.UpdateInfoActivity;
import com.evbezo.trek.ble.BleConstants;
import com.evbezo.trek.entities.Trek;
import com.evbezo.trek.enumerations.ButtonType;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.host.Phone;
import com.evbezo.trek.host.TrekStandIn;
import com.evbezo.trek.repositories.TreksRepository;
import com.evbezo.trek.repositories.TutorialRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that run with a Trek (shared/JOBS.md 1-4, 6-8, 10, 11, 13, 14, 16), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TrekJobsTest {
    /**
     * The same sixteen hex digits name both the TrekStandIn and the saved Trek row, which ties the
     * two together.
     */
    private static final String ID = "0123456789ABCDEF";
    private Phone phone = new Phone();
    /**
     * Set by saved() or by a test; tests that never set it leave it null.
     */
    private TrekStandIn trek;

    @After
    public void close() {
        phone.close();
    }

    /** A saved Trek named Slider in range, the tutorials seen. */
    private void saved() {
        trek = new TrekStandIn(ID);
        // The result is unused; the call comes before the add, as in FirmwareUpdateTest's setup.
        TreksRepository.getTrekList();
        TreksRepository.addTrekToTrekList(new Trek(ID, "Slider"));
        TutorialRepository.finishConnectTutorial();
        TutorialRepository.setOptionTutorialStage(6);
        // Also marks the simple, live and run tutorials seen, so tests on those screens reach the
        // controls without an overlay.
        TutorialRepository.setSimpleTutorialStage(3);
        TutorialRepository.finishLiveTutorial();
        TutorialRepository.finishRunTutorial();
    }

    /** Connects to the saved Trek from the device list and waits for the options screen to read it. */
    private void connect() {
        phone.launch();
        phone.tapRow("Slider", false);
        phone.waitFor(SelectOptionActivity.class);
        // Waiting for the button characteristic to be notifying shows the app has subscribed; the
        // pause and step then let the options screen settle.
        phone.waitUntil(() -> trek.isNotifying(BleConstants.tbButtonCharUUID));
        Phone.pause(300);
        phone.step();
    }

    /**
     * Returns the screen step reports on top after the pause, which callers cast to the screen
     * type they expect.
     */
    private Activity open(int button, Class<? extends Activity> screen) {
        phone.tap(button);
        phone.waitFor(screen);
        Phone.pause(200);
        return phone.step();
    }

    /**
     * Each int is narrowed to a byte, so values above 127 can be written plainly: 170 becomes the
     * byte 0xAA (-86).
     */
    private void waitForWrite(UUID uuid, int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        // Passes only when the last write to that characteristic equals the whole array, length
        // included; earlier writes do not count.
        phone.waitUntil(() -> java.util.Arrays.equals(bytes, trek.last(uuid)));
    }

    /**
     * Waits for the popup and returns its header text, which tests compare against a fixed title.
     */
    private String popup() {
        phone.waitFor(PopupActivity.class);
        return phone.text(R.id.header_label);
    }

    @Test
    public void deviceListMarksATrekInRangeAndShowsBluetoothOff() {
        saved();
        phone.launch();
        // Row 1 is Slider and row 0 the demo Trek, the same order as getTrekList().get(1) in the
        // rename test; the trek_connectivity view appears once the scan has seen the Trek.
        phone.waitUntil(() -> phone.top().findViewById(R.id.list_trek) != null
                && ((android.widget.ListView) phone.view(R.id.list_trek)).getChildAt(1).findViewById(R.id.trek_connectivity).isShown());
        phone.close();

        phone = new Phone();
        // Bluetooth is turned off before the new Phone launches, so the list screen starts with
        // the status message instead of scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        phone.launch();
        assertEquals("Bluetooth is off. Turn it on to find your Treks.", phone.text(R.id.tv_status_msg));
    }

    @Test
    public void addingANewTrekNamesSavesAndOpensItsOptions() {
        // No saved() here: the list starts with only the demo Trek and the connect tutorial
        // showing, which the next tap dismisses.
        trek = new TrekStandIn(ID);
        phone.launch();
        phone.tap(R.id.btn_tutorial);
        phone.tap(R.id.btn_scan);
        assertTrue(phone.opened(ScanDeviceActivity.class) != null);
        phone.waitFor(NameDeviceActivity.class);
        assertEquals("Device: " + ID, phone.text(R.id.new_trek_id));
        // Saving with an empty name is refused and leaves the naming screen on top.
        phone.tap(R.id.btn_save_name);
        assertTrue(phone.top() instanceof NameDeviceActivity);
        phone.type(R.id.new_trek_name, "Slider");
        // With no saved list yet, the new Trek is saved beside the demo Trek.
        assertTrue(new File(phone.top().getFilesDir(), "treks").delete());
        phone.tap(R.id.btn_save_name);
        assertTrue(phone.top() instanceof SelectOptionActivity);
        assertEquals("Slider", ((TrekApplication) phone.top().getApplication()).getConnectedTrek().getTrekName());

        // The relaunch shows the new Trek in the list, so it was written to the saved list file.
        phone.close();
        phone = new Phone();
        phone.launch();
        assertTrue(phone.screen().contains("[name_trek] Slider"));
    }

    @Test
    public void scanningWithNoNewTrekShowsTheNoDevicePopup() {
        // Left before its 5 s are up, the scan shows no popup later.
        phone.launch();
        phone.tap(R.id.btn_scan);
        phone.back();
        Phone.pause(5500);
        assertTrue(phone.step() instanceof SelectDeviceActivity);

        // The location permission granted only when the scan asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        phone.tap(R.id.btn_scan);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The request code is taken from the last permission request, so the result reaches the
        // request the scan made.
        phone.top().onRequestPermissionsResult(shadowOf(phone.top()).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("No new Trek", popup());
    }

    @Test
    public void connectingShowsItsStatusOpensTheOptionsAndCancelDropsIt() {
        saved();
        // Nothing answers this second ID, so it stays out of range and the connection attempt
        // cannot finish.
        TreksRepository.addTrekToTrekList(new Trek("FEDCBA9876543210", "Away"));
        phone.launch();
        // A saved Trek out of range: connecting shows, and cancel drops the attempt.
        phone.tapRow("Away", false);
        assertEquals("Connecting to Away…", phone.text(R.id.tv_status_msg));
        // Cancelling hides the status frame and leaves no Bluetooth connection; the pause and step
        // check no later screen opens.
        phone.tap(R.id.btn_status);
        assertEquals(View.INVISIBLE, phone.view(R.id.frame_status).getVisibility());
        Phone.pause(300);
        assertTrue(phone.step() instanceof SelectDeviceActivity);
        assertFalse(phone.service().isBleConnected());

        // After a cancelled attempt, connecting to the Trek in range still works and sets it as
        // the connected Trek.
        phone.tapRow("Slider", false);
        phone.waitFor(SelectOptionActivity.class);
        assertEquals(ID, ((TrekApplication) phone.top().getApplication()).getConnectedTrek().getTrekId());
    }

    @Test
    public void deletingASavedTrekAsksFirst() throws IOException {
        saved();
        phone.launch();
        // With true, tapRow brings up the delete question; answering false keeps the row, true
        // removes it.
        phone.tapRow("Slider", true);
        phone.answer(false);
        assertTrue(phone.screen().contains("Slider"));
        phone.tapRow("Slider", true);
        phone.answer(true);
        assertFalse(phone.screen().contains("Slider"));
        // After deletion the ID counts as new again, as a Trek never saved would.
        assertTrue(TreksRepository.isNewTrek(ID));

        // A saved list that can't be read is left as it is, not written back empty.
        File file = new File(phone.top().getFilesDir(), "treks");
        byte[] stored = Files.readAllBytes(file.toPath());
        // Dropping the last byte makes the file unreadable; the rename and the delete that follow
        // must leave its bytes as they were.
        byte[] truncated = Arrays.copyOf(stored, stored.length - 1);
        Files.write(file.toPath(), truncated);
        TreksRepository.editTrekName(new Trek("DEMO_TREK_ID", "Renamed"));
        TreksRepository.deleteTrekFromTrekList(new Trek("DEMO_TREK_ID", "Demo Trek"));
        assertArrayEquals(truncated, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void optionsOpenTheRunningShotOrTheUpdateOffer() {
        saved();
        connect();
        open(R.id.btn_simple, com.evbezo.trek.activities.SimpleSettingActivity.class);
        phone.tap(R.id.btn_send);
        phone.waitFor(RunShotActivity.class);
        // The duration is saved so it can be compared after the relaunch.
        int duration = phone.top().getIntent().getIntExtra("totalDuration", 0);
        // The app is closed before the Trek's button starts the program, so the run is going when
        // the next connect happens.
        phone.close();
        trek.pressButton(ButtonType.LOADED_START);

        phone = new Phone();
        connect();
        // Connecting to a Trek that is already running a program opens the run screen with the
        // program's mode and duration.
        Activity run = phone.waitFor(RunShotActivity.class);
        assertEquals(duration, run.getIntent().getIntExtra("totalDuration", 0));
        assertEquals(ModeType.SIMPLE.getValue(), run.getIntent().getShortExtra("mode", (short) -1));
        phone.close();

        trek.pressButton(ButtonType.LOADED_STOP);
        // Firmware 1.3.2 is below 1.5.0, so the next connect offers the update instead of the run
        // screen.
        trek.firmware = new short[]{1, 3, 2};
        phone = new Phone();
        connect();
        phone.waitFor(UpdateInfoActivity.class);
        assertEquals("Firmware 1.5.0 is available", phone.text(R.id.update_header_label));
        phone.tap(R.id.btn_not_now);
        assertTrue(phone.top() instanceof SelectOptionActivity);
    }

    @Test
    public void liveModeDrivesTheTrekFromTheDial() {
        saved();
        connect();
        LiveSettingActivity live = (LiveSettingActivity) open(R.id.btn_live, LiveSettingActivity.class);
        // The TrekStandIn reports 83%, unlike the 94% the demo Trek shows.
        phone.waitUntil(() -> phone.text(R.id.tv_battery_level).equals("83%"));
        // A touch at the left of the ring: 3/4 round, 17 in/s to the right.
        phone.dial(270);
        assertEquals("17", phone.text(R.id.value_speed));
        phone.tap(R.id.btn_control);
        // Start first writes the speed to the live characteristic, then 3,0 to the button
        // characteristic.
        waitForWrite(BleConstants.tdLiveCharUUID, 170, 0, 1, 0);
        waitForWrite(BleConstants.tbButtonCharUUID, 3, 0);
        // Leaving the screen stops the Trek, and the screen shows it stopped on return.
        open(R.id.settings_button, DeviceInfoActivity.class);
        waitForWrite(BleConstants.tbButtonCharUUID, 1, 0);
        phone.back();
        assertEquals("Start", phone.text(R.id.btn_control));
        phone.tap(R.id.btn_control);
        waitForWrite(BleConstants.tbButtonCharUUID, 3, 0);
        phone.tap(R.id.btn_control);
        waitForWrite(BleConstants.tbButtonCharUUID, 1, 0);
        // An over-current report from the Trek brings up its popup even while the live screen is
        // open.
        trek.setOverCurrent();
        assertEquals("Over current", popup());
        // The live screen leaves a live_mode file in the app's files directory.
        assertTrue(live.getFilesDir().toPath().resolve("live_mode").toFile().exists());
    }

    @Test
    public void simpleAndNightSendTheirProgramsThenOpenTheRunScreen() {
        saved();
        connect();
        open(R.id.btn_simple, com.evbezo.trek.activities.SimpleSettingActivity.class);
        phone.tap(R.id.btn_send);
        Activity run = phone.waitFor(RunShotActivity.class);
        // The default simple program, 6 in/s over 1.5 ft to the right, after the write.
        assertArrayEquals(new byte[]{60, 0, (byte) 180, 0, 1, 0}, trek.last(BleConstants.tdSimpleCharUUID));
        assertEquals(ModeType.SIMPLE.getValue(), run.getIntent().getShortExtra("mode", (short) -1));
        // totalDuration for the default simple program is 140 s.
        assertEquals(140, run.getIntent().getIntExtra("totalDuration", 0));
        phone.back();
        phone.back();

        open(R.id.btn_night, com.evbezo.trek.activities.NightSettingActivity.class);
        // A 5 s shutter leaves 10 s as the shortest interval, kept over a visit to the info screen.
        phone.tap(R.id.stepper_right_shutter);
        assertEquals("10", phone.text(R.id.value_interval));
        phone.tap(R.id.info_interval);
        phone.back();
        assertEquals("10", phone.text(R.id.value_interval));
        // The longest interval stays when a shorter shutter widens the range.
        for (int step = 0; step < 4; step++) {
            phone.tap(R.id.stepper_right_interval);
        }
        assertEquals("60", phone.text(R.id.value_interval));
        phone.tap(R.id.stepper_left_shutter);
        phone.tap(R.id.stepper_right_shutter);
        // Lowering and raising the shutter again keeps 60 rather than resetting it to the new
        // shortest interval.
        assertEquals("60", phone.text(R.id.value_interval));
        phone.tap(R.id.btn_send);
        run = phone.waitFor(RunShotActivity.class);
        // Night mode writes ten bytes to its own characteristic before the run screen opens.
        assertArrayEquals(new byte[]{50, 0, 2, 0, 88, 2, 88, 2, 1, 0}, trek.last(BleConstants.tdNightCharUUID));
        assertEquals(ModeType.NIGHT.getValue(), run.getIntent().getShortExtra("mode", (short) -1));
    }

    @Test
    public void runScreenFollowsTheTrekAndItsButton() {
        saved();
        connect();
        open(R.id.btn_advanced, com.evbezo.trek.activities.AdvancedSettingActivity.class);
        phone.tap(R.id.btn_send);
        phone.waitFor(RunShotActivity.class);
        // The advanced program is also written to the night characteristic, but as eight bytes
        // rather than night mode's ten.
        assertEquals(8, trek.last(BleConstants.tdNightCharUUID).length);
        phone.waitUntil(() -> phone.text(R.id.tv_battery_level).equals("83%"));
        phone.tap(R.id.btn_control);
        // Start writes 7,2 and stop 5,2, unlike the 3,0 and 1,0 the live screen writes.
        waitForWrite(BleConstants.tbButtonCharUUID, 7, 2);
        String start = phone.text(R.id.tv_run_time);
        // Passes once the run time changes, so the clock counts while the Trek runs.
        phone.waitUntil(() -> !phone.text(R.id.tv_run_time).equals(start));
        phone.tap(R.id.btn_led_control);
        // The light button writes a single 0 to the light on/off characteristic.
        waitForWrite(BleConstants.tlOnOffCharUUID, 0);
        phone.tap(R.id.btn_control);
        waitForWrite(BleConstants.tbButtonCharUUID, 5, 2);

        // Presses on the Trek's own button change the control label through notifications, with no
        // tap on the phone.
        trek.pressButton(ButtonType.LOADED_START);
        phone.waitUntil(() -> phone.text(R.id.btn_control).equals("Stop"));
        trek.pressButton(ButtonType.LOADED_STOP);
        phone.waitUntil(() -> phone.text(R.id.btn_control).equals("Start"));
        // Unloading the program brings up the popup that no program is loaded.
        trek.unload();
        assertEquals("No program loaded", popup());
    }

    @Test
    public void settingsReadTheTrekRenameItAndPowerItOff() {
        saved();
        // Firmware 1.5.1 is above the offered 1.5.0, so connect reaches the options screen without
        // the update offer.
        trek.firmware = new short[]{1, 5, 1};
        connect();
        open(R.id.settings_button, DeviceInfoActivity.class);
        phone.waitUntil(() -> phone.text(R.id.firmware_version).equals("v1.5.1") && phone.text(R.id.battery_level).equals("83%"));
        phone.tap(R.id.btn_show_calibration);
        // The calibration value is read from the Trek only after the show button is tapped.
        phone.waitUntil(() -> phone.text(R.id.calibration_value).equals("1024"));
        phone.tap(R.id.tv_device_name);
        phone.type(R.id.et_device_name, "Rail");
        assertEquals("Rail", phone.text(R.id.tv_device_name));
        // The rename goes straight to the saved list: the ID is no longer new and row 1 carries
        // the new name.
        assertFalse(TreksRepository.isNewTrek(ID));
        assertEquals("Rail", TreksRepository.getTrekList().get(1).getTrekName());
        phone.tap(R.id.btn_power_off);
        assertEquals("Powered off", popup());
        // After power off the TrekStandIn reports no connection, and the popup's OK returns to the
        // device list.
        assertFalse(trek.isConnected());
        phone.tap(R.id.okay_button);
        assertTrue(phone.top() instanceof SelectDeviceActivity);
    }

    @Test
    public void calibrationRunsTheTrekAndStopsOnItsOwnButton() {
        saved();
        connect();
        open(R.id.settings_button, DeviceInfoActivity.class);
        phone.tap(R.id.btn_calibrate);
        phone.tap(R.id.btn_next);
        phone.tap(R.id.btn_next);
        // The third next opens the calibration start screen; no direction is picked here, unlike
        // the demo calibration test.
        open(R.id.btn_next, CalibrateStartActivity.class);
        phone.tap(R.id.btn_control);
        // Start writes 0x2C,1,1,0 to the live characteristic and then 3,4 to the button
        // characteristic.
        waitForWrite(BleConstants.tdLiveCharUUID, 0x2C, 1, 1, 0);
        waitForWrite(BleConstants.tbButtonCharUUID, 3, 4);
        // The Trek's own stop press ends calibration: the done screen opens and the app writes
        // 1,4.
        trek.pressButton(ButtonType.UNLOADED_STOP);
        phone.waitFor(DoneActivity.class);
        waitForWrite(BleConstants.tbButtonCharUUID, 1, 4);
        phone.tap(R.id.done_button);
        assertTrue(phone.top() instanceof SelectOptionActivity);
    }

    @Test
    public void trekEventsReachEveryScreen() {
        saved();
        connect();
        // An empty battery reported while the options screen is open brings up its popup; back
        // closes it before the relaunch.
        trek.setBattery(0);
        assertEquals("Battery empty", popup());
        phone.back();
        phone.close();

        phone = new Phone();
        connect();
        // Losing the link leads through the disconnected popup back to the device list.
        trek.loseLink();
        assertEquals("Disconnected", popup());
        phone.tap(R.id.okay_button);
        assertTrue(phone.top() instanceof SelectDeviceActivity);

        // connect() launches again on the same Phone that is now showing the list.
        connect();
        trek.pressButton(ButtonType.POWER_OFF);
        assertEquals("Powered off", popup());
        phone.tap(R.id.okay_button);
        assertTrue(phone.top() instanceof SelectDeviceActivity);
        // Powering off from the Trek's own button clears the connected Trek, so getConnectedTrek
        // returns null.
        assertNull(((TrekApplication) phone.top().getApplication()).getConnectedTrek());
    }
}
