/*
 * Sets, clears and checks the launcher icon badge count through ShortcutBadger using the app
 * context. The ByJs functions only forward to the internal helpers. Every failure, whether a
 * missing context or a thrown error, returns false instead of propagating.
 */
package uts.sdk.modules.xiaoxinBadge

import android.content.Context
import android.os.Build

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console

import me.leolin.shortcutbadger.ShortcutBadger

internal fun setBadge(count: Int): Boolean {
	val context: Context = UTSAndroid.getAppContext() ?: return false;
	try {
		return ShortcutBadger.applyCount(context, count)
	} catch(err : Throwable) {
		console.log("setBadge error", err);
	}
	return false;
}

internal fun removeBadge():Boolean {
	// Clearing is setting a count of zero, so it returns false on failure just as setBadge does.
	return setBadge(0);
	
}

internal fun isSupported(): Boolean {
	val context: Context = UTSAndroid.getAppContext() ?: return false;
	try {
		return ShortcutBadger.isBadgeCounterSupported(context);
	} catch(err : Throwable) {
		return false;
	}
	
}

internal fun getManufacturer(): String {
	return Build.MANUFACTURER;
}

 fun setBadgeByJs(count: Int): Boolean {
	return setBadge(count);
}

 fun removeBadgeByJs(): Boolean {
	return removeBadge();
}

 fun isSupportedByJs(): Boolean {
	return isSupported();
}

 fun getManufacturerByJs(): String {
	return getManufacturer();
}
