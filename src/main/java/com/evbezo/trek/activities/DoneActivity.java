/*
 * Shows a completion screen whose title, body and next destination come from the "doneHeader",
 * "doneBody" and "popupNext" intent extras. onStart reads the extras and starts a pulsing
 * animation on the done button. onCheckClicked then opens the chosen screen as the top of a
 * cleared stack.
 */
package com.evbezo.trek.activities;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.enumerations.PopupNextPage;

public class DoneActivity extends BaseActivity {
    private final static String TAG = "DoneActivity";

    private TextView titleLabel;
    private TextView bodyLabel;
    private Button doneButton;

    private PopupNextPage nextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_done);

        titleLabel = findViewById(R.id.title_label);
        bodyLabel = findViewById(R.id.body_label);
        doneButton = findViewById(R.id.done_button);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The button scales to 110% over 500 ms and back again, repeating for as long as the
        // animation runs.
        PropertyValuesHolder propX = PropertyValuesHolder.ofFloat("scaleX", 1.1f);
        PropertyValuesHolder propY = PropertyValuesHolder.ofFloat("scaleY", 1.1f);

        ObjectAnimator scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(doneButton, propX, propY);
        scaleAnimator.setDuration(500);
        scaleAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scaleAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scaleAnimator.start();

        titleLabel.setText(getIntent().getStringExtra("doneHeader"));
        bodyLabel.setText(getIntent().getStringExtra("doneBody"));
        // The extras are read in onStart, so nextPage must be set before onCheckClicked can use
        // it.
        nextPage = (PopupNextPage) getIntent().getSerializableExtra("popupNext");
    }

    public void onCheckClicked(View view) {
        Intent intent = null;

        // HOME and any unlisted value both go to device selection; only SELECT_OPTION goes to the
        // option screen.
        switch (nextPage) {
            case HOME:
                intent = new Intent(this, SelectDeviceActivity.class);
                break;
            case SELECT_OPTION:
                intent = new Intent(this, SelectOptionActivity.class);
                break;
            default:
                intent = new Intent(this, SelectDeviceActivity.class);
                break;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
