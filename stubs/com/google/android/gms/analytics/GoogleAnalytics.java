// Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), which is not
// served here. Hands out trackers and keeps every hit they send, in order, for tests to read.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<>());
    private final List<String> startedActivities = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** Every tracker from here reports into this instance; the config resource only names it. */
    public Tracker newTracker(int configResId) {
        return new Tracker(this, configResId);
    }

    public void reportActivityStart(Activity activity) {
        startedActivities.add(activity.getClass().getSimpleName());
        Log.d("GoogleAnalytics", "activity start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        startedActivities.remove(activity.getClass().getSimpleName());
        Log.d("GoogleAnalytics", "activity stop " + activity.getClass().getSimpleName());
    }

    void record(Map<String, String> hit) {
        // Hits stay in memory and are only logged, while the library queues them and sends them to
        // the Google Analytics servers.
        sentHits.add(hit);
        Log.d("GoogleAnalytics", "hit " + hit);
    }

    /** The hits sent so far, oldest first (for tests). */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) { return new ArrayList<>(sentHits); }
    }

    /** Simple names of activities reported started and not yet stopped (for tests). */
    public List<String> getStartedActivities() {
        return new ArrayList<>(startedActivities);
    }

    public void clearSentHits() {
        sentHits.clear();
    }
}
