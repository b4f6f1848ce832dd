/*
 * Records progress through several tutorials as small flag or stage files in the application's
 * internal files directory, one file per tutorial. Completion flags store a single boolean that
 * each finish method only ever sets to true, and this class offers no call that resets one. Staged
 * tutorials store an int that the caller replaces through the matching set method. Reads return
 * false or stage 0 when the file is missing or unreadable, so a fresh install or a damaged file
 * starts that tutorial over.
 */
package com.evbezo.trek.repositories;

import android.content.Context;

import com.evbezo.trek.TrekApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TutorialRepository {
    /**
     * Each constant names one file under getFilesDir(), shared by one reader and one writer; two
     * methods pointing at the same name would read each other's values.
     */
    private static final String RUN_FILE = "tutorial_run";
    private static final String CONNECT_FILE = "tutorial_connect";
    private static final String NAME_FILE = "tutorial_name";
    private static final String OPTION_FILE = "tutorial_option";
    private static final String LIVE_FILE = "tutorial_live";
    private static final String SIMPLE_FILE = "tutorial_simple";

    public static boolean isConnectTutorialDone() {
        try {
            File connectFile = new File(TrekApplication.getContext().getFilesDir(), CONNECT_FILE);
            FileInputStream fileIn = new FileInputStream(connectFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            // Reads the boolean that finishConnectTutorial writes after the ObjectOutputStream
            // header. If the file is empty or holds a different type, this throws and the catch
            // reports not done.
            boolean isDone = in.readBoolean();

            in.close();
            fileIn.close();

            return isDone;
        } catch (FileNotFoundException ex) {
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void finishConnectTutorial() {
        try {
            File connectFile = new File(TrekApplication.getContext().getFilesDir(), CONNECT_FILE);
            FileOutputStream fileOut = new FileOutputStream(connectFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Only true is ever written, so once this file exists the tutorial stays done until
            // the file is deleted.
            out.writeBoolean(true);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isNameTutorialDone() {
        try {
            File nameFile = new File(TrekApplication.getContext().getFilesDir(), NAME_FILE);
            FileInputStream fileIn = new FileInputStream(nameFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            boolean isDone = in.readBoolean();

            in.close();
            fileIn.close();

            return isDone;
        } catch (FileNotFoundException ex) {
            // A missing file means finishNameTutorial has not yet succeeded.
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void finishNameTutorial() {
        try {
            File nameFile = new File(TrekApplication.getContext().getFilesDir(), NAME_FILE);
            FileOutputStream fileOut = new FileOutputStream(nameFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Rewrites the whole file, so calling this again leaves the same single true value.
            out.writeBoolean(true);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int getOptionTutorialStage() {
        try {
            File optionFile = new File(TrekApplication.getContext().getFilesDir(), OPTION_FILE);
            FileInputStream fileIn = new FileInputStream(optionFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            // The stage is whatever int the caller last stored, with no bounds check here. For
            // example, a first run reads 0; after setOptionTutorialStage(2), the next read returns
            // 2.
            int stage = in.readInt();

            in.close();
            fileIn.close();

            return stage;
        } catch (FileNotFoundException ex) {
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static void setOptionTutorialStage(int stage) {
        try {
            File optionFile = new File(TrekApplication.getContext().getFilesDir(), OPTION_FILE);
            FileOutputStream fileOut = new FileOutputStream(optionFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Overwrites the previous stage rather than adding to it, so moving from stage 1 to
            // stage 2 means passing 2, not 1.
            out.writeInt(stage);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isLiveTutorialDone() {
        try {
            File liveFile = new File(TrekApplication.getContext().getFilesDir(), LIVE_FILE);
            FileInputStream fileIn = new FileInputStream(liveFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            // Same scheme as the other flags: true only after finishLiveTutorial has written its
            // file.
            boolean isDone = in.readBoolean();

            in.close();
            fileIn.close();

            return isDone;
        } catch (FileNotFoundException ex) {
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void finishLiveTutorial() {
        try {
            File liveFile = new File(TrekApplication.getContext().getFilesDir(), LIVE_FILE);
            FileOutputStream fileOut = new FileOutputStream(liveFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeBoolean(true);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static int getSimpleTutorialStage() {
        try {
            File simpleFile = new File(TrekApplication.getContext().getFilesDir(), SIMPLE_FILE);
            FileInputStream fileIn = new FileInputStream(simpleFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            // Missing or unreadable files yield stage 0, the same starting point as a first run.
            int stage = in.readInt();

            in.close();
            fileIn.close();

            return stage;
        } catch (FileNotFoundException ex) {
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    public static void setSimpleTutorialStage(int stage) {
        try {
            File simpleFile = new File(TrekApplication.getContext().getFilesDir(), SIMPLE_FILE);
            FileOutputStream fileOut = new FileOutputStream(simpleFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // As with the option stage, the value passed here replaces the stored one outright,
            // and a failed write leaves the earlier stage in place.
            out.writeInt(stage);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isRunTutorialDone(Context context) {
        try {
            // Unlike the other readers, this resolves the file from the passed context rather than
            // TrekApplication.getContext(), while finishRunTutorial writes through
            // TrekApplication. The two meet on the same file when both contexts report the same
            // files directory.
            File runFile = new File(context.getFilesDir(), RUN_FILE);
            FileInputStream fileIn = new FileInputStream(runFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            boolean isDone = in.readBoolean();

            in.close();
            fileIn.close();

            return isDone;
        } catch (FileNotFoundException ex) {
            return false;
        } catch (Exception ex) {
            // Read errors count as not done, the same result as a missing file.
            ex.printStackTrace();
            return false;
        }
    }

    public static void finishRunTutorial() {
        try {
            File runFile = new File(TrekApplication.getContext().getFilesDir(), RUN_FILE);
            FileOutputStream fileOut = new FileOutputStream(runFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Sets the flag that isRunTutorialDone reads back; it is never written as false.
            out.writeBoolean(true);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
