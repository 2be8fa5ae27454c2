// Stand-in for the ad-quality SDK's own core, which the bridge handlers call: plain, only the
// members they use.
package com.ironsource.adqualitysdk.sdk.bridge;

import android.app.Activity;

final class ActivityEventTask implements Runnable {
    ActivityEventTask(ActivityCallback callback, String event, Activity activity) {
    }

    @Override
    public void run() {
        // The SDK's core hands the event to its listeners here; the stand-in has none.
    }
}
