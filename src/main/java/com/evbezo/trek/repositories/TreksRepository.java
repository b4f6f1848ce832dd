/*
 * Keeps the trek list in one file of Java-serialized objects under the application's files
 * directory, and reads and rewrites the whole file on every call. Each operation reads the list,
 * either through getTrekList or with the same steps, changes it, and writes the full list back. A
 * read that finds no file first creates one holding a demo trek. Other failures are printed and
 * swallowed, so callers get an empty result or an unchanged file instead of an exception.
 */
package com.evbezo.trek.repositories;

import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.entities.Trek;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TreksRepository {

    /**
     * File name inside getFilesDir, shared by every read and write below so they all use the same
     * file.
     */
    private static final String TREK_FILE = "treks";

    public static List<Trek> getTrekList() {
        try {
            File trekFile = new File(TrekApplication.getContext().getFilesDir(), TREK_FILE);
            FileInputStream fileIn = new FileInputStream(trekFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            // Unchecked cast: the file holds whatever list the methods here last passed to
            // writeObject.
            List<Trek> treks = (List<Trek>) in.readObject();
            // Copies into an ArrayList so callers get a list they can change;
            // deleteTrekFromTrekList removes from it before writing it back.
            List<Trek> copy = new ArrayList<Trek>();
            for (int i = 0; i < treks.size(); i++) {
                copy.add(treks.get(i));
            }

            in.close();
            fileIn.close();

            return copy;
        } catch (FileNotFoundException ex) {
            // No file yet: addTrekToTrekList creates it holding only the demo trek, and the
            // recursive call then reads that new file.
            Trek newTrek = new Trek("DEMO_TREK_ID", "Demo Trek");
            addTrekToTrekList(newTrek);
            return getTrekList();
        } catch (Exception ex) {
            ex.printStackTrace();
            return new ArrayList<Trek>();
        }
    }

    public static HashMap<String, Boolean> trekListWithAvailability() {
        try {
            List<Trek> treks = getTrekList();
            HashMap<String, Boolean> availabilityTreks = new HashMap<>();
            for (Trek trek : treks) {
                // Every trek starts as unavailable; treks with the same id end up as one key.
                availabilityTreks.put(trek.getTrekId(), false);
            }
            return availabilityTreks;
        } catch (Exception ex) {
            ex.printStackTrace();
            return new HashMap<>();
        }
    }

    public static void addTrekToTrekList(Trek trek) {
        try {
            File trekFile = new File(TrekApplication.getContext().getFilesDir(), TREK_FILE);
            FileInputStream fileIn = new FileInputStream(trekFile);
            ObjectInputStream in = new ObjectInputStream(fileIn);

            List<Trek> treks = (List<Trek>) in.readObject();
            List<Trek> copy = new ArrayList<Trek>();
            for (int i = 0; i < treks.size(); i++) {
                copy.add(treks.get(i));
            }

            in.close();
            fileIn.close();

            // Appended without checking ids, so adding an id twice stores two entries; isNewTrek
            // can be checked first.
            copy.add(trek);

            FileOutputStream fileOut = new FileOutputStream(trekFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(copy);
            out.close();
            fileOut.close();
        } catch (FileNotFoundException ex) {
            // Missing file: builds a fresh list with the demo trek first, then the given trek
            // unless it has the demo id. Adding T1 writes [DEMO_TREK_ID, T1], while adding the
            // demo trek writes it only once.
            try {
                File trekFile = new File(TrekApplication.getContext().getFilesDir(), TREK_FILE);
                FileOutputStream fileOut = new FileOutputStream(trekFile);
                ObjectOutputStream out = new ObjectOutputStream(fileOut);
                List<Trek> copy = new ArrayList<Trek>();
                Trek demoTrek = new Trek("DEMO_TREK_ID", "Demo Trek");
                copy.add(demoTrek);
                if (!trek.getTrekId().equals(demoTrek.getTrekId())) {
                    copy.add(trek);
                }
                out.writeObject(copy);
                out.close();
                fileOut.close();
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void deleteTrekFromTrekList(Trek trek) {
        try {
            List<Trek> treks = getTrekList();
            boolean found = false;
            for (Trek currentTrek : treks) {
                if (currentTrek.getTrekId().equals(trek.getTrekId())) {
                    // Removing during a for-each loop works only because the loop stops right
                    // after; going on would throw ConcurrentModificationException.
                    treks.remove(currentTrek);
                    found = true;
                    break;
                }
            }
            // Not in the list, or the list could not be read: leave the file as it is
            if (!found) {
                return;
            }
            File trekFile = new File(TrekApplication.getContext().getFilesDir(), TREK_FILE);
            // FileOutputStream truncates the file, so the list written next replaces all stored
            // treks.
            FileOutputStream fileOut = new FileOutputStream(trekFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(treks);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void editTrekName(Trek trek) {
        try {
            List<Trek> treks = getTrekList();
            boolean found = false;
            for (Trek currentTrek : treks) {
                if (currentTrek.getTrekId().equals(trek.getTrekId())) {
                    // Renames the object inside the loaded list, which the write below saves; only
                    // the first trek with a matching id is changed.
                    currentTrek.setTrekName(trek.getTrekName());
                    found = true;
                    break;
                }
            }
            // Not in the list, or the list could not be read: leave the file as it is
            if (!found) {
                return;
            }
            File trekFile = new File(TrekApplication.getContext().getFilesDir(), TREK_FILE);
            FileOutputStream fileOut = new FileOutputStream(trekFile);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(treks);
            out.close();
            fileOut.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the file, so on a first run this also creates the demo trek. Returns true only when no
     * stored trek has this id.
     */
    public static boolean isNewTrek(String trekId) {
        for (Trek trek : getTrekList()) {
            if (trek.getTrekId().equals(trekId)) {
                return false;
            }
        }
        return true;
    }

}
