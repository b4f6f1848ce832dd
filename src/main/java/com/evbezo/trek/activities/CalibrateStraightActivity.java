/*
 * Shows a screen asking the user to place the trek straight, then opens CalibrateAlignActivity,
 * with no extras, when the next button is tapped.
 */
package com.evbezo.trek.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evbezo.trek.R;

/*
    Calibration - Straight position
    Requires user to place trek in a straight direction
 */
public class CalibrateStraightActivity extends BaseActivity {

    private static final String TAG = CalibrateStraightActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration1);
    }

    public void goNext(View v) {
        // No position is read or checked here before the move to the alignment step.
        Intent intent = new Intent(CalibrateStraightActivity.this, CalibrateAlignActivity.class);
        startActivity(intent);
    }


}
