/*
 * Shows the saved trek list, binds to BleService to scan for nearby treks, and connects to one
 * when the user taps it. A long press deletes the trek. onCreate binds the service. When the
 * binding arrives, checkStartMode registers this activity as both listener types and starts a scan
 * that a 500 ms timer stops again. Each bleTrekDiscovered callback reloads the id-to-availability
 * map so the rows can show a connectivity icon. A StatusFragment in frame_status reports Bluetooth
 * off or a pending connection. bleConnectionState or otaConnectionState then moves on to the next
 * screen. The application object holds the session state (connected trek, demo flag) that later
 * screens read.
 */
package com.evbezo.trek.activities;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.ble.BleService;
import com.evbezo.trek.ble.BleServiceListener;
import com.evbezo.trek.ble.BleTrekDevice;
import com.evbezo.trek.ble.OtaServiceListener;
import com.evbezo.trek.ble.OtaTrekDevice;
import com.evbezo.trek.entities.DeviceInfo;
import com.evbezo.trek.entities.DeviceState;
import com.evbezo.trek.entities.Heartbeat;
import com.evbezo.trek.entities.LedOnOff;
import com.evbezo.trek.entities.NightMode;
import com.evbezo.trek.entities.Trek;
import com.evbezo.trek.entities.TrekButton;
import com.evbezo.trek.enumerations.StatusType;
import com.evbezo.trek.enumerations.TutorialType;
import com.evbezo.trek.fragments.StatusFragment;
import com.evbezo.trek.fragments.TutorialFragment;
import com.evbezo.trek.repositories.TreksRepository;
import com.evbezo.trek.repositories.TutorialRepository;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SelectDeviceActivity extends AppCompatActivity implements BleServiceListener, OtaServiceListener {

    /**
     * Log tag; LogMessage adds an "=>" prefix to every message written under it.
     */
    private static final String TAG = SelectDeviceActivity.class.getSimpleName();
    /**
     * Used as the request code for the location permission request, and matched again in
     * onRequestPermissionsResult.
     */
    private static final int RC_ENABLE_BT = 9000;

    private ListView trekListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The same list instance the adapter wraps; onStart refills it in place rather than replacing
     * it, so the adapter keeps showing it.
     */
    private List<Trek> treks;
    private TrekListAdapter trekListAdapter;
    private BleService bleService;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; onDestroy unbinds only while
     * it is true.
     */
    private boolean serviceBound = false;
    /**
     * Position of the last tapped non-demo trek, read back in bleConnectionState to record which
     * trek connected.
     */
    private int selectedTrekIndex;
    private StatusFragment statusFragment;
    private TutorialFragment tutorialFragment;

    /**
     * Trek id to availability as reported by the service; null until the first fetch, and while
     * null every row hides its icon.
     */
    private Map<String, Boolean> trekListWithAvailability;

    private void LogMessage(String message){
        Log.d(TAG, "=>" + message);
    }

    private class TrekListAdapter extends ArrayAdapter<Trek> {
        private final Context context;
        private final List<Trek> treks;

        TrekListAdapter(Context context, List<Trek> treks) {
            // The resource id is -1 because getView inflates trek_list_item itself, so the
            // adapter's default layout is never used.
            super(context, -1, treks);
            this.context = context;
            this.treks = treks;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.trek_list_item, parent, false);
            TextView textView = rowView.findViewById(R.id.name_trek);
            ImageView connectedView = rowView.findViewById(R.id.trek_connectivity);
            textView.setText(treks.get(position).getTrekName());
            // The demo entry never shows a connectivity icon, whatever the scan reports.
            if (treks.get(position).getTrekId().equals("DEMO_TREK_ID")) {
                connectedView.setVisibility(View.INVISIBLE);
            } else {
                if (trekListWithAvailability != null) {
                    // The icon shows only when the map has exactly one entry per listed trek and
                    // this trek's entry is true. With 3 treks and a map of 2 entries, every row
                    // hides its icon.
                    if (trekListWithAvailability.size() == treks.size() && trekListWithAvailability.get(treks.get(position).getTrekId())) {
                        connectedView.setVisibility(View.VISIBLE);
                    }
                    else {
                        connectedView.setVisibility(View.INVISIBLE);
                    }
                }
                else {
                    connectedView.setVisibility(View.INVISIBLE);
                }
            }

            return rowView;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogMessage("onCreate called.");

        setContentView(R.layout.activity_select_device);

        ((TextView)findViewById(R.id.app_version)).setText(TrekApplication.getAppVersion(this));
        treks = TreksRepository.getTrekList();
        trekListView = findViewById(R.id.list_trek);
        trekListAdapter = new TrekListAdapter(this, treks);
        trekListView.setLongClickable(true);
        trekListView.setAdapter(trekListAdapter);
        trekListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                LogMessage("Trek list clicked: short");
                Trek trek = (Trek)trekListView.getAdapter().getItem(i);
                // The demo trek opens SelectOptionActivity directly, with no Bluetooth connection,
                // and sets the demo flag and connected trek on the application.
                if (trek.getTrekId().equals("DEMO_TREK_ID")) {
                    Intent intent = new Intent(SelectDeviceActivity.this, SelectOptionActivity.class);
                    startActivity(intent);
                    ((TrekApplication)getApplication()).setDemo(true);
                    ((TrekApplication)getApplication()).setConnectedTrek(trek);
                }
                else {
                    // Stored before connecting, because the connection result arrives later
                    // through bleConnectionState, which needs the index.
                    selectedTrekIndex = i;
                    connectToTrek(trek);
                }
            }
        });

        trekListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                final Trek trek = (Trek)trekListView.getAdapter().getItem(position);
                LogMessage("Long button clicked for " + trek.getTrekName());

                AlertDialog alertDialog = new AlertDialog.Builder(SelectDeviceActivity.this)
                        .setTitle(R.string.delete_trek)
                        .setMessage(String.format(getResources().getString(R.string.delete_trek_desc), trek.getTrekName()))
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Deletes from the repository first, then from the adapter. The
                                // adapter removes it from the shared treks list, so both stay
                                // aligned.
                                TreksRepository.deleteTrekFromTrekList(trekListAdapter.getItem(position));
                                trekListAdapter.remove(trekListAdapter.getItem(position));
                                trekListAdapter.notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).create();
                alertDialog.show();
                return true;
            }
        });


        swipeRefreshLayout = findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                LogMessage("Swipe refresh layout refresh listener responded.");
                LogMessage("Inside swipe refresh layout: main thread " + (Looper.myLooper() == Looper.getMainLooper() ? "is" : "is not") + " running");
                // The timer is started first so the spinner and the scan stop 500 ms after this
                // refresh. The map read right after restarting shows what the service holds now;
                // later finds arrive through bleTrekDiscovered.
                startScanTimer(bleService);
                bleService.restartScan();
                trekListWithAvailability = bleService.getTrekListWithAvailability();
                trekListAdapter.notifyDataSetChanged();
            }
        });

        // Connect to Service
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Assigned before checkStartMode, which does nothing while bleService is null.
                // This call covers the first resume, which may run before the binding exists.
                bleService = ((BleService.BleServiceBinder)iBinder).getService();
                LogMessage("Phone's bluetooth is " + (bleService.isBluetoothEnabled() ? "enabled." : "disabled."));
                serviceBound = true;

                // Check Bluetooth service
                checkStartMode();

                // Check operating system location permissions
                if (ActivityCompat.checkSelfPermission(SelectDeviceActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Fine location is requested here because scanning for nearby devices needs
                    // it; a denial is handled in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(SelectDeviceActivity.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION },
                            RC_ENABLE_BT);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
                bleService = null;
            }
        };

        Intent intent = new Intent(this, BleService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the binding is released in
        // onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered in onCreate and unregistered in onDestroy, so the receiver also reacts while
        // the activity is in the background.
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");
        ((TrekApplication)getApplication()).setDisconnectIntentional(false);
        ((TrekApplication)getApplication()).setConnectedTrek(null);
        ((TrekApplication)getApplication()).setDemo(false);
        ((TrekApplication)getApplication()).setIgnoreFirmwareUpdate(false);
        // Reloads from the repository so treks added on other screens appear; clearing in place
        // keeps the adapter bound to the same list.
        treks.clear();
        treks.addAll(TreksRepository.getTrekList());
        trekListAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
        // Re-registers this activity as the listener and restarts the scan on every resume.
        checkStartMode();
        setupTutorialFragment();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogMessage("onPause called.");
        // Null while the service is not yet bound, so the scan is stopped only when a service
        // exists.
        if (bleService != null) {
            bleService.stopScan();
        }

        // Both fragments are dropped on pause; onResume re-adds the tutorial if it is not
        // finished, and checkStartMode re-adds the status only when Bluetooth is off.
        if (tutorialFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(tutorialFragment);
            transaction.commit();
            tutorialFragment = null;
        }

        if (statusFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(statusFragment);
            transaction.commit();
            statusFragment = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");
        // Forces the list to redraw its rows.
        trekListView.invalidate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogMessage("onDestroy called.");
        // Unbinding is skipped when no binding was made, since unbindService fails for a
        // connection that was never bound.
        if (serviceBound) {
            if (bleService != null) {
                bleService.stopScan();
            }
            unbindService(serviceConnection);
        }
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case RC_ENABLE_BT:
                // Starts true, so an empty grantResults array, as when the request is interrupted,
                // counts as granted and shows no dialog.
                boolean granted = true;

                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }

                // If any permission was denied, the only button closes this activity.
                if (!granted) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SelectDeviceActivity.this)
                            .setTitle(R.string.ble_title)
                            .setMessage(R.string.ble_permission_message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    SelectDeviceActivity.this.finish();
                                }
                            }).create();
                    alertDialog.show();
                }

                break;
            default:
                break;
        }
    }

    private ServiceConnection serviceConnection;

    private void connectToTrek(Trek trek) {
        LogMessage("Trying to connect to " + trek.getTrekName());
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // SCAN_NAME status shows the trek's name while the service looks for it;
        // onStatusCancelClick or a successful connection removes it.
        statusFragment = StatusFragment.newInstanceWithExtra(StatusType.SCAN_NAME, trek.getTrekName());
        transaction.replace(R.id.frame_status, statusFragment);
        transaction.commit();
        findViewById(R.id.frame_status).setVisibility(View.VISIBLE);
        // Connects by trek id; the result comes back asynchronously through bleConnectionState.
        bleService.connectToPeripheralWithId(trek.getTrekId());
    }

    private void checkStartMode() {
        // Does nothing until the service is bound; onServiceConnected calls this again once it is.
        if (bleService != null) {
            LogMessage("Ble Service is not null");
            bleService.setBleServiceListener(this);
            bleService.setOtaServiceListener(this);
            // The result of activateBluetooth picks the branch: on true the scan starts and any
            // status is removed, on false the BLE_OFF status is put in frame_status.
            if (bleService.activateBluetooth()) {
                LogMessage("Phone's bluetooth activated");
                bleService.restartScan();
                startScanTimer(bleService);
                // Read right after restarting the scan, so it holds only what the service knows at
                // this moment.
                trekListWithAvailability = bleService.getTrekListWithAvailability();
                trekListAdapter.notifyDataSetChanged();

                // Remove the status message
                if (statusFragment != null) {
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.remove(statusFragment);
                    transaction.commit();
                    statusFragment = null;
                }

                findViewById(R.id.frame_status).setVisibility(View.INVISIBLE);
            }
            else {
                LogMessage("Phone's bluetooth not activated");
                // Show the status message
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                statusFragment = StatusFragment.newInstance(StatusType.BLE_OFF);
                transaction.replace(R.id.frame_status, statusFragment);
                transaction.commit();
            }
        }
    }

    // --- Bluetooth Broadcast Methods

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogMessage("Broadcast receiver");
            final String action = intent.getAction();

            // Guards the equals call below against an intent without an action.
            if (action == null) {
                LogMessage("Couldn't read action");
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // These cases only log; the UI decision follows below.
                switch(state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogMessage("Bluetooth off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogMessage("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogMessage("Bluetooth on");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        LogMessage("Turning Bluetooth on...");
                        break;
                }

                // Only STATE_ON hides the status. Every other state, including TURNING_ON and the
                // ERROR default, shows BLE_OFF. This receiver does not restart the scan.
                if (state == BluetoothAdapter.STATE_ON) {
                    LogMessage("Remove the status message");
                    if (statusFragment != null) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.remove(statusFragment);
                        transaction.commit();
                        statusFragment = null;
                    }

                    findViewById(R.id.frame_status).setVisibility(View.INVISIBLE);
                }
                else {
                    LogMessage("Show the status message");
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    statusFragment = StatusFragment.newInstance(StatusType.BLE_OFF);
                    transaction.replace(R.id.frame_status, statusFragment);
                    transaction.commit();

                    findViewById(R.id.frame_status).setVisibility(View.VISIBLE);
                }
            }
        }
    };

    private void startScanTimer(final BleService bleService) {
        // A new Timer for each call. The task runs on the timer's thread, so it posts its UI work
        // back to the main thread.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the pull-to-refresh spinner and ends the scan. A scan therefore
                        // lasts about 500 ms from each call to this method.
                        swipeRefreshLayout.setRefreshing(false);
                        bleService.stopScan();
                    }
                });
            }
        };

        // Delay in milliseconds; the task runs once.
        timer.schedule(timerTask, 500);
    }

    private void setupTutorialFragment() {
        // Checked on each resume. Once the tutorial is marked finished, only the overlay is hidden
        // and no fragment is created.
        if (!TutorialRepository.isConnectTutorialDone()) {
            tutorialFragment = TutorialFragment.newInstance(TutorialType.CONNECT);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frame_tutorial_connect, tutorialFragment);
            transaction.commit();
        }
        else {
            findViewById(R.id.overlay_tutorial_connect).setVisibility(View.INVISIBLE);
        }
    }

    // --- UI Interaction Methods

    public void onTutorialButtonClick(View view) {
        // Records completion in the repository, so later resumes skip the tutorial through
        // setupTutorialFragment.
        TutorialRepository.finishConnectTutorial();

        if (tutorialFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(tutorialFragment);
            transaction.commit();
            tutorialFragment = null;
        }

        findViewById(R.id.overlay_tutorial_connect).setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the status and drops the connection started by connectToTrek, so a slow connection
     * attempt can be abandoned.
     */
    public void onStatusCancelClick(View view) {
        if (statusFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(statusFragment);
            transaction.commit();
            statusFragment = null;
        }

        findViewById(R.id.frame_status).setVisibility(View.INVISIBLE);
        bleService.disconnectPeripheral();
    }

    public void scanDevice(View view) {
        // ScanDeviceActivity opens only when the service is bound and Bluetooth activation
        // succeeds; otherwise the tap does nothing.
        if (bleService != null && bleService.activateBluetooth()) {
            Intent intent = new Intent(this, ScanDeviceActivity.class);
            startActivity(intent);
        }
    }

    public void scanTota(View view) {
        // Only logs; no scan is started.
        LogMessage("Scan Tota");
    }

    //-- Trek Ble Service Methods

    @Override
    public void bleTrekDiscovered(String trekId) {
        LogMessage(trekId + " available!! Update the UI");
        // Each discovery re-reads the whole map and redraws every row, so icons follow the
        // service's current view.
        trekListWithAvailability = bleService.getTrekListWithAvailability();
        trekListAdapter.notifyDataSetChanged();
    }

    @Override
    public void bleConnectionState(BleTrekDevice bleTrekDevice, boolean connected) {
        // A disconnected state is ignored on this screen.
        if (connected) {
            if (statusFragment != null) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(statusFragment);
                transaction.commit();
                statusFragment = null;
            }

            Intent intent = new Intent(this, SelectOptionActivity.class);
            // The connected trek is looked up by the stored selectedTrekIndex and set on the
            // application for the screens that follow.
            startActivity(intent);
            ((TrekApplication)getApplication()).setConnectedTrek(treks.get(selectedTrekIndex));
        }
    }

    /**
     * This screen reads and writes no device values, so these listener callbacks through
     * didWriteSimpleMode are left empty.
     */
    @Override
    public void onBatteryRead(BleTrekDevice bleTrekDevice, int battery) {

    }

    @Override
    public void onNightModeRead(BleTrekDevice bleTrekDevice, NightMode nightMode) {

    }

    @Override
    public void onLedOnOffRead(BleTrekDevice bleTrekDevice, LedOnOff ledOnOff) {

    }

    @Override
    public void onCalibrationRead(BleTrekDevice bleTrekDevice, int calibration) {

    }

    @Override
    public void onDeviceInfoRead(BleTrekDevice bleTrekDevice, DeviceInfo deviceInfo) {

    }

    @Override
    public void onButtonRead(BleTrekDevice bleTrekDevice, TrekButton trekButton) {

    }

    @Override
    public void onHeartbeatRead(BleTrekDevice bleTrekDevice, Heartbeat heartbeat) {

    }

    @Override
    public void onDeviceStateRead(BleTrekDevice bleTrekDevice, DeviceState deviceState) {
    }

    @Override
    public void onOverCurrentRead(BleTrekDevice bleTrekDevice, boolean overCurrent) {
    }

    @Override
    public void didWriteNightMode() {
    }

    @Override
    public void didWriteSimpleMode() {
    }

    // Ota Service Methods

    @Override
    public void otaConnectionState(OtaTrekDevice otaTrekDevice, boolean connected) {
        LogMessage("Ota connection state");
        // A connected update device opens UpdateProgressActivity; a disconnect is ignored here.
        if (connected) {
            Intent intent = new Intent(this, UpdateProgressActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Update progress and bootloader writes are not handled on this screen.
     */
    @Override
    public void otaUpdateHandler(boolean complete, int commandCode) {

    }

    @Override
    public void didWriteTrekBootloader() {
    }
}
