package com.evbezo.trek.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.activities.DeviceInfoActivity;

/**
 *
 * Header fragment shared by activities, so that they can easily maintain consistent
 * look and styling.
 */
public class HeaderFragment extends Fragment {
    // Name of the class, used as the log tag:
    private static final String TAG = "HeaderFragment";

    // Define properties for the class:
    private String header;              /* this is the header currently showing in the activity layout  */
    /**
     * Defaults to false, so the button stays hidden unless the arguments turn it on.
     */
    private boolean showSettingsIcon;   /* this shows the current status for the settings icon (on/off)  */

    // Default class constructor:
    public HeaderFragment() {
        //Required empty public constructor
        header = "";
    }

    //Print a debugging message to the Android Logcat
    private void LogMessage(String message) {
        // The leading newline puts each message on its own Logcat line.
        Log.d(TAG, "=>\n" + message);
    }

    /**
     *
     * Instantiates a new fragment based on the arguments passed to it.
     * @param header String - The name of the page (which will be displayed in the header box)
     * @param showSettingsIcon Boolean - Boolean variable to determine whether to show the settings button.
     * @return  HeaderFragment
     */
    public static HeaderFragment newInstance(String header, boolean showSettingsIcon) {
        /* Initialize a fragment instance: */
        HeaderFragment header_fragment = new HeaderFragment();
        /* Initialize a bundle: */
        Bundle arguments = new Bundle();
        /* Add arguments to the bundle: */
        arguments.putString("pageHeader", header);
        // These keys must match the ones read back in onResume. The platform keeps the arguments
        // when it recreates the fragment, but it does not keep the fields.
        arguments.putBoolean("pageShowSettings", showSettingsIcon);
        /* Add the bundle to the fragment instance: */
        header_fragment.setArguments(arguments);

        /* Return the initialized fragment: */
        return header_fragment;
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
     * Inflates the header layout and sets up the settings button.
     * @param savedInstanceState Bundle - Holds the data generated in the onSaveInstanceState
     *                                    event and makes it accessible to the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /* Inflate the layout for this fragment: */
        View view = inflater.inflate(R.layout.fragment_header, container, false);

        /* use "findViewById" to get the extended view of the resource: */
        Button settingsButton = view.findViewById(R.id.settings_button);
        /* If a valid activity of this fragment is found: */
        if(getActivity() != null) {
            /* Set up the listener on the settings button: */
            settingsButton.setOnClickListener(new View.OnClickListener() {
                // The listener is attached only if an activity was present when the view was
                // inflated. Otherwise the button does nothing.
                @Override
                public void onClick(View view) {
                    /* Create an intent to launch the DeviceInfoActivity: */
                    Intent deviceInfoIntent = new Intent(getActivity(), DeviceInfoActivity.class);
                    // The intent is built from the activity current at click time, not the one
                    // seen at inflation.
                    startActivity(deviceInfoIntent);
                }
            });
        }

        /* Return the configured view to the calling activity: */
        return view;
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

        /* get the arguments back from the bundle: */
        Bundle arguments = getArguments();

        // Validate the arguments:
        if(arguments != null) {

            /* get the arguments back from the bundle into the member params: */
            header = arguments.getString("pageHeader");
            // Arguments are reread on every resume and override any earlier values. When there are
            // none, the empty header and hidden button stay. show() runs either way.
            showSettingsIcon = arguments.getBoolean("pageShowSettings");
        }

        /* show/display the view: */
        show();
    }

    /**
     *
     * Defines the visibility of certain elements and appends selected strings to the display.
     * Uses @{ID} values from fragment_header.xml
     */
    public void show() {
        // Validate the view have been correctly loaded:
        if (getView() != null && getActivity()!=null) {
            // Update the header title:
            TextView headerTitle = getView().findViewById(R.id.title_page);
            // This is reached only while both the view and the activity exist. show() can be
            // called at any time and does nothing outside that window.
            headerTitle.setText(header);

            // Toggle between demo mode (blue) and normal mode:
            if (((TrekApplication) getActivity().getApplication()).isDemo()) {
                // If it is demo mode:
                getView().findViewById(R.id.ll_header_block).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.dynoDarkBlue));
                // The button tint follows the header block, so the button blends into the same
                // background in each mode.
                getView().findViewById(R.id.settings_button).setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), R.color.background_tint_dark_blue));
            } else {
                // If it is live mode:
                getView().findViewById(R.id.ll_header_block).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.pageBackground));
                // Live mode uses the page background for both. The button is later set INVISIBLE
                // rather than removed, so it keeps its space and the title does not shift.
                getView().findViewById(R.id.settings_button).setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), R.color.pageBackground));
            }

            // Verify if the settings button flag was previously set to true:
            if (showSettingsIcon) {
                /* If this option is set then show the settings button only: */
                getView().findViewById(R.id.settings_button).setVisibility(View.VISIBLE);
            } else {
                /* If it set to false, then hide the settings button: */
                getView().findViewById(R.id.settings_button).setVisibility(View.INVISIBLE);
            }
        }
    }
}
