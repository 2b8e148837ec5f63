// Stand-in for the app's remote analytics service, which is not rebuilt here: the events are
// recorded in memory and written to the log when flushed, and nothing is sent.
package com.garvinix.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class App {
    private static final Analytics analytics = new Analytics();

    public static Analytics getAnalytics(Context context) {
        return analytics;
    }

    public static class Analytics {
        public final List<String> events = new ArrayList<>();

        public synchronized void trackEvent(String name, Map<String, Object> properties) {
            events.add(properties == null ? name : name + " " + properties);
        }

        public synchronized void flush() {
            for (String event : events)
                Log.i("Analytics", event);
            events.clear();
        }
    }
}
