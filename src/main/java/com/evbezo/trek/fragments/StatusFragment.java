package com.evbezo.trek.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.enumerations.StatusType;

import pl.droidsonroids.gif.GifImageView;

/**
 *
 * A simple status fragment class used to show the messages.
 */
public class StatusFragment extends Fragment {
    // Name of the class, used as the log tag:
    private static final String TAG = "StatusFragment";

    /* Fragment properties: */
    private StatusType statusType;  // specifies what kind of message to show
    /**
     * This stays "" until onResume replaces it with the bundle value. A fragment made by
     * newInstance has no "extraInfo" key, so the value becomes null.
     */
    private String extraInfo; //this holds the info to be used when constructing the message

    // Default class constructor:
    public StatusFragment() {
        // Initialize properties:
        statusType = null;
        extraInfo = "";
    }

    //Print a debugging message to the Android Logcat
    private void LogMessage(String message) {
        // The leading newline puts each message on its own Logcat line.
        Log.d(TAG, "=>\n" + message);
    }

    /**
     *
     * Instantiates a new fragment based on the arguments passed to it.
     * @param status StatusType
     * @return StatusFragment
     */
    public static StatusFragment newInstance(StatusType status) {
        /* Initialize an instance of the object: */
        StatusFragment status_fragment = new StatusFragment();
        /* Initialize a bundle object: */
        Bundle arguments = new Bundle();
        /* Apply the arguments to the bundle: */
        arguments.putSerializable("statusContent", status);
        /* Add the arguments to the status_fragment instance: */
        status_fragment.setArguments(arguments);

        /* return the created fragment instance: */
        return status_fragment;
    }

    /**
     *
     * Instantiates a new fragment based on the arguments passed to it and the extra information.
     * @param status StatusType
     * @param extra String
     * @return StatusFragment
     */
    public static StatusFragment newInstanceWithExtra(StatusType status, String extra) {
        /* Initialize an instance of the object: */
        StatusFragment status_fragment = new StatusFragment();
        /* Initialize a bundle object: */
        Bundle arguments = new Bundle();
        /* Apply the arguments to the bundle: */
        arguments.putSerializable("statusContent", status);
        // SCAN_FOUND and SCAN_NAME format this string into their text. The key must match the one
        // read in onResume.
        arguments.putString("extraInfo", extra);
        /* Add the arguments to the status_fragment instance: */
        status_fragment.setArguments(arguments);

        /* return the created fragment instance: */
        return status_fragment;
    }


    /**
     *
     * The onCreate method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     *
     * Inflates the status layout.
     * @param savedInstanceState Bundle - Holds the data generated in the onSaveInstanceState
     *                                    event and makes it accessible to the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and return the layout for this fragment:
        return inflater.inflate(R.layout.fragment_status, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     *
     * This is the opposite of the onPause. The activity gets bought to the foreground.
     */
    @Override
    public void onResume() {
        /* Execute the original method functionality as well: */
        super.onResume();

        // Arguments are reread on each resume. show() runs only when they exist; otherwise the
        // inflated layout stays as it is.
        LogMessage("onResume called.");

        // Get the arguments from the bundle:
        Bundle arguments = getArguments();

        // Validate the arguments:
        if(arguments != null) {
            // Read the arguments:
            statusType = (StatusType) arguments.getSerializable("statusContent");
            // This is null when the fragment came from newInstance.
            extraInfo = arguments.getString("extraInfo");

            /* show/display the view: */
            show();
        }
    }

    /**
     *
     * Defines the visibility of certain elements and appends selected strings to the display.
     * Uses @{ID} values from fragment_status.xml
     */
    public void show() {
        // Validate the view has been correctly loaded and the passed in argument contains a valid type:
        if (getView() != null && statusType != null) {

            // FIND THE 3 available elements from the fragment_status.xml layout:
            TextView statusMsg = getView().findViewById(R.id.tv_status_msg);
            // Only BLE_OFF changes the animation and the button; every other status leaves them as
            // inflated. A status without a case below also leaves the message as inflated.
            GifImageView statusGif = getView().findViewById(R.id.gif_status);
            Button statusButton = getView().findViewById(R.id.btn_status);

            // Process the statusType variable:
            switch (statusType) {
                case BLE_OFF:
                    statusMsg.setText(R.string.status_ble_off);
                    // INVISIBLE keeps the space of the hidden views, so the message does not move.
                    statusGif.setVisibility(View.INVISIBLE);
                    statusButton.setVisibility(View.INVISIBLE);
                    break;
                case SCAN_ANY:
                    statusMsg.setText(R.string.status_scan_any);
                    break;
                case SCAN_FOUND:
                    // extraInfo fills the placeholder in the resource string. For a fragment made
                    // by newInstance it is null here.
                    statusMsg.setText(String.format(getResources().getString(R.string.status_scan_found), extraInfo));
                    break;
                case SCAN_NAME:
                    statusMsg.setText(String.format(getResources().getString(R.string.status_scan_name), extraInfo));
                    break;
                case OTA_CONNECT:
                    statusMsg.setText(R.string.status_ota_connect);
                    break;
            }
        }
    }
}
