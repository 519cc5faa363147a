/*
 * Stand-in for the analytics SDK's configuration entry (served by no registry): it keeps and
 * prints what it is told; the init status becomes true only through init with an app key.
 */
package com.umeng.commonsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    /** Every call, in order, as the line it printed. */
    public static final List<String> received = new ArrayList<>();
    private static boolean initStatus;

    private UMConfigure() {
    }

    public static void preInit(Context context, String appKey, String channel) {
        record("preInit appKey=" + appKey + " channel=" + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        record("init appKey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
        if (appKey != null && !appKey.isEmpty()) initStatus = true;
    }

    public static boolean getInitStatus() {
        return initStatus;
    }

    public static void submitPolicyGrantResult(Context context, boolean granted) {
        record("submitPolicyGrantResult " + granted);
    }

    /** Host side: forgets every call and the init status, as a fresh app start. */
    public static void reset() {
        initStatus = false;
        received.clear();
    }

    private static void record(String line) {
        System.out.println("[UMConfigure] " + line);
        received.add(line);
    }
}
