/*
 * Turns view callbacks into tracker events. The Object-typed overloads inherited from
 * ViewEventAdapter cast target to View and host to Activity, then forward to typed overloads. Each
 * typed overload decodes its own event name and calls dispatchEvent. dispatchEvent adds a decoded
 * prefix and sends the name, the enabled flag and a list of params, view, data and activity to
 * EventTracker.trackEvent. The static stateIndexA and stateIndexB counters are shared by all
 * instances; each callback advances them, and their parity picks between argument sets.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.Arrays;

import org.json.JSONObject;

final class ViewEventHandler
        extends ViewEventAdapter
{

    /**
     * enabled is passed unchanged as the second argument of every trackEvent call this handler
     * makes.
     */
    ViewEventHandler(EventTracker tracker, boolean enabled)
    {
        this.tracker = tracker;
        this.enabled = enabled;
    }

    @Override
    public void onOpen(JSONObject params, Object target, Object host)
    {
        int step = stateIndexB + 73;
        stateIndexA = step % 128;
        int parity = step % 2;
        // A target that is not a View, or a host that is not an Activity, fails here with
        // ClassCastException before any event is tracked.
        onOpen(params, (View)target, (Activity)host);
        if (parity != 0) {
            int crash = 59 / 0;
        }
    }

    @Override
    public void onMessage(JSONObject params, Object target, Object data, Object host)
    {
        int step = stateIndexB + 75;
        stateIndexA = step % 128;
        // data is forwarded without a cast, so message, request and response events accept any
        // payload object.
        onMessage(params, (View)target, data, (Activity)host);
        int next = stateIndexB + 115;
        stateIndexA = next % 128;
    }

    @Override
    public void onReady(JSONObject params, Object target, Object host)
    {
        int step = stateIndexA + 43;
        stateIndexB = step % 128;
        onReady(params, (View)target, (Activity)host);
        int next = stateIndexB + 35;
        stateIndexA = next % 128;
        if (next % 2 != 0) {
            int crash = 5 / 0;
        }
    }

    @Override
    public void onShow(JSONObject params, Object target, Object host)
    {
        int step = stateIndexB + 115;
        stateIndexA = step % 128;
        int parity = step % 2;
        onShow(params, (View)target, (Activity)host);
        if (parity != 0) {
            throw null;
        }
        int next = stateIndexA + 3;
        stateIndexB = next % 128;
    }

    @Override
    public void onRequest(JSONObject params, Object target, Object data, Object host)
    {
        int step = stateIndexA + 87;
        stateIndexB = step % 128;
        int parity = step % 2;
        onRequest(params, (View)target, data, (Activity)host);
        if (parity == 0) {
            ((ViewEventHandler) null).superHashCode();
            throw null;
        }
        int next = stateIndexB + 73;
        stateIndexA = next % 128;
    }

    @Override
    public void onHide(JSONObject params, Object target, Object host)
    {
        int step = stateIndexA + 11;
        stateIndexB = step % 128;
        onHide(params, (View)target, (Activity)host);
        int next = stateIndexB + 33;
        stateIndexA = next % 128;
    }

    @Override
    public void onResponse(JSONObject params, Object target, Object data, Object host)
    {
        int step = stateIndexB + 125;
        stateIndexA = step % 128;
        onResponse(params, (View)target, data, (Activity)host);
        int next = stateIndexB + 19;
        stateIndexA = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
    }

    @Override
    public void onClose(JSONObject params, Object target, Object host)
    {
        int step = stateIndexA + 89;
        stateIndexB = step % 128;
        int parity = step % 2;
        onClose(params, (View)target, (Activity)host);
        if (parity == 0) {
            throw null;
        }
        int next = stateIndexB + 121;
        stateIndexA = next % 128;
    }

    @Override
    public void onShow(JSONObject params, View view, Activity activity)
    {
        int step = stateIndexA + 73;
        stateIndexB = step % 128;
        // Counter parity picks one of two decryptString argument sets. Only one dispatchEvent call
        // runs per callback, because the even branch returns.
        if (step % 2 == 0) {
            dispatchEvent(decryptString("", 6 / ExpandableListView.getPackedPositionType(0L), false, 74 >>> TextUtils.indexOf("", ""), 30909 * (67 + ViewConfiguration.getWindowTouchSlop())).intern(), params, view, null, activity);
            return;
        }
        dispatchEvent(decryptString("", 11 + ExpandableListView.getPackedPositionType(0L), false, 8 - TextUtils.indexOf("", ""), 173 - (ViewConfiguration.getWindowTouchSlop() >> 8)).intern(), params, view, null, activity);
    }

    @Override
    public void onClose(JSONObject params, View view, Activity activity)
    {
        int step = stateIndexA + 49;
        stateIndexB = step % 128;
        int length = TextUtils.indexOf("", '0') + 17;
        // When the pid is below 4194304, the shift yields 0 and the rotation is 2. The delta is
        // 174 minus the sign of uptime, which is 173 while uptimeMillis is positive.
        int rotation = 2 - (android.os.Process.myPid() >> 22);
        long uptimeMillis = SystemClock.uptimeMillis();
        // reverse is true here, so the rotated characters are also reversed.
        dispatchEvent(decryptString("", length, true, rotation, 174 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)).intern(), params, view, null, activity);
        int next = stateIndexB + 63;
        stateIndexA = next % 128;
    }

    @Override
    public void onResponse(JSONObject params, View view, Object data, Activity activity)
    {
        int step = stateIndexA + 55;
        stateIndexB = step % 128;
        if (step % 2 == 0) {
            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(1);
            int length = 108 % (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1);
            int rotation = 88 << Color.red(1);
            long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            dispatchEvent(decryptString("", length, false, rotation, 19684 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)).intern(), params, view, data, activity);
            return;
        }
        // Group 0 packs to 0, so the length is 0 + 9 = 9 and the rotation is 7 - Color.red(0) = 7.
        // The delta is 170 minus the sign of the timeout, which is 169 for a positive timeout.
        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        int length = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 9;
        int rotation = 7 - Color.red(0);
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        dispatchEvent(decryptString("", length, false, rotation, 170 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)).intern(), params, view, data, activity);
    }

    @Override
    public void onMessage(JSONObject params, View view, Object data, Activity activity)
    {
        int step = stateIndexA + 121;
        stateIndexB = step % 128;
        if (step % 2 == 0) {
            // The two branches differ in the reverse flag as well as in the numbers, so the branch
            // also decides the character order.
            dispatchEvent(decryptString("", 45 >>> ViewConfiguration.getFadingEdgeLength() - 32, true, 49 % View.resolveSizeAndState(0, 1, 0), 30633 % Color.red(0)).intern(), params, view, data, activity);
        } else {
            dispatchEvent(decryptString("", 15 - (ViewConfiguration.getFadingEdgeLength() >> 16), false, 11 - View.resolveSizeAndState(0, 0, 0), Color.red(0) + 169).intern(), params, view, data, activity);
        }
        int next = stateIndexA + 91;
        stateIndexB = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
    }

    @Override
    public void onReady(JSONObject params, View view, Activity activity)
    {
        int step = stateIndexB + 21;
        stateIndexA = step % 128;
        if (step % 2 != 0) {
            // Same pattern as the other typed callbacks: parity selects the arguments, then one
            // dispatch runs with a null data slot.
            dispatchEvent(decryptString("", 54 << ExpandableListView.getPackedPositionType(0L), true, 4 / ExpandableListView.getPackedPositionType(1L), 9099 / (ViewConfiguration.getScrollDefaultDelay() * 114)).intern(), params, view, null, activity);
        } else {
            dispatchEvent(decryptString("", 8 - ExpandableListView.getPackedPositionType(0L), false, 2 + ExpandableListView.getPackedPositionType(0L), 170 + (ViewConfiguration.getScrollDefaultDelay() >> 16)).intern(), params, view, null, activity);
        }
        int next = stateIndexA + 65;
        stateIndexB = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
    }

    @Override
    public void onOpen(JSONObject params, View view, Activity activity)
    {
        int step = stateIndexB + 87;
        stateIndexA = step % 128;
        long uptimeMillis = SystemClock.uptimeMillis();
        // The length is 13 minus the sign of uptime, which is 12 while uptimeMillis is positive. A
        // value shifted right by 16 adds nothing until it reaches 65536.
        dispatchEvent(decryptString("", 13 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1), false, 11 - (ViewConfiguration.getMinimumFlingVelocity() >> 16), 174 + (ViewConfiguration.getJumpTapTimeout() >> 16)).intern(), params, view, null, activity);
        int next = stateIndexA + 9;
        stateIndexB = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
    }

    @Override
    public void onRequest(JSONObject params, View view, Object data, Activity activity)
    {
        int step = stateIndexA + 73;
        stateIndexB = step % 128;
        if (step % 2 == 0) {
            dispatchEvent(decryptString("", 19 << ViewConfiguration.getScrollBarFadeDuration() % 75, false, 124 << ExpandableListView.getPackedPositionGroup(0L), 31424 / Color.blue(0)).intern(), params, view, data, activity);
            return;
        }
        // getPackedPositionGroup(0L) and Color.blue(0) are both 0, so this call uses rotation 20,
        // delta 173 and a length of 20 plus the fade duration shifted right by 16.
        dispatchEvent(decryptString("", 20 + (ViewConfiguration.getScrollBarFadeDuration() >> 16), false, 20 - ExpandableListView.getPackedPositionGroup(0L), 173 - Color.blue(0)).intern(), params, view, data, activity);
    }

    @Override
    public void onHide(JSONObject params, View view, Activity activity)
    {
        int step = stateIndexA + 49;
        stateIndexB = step % 128;
        // reverse is true, so the hide name is reversed after the shift and rotation.
        dispatchEvent(decryptString("", 11 + (ViewConfiguration.getMinimumFlingVelocity() >> 16), true, 10 + (ViewConfiguration.getTapTimeout() >> 16), 178 - KeyEvent.keyCodeFromString("")).intern(), params, view, null, activity);
        int next = stateIndexB + 33;
        stateIndexA = next % 128;
    }

    private void dispatchEvent(String event, JSONObject params, View view, Object data, Activity activity)
    {
        // Every event name gets the same decoded prefix. The list order is always params, view,
        // data, activity, and data is null for the callbacks that carry no payload.
        tracker.trackEvent(decryptString("", 15 + TextUtils.indexOf("", "", 0, 0), true, (byte) KeyEvent.getModifierMetaStateMask() + 3, 167 - (byte) KeyEvent.getModifierMetaStateMask()).intern() + event, enabled, false, Arrays.asList(new Object[] { params, view, data, activity }));
        int step = stateIndexA + 55;
        stateIndexB = step % 128;
        if (step % 2 == 0) {
            int crash = 91 / 0;
        }
    }

    private EventTracker tracker;
    private boolean enabled;
    /**
     * Subtracted from every char after delta is added, so the net shift per char is delta - 71.
     */
    private static int offset = 71;
    // Counters driving the opaque branch checks.
    private static int stateIndexA = 0, stateIndexB = 1;

    // Decodes an obfuscated string by shifting, rotating and optionally reversing it.
    private static String decryptString(String input, int length, boolean reverse, int rotation, int delta)
    {
        // Shifts each of the first length input chars by delta - offset, rotates them left by
        // rotation, then optionally reverses them. For shifted chars "abcde" with rotation 2, "ab"
        // moves to positions 3 and 4 and "cde" to 0 through 2, giving "cdeab"; with reverse set
        // the result is "baedc". The input must hold at least length chars, and rotation must not
        // exceed length.
        char[] inputChars = input != null ? input.toCharArray() : null;
        // index, current and shift are shared statics in ShiftCipherState, so each decode holds
        // this lock while it uses them.
        synchronized (ShiftCipherState.lock)
        {
            char[] output = new char[length];
            ShiftCipherState.index = 0;
            while (ShiftCipherState.index < length)
            {
                ShiftCipherState.current = inputChars[ShiftCipherState.index];
                // Both the addition and the later subtraction wrap within the char range. For
                // example, 'a' (97) with delta 170 becomes 97 + 170 - 71 = 196.
                output[ShiftCipherState.index] = ((char)(ShiftCipherState.current + delta));
                output[ShiftCipherState.index] -= offset;
                ShiftCipherState.index += 1;
            }
            // A rotation of zero or less skips this step. A full copy is taken first because both
            // arraycopy calls write into output while reading the original order.
            if (rotation > 0)
            {
                ShiftCipherState.shift = rotation;
                char[] copy = new char[length];
                System.arraycopy(output, 0, copy, 0, length);
                System.arraycopy(copy, 0, output, length - ShiftCipherState.shift, ShiftCipherState.shift);
                System.arraycopy(copy, ShiftCipherState.shift, output, 0, length - ShiftCipherState.shift);
            }
            if (reverse)
            {
                char[] reversed = new char[length];
                ShiftCipherState.index = 0;
                while (ShiftCipherState.index < length)
                {
                    reversed[ShiftCipherState.index] = output[(length - ShiftCipherState.index - 1)];
                    ShiftCipherState.index += 1;
                }
                output = reversed;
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
