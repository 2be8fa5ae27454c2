/*
 * Reports activity callbacks to an EventTracker, but only for activities that the filter list
 * admits. onActivityEvent and onActivityUpdate each decode their own event name and pass it to
 * dispatchIfAllowed. dispatchIfAllowed checks EventTracker.isActivityListed, adds a shared decoded
 * prefix, records the event through trackEvent and posts an ActivityEventTask through TaskRunner.
 * All instances share the static rotorIndex and rotorIndexAlt counters, and the parity of those
 * counters picks between argument sets.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioTrack;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import java.util.Collections;
import java.util.List;

final class ActivityCallback
        implements ActivityListener {

    /**
     * Both references are stored as given. The filter list is read again on every callback, so
     * later changes to that same list change which activities are reported.
     */
    ActivityCallback(EventTracker tracker, List filter) {
        this.tracker = tracker;
        this.filter = filter;
    }

    @Override
    public void onActivityEvent(final Activity activity) {
        int step = rotorIndexAlt + 83;
        rotorIndex = step % 128;
        int offset;
        char seed;
        int length;
        // Counter parity chooses which arithmetic builds offset, seed and length. Whichever branch
        // runs, the three values go unchanged into decryptString.
        if (step % 2 == 0) {
            offset = 1 << TextUtils.lastIndexOf("", '=', 0, 0);
            float minVolume = AudioTrack.getMinVolume();
            seed = (char) ((minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) * 63226);
            length = 76 / android.os.Process.getGidForName("");
        } else {
            offset = TextUtils.lastIndexOf("", '0', 0, 0) + 1;
            float minVolume = AudioTrack.getMinVolume();
            seed = (char) (63226 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1));
            length = android.os.Process.getGidForName("") + 12;
        }
        dispatchIfAllowed(decryptString(offset, seed, length).intern(), activity, filter);
        int next = rotorIndexAlt + 1;
        rotorIndex = next % 128;
    }

    @Override
    public void onActivityUpdate(final Activity activity) {
        int step = rotorIndex + 57;
        rotorIndexAlt = step % 128;
        // The arguments come from platform calls on fixed inputs plus constants. The length
        // depends on the sign of the maximum volume: a positive getMaxVolume() gives 16 - 1 = 15
        // characters.
        int offset = View.combineMeasuredStates(0, 0) + 11;
        char seed = (char) (TextUtils.getOffsetBefore("", 0) + 42566);
        float maxVolume = AudioTrack.getMaxVolume();
        dispatchIfAllowed(decryptString(offset, seed, 16 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)).intern(), activity, filter);
        int next = rotorIndexAlt + 5;
        rotorIndex = next % 128;
        if (next % 2 == 0) {
            ((ActivityCallback) null).superHashCode();
            throw null;
        }
    }

    private void dispatchIfAllowed(final String event, final Activity activity, final List<String> filter) {
        // Tracking and posting happen only when isActivityListed accepts the activity. The counter
        // update after this block runs either way.
        if (EventTracker.isActivityListed(activity, filter)) {
            // The final name is a decoded prefix followed by the callback's own name, so both
            // callbacks share one prefix.
            String fullEvent = decryptString(26 - Color.red(0), (char) (Gravity.getAbsoluteGravity(0, 0) + 62245), 17 - View.MeasureSpec.getSize(0)).intern() + event;
            tracker.trackEvent(fullEvent, true, false, Collections.singletonList(activity));
            // The task receives the same name and activity that trackEvent just recorded.
            TaskRunner.post(new ActivityEventTask(this, fullEvent, activity));
            int step = rotorIndexAlt + 47;
            rotorIndex = step % 128;
        }
        int step = rotorIndex + 101;
        rotorIndexAlt = step % 128;
        if (step % 2 != 0) {
            int crash = 97 / 0;
        }
    }

    final EventTracker tracker;
    private List filter;
    // Counters driving the opaque branch checks.
    private static int rotorIndex = 1, rotorIndexAlt = 0;
    /**
     * Each decoded char is XORed with its index times this key, so equal table chars decode
     * differently at different positions.
     */
    private static long xorKey = -2617546123457532259L;
    private static char[] encodedChars = new char[]{};

    // Decodes an obfuscated string from the encoded character table.
    private static String decryptString(int offset, char rotorSeedBase, int rotorSeedDelta) {
        // The output length is rotorSeedDelta. Char i is encodedChars[offset + i] XOR (i * xorKey)
        // XOR rotorSeedBase, narrowed to 16 bits, so offset + rotorSeedDelta must not exceed the
        // table length.
        char[] rotor = new char[rotorSeedDelta];
        String decrypted;
        // The loop index is a shared static in XorCipherState, and this lock keeps concurrent
        // decodes from overwriting each other's position.
        synchronized (XorCipherState.lock) {
            XorCipherState.index = 0;
            while (XorCipherState.index < rotorSeedDelta) {
                rotor[XorCipherState.index] = ((char) (int) (encodedChars[(XorCipherState.index + offset)] ^ XorCipherState.index * xorKey ^ rotorSeedBase));
                XorCipherState.index++;
            }
            decrypted = new String(rotor);
        }
        return decrypted;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
