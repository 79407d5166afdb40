package com.pririto.noiseremover.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/** The editor's screen orientation, portrait or landscape, kept across launches. */
public final class Orient {

    private static final String PREFS = "editor";
    private static final String KEY = "landscape";

    private Orient() {}

    /** Applies the saved orientation; call before setContentView. */
    public static void apply(Activity activity) {
        boolean landscape = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getBoolean(KEY, false);
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Switches to the other orientation and remembers it. */
    public static void toggle(Activity activity) {
        boolean landscape = !activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).getBoolean(KEY, false);
        activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE).edit().putBoolean(KEY, landscape).apply();
        apply(activity);
    }
}
