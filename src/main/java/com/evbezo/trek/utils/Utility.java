/*
 * Shared numeric limits and helpers: run speed and distance bounds, interval and shutter time
 * choices, and battery handling. calculateBatteryLevel rescales a raw battery reading onto 0 to
 * 100, and setBatteryImage then picks a drawable from that scaled value, so the two are meant to
 * be called in that order. The length conversions truncate to whole centimeters.
 */
package com.evbezo.trek.utils;

import android.widget.ImageView;

import com.evbezo.trek.R;
import com.evbezo.trek.enumerations.BatteryType;

public class Utility {

    public static final int TREK_LENGTH = 4;
    // run-type/mode defined limits.
    public static final int MINIMUM_SPEED = 6;
    public static final int MAXIMUM_SPEED = 30;
    /**
     * The distance bounds and step are multiples of 4: the minimum is 120, the maximum 1200 and
     * the step 60.
     */
    public static final int MINIMUM_DISTANCE = 4 * 30;
    public static final int MAXIMUM_DISTANCE = 4 * 30 * 10;
    public static final int DISTANCE_STEP = 4 * 15;

    //Advanced interval times
    public static final int[] ADVANCED_INTERVAL_TIMES = {2, 5, 10, 30, 60};
    public static final int[] NIGHT_INTERVAL_TIMES = {4, 5, 10, 15, 20, 30, 60};
    public static final int[] SHUTTER_TIMES = {2, 5, 10, 15, 20, 30};


    // Battery Value Configs
    private static final float MIN_BATTERY = 5.0f;
    private static final float MAX_BATTERY = 95.0f;

    private static final float WARNING_BATTERY = 10.0f; // in percent.
    /**
     * Moves the 10 percent warning onto the rescaled range: 100 * (10 - 5) / (95 - 5) is about
     * 5.55, truncated to 5.
     */
    private static final int ADJUSTED_WARNING_BATTERY = (int) (100 * (WARNING_BATTERY - MIN_BATTERY) / (MAX_BATTERY - MIN_BATTERY));

    /**
     * With the warning at 5, this tier is 20, which lines the tiers up at 20, 40, 60 and 80.
     */
    private static final int BATTERY_TIER_1 = ADJUSTED_WARNING_BATTERY + 15;
    private static final int BATTERY_TIER_2 = 40;
    private static final int BATTERY_TIER_3 = 60;
    private static final int BATTERY_TIER_4 = 80;
    private static final int BATTERY_TIER_SCALE = 20;

    /**
     * Exactly 0 and values of 100 or more return BatteryType values instead of a level. Readings
     * from 5 to 95 map linearly onto 0 to 100. For example, 50 gives 45 / 90 * 100 = 50, 97 gives
     * 102 and is clamped to 100, and 5 or any negative reading gives 0 or less, which returns the
     * LOW value.
     */
    public static int calculateBatteryLevel(int batLevel) {
        if (batLevel == 0) {
            return BatteryType.CRITICAL.getValue();
        }
        if (batLevel >= 100) {
            return BatteryType.READING.getValue();
        }

        int result = (int) ((batLevel - MIN_BATTERY) / (MAX_BATTERY - MIN_BATTERY) * 100);

        if (result > 100) {
            result = 100;
        } else if (result <= 0) {
            return BatteryType.LOW.getValue();
        }

        return result;
    }

    public static void setBatteryImage(int batLevel, ImageView batteryImageView) {

        // READING is checked first, so its value is never sorted into a level tier.
        if (batLevel == BatteryType.READING.getValue()) {
            batteryImageView.setImageResource(R.drawable.battery_question);
        } else if (batLevel < ADJUSTED_WARNING_BATTERY) {
            batteryImageView.setImageResource(R.drawable.battery_warning);
        } else if (batLevel < BATTERY_TIER_1) {
            batteryImageView.setImageResource(R.drawable.battery_20);
        } else if (batLevel < BATTERY_TIER_2) {
            batteryImageView.setImageResource(R.drawable.battery_40);
        } else if (batLevel < BATTERY_TIER_3) {
            batteryImageView.setImageResource(R.drawable.battery_60);
        } else if (batLevel < BATTERY_TIER_4) {
            batteryImageView.setImageResource(R.drawable.battery_80);
        } else {
            batteryImageView.setImageResource(R.drawable.battery_100);
        }
    }

    //Feet to centimeters, truncated to whole centimeters.
    public static int convertFtToCm(float ft) {
        float inches = 12;
        // Multiplying by 2.54, a double literal, widens the product to double before truncation,
        // so 1 ft gives 30.48 and then 30.
        return (int) (ft * inches * 2.54);
    }

    public static int convertInToCm(float inches) {
        // Truncates toward zero, so 10 inches gives 25.4 and then 25.
        return (int) (inches * 2.54);
    }
}
