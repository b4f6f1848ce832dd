/*
 * Shows the licenses screen by inflating its layout and then placing a HeaderFragment into the
 * page_header container of that layout.
 */
package com.evbezo.trek.activities;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.evbezo.trek.R;
import com.evbezo.trek.fragments.HeaderFragment;

public class LicenseActivity extends AppCompatActivity {

    private final static String TAG = "LicenseActivity";

    private void LogMessage(String message) {
        Log.d(TAG, "=>\n" + message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);
        // Runs after setContentView because the transaction targets a view id inside the inflated
        // layout.
        setupHeaderFragment();
    }

    private void setupHeaderFragment() {
        HeaderFragment headerFragment = HeaderFragment.newInstance("", false);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace removes any fragment already in the container, so recreating the activity does
        // not stack headers.
        transaction.replace(R.id.page_header, headerFragment);
        transaction.commit();
    }
}
