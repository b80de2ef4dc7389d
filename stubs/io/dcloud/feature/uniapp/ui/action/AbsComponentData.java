// Stand-in for the uni-app host's component description (its ref).
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
    private final String ref;

    public AbsComponentData(String ref) {
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }
}
