package com.evbezo.trek.host;

import com.evbezo.trek.enumerations.ButtonType;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app's start under Robolectric (see README): puts one stand-in Trek (id 0123456789ABCDEF) in
 * range, opens the launcher screen on the stand-in phone and prints what it shows. Lines on standard input are then a user's taps, one a line:
 *   tap ID | row TEXT | hold TEXT | type ID TEXT | dial DEGREES | tab TEXT | yes | no | back | wait SECONDS | show
 * or the stand-in Trek's own events:
 *   trek start | trek stop | trek off | trek battery PERCENT | trek overcurrent | trek lost | trek firmware A.B.C
 * After each, the screen on top is printed again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static TrekStandIn trek;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        trek = new TrekStandIn("0123456789ABCDEF");
        phone.launch();
        Phone.pause(1000);
        phone.step();
        System.out.println(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 3);
            try {
                run(phone, words);
            } catch (RuntimeException | AssertionError ex) {
                System.out.println("! " + ex.getMessage());
            }
            System.out.println(phone.screen());
        }
        phone.close();
    }

    private static void trekEvent(String[] words) {
        switch (words[1]) {
            case "start": trek.pressButton(ButtonType.LOADED_START); break;
            case "stop": trek.pressButton(ButtonType.LOADED_STOP); break;
            case "off": trek.pressButton(ButtonType.POWER_OFF); break;
            case "battery": trek.setBattery(Integer.parseInt(words[2])); break;
            case "overcurrent": trek.setOverCurrent(); break;
            case "lost": trek.loseLink(); break;
            case "firmware":
                String[] version = words[2].split("\\.");
                trek.firmware = new short[]{Short.parseShort(version[0]), Short.parseShort(version[1]), Short.parseShort(version[2])};
                break;
            default: break;
        }
    }

    private static void run(Phone phone, String[] words) {
        int id = words.length > 1 ? phone.top().getResources().getIdentifier(words[1], "id", phone.top().getPackageName()) : 0;
        String text = words.length > 1 ? words[1] + (words.length > 2 ? " " + words[2] : "") : "";
        switch (words[0]) {
            case "tap": phone.tap(id); break;
            case "row": phone.tapRow(text, false); break;
            case "hold": phone.tapRow(text, true); break;
            case "type": phone.type(id, words.length > 2 ? words[2] : ""); break;
            case "dial": phone.dial(Double.parseDouble(words[1])); break;
            case "tab": phone.tab(text); break;
            case "yes": phone.answer(true); break;
            case "no": phone.answer(false); break;
            case "back": phone.back(); break;
            case "wait": Phone.pause((long) (Double.parseDouble(words[1]) * 1000)); phone.step(); break;
            case "trek": trekEvent(words); Phone.pause(300); phone.step(); break;
            default: phone.step(); break;
        }
    }
}
