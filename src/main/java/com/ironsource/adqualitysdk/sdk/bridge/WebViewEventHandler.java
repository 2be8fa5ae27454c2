/*
 * Turns web view callbacks into tracker events, with a WebView as the target and a View as the
 * host. The Object-typed overloads cast their arguments and forward to typed overloads, each of
 * which decodes an event name and calls dispatchEvent. dispatchEvent adds a decoded prefix and
 * sends the name, the enabled flag and a list of params, web view, data and view to
 * EventTracker.trackEvent. The static counters are shared by all instances and advance on each
 * call, and their parity picks between argument sets.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import java.util.Arrays;

import org.json.JSONObject;

final class WebViewEventHandler
        extends WebViewEventAdapter
{
    WebViewEventHandler(EventTracker tracker, boolean enabled)
    {
        // enabled is passed unchanged to every trackEvent call from this handler.
        this.tracker = tracker;
        this.enabled = enabled;
    }

    @Override
    public void onOpen(JSONObject params, Object target, Object host)
    {
        int step = stateIndexB + 79;
        stateIndexA = step % 128;
        // A target that is not a WebView, or a host that is not a View, fails here with
        // ClassCastException before anything is tracked.
        onOpen(params, (WebView)target, (View)host);
        int next = stateIndexA + 77;
        stateIndexB = next % 128;
    }

    @Override
    public void onMessage(JSONObject params, Object target, Object data, Object host)
    {
        int step = stateIndexB + 21;
        stateIndexA = step % 128;
        // data stays uncast, so message, request and response payloads may be any object.
        onMessage(params, (WebView)target, data, (View)host);
        int next = stateIndexA + 103;
        stateIndexB = next % 128;
        if (next % 2 == 0) {
            ((WebViewEventHandler) null).superHashCode();
            throw null;
        }
    }

    @Override
    public void onReady(JSONObject params, Object target, Object host)
    {
        int step = stateIndexA + 89;
        stateIndexB = step % 128;
        onReady(params, (WebView)target, (View)host);
        int next = stateIndexB + 125;
        stateIndexA = next % 128;
    }

    @Override
    public void onShow(JSONObject params, Object target, Object host)
    {
        int step = stateIndexA + 25;
        stateIndexB = step % 128;
        int parity = step % 2;
        onShow(params, (WebView)target, (View)host);
        if (parity == 0) {
            int crash = 88 / 0;
        }
        int next = stateIndexB + 117;
        stateIndexA = next % 128;
        if (next % 2 != 0) {
            ((WebViewEventHandler) null).superHashCode();
            throw null;
        }
    }

    @Override
    public void onRequest(JSONObject params, Object target, Object data, Object host)
    {
        int step = stateIndexA + 73;
        stateIndexB = step % 128;
        int parity = step % 2;
        onRequest(params, (WebView)target, data, (View)host);
        if (parity == 0) {
            throw null;
        }
    }

    @Override
    public void onHide(JSONObject params, Object target, Object host)
    {
        int step = stateIndexB + 19;
        stateIndexA = step % 128;
        onHide(params, (WebView)target, (View)host);
        int next = stateIndexA + 49;
        stateIndexB = next % 128;
        if (next % 2 == 0) {
            int crash = 86 / 0;
        }
    }

    @Override
    public void onResponse(JSONObject params, Object target, Object data, Object host)
    {
        int step = stateIndexA + 91;
        stateIndexB = step % 128;
        onResponse(params, (WebView)target, data, (View)host);
        int next = stateIndexA + 21;
        stateIndexB = next % 128;
        if (next % 2 == 0) {
            int crash = 44 / 0;
        }
    }

    @Override
    public void onClose(JSONObject params, Object target, Object host)
    {
        int step = stateIndexA + 93;
        stateIndexB = step % 128;
        int parity = step % 2;
        onClose(params, (WebView)target, (View)host);
        if (parity == 0) {
            throw null;
        }
    }

    @Override
    public void onShow(JSONObject params, WebView webView, View view)
    {
        int step = stateIndexB + 105;
        stateIndexA = step % 128;
        // Both branches pass seed 0 from getSize(0). They differ only in how the touch slop enters
        // the delta.
        if (step % 2 != 0) {
            dispatchEvent(decryptString("", (char)View.MeasureSpec.getSize(0), "", -1342489412 >>> ViewConfiguration.getWindowTouchSlop() / 61, "").intern(), params, webView, null, view);
        } else {
            dispatchEvent(decryptString("", (char)View.MeasureSpec.getSize(0), "", -1342489412 + (ViewConfiguration.getWindowTouchSlop() >> 8), "").intern(), params, webView, null, view);
        }
        int next = stateIndexB + 61;
        stateIndexA = next % 128;
    }

    @Override
    public void onClose(JSONObject params, WebView webView, View view)
    {
        int step = stateIndexA + 31;
        stateIndexB = step % 128;
        if (step % 2 == 0) {
            char seed = (char)(9562 >>> TextUtils.getOffsetAfter("", 0));
            float maxVolume = AudioTrack.getMaxVolume();
            // With a positive getMaxVolume(), this branch's delta is 1 * -1 = -1, while the other
            // branch gives 1 - 1 = 0.
            dispatchEvent(decryptString("", seed, "", (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) * -1, "").intern(), params, webView, null, view);
            return;
        }
        char seed = (char)(662 - TextUtils.getOffsetAfter("", 0));
        float maxVolume = AudioTrack.getMaxVolume();
        dispatchEvent(decryptString("", seed, "", (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) - 1, "").intern(), params, webView, null, view);
    }

    @Override
    public void onResponse(JSONObject params, WebView webView, Object data, View view)
    {
        int step = stateIndexA + 67;
        stateIndexB = step % 128;
        // Color.red(0) is 0, so the seed is 0. The delta also depends on the low byte of the
        // modifier meta-state mask.
        dispatchEvent(decryptString("", (char)Color.red(0), "", -1677222090 - (byte) KeyEvent.getModifierMetaStateMask(), "").intern(), params, webView, data, view);
        int next = stateIndexA + 41;
        stateIndexB = next % 128;
        if (next % 2 == 0) {
            int crash = 63 / 0;
        }
    }

    @Override
    public void onMessage(JSONObject params, WebView webView, Object data, View view)
    {
        int step = stateIndexA + 37;
        stateIndexB = step % 128;
        if (step % 2 == 0) {
            // Each branch combines 65194 with a key-code lookup for the seed, and combines
            // 2085998848 with a sign test on the maximum volume for the delta. This branch
            // compares against 2.0F instead of 0.
            char seed = (char)(65194 >> KeyEvent.keyCodeFromString(""));
            float maxVolume = AudioTrack.getMaxVolume();
            dispatchEvent(decryptString("", seed, "", 2085998848 >> (maxVolume > 2.0F ? 1 : maxVolume == 2.0F ? 0 : -1), "").intern(), params, webView, data, view);
        } else {
            char seed = (char)(KeyEvent.keyCodeFromString("") + 65194);
            float maxVolume = AudioTrack.getMaxVolume();
            dispatchEvent(decryptString("", seed, "", (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 2085998848, "").intern(), params, webView, data, view);
        }
        int next = stateIndexA + 99;
        stateIndexB = next % 128;
    }

    @Override
    public void onReady(JSONObject params, WebView webView, View view)
    {
        int step = stateIndexB + 117;
        stateIndexA = step % 128;
        if (step % 2 != 0) {
            // TextUtils.indexOf returns -1 on an empty string, so this branch's delta is 1 while
            // the other branch's is 0. Both seeds are 0 for a touch slop below 118.
            dispatchEvent(decryptString("", (char)(ViewConfiguration.getTouchSlop() / 118), "", TextUtils.indexOf("", 'k') * -1, "").intern(), params, webView, null, view);
            return;
        }
        dispatchEvent(decryptString("", (char)(ViewConfiguration.getTouchSlop() >> 8), "", -1 - TextUtils.indexOf("", '0'), "").intern(), params, webView, null, view);
    }

    @Override
    public void onOpen(JSONObject params, WebView webView, View view)
    {
        int step = stateIndexA + 55;
        stateIndexB = step % 128;
        // lastIndexOf on an empty string yields -1, so the delta is 0. The seed is 0 for any
        // jump-tap timeout below 65536.
        dispatchEvent(decryptString("", (char)(ViewConfiguration.getJumpTapTimeout() >> 16), "", 1 + TextUtils.lastIndexOf("", '0'), "").intern(), params, webView, null, view);
        int next = stateIndexB + 69;
        stateIndexA = next % 128;
    }

    @Override
    public void onRequest(JSONObject params, WebView webView, Object data, View view)
    {
        int step = stateIndexB + 41;
        stateIndexA = step % 128;
        dispatchEvent(decryptString("", (char)(ViewConfiguration.getDoubleTapTimeout() >> 16), "", ViewConfiguration.getKeyRepeatDelay() >> 16, "").intern(), params, webView, data, view);
        int next = stateIndexA + 5;
        stateIndexB = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
    }

    @Override
    public void onHide(JSONObject params, WebView webView, View view)
    {
        int step = stateIndexB + 85;
        stateIndexA = step % 128;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The seed is 1 minus the sign of elapsed realtime, which is 0 once the clock is positive.
        // The delta subtracts the double-tap timeout shifted right by 16.
        dispatchEvent(decryptString("", (char)(1 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)), "", -1231569266 - (ViewConfiguration.getDoubleTapTimeout() >> 16), "").intern(), params, webView, null, view);
        int next = stateIndexA + 55;
        stateIndexB = next % 128;
    }

    private void dispatchEvent(String event, JSONObject params, WebView webView, Object data, View view)
    {
        // The list order is always params, web view, data, view, and data is null for the
        // callbacks that carry none.
        tracker.trackEvent(decryptString("", (char)(53395 - (ViewConfiguration.getEdgeSlop() >> 16)), "", TextUtils.getTrimmedLength("") - 785642652, "").intern() + event, enabled, false, Arrays.asList(new Object[] { params, webView, data, view }));
        int step = stateIndexB + 27;
        stateIndexA = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
    }

    private EventTracker tracker;
    private boolean enabled;
    // Counters driving the opaque branch checks.
    private static int stateIndexA = 0, stateIndexB = 1, decodeCounter = 0;
    /**
     * XORed into each output char. Only its low 16 bits survive the narrowing to char.
     */
    private static long xorKey = 850139340939495963L;
    /**
     * Like decodeCounter, this is only read in this class, and both are XORed into every output
     * char.
     */
    private static char encodedChars = '\000';

    // Decodes an obfuscated string with a multiply-carry key stream.
    private static String decryptString(String input, char seed, String carry, int delta, String keys)
    {
        // The output has the input's length. keys fills four 16-bit multiplier lanes and carry
        // fills four carry lanes, so both need at least four chars when the input is non-empty.
        // seed is XORed into lane 0 and delta is added to carry lane 2 before the loop, and both
        // arrays are cloned before they are changed.
        char[] keyChars = keys != null ? keys.toCharArray() : null;
        char[] carryChars = carry != null ? carry.toCharArray() : null;
        char[] inputChars = input != null ? input.toCharArray() : null;
        // index and current are shared statics in RotorCipherState, so the lock serializes decodes
        // that use them.
        synchronized (RotorCipherState.lock)
        {
            char[] multipliers = keyChars.clone();
            char[] carries = carryChars.clone();
            multipliers[0] = (char)(seed ^ multipliers[0]);
            carries[2] += (char) delta;
            int length = inputChars.length;
            char[] output = new char[length];
            RotorCipherState.index = 0;
            while (RotorCipherState.index < length) {
                int carryIndex = (RotorCipherState.index + 2) % 4;
                int slot = (RotorCipherState.index + 3) % 4;
                // Step i sets current to (lane[i % 4] * 32718 + carry[(i + 2) % 4]) % 65535. For
                // example, lane 5 and carry 7 give 163597 % 65535 = 32527.
                RotorCipherState.current = ((char)((multipliers[(RotorCipherState.index % 4)] * 32718 + carries[carryIndex]) % 65535));
                // The new carry for slot (i + 3) % 4 uses the same formula on that slot's old lane
                // value, but divides by 65535 instead of taking the remainder. For 163597, that
                // gives 2.
                carries[slot] = ((char)((multipliers[slot] * 32718 + carries[carryIndex]) / 65535));
                // The slot's lane is overwritten only after its carry has been computed from the
                // old value. Swapping these two steps would change every later key.
                multipliers[slot] = RotorCipherState.current;
                int position = RotorCipherState.index;
                char value = inputChars[RotorCipherState.index];
                // Output char i is input char i XOR the fresh lane value XOR the three static
                // constants, narrowed to 16 bits.
                output[position] = ((char)(int)(multipliers[slot] ^ value ^ xorKey ^ decodeCounter ^ encodedChars));
                RotorCipherState.index += 1;
            }
            String decrypted = new String(output);
            return decrypted;
        }
    }

    private int superHashCode()
    {
        return super.hashCode();
    }
}
