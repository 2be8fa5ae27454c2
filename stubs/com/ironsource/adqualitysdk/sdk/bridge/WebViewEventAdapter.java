// Stand-in for the ad-quality SDK's own core, which the bridge handlers call: plain, only the
// members they use.
package com.ironsource.adqualitysdk.sdk.bridge;

import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

abstract class WebViewEventAdapter {
    public abstract void onOpen(JSONObject params, Object target, Object host);

    public abstract void onMessage(JSONObject params, Object target, Object data, Object host);

    public abstract void onReady(JSONObject params, Object target, Object host);

    public abstract void onShow(JSONObject params, Object target, Object host);

    public abstract void onRequest(JSONObject params, Object target, Object data, Object host);

    public abstract void onHide(JSONObject params, Object target, Object host);

    public abstract void onResponse(JSONObject params, Object target, Object data, Object host);

    public abstract void onClose(JSONObject params, Object target, Object host);

    public abstract void onOpen(JSONObject params, WebView webView, View view);

    public abstract void onMessage(JSONObject params, WebView webView, Object data, View view);

    public abstract void onReady(JSONObject params, WebView webView, View view);

    public abstract void onShow(JSONObject params, WebView webView, View view);

    public abstract void onRequest(JSONObject params, WebView webView, Object data, View view);

    public abstract void onHide(JSONObject params, WebView webView, View view);

    public abstract void onResponse(JSONObject params, WebView webView, Object data, View view);

    public abstract void onClose(JSONObject params, WebView webView, View view);
}
