/*
 * Stand-in for the analytics SDK's reporting entry (served by no registry): it keeps and prints
 * the events, app sessions and pages that it is told of.
 */
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MobclickAgent {
    public enum PageMode {
        MANUAL
    }

    /** Every call, in order, as the line it printed. */
    public static final List<String> received = new ArrayList<>();

    private MobclickAgent() {
    }

    public static void setPageCollectionMode(PageMode mode) {
        record("setPageCollectionMode " + mode);
    }

    public static void onEvent(Context context, String eventId) {
        record("onEvent " + eventId);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
        record("onEventObject " + eventId + " " + map);
    }

    public static void onResume(Context context) {
        record("onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        record("onPause " + context.getClass().getSimpleName());
    }

    public static void onPageStart(String viewName) {
        record("onPageStart " + viewName);
    }

    public static void onPageEnd(String viewName) {
        record("onPageEnd " + viewName);
    }

    private static void record(String line) {
        System.out.println("[MobclickAgent] " + line);
        received.add(line);
    }
}
