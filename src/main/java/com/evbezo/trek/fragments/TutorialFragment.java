package com.evbezo.trek.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.enumerations.TutorialType;

/**
 *
 * A simple tutorial fragment class for user tutorial messages.
 */
public class TutorialFragment extends Fragment {
    // Name of the class, used as the log tag:
    private static final String TAG = "TutorialFragment";

    /* Fragment properties: */
    private TutorialType tutorialType;  // specifies what kind of message to show

    // Default class constructor:
    public TutorialFragment() {
        // Initialize properties:
        tutorialType = null;
    }

    //Print a debugging message to the Android Logcat
    private void LogMessage(String message) {
        // The leading newline puts each message on its own Logcat line.
        Log.d(TAG, "=>\n" + message);
    }

    /**
     *
     * Instantiates a new fragment based on the arguments passed to it.
     * @param type TutorialType
     * @return TutorialFragment
     */
    public static TutorialFragment newInstance(TutorialType type) {
        /* Initialize an instance of the object: */
        TutorialFragment tutorialFragment = new TutorialFragment();
        /* Initialize a bundle object: */
        Bundle arguments = new Bundle();
        /* Apply the arguments to the bundle: */
        arguments.putSerializable("tutorialContent", type);
        /* Add the arguments to the tutorialFragment instance: */
        tutorialFragment.setArguments(arguments);

        /* return the created fragment instance: */
        return tutorialFragment;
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
     * Inflates the tutorial layout.
     * @param savedInstanceState Bundle - Holds the data generated in the onSaveInstanceState
     *                                    event and makes it accessible to the layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate and return the layout for this fragment:
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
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

        // Arguments are reread on every resume. If none exist, tutorialType keeps its previous
        // value, and show() does nothing while that value is still null.
        LogMessage("onResume called.");

        // Get the arguments from the bundle:
        Bundle arguments = getArguments();

        // Validate the arguments:
        if(arguments != null) {
            // Read the arguments:
            tutorialType = (TutorialType) arguments.getSerializable("tutorialContent");
        }

        /* show/display the view: */
        show();
    }

    /**
     *
     * Defines the visibility of certain elements and appends selected strings to the display.
     * Uses @{ID} values from fragment_tutorial.xml
     */
    public void show() {
        // Validate the view has been correctly loaded and the passed in argument contains a valid type:
        if (getView() != null && tutorialType != null) {

            // FIND THE elements from the fragment_tutorial.xml layout:
            TextView tutorialMsg = getView().findViewById(R.id.tv_tutorial_msg);
            // Only OPTION_START changes the button container; every other type leaves it as
            // inflated.
            LinearLayout btnLl = getView().findViewById(R.id.ll_tutorial_btn_container);

            // Process the tutorialType variable:
            switch (tutorialType) {
                // Each case sets only the message. A type with no case here leaves the inflated
                // text.
                case CONNECT:
                    tutorialMsg.setText(R.string.tutorial_connect);
                    break;
                case NAME:
                    tutorialMsg.setText(R.string.tutorial_name);
                    break;
                case OPTION_GENERAL:
                    tutorialMsg.setText(R.string.tutorial_option_general);
                    break;
                case OPTION_LIVE:
                    tutorialMsg.setText(R.string.tutorial_option_live);
                    break;
                case OPTION_SIMPLE:
                    tutorialMsg.setText(R.string.tutorial_option_simple);
                    break;
                case OPTION_ADVANCED:
                    tutorialMsg.setText(R.string.tutorial_option_advanced);
                    break;
                case OPTION_NIGHT:
                    tutorialMsg.setText(R.string.tutorial_option_night);
                    break;
                case OPTION_START:
                    tutorialMsg.setText(R.string.tutorial_option_start);
                    // INVISIBLE keeps the container's space, so the message stays in place while
                    // the buttons cannot be tapped.
                    btnLl.setVisibility(View.INVISIBLE);
                    break;
                case LIVE:
                    tutorialMsg.setText(R.string.tutorial_live);
                    break;
                case SIMPLE_GENERAL:
                    tutorialMsg.setText(R.string.tutorial_simple_general);
                    break;
                case SIMPLE_DIRECTION:
                    tutorialMsg.setText(R.string.tutorial_simple_direction);
                    break;
                case SIMPLE_NEXT:
                    tutorialMsg.setText(R.string.tutorial_simple_next);
                    break;
                case RUN:
                    tutorialMsg.setText(R.string.tutorial_run);
                    break;
            }
        }
    }
}
