// Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics), which is not
// served here. Each builder fills a hit map with measurement-protocol keys ("&t" hit type,
// "&ec"/"&ea"/"&el"/"&ev" event fields, "&cdN" custom dimensions).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    @SuppressWarnings("unchecked")
    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> map = new HashMap<>();

        HitBuilder(String hitType) {
            map.put("&t", hitType);
        }

        /**
         * This is protected here, but the library's set is public, so code outside these builders
         * cannot add any other field.
         */
        protected T set(String key, String value) {
            map.put(key, value);
            return (T) this;
        }

        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() { super("screenview"); }
    }

    /** The older name of a screen view hit. */
    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() { super("screenview"); }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { super("event"); }

        public EventBuilder setCategory(String category) { return set("&ec", category); }

        public EventBuilder setAction(String action) { return set("&ea", action); }

        public EventBuilder setLabel(String label) { return set("&el", label); }

        public EventBuilder setValue(long value) { return set("&ev", Long.toString(value)); }

        /** Kotlin callers pass Int values too. */
        public EventBuilder setValue(int value) { return setValue((long) value); }
    }
}
