// Stand-in for the ad-quality SDK's own core, which the bridge handlers call: plain, only the
// members they use.
package com.ironsource.adqualitysdk.sdk.bridge;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

abstract class ViewEventAdapter {
    public abstract void onOpen(JSONObject params, Object target, Object host);

    public abstract void onMessage(JSONObject params, Object target, Object data, Object host);

    public abstract void onReady(JSONObject params, Object target, Object host);

    public abstract void onShow(JSONObject params, Object target, Object host);

    public abstract void onRequest(JSONObject params, Object target, Object data, Object host);

    public abstract void onHide(JSONObject params, Object target, Object host);

    public abstract void onResponse(JSONObject params, Object target, Object data, Object host);

    public abstract void onClose(JSONObject params, Object target, Object host);

    public abstract void onOpen(JSONObject params, View view, Activity activity);

    public abstract void onMessage(JSONObject params, View view, Object data, Activity activity);

    public abstract void onReady(JSONObject params, View view, Activity activity);

    public abstract void onShow(JSONObject params, View view, Activity activity);

    public abstract void onRequest(JSONObject params, View view, Object data, Activity activity);

    public abstract void onHide(JSONObject params, View view, Activity activity);

    public abstract void onResponse(JSONObject params, View view, Object data, Activity activity);

    public abstract void onClose(JSONObject params, View view, Activity activity);
}
