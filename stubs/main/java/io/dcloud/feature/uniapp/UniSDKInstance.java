/*
 * Stand-in for the host runtime's page instance (the host is served by no registry): it holds the
 * Activity the plugins run in and receives every event that a component fires.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    /** Receives the events that components of this instance fire. */
    public interface EventListener {
        void onEvent(String type, Map<String, Object> data);
    }

    private final Context context;
    private EventListener eventListener;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void fireEvent(String type, Map<String, Object> data) {
        if (eventListener != null) eventListener.onEvent(type, data);
    }
}
