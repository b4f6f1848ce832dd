/*
 * Lets the user pick a left or right trek direction before the calibration start screen. The
 * choice is one boolean that defaults to right. onStart repaints both direction buttons from it,
 * each button handler sets or toggles it and repaints, and goNext passes it on to
 * CalibrateStartActivity as an intent extra.
 */
package com.evbezo.trek.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.evbezo.trek.R;

/*
    Calibration - direction choice
    Enable the user to choose the direction of trek
 */
public class CalibrateDirectionActivity extends BaseActivity {

    private static final String TAG = CalibrateDirectionActivity.class.getSimpleName();

    /**
     * True means right; if the user never taps a button, goNext still sends true.
     */
    private boolean goRight = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_direction);

    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "Calibrate direction activity");

        updateDirectionUI();

    }

    private void updateDirectionUI() {
        // Exactly one of the two buttons gets its orange drawable and the other its blank one, so
        // the highlight always shows the current choice.
        findViewById(R.id.btn_direction_right).setBackgroundResource(goRight ? R.drawable.right_orange_light : R.drawable.right_blank_light);
        findViewById(R.id.btn_direction_left).setBackgroundResource(goRight ? R.drawable.left_blank_light : R.drawable.left_orange_light);
    }

    public void switchDirection(View v) {

        switch (v.getId()) {
            case R.id.btn_direction_icon:
                // The central icon flips the current value, so right becomes left, while the side
                // buttons set it outright whatever it was.
                goRight = !goRight;
                updateDirectionUI();
                break;
            case R.id.btn_direction_left:
                goRight = false;
                updateDirectionUI();
                break;
            case R.id.btn_direction_right:
                goRight = true;
                updateDirectionUI();
                break;
        }

    }

    public void goNext(View v) {

        Intent intent = new Intent(CalibrateDirectionActivity.this, CalibrateStartActivity.class);
        // Sent as a boolean under the key "calibrateDirection".
        intent.putExtra("calibrateDirection", goRight);
        startActivity(intent);
    }
}
