package com.evbezo.trek.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evbezo.trek.R;

/*
    Calibration - Align position
    Requires user to align trek with the start of the rail
 */
public class CalibrateAlignActivity extends BaseActivity {

    private static final String TAG = CalibrateAlignActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_align);
    }

    public void goNext(View v) {
        Intent intent = new Intent(CalibrateAlignActivity.this, CalibrateDirectionActivity.class);
        startActivity(intent);
    }
}
