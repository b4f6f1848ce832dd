package com.evbezo.trek;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.evbezo.trek.ble.BleService;
import com.evbezo.trek.entities.Trek;

/**
 *
 * The application: holds the state shared by the screens and starts the BLE service.
 */
public class TrekApplication extends Application {
    private static final String TAG = TrekApplication.class.getSimpleName();

    // Version of the firmware image the app ships (res/raw).
    private static final short[] LATEST_FIRMWARE = {1, 5, 0};

    private static Context context;

    /* Class properties: */
    private boolean demo;
    private boolean disconnectIntentional;
    private boolean ignoreFirmwareUpdate;
    private Trek connectedTrek;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        startService(new Intent(this, BleService.class));
    }

    public static Context getContext() {
        return context;
    }

    /**
     *
     * Reads the version name of the app from its manifest.
     * @param context Context
     * @return String - the version name, or an empty string when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "App version not found.", ex);
            return "";
        }
    }

    /*
     * Getters and Setters
     */
    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public boolean isDisconnectIntentional() {
        return disconnectIntentional;
    }

    public void setDisconnectIntentional(boolean disconnectIntentional) {
        this.disconnectIntentional = disconnectIntentional;
    }

    public Trek getConnectedTrek() {
        return connectedTrek;
    }

    public void setConnectedTrek(Trek connectedTrek) {
        this.connectedTrek = connectedTrek;
    }

    public boolean isIgnoreFirmwareUpdate() {
        return ignoreFirmwareUpdate;
    }

    public void setIgnoreFirmwareUpdate(boolean ignoreFirmwareUpdate) {
        this.ignoreFirmwareUpdate = ignoreFirmwareUpdate;
    }

    public short[] getLatestFirmware() {
        return LATEST_FIRMWARE;
    }
}
