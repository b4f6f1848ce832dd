/*
 * Runs the app's user flows with no Trek connected, picking the "Demo Trek" row on the device
 * list. Each test drives a Phone from the first screen through taps, back presses and waits, then
 * checks the screen on top, view texts and the extras the next screen was started with. The phone
 * field is replaced by a new Phone to relaunch the app, so a check made after that shows what the
 * app kept between launches (tutorial progress, chosen unit, last settings). close() ends
 * whichever Phone is current after each test.
 */
package com.evbezo.trek;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.view.View;

import com.evbezo.trek.activities.AdvancedSettingActivity;
import com.evbezo.trek.activities.CalibrateStartActivity;
import com.evbezo.trek.activities.ContactUsActivity;
import com.evbezo.trek.activities.DeviceInfoActivity;
import com.evbezo.trek.activities.DoneActivity;
import com.evbezo.trek.activities.LicenseActivity;
import com.evbezo.trek.activities.LiveSettingActivity;
import com.evbezo.trek.activities.NightSettingActivity;
import com.evbezo.trek.activities.RunShotActivity;
import com.evbezo.trek.activities.SelectDeviceActivity;
import com.evbezo.trek.activities.SelectOptionActivity;
import com.evbezo.trek.activities.SimpleSettingActivity;
import com.evbezo.trek.enumerations.ModeType;
import com.evbezo.trek.host.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The jobs that run without a Trek, from the app's start (shared/JOBS.md 1, 5, 9, 13, 14). */
@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {
    private Phone phone = new Phone();

    @After
    public void close() {
        phone.close();
    }

    /** Opens the demo Trek's options screen with its tutorial finished. */
    private void openDemo() {
        // Launches the app first, so a test that calls openDemo must not have launched the phone
        // already.
        phone.launch();
        phone.tapRow("Demo Trek", false);
        // Five taps get through the options tutorial, the same number
        // demoTutorialIsRememberedAndEveryModeRuns checks one tap at a time.
        for (int stage = 0; stage < 5; stage++) {
            phone.tap(R.id.btn_tutorial);
        }
        // Opening the simple screen once and going back leaves the options screen on top with its
        // tutorial overlay gone and the live button usable.
        phone.tap(R.id.btn_simple);
        phone.back();
    }

    /**
     * isShown is true only when the view and all its ancestors are visible, so an overlay hidden
     * through a parent also counts as not shown.
     */
    private boolean shown(int id) {
        return phone.view(id).isShown();
    }

    @Test
    public void deviceListShowsDemoTrekVersionAndTheConnectTutorialOnce() {
        Activity list = phone.launch();
        assertTrue(list instanceof SelectDeviceActivity);
        assertEquals("1.0", phone.text(R.id.app_version));
        assertTrue(phone.screen().contains("[name_trek] Demo Trek"));
        // On a first launch the connect tutorial covers the list; one tap on its button dismisses
        // it.
        assertTrue(shown(R.id.overlay_tutorial_connect));
        phone.tap(R.id.btn_tutorial);
        assertTrue(!shown(R.id.overlay_tutorial_connect));

        // Closing and relaunching with a new Phone shows the dismissal is kept across launches and
        // not only in the old activity.
        phone.close();
        phone = new Phone();
        phone.launch();
        assertTrue(!shown(R.id.overlay_tutorial_connect));
        assertTrue(phone.screen().contains("[name_trek] Demo Trek"));
    }

    @Test
    public void demoTutorialIsRememberedAndEveryModeRuns() {
        phone.launch();
        phone.tapRow("Demo Trek", false);
        assertTrue(phone.top() instanceof SelectOptionActivity);
        // 0xFF0D47A1 is an opaque ARGB colour; the cast fails the test if the header background is
        // anything but a ColorDrawable.
        assertEquals(0xFF0D47A1, ((android.graphics.drawable.ColorDrawable) phone.view(R.id.ll_header_block).getBackground()).getColor());
        for (int stage = 0; stage < 5; stage++) {
            assertTrue(phone.screen().contains("[btn_tutorial]"));
            phone.tap(R.id.btn_tutorial);
        }
        // After the tutorial the live button stays disabled; it can be opened at the next step
        // only after the simple screen has been visited once.
        assertTrue(!phone.view(R.id.btn_live).isEnabled());
        phone.tap(R.id.btn_simple);
        assertTrue(phone.top() instanceof SimpleSettingActivity);
        phone.back();
        assertTrue(!shown(R.id.overlay_tutorial_select_option));

        phone.tap(R.id.btn_live);
        assertTrue(phone.top() instanceof LiveSettingActivity);
        assertEquals("94%", phone.text(R.id.tv_battery_level));
        phone.tap(R.id.btn_control);
        assertEquals("Stop", phone.text(R.id.btn_control));
        phone.back();

        phone.tap(R.id.btn_night);
        assertTrue(phone.top() instanceof NightSettingActivity);
        phone.tap(R.id.btn_send);
        assertTrue(phone.top() instanceof RunShotActivity);
        // The -1 default makes a missing mode extra fail the check instead of matching by chance.
        assertEquals(ModeType.NIGHT.getValue(), phone.top().getIntent().getShortExtra("mode", (short) -1));
        // Two backs: one closes the run screen, one the night settings, returning to the options.
        phone.back();
        phone.back();

        phone.tap(R.id.btn_simple);
        // The run screen shows its time as 00:MM:SS, built here from the two stepper values, so
        // value_hour is read as minutes and value_minute as seconds.
        String shown = String.format("00:%02d:%02d", Integer.parseInt(phone.text(R.id.value_hour)),
                Integer.parseInt(phone.text(R.id.value_minute)));
        phone.tap(R.id.btn_send);
        assertTrue(phone.top() instanceof RunShotActivity);
        assertEquals("94%", phone.text(R.id.tv_battery_level));
        assertEquals(shown, phone.text(R.id.tv_run_time));
        phone.tap(R.id.btn_control);
        String start = phone.text(R.id.tv_run_time);
        // Passes once the shown time changes after the control tap, showing the run clock ticks.
        phone.waitUntil(() -> !phone.text(R.id.tv_run_time).equals(start));

        // After a relaunch, reopening the demo Trek must skip its tutorial because the finished
        // stage was kept.
        phone.close();
        phone = new Phone();
        phone.launch();
        phone.tapRow("Demo Trek", false);
        assertTrue(!shown(R.id.overlay_tutorial_select_option));
    }

    @Test
    public void advancedModeSendsItsStepsAndIntervalToTheRunScreen() {
        openDemo();
        phone.tap(R.id.btn_advanced);
        assertTrue(phone.top() instanceof AdvancedSettingActivity);
        assertEquals("4", phone.text(R.id.value_steps));
        assertEquals("5", phone.text(R.id.value_interval));
        // One tap right takes steps from 4 to 5, while one tap left takes the interval from 5 to
        // 2, so the interval stepper does not move in steps of one.
        phone.tap(R.id.stepper_right_steps);
        phone.tap(R.id.stepper_left_interval);
        assertEquals("5", phone.text(R.id.value_steps));
        assertEquals("2", phone.text(R.id.value_interval));
        phone.tap(R.id.info_interval);
        assertEquals("Interval", phone.text(R.id.tv_info_title));
        // This back closes only the info screen, leaving the advanced settings on top.
        phone.back();
        // 5 steps x 2 s x (600 - 40) / 10 + 3 = 563 s
        assertEquals("9", phone.text(R.id.value_hour));
        assertEquals("23", phone.text(R.id.value_minute));
        phone.tap(R.id.btn_send);
        Activity run = phone.top();
        assertTrue(run instanceof RunShotActivity);
        assertEquals(ModeType.ADVANCED.getValue(), run.getIntent().getShortExtra("mode", (short) -1));
        // totalDuration carries the same 563 s in whole seconds.
        assertEquals(563, run.getIntent().getIntExtra("totalDuration", 0));
        phone.back();
        phone.back();
        // Reopened after leaving the run screen and the settings, the advanced screen shows the 5
        // and 2 set earlier, not the 4 and 5 defaults.
        phone.tap(R.id.btn_advanced);
        assertEquals("5", phone.text(R.id.value_steps));
        assertEquals("2", phone.text(R.id.value_interval));
    }

    @Test
    public void settingsUnitIsKeptAndUsedByTheModeScreens() {
        // Opened with no Trek connected (as after the system ended the app), the settings close.
        assertTrue(Robolectric.buildActivity(DeviceInfoActivity.class).create().get().isFinishing());
        // Only after openDemo is a Trek connected, so the settings screen opened next stays open
        // and shows the demo Trek's name and firmware.
        openDemo();
        phone.tap(R.id.settings_button);
        assertTrue(phone.top() instanceof DeviceInfoActivity);
        assertEquals("Demo Trek", phone.text(R.id.tv_device_name));
        assertEquals("v0.0.0", phone.text(R.id.firmware_version));
        assertEquals("1.0", phone.text(R.id.app_version));
        phone.tap(R.id.tv_licenses);
        assertTrue(phone.top() instanceof LicenseActivity);
        phone.back();
        phone.tap(R.id.tv_contact_us);
        assertTrue(phone.top() instanceof ContactUsActivity);
        phone.back();
        // Tab 0 is the unit shown before any choice; "Metric" is tab 1.
        assertEquals(0, ((TabLayout) phone.view(R.id.tl_unit_conversion)).getSelectedTabPosition());
        phone.tab("Metric");
        phone.back();
        phone.tap(R.id.btn_simple);
        // The simple screen opened after the choice reads the kept unit and labels distance in cm
        // and speed in cm/s.
        assertEquals("cm", phone.text(R.id.tv_distance_unit));
        assertEquals("cm/s", phone.text(R.id.tv_speed_unit));
        phone.tap(R.id.settings_button);
        // Reopening settings shows tab 1 still selected, so the choice was stored rather than held
        // only by the closed screen.
        assertEquals(1, ((TabLayout) phone.view(R.id.tl_unit_conversion)).getSelectedTabPosition());
    }

    @Test
    public void calibrationLeadsFromStraightToDoneAndBackToTheOptions() {
        openDemo();
        phone.tap(R.id.settings_button);
        phone.tap(R.id.btn_calibrate);
        phone.tap(R.id.btn_next);
        phone.tap(R.id.btn_next);
        // Choosing left makes the start screen receive calibrateDirection as false; the true
        // default means a missing extra fails the check.
        phone.tap(R.id.btn_direction_left);
        phone.tap(R.id.btn_next);
        Activity start = phone.top();
        assertTrue(start instanceof CalibrateStartActivity);
        assertTrue(!start.getIntent().getBooleanExtra("calibrateDirection", true));
        phone.tap(R.id.btn_control);
        assertEquals("Stop", phone.text(R.id.btn_control));
        // A second tap on the control button ends the calibration and opens the done screen with
        // the calibration title.
        phone.tap(R.id.btn_control);
        assertTrue(phone.top() instanceof DoneActivity);
        assertEquals("Calibration done", phone.text(R.id.title_label));
        phone.tap(R.id.done_button);
        assertTrue(phone.top() instanceof SelectOptionActivity);
        // The check is that the overlay is not VISIBLE, so either INVISIBLE or GONE passes.
        assertNotEquals(View.VISIBLE, phone.view(R.id.overlay_tutorial_select_option).getVisibility());
    }
}
