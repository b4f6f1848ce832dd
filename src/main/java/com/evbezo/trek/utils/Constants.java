/*
 * Public string constants whose values are short camel-case key names, grouped by prefix into
 * popup, status, overlay, tutorial, completion, page, timer and run entries. The class has no
 * methods or state, so each key is only a fixed name for code elsewhere to share.
 */
package com.evbezo.trek.utils;

public class Constants {

    public static final String POPUP_TYPE = "popupType";
    public static final String POPUP_HEADER = "popupHeader";
    public static final String POPUP_NEXT = "popupNext";
    public static final String POPUP_BODY = "popupBody";
    public static final String STATUS_TYPE = "statusContent";
    public static final String STATUS_EXTRA = "extraInfo";
    public static final String INFO_TYPE = "overlayInfo";
    public static final String TUTORIAL_TYPE = "tutorialContent";
    public static final String DONE_HEADER = "doneHeader";
    public static final String DONE_BODY = "doneBody";
    public static final String PAGE_HEADER = "pageHeader";
    public static final String PAGE_SHOW = "pageShowSettings";
    /**
     * The timer and run keys share one namespace with the popup keys, so any new constant needs a
     * value distinct from every existing one.
     */
    public static final String TIMER_INTENT = "timerIntent";
    public static final String RUN_TOTAL_DURATION = "totalDuration";
    public static final String RUN_MODE = "mode";

    // Calibration type indicating direction of calibration to perform.
    public static final String CALIBRATE_DIRECTION = "calibrateDirection";

}
