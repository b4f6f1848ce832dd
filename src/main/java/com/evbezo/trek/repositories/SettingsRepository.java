/*
 * Persists four mode settings objects and a metric-unit flag in the application's internal files
 * directory, one file per value, using Java object serialization. Each getter resolves its file
 * through TrekApplication.getContext(), deserializes one value and falls back to a hard-coded
 * default when the file is missing or unreadable, so callers always receive a value. Each setter
 * serializes the value, replacing the file's previous contents, and swallows any failure after
 * printing the stack trace. A getter and its setter share one file name constant and must use
 * matching stream calls: writeObject with readObject, writeBoolean with readBoolean.
 */
package com.evbezo.trek.repositories;

import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.entities.AdvancedMode;
import com.evbezo.trek.entities.LiveMode;
import com.evbezo.trek.entities.NightMode;
import com.evbezo.trek.entities.SimpleMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SettingsRepository {
    /**
     * File names are relative to getFilesDir(), and each names exactly one stored value, so
     * renaming a constant leaves values saved under the old name unread and the getter returns its
     * default.
     */
    private static final String LIVE_MODE_FILE = "live_mode";
    private static final String SIMPLE_MODE_FILE = "simple_mode";
    private static final String ADVANCED_MODE_FILE = "advanced_mode";
    private static final String NIGHT_MODE_FILE = "night_mode";
    private static final String UNIT_SETTING_FILE = "unit_setting";

    public static LiveMode getLiveMode() {
        try {
            File liveModeFile = new File(TrekApplication.getContext().getFilesDir(), LIVE_MODE_FILE);
            FileInputStream fileIn = new FileInputStream(liveModeFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            // A file holding another type makes this cast throw ClassCastException, which the
            // generic catch turns into the default. A file written from a null argument
            // deserializes to null, and that null is returned as is.
            LiveMode liveMode = (LiveMode) in.readObject();

            in.close();
            fileIn.close();

            return liveMode;
        } catch (FileNotFoundException ex) {
            // create a new mode
            return new LiveMode(60, 1);
        } catch (Exception ex) {
            // Any other failure, such as a corrupt stream or a serialized class that no longer
            // matches, is logged and gets the same default as a missing file. The bad file stays
            // on disk until the next setLiveMode call overwrites it.
            ex.printStackTrace();
            return new LiveMode(60, 1);
        }
    }

    public static void setLiveMode(LiveMode liveMode) {
        try {
            File liveModeFile = new File(TrekApplication.getContext().getFilesDir(), LIVE_MODE_FILE);
            // FileOutputStream without the append flag truncates the file, so each call replaces
            // the whole stored object rather than adding to it.
            FileOutputStream fileOut = new FileOutputStream(liveModeFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(liveMode);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            // The caller gets no signal that the value was not saved; the next get returns
            // whatever the file then holds, or the default.
            ex.printStackTrace();
        }
    }

    public static SimpleMode getSimpleMode() {
        try {
            File simpleModeFile = new File(TrekApplication.getContext().getFilesDir(), SIMPLE_MODE_FILE);
            FileInputStream fileIn = new FileInputStream(simpleModeFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            SimpleMode simpleMode = (SimpleMode) in.readObject();

            in.close();
            fileIn.close();

            return simpleMode;
        } catch (FileNotFoundException ex) {
            // Both branches build the same SimpleMode, so a missing file and an unreadable one
            // look identical to the caller. A changed default has to be edited in both places.
            return new SimpleMode(60, 200, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new SimpleMode(60, 200, 1);
        }
    }

    public static void setSimpleMode(SimpleMode simpleMode) {
        try {
            File simpleModeFile = new File(TrekApplication.getContext().getFilesDir(), SIMPLE_MODE_FILE);
            FileOutputStream fileOut = new FileOutputStream(simpleModeFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(simpleMode);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static AdvancedMode getAdvancedMode() {
        try {
            File advancedModeFile = new File(TrekApplication.getContext().getFilesDir(), ADVANCED_MODE_FILE);
            FileInputStream fileIn = new FileInputStream(advancedModeFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            AdvancedMode advancedMode = (AdvancedMode) in.readObject();

            in.close();
            fileIn.close();

            return advancedMode;
        } catch (FileNotFoundException ex) {
            // The same rule holds here: both AdvancedMode defaults must stay equal.
            return new AdvancedMode(4, 50, 600, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            return new AdvancedMode(4, 50, 600, 1);
        }
    }

    public static void setAdvancedMode(AdvancedMode advancedMode) {
        try {
            File advancedModeFile = new File(TrekApplication.getContext().getFilesDir(), ADVANCED_MODE_FILE);
            FileOutputStream fileOut = new FileOutputStream(advancedModeFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(advancedMode);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static NightMode getNightMode() {
        try {
            File nightModeFile = new File(TrekApplication.getContext().getFilesDir(), NIGHT_MODE_FILE);
            FileInputStream fileIn = new FileInputStream(nightModeFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            NightMode nightMode = (NightMode) in.readObject();

            in.close();
            fileIn.close();

            return nightMode;
        } catch (FileNotFoundException ex) {
            return new NightMode(20, 2, 50, 600, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Equal to the NightMode built just above; edit both together.
            return new NightMode(20, 2, 50, 600,  1);
        }
    }

    public static void setNightMode(NightMode nightMode) {
        try {
            File nightModeFile = new File(TrekApplication.getContext().getFilesDir(), NIGHT_MODE_FILE);
            FileOutputStream fileOut = new FileOutputStream(nightModeFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(nightMode);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isUnitMetric() {
        try {
            File unitFile = new File(TrekApplication.getContext().getFilesDir(), UNIT_SETTING_FILE);
            FileInputStream fileIn = new FileInputStream(unitFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            // Reads the single primitive that setIsUnitMetric writes with writeBoolean after the
            // stream header. A file holding anything shorter makes this throw, and the catch below
            // reports false.
            boolean metric = in.readBoolean();

            in.close();
            fileIn.close();

            return (metric);
        } catch (FileNotFoundException ex) {
            // With no saved choice, the units count as non-metric.
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void setIsUnitMetric(boolean metric) {
        try {
            File unitFile = new File(TrekApplication.getContext().getFilesDir(), UNIT_SETTING_FILE);
            FileOutputStream fileOut = new FileOutputStream(unitFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Written as a primitive rather than an object, so it must be read with readBoolean,
            // never readObject.
            out.writeBoolean(metric);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
