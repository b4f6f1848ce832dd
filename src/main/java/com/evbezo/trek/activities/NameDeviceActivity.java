/*
 * Lets the user name a newly found Trek whose id arrives in the launching intent's "trekId" extra.
 * Saving adds the named Trek to the stored list, makes it the application's connected Trek, opens
 * the option selection screen, and marks the naming tutorial as done. A one-time tutorial overlay
 * is added in onStart and removed in onPause until the user dismisses it.
 */
package com.evbezo.trek.activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.TrekApplication;
import com.evbezo.trek.entities.Trek;
import com.evbezo.trek.enumerations.TutorialType;
import com.evbezo.trek.fragments.TutorialFragment;
import com.evbezo.trek.repositories.TreksRepository;
import com.evbezo.trek.repositories.TutorialRepository;

public class NameDeviceActivity extends BaseActivity {

    private static final String TAG = NameDeviceActivity.class.getSimpleName();
    /**
     * Read from the intent in onCreate; when it is null, the name entry row is hidden, so
     * saveTrekName is not reachable through it.
     */
    private String trekId;
    private EditText etTrekName;
    private TutorialFragment tutorialFragment;

    private void LogMessage(String message) {
        Log.d(TAG, "=>\n" + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogMessage("onCreate called.");
        setContentView(R.layout.activity_name_device);
        TextView tvTrekId = findViewById(R.id.new_trek_id);
        etTrekName = findViewById(R.id.new_trek_name);

        trekId = getIntent().getStringExtra("trekId");
        if (trekId == null) {
            tvTrekId.setText("Oops! Didn't get the id. Please try again.");
            findViewById(R.id.ll_new_trek_name).setVisibility(View.INVISIBLE);
        } else {
            tvTrekId.setText("Device: " + trekId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogMessage("onStart called.");
        // The tutorial fragment is added in onStart but removed in onPause, so a resume without a
        // restart does not bring it back.
        setupTutorialFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogMessage("onResume called.");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogMessage("onPause called.");
        if (tutorialFragment != null) {
            LogMessage("tutorial fragment is not null. remove the tutorial fragment.");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(tutorialFragment);
            transaction.commit();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogMessage("onStop called.");
    }

    /**
     * An empty name does nothing, so no Trek is stored; otherwise the trek is saved and made
     * current before the next screen opens.
     */
    public void saveTrekName(View v) {
        if (!TextUtils.isEmpty(etTrekName.getText())) {
            Trek trek = new Trek(trekId, etTrekName.getText().toString());
            TreksRepository.addTrekToTrekList(trek);
            ((TrekApplication) getApplication()).setConnectedTrek(trek);
            startActivity(new Intent(NameDeviceActivity.this, SelectOptionActivity.class));
            // Saving a name also counts as finishing the naming tutorial, so the overlay will not
            // appear on later visits.
            TutorialRepository.finishNameTutorial();
        }
    }

    private void setupTutorialFragment() {
        if (!TutorialRepository.isNameTutorialDone()) {
            tutorialFragment = TutorialFragment.newInstance(TutorialType.NAME);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // This uses add rather than replace, and it relies on onPause having removed the
            // previous instance first.
            transaction.add(R.id.frame_tutorial_name, tutorialFragment);
            transaction.commit();
        } else {
            findViewById(R.id.overlay_tutorial_name).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Marks the tutorial done so setupTutorialFragment skips it next time, then removes the
     * fragment and hides its overlay.
     */
    public void onTutorialButtonClick(View v) {
        TutorialRepository.finishNameTutorial();
        if (tutorialFragment != null) {
            LogMessage("tutorial fragment is not null. remove the tutorial fragment.");
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(tutorialFragment);
            transaction.commit();
        }
        findViewById(R.id.overlay_tutorial_name).setVisibility(View.INVISIBLE);
    }
}
