// Stand-in for the MAN analytics SDK's default tracker: keeps each hit it is sent, in order.
package com.alibaba.sdk.android.man;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MANTracker {
    public final List<Map<String, String>> hits = new ArrayList<>();

    public synchronized void send(Map<String, String> hit) {
        hits.add(hit);
    }
}
