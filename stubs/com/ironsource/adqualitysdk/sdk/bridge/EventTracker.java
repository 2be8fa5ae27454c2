// Stand-in for the ad-quality SDK's own core, which the bridge handlers call: plain, only the
// members they use.
package com.ironsource.adqualitysdk.sdk.bridge;

import android.app.Activity;

import java.util.List;

class EventTracker {
    void trackEvent(String event, boolean enabled, boolean immediate, List arguments) {
        // The SDK's core reports the event here; the stand-in reports nothing.
    }

    static boolean isActivityListed(Activity activity, List filter) {
        return filter != null && filter.contains(activity.getClass().getName());
    }
}
