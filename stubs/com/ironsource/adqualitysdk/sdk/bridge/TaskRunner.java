// Stand-in for the ad-quality SDK's own core, which the bridge handlers call: plain, only the
// members they use.
package com.ironsource.adqualitysdk.sdk.bridge;

import android.os.Handler;
import android.os.Looper;

final class TaskRunner {
    private TaskRunner() {
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
