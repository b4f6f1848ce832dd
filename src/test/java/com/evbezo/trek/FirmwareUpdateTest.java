/*
 * Covers the firmware update offer shown when a saved Trek reports firmware 1.4.0. The @Before
 * step saves the Trek, marks the tutorials seen and connects until UpdateInfoActivity is up, so
 * each test starts on the offer. The tests then install the update and watch the TrekStandIn's
 * recorded writes and the progress and done screens, make the chip ID differ so the install stops
 * on an error, or decline the offer. bootloaderEntries and the checks on write bytes read
 * trek.writes while holding its lock.
 */
package com.evbezo.trek;

import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evbezo.trek.activities.DeviceInfoActivity;
import com.evbezo.trek.activities.DoneActivity;
import com.evbezo.trek.activities.LicenseActivity;
import com.evbezo.trek.activities.SelectDeviceActivity;
import com.evbezo.trek.activities.SelectOptionActivity;
import com.evbezo.trek.activities.UpdateInfoActivity;
import com.evbezo.trek.activities.UpdateProgressActivity;
import com.evbezo.trek.entities.Trek;
import com.evbezo.trek.host.Phone;
import com.evbezo.trek.host.TrekStandIn;
import com.evbezo.trek.repositories.TreksRepository;
import com.evbezo.trek.repositories.TutorialRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 15: the update offer after connecting to a Trek with older firmware. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Sixteen hex digits, used both for the TrekStandIn and for the saved Trek row, so tapping
     * "Slider" connects to that TrekStandIn.
     */
    private static final String ID = "0123456789ABCDEF";
    private final Phone phone = new Phone();
    private TrekStandIn trek;

    @Before
    public void connectToAnOlderTrek() {
        trek = new TrekStandIn(ID);
        // Version 1.4.0 is below 1.5.0, the version the settings screen shows once the install is
        // done.
        trek.firmware = new short[]{1, 4, 0};
        TreksRepository.getTrekList();
        TreksRepository.addTrekToTrekList(new Trek(ID, "Slider"));
        // These two calls mark the connect and options tutorials as seen, as saved() does in
        // TrekJobsTest, so no overlay sits over the offer's buttons.
        TutorialRepository.finishConnectTutorial();
        TutorialRepository.setOptionTutorialStage(6);
        phone.launch();
        phone.tapRow("Slider", false);
        phone.waitFor(UpdateInfoActivity.class);
        // The pause and step after waitFor give the offer screen time to settle before a test taps
        // it.
        Phone.pause(200);
        phone.step();
    }

    @After
    public void close() {
        phone.close();
    }

    private long bootloaderEntries() {
        // The writes list is read while its lock is held, so the count does not run at the same
        // time as other code that locks the same list.
        synchronized (trek.writes) {
            // Counts writes at least two bytes long whose first byte is 1 and second 0x38, the
            // pattern this test counts as entering the bootloader.
            return trek.writes.stream().filter(write -> write.bytes.length > 1 && write.bytes[0] == 1 && write.bytes[1] == 0x38).count();
        }
    }

    /**
     * Reads from a given screen rather than the top one, so screens already covered by later ones
     * can still be checked.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void installProgramsEveryRowAndTheTrekComesBackUpdated() {
        phone.tap(R.id.btn_install);
        // Covered for a moment once the bootloader is entered (as by the screen lock), the update goes on.
        phone.waitUntil(() -> bootloaderEntries() == 1);
        // Covering the progress screen with the license screen and going back tests that the
        // update keeps going rather than restarting.
        phone.top().startActivity(new Intent(phone.top(), LicenseActivity.class));
        phone.step();
        phone.back();
        phone.waitUntil(() -> phone.opened(DoneActivity.class) != null);
        // Still exactly one entry after the cover and uncover, so the install did not enter the
        // bootloader a second time.
        assertEquals(1, bootloaderEntries());
        UpdateProgressActivity update = phone.opened(UpdateProgressActivity.class);
        // A progress of 4 matches the four rows of the shipped image that OtaFileParserTest
        // parses.
        assertEquals(4, ((ProgressBar) update.findViewById(R.id.pb_run_progress)).getProgress());
        assertEquals("Updating firmware…", text(update, R.id.title_label));
        assertEquals("Update done", text(phone.opened(DoneActivity.class), R.id.title_label));
        // With no Trek connected, the done screen is covered by the disconnected popup, which leads home.
        assertEquals("Disconnected", phone.text(R.id.header_label));
        phone.tap(R.id.okay_button);
        assertTrue(phone.top() instanceof SelectDeviceActivity);

        // Reconnecting after the update reads the new firmware; waitUntil is used because the
        // version text may arrive after the settings screen opens.
        phone.tapRow("Slider", false);
        phone.waitFor(SelectOptionActivity.class);
        Phone.pause(300);
        phone.step();
        phone.tap(R.id.settings_button);
        phone.waitFor(DeviceInfoActivity.class);
        phone.waitUntil(() -> phone.text(R.id.firmware_version).equals("v1.5.0"));
    }

    @Test
    public void aDifferentChipShowsTheErrorAndProgramsNothing() {
        // Differs from the "1a2b3c4d" silicon ID in the shipped image's header, so the install
        // must stop with the error title.
        trek.siliconId = "0badc0de";
        phone.tap(R.id.btn_install);
        phone.waitFor(UpdateProgressActivity.class);
        phone.waitUntil(() -> phone.text(R.id.title_label).equals("Error"));
        Phone.pause(300);
        phone.step();
        assertEquals(0, ((ProgressBar) phone.view(R.id.pb_run_progress)).getProgress());
        // No write has 0x39 as its second byte, the pattern this test treats as programming a row,
        // so nothing was programmed.
        assertTrue(trek.writes.stream().noneMatch(write -> write.bytes.length > 1 && write.bytes[1] == 0x39));
    }

    @Test
    public void notNowIgnoresTheOfferForThisVisit() {
        // Declining keeps the options screen; leaving for settings and coming back must not show
        // the offer again during the same connection.
        phone.tap(R.id.btn_not_now);
        assertTrue(phone.top() instanceof SelectOptionActivity);
        phone.tap(R.id.settings_button);
        phone.back();
        Phone.pause(300);
        // step returns the screen on top after the pause, which must still be the options screen.
        assertTrue(phone.step() instanceof SelectOptionActivity);
    }
}
