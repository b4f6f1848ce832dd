/*
 * Shows the contact page with a header fragment in its page_header container. It extends
 * AppCompatActivity, not BaseActivity, so it makes no BleService binding.
 */
package com.evbezo.trek.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.evbezo.trek.R;
import com.evbezo.trek.fragments.HeaderFragment;

public class ContactUsActivity extends AppCompatActivity {

    private static final String TAG = ContactUsActivity.class.getSimpleName();

    private void LogMessage(String message) {
        Log.d(TAG, "=>\n" + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_us);
        setupHeaderFragment();

    }


    private void setupHeaderFragment() {
        // The header is built with an empty string and false.
        HeaderFragment headerFragment = HeaderFragment.newInstance("", false);
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.page_header, headerFragment);
        // replace removes any fragment already in the container. The commit is applied later on
        // the main thread, not during onCreate.
        fragmentTransaction.commit();
    }


}
