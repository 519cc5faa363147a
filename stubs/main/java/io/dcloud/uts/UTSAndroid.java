/*
 * Stand-in for the script-bridge host's Android access point (the host is served by no registry):
 * it returns the application context and the current activity that the host gives it.
 */
package io.dcloud.uts;

import android.app.Activity;
import android.content.Context;

public final class UTSAndroid {
    private static Context appContext;
    private static Activity uniActivity;

    private UTSAndroid() {
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Activity getUniActivity() {
        return uniActivity;
    }

    /** Called by the host when the app starts. */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /** Called by the host when its current activity changes; null when there is none. */
    public static void setUniActivity(Activity activity) {
        uniActivity = activity;
    }
}
