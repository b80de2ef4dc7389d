// Stand-in for the uni-app host's component description (ref, type, style, attributes).
package io.dcloud.feature.uniapp.ui.action;

import java.util.HashMap;
import java.util.Map;

public class AbsComponentData {
    private final String ref;
    private final Map<String, Object> attrs = new HashMap<>();

    public AbsComponentData(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    public Map<String, Object> getAttrs() {
        return attrs;
    }
}
