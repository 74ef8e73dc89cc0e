// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which is not served
// here. Values set on the tracker are merged into each hit it sends; the hit is kept by
// GoogleAnalytics.getSentHits().
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<>();

    Tracker(GoogleAnalytics analytics, int configResId) {
        this.analytics = analytics;
        // The library's Tracker reads its tracking ID and settings from this XML resource. Here
        // the id is only stored as an "&config" field, which is copied into every hit.
        params.put("&config", String.valueOf(configResId));
    }

    public void set(String key, String value) {
        params.put(key, value);
    }

    public String get(String key) {
        return params.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(params);
        merged.putAll(hit);
        analytics.record(merged);
    }
}
