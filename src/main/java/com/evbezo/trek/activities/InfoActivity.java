/*
 * Displays a title and body chosen by the InfoType passed in the "overlayInfo" intent extra, using
 * string resources for each type.
 */
package com.evbezo.trek.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.evbezo.trek.R;
import com.evbezo.trek.enumerations.InfoType;

public class InfoActivity extends AppCompatActivity {
    private InfoType infoType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        infoType = (InfoType) getIntent().getSerializableExtra("overlayInfo");
        show();
    }

    private void show() {
        TextView tvTitle = findViewById(R.id.tv_info_title);
        TextView tvBody = findViewById(R.id.tv_info_content);

        // RUN sets an empty title and only a runtime body; any type not listed leaves the layout's
        // own text unchanged.
        switch (infoType) {
            case TIME_LAPSE:
                tvTitle.setText(R.string.info_time_lapse_title);
                tvBody.setText(R.string.info_time_lapse_content);
                break;
            case SHUTTER:
                tvTitle.setText(R.string.info_shutter_title);
                tvBody.setText(R.string.info_shutter_content);
                break;
            case DISTANCE:
                tvTitle.setText(R.string.info_distance_title);
                tvBody.setText(R.string.info_distance);
                break;
            case RUN:
                tvTitle.setText("");
                tvBody.setText(R.string.info_runtime);
                break;
            case STEPS:
                tvTitle.setText(R.string.info_steps_title);
                tvBody.setText(R.string.info_steps_content);
                break;
        }
    }
}
