/*
 * Launcher stand-in: a home screen that takes badge broadcasts, as ShortcutBadger looks for one.
 * install gives the app its launcher activity and registers the home screen's badge receiver;
 * lastCount reads the count of the last badge broadcast the app sent.
 */
package uni.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {
    public static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

    private Launcher() {
    }

    public static void install(Context app) {
        forget();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName main = new ComponentName(app.getPackageName(), "android.app.Activity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launch);
        ComponentName receiver = new ComponentName("com.example.home", "com.example.home.BadgeReceiver");
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter(BADGE_ACTION));
    }

    /** ShortcutBadger keeps the launcher it found in statics: forget it, as a new process would. */
    public static void forget() {
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "sShortcutBadger", null);
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "sComponentName", null);
        ReflectionHelpers.setStaticField(ShortcutBadger.class, "sIsBadgeCounterSupported", null);
    }

    /** The count the last badge broadcast carried, or null when none was sent. */
    public static Integer lastCount(Context app) {
        List<Intent> sent = shadowOf((android.app.Application) app.getApplicationContext()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (BADGE_ACTION.equals(sent.get(i).getAction())) return sent.get(i).getIntExtra("badge_count", -1);
        }
        return null;
    }
}
