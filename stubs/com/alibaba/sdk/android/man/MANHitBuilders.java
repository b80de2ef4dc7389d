// Stand-in for the MAN analytics SDK's hit builders: a hit is a map of its fields (keys starting
// with "_") and the caller's properties.
package com.alibaba.sdk.android.man;

import java.util.HashMap;
import java.util.Map;

public class MANHitBuilders {
    public static class MANHitBuilder {
        protected final Map<String, String> hit = new HashMap<>();

        public MANHitBuilder setProperty(String key, String value) {
            hit.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(hit);
        }
    }

    public static class MANCustomHitBuilder extends MANHitBuilder {
        public MANCustomHitBuilder(String eventLabel) {
            hit.put("_event", eventLabel);
        }

        public MANCustomHitBuilder setDurationOnEvent(long duration) {
            hit.put("_duration", String.valueOf(duration));
            return this;
        }

        public MANCustomHitBuilder setEventPage(String pageName) {
            hit.put("_page", pageName);
            return this;
        }
    }
}
