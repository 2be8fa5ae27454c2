// Stand-in for the ad-quality SDK's own core, which the bridge handlers call: plain, only the
// members they use.
package com.ironsource.adqualitysdk.sdk.bridge;

import android.app.Activity;

interface ActivityListener {
    void onActivityEvent(Activity activity);

    void onActivityUpdate(Activity activity);
}
