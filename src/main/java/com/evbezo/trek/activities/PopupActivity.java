/*
 * Shows a modal success or error message whose header, body, style and follow-up action all come
 * from the starting Intent. onStart reads popupType, popupNext, popupHeader and popupBody and
 * picks title, colors and image by type; onResume then wires the OK button from the nextPage read
 * in onStart, which the lifecycle runs first. Back presses are ignored, so OK is the only way out.
 */
package com.evbezo.trek.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.enumerations.PopupNextPage;
import com.evbezo.trek.enumerations.PopupType;

public class PopupActivity extends AppCompatActivity {

    private TextView titleLabel;
    private TextView headerLabel;
    private ImageView ivPopup;
    private TextView bodyLabel;
    private Button okayButton;

    /**
     * Set in onStart and read in onResume to choose what OK does.
     */
    private PopupNextPage nextPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        titleLabel = findViewById(R.id.title_label);
        headerLabel = findViewById(R.id.header_label);
        ivPopup = findViewById(R.id.iv_popup);
        bodyLabel = findViewById(R.id.body_label);
        okayButton = findViewById(R.id.okay_button);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // popupType and popupNext must be supplied: switching on a null enum throws
        // NullPointerException.
        PopupType popupType = (PopupType) getIntent().getSerializableExtra("popupType");
        nextPage = (PopupNextPage) getIntent().getSerializableExtra("popupNext");
        headerLabel.setText(getIntent().getStringExtra("popupHeader"));
        bodyLabel.setText(getIntent().getStringExtra("popupBody"));

        switch (popupType) {
            case SUCCESS:
                titleLabel.setText(getString(R.string.title_success));
                titleLabel.setBackgroundResource(R.color.dynoBlue);
                ivPopup.setBackgroundResource(R.drawable.dyno_chill);
                okayButton.setBackgroundResource(R.drawable.border_blue_lg);
                okayButton.setTextColor(ContextCompat.getColor(this, R.color.dynoBlue));
                break;
            case ERROR:
                titleLabel.setText(getString(R.string.title_error));
                titleLabel.setBackgroundResource(R.color.dynoOrange);
                ivPopup.setBackgroundResource(R.drawable.dyno_crying);
                okayButton.setBackgroundResource(R.drawable.border_orange_lg);
                okayButton.setTextColor(ContextCompat.getColor(this, R.color.dynoOrange));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        switch(nextPage) {
            case CURRENT_PAGE:
                // CURRENT_PAGE just closes the popup, returning to the screen beneath it.
                okayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
                break;
            case HOME:
                okayButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PopupActivity.this, SelectDeviceActivity.class);
                        // CLEAR_TOP removes activities stacked above an existing
                        // SelectDeviceActivity in the task, returning the user to that screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is disabled on this screen.
    }
}
