/*
 * Bridges the IronSourceAdQuality class into BaseSdkModule. It returns the class object, a decoded
 * name and version, and an IronSourceAdapter built from the version. decodeString adds extra minus
 * keyShift to each input character, rotates the result left by modulus and can reverse it. The
 * static counters stateA and stateB advance modulo 128 on each call.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

public final class IronSourceAdQualityModule extends BaseSdkModule {
    @Override
    public final String getSdkName() {
        int i = 2 % 2;
        stateB = (stateA + 15) % 128;
        // The length is 51 unless the fading edge length reaches 65536. indexOf on an empty string
        // finds nothing and gives -1, so the rotation is 6. getDeadChar(0, 0) is 0, so extra is
        // 191 and each character rises by 191 - 90 = 101.
        String str = decodeString("", 51 - (ViewConfiguration.getFadingEdgeLength() >> 16), false, TextUtils.indexOf("", '0', 0, 0) + 7, KeyEvent.getDeadChar(0, 0) + 191).intern();
        int i2 = stateB + 41;
        stateA = i2 % 128;
        if (i2 % 2 == 0) {
            ((IronSourceAdQualityModule) null).superHashCode();
            throw null;
        }
        return str;
    }

    @Override
    public final Class getSdkClass() {
        int i = 2 % 2;
        stateA = (stateB + 119) % 128;
        int i2 = stateB + 89;
        stateA = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 14 / 0;
        }
        return IronSourceAdQuality.class;
    }

    @Override
    public final SdkAdapter getAdapter() {
        int i = 2 % 2;
        // The adapter is built from getSdkVersion, so it carries the decoded version string.
        IronSourceAdapter ironSourceAdapter = new IronSourceAdapter(getSdkVersion());
        int i2 = (stateB + 71) % 128;
        stateA = i2;
        int i3 = i2 % 2;
        return ironSourceAdapter;
    }

    @Override
    public final String getSdkVersion() {
        int i = 2 % 2;
        stateB = (stateA + 111) % 128;
        // getPackedPositionGroup(0L) is 0, so the length is 15. A positive elapsed CPU time makes
        // the rotation 3, and lastIndexOf on an empty string gives -1, so extra is 197.
        int length = ExpandableListView.getPackedPositionGroup(0L) + 15;
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
        String str = decodeString("", length, false, 4 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1), 196 - TextUtils.lastIndexOf("", '0', 0, 0)).intern();
        int i2 = (stateB + 87) % 128;
        stateA = i2;
        int i3 = i2 % 2;
        return str;
    }
    private static int stateA = 1;
    private static int stateB = 0;
    private static int keyShift = 90;

    // Shifts every character by a fixed offset, then rotates and optionally reverses the result.
    private static String decodeString(String input, int key, boolean reverse, int modulus, int extra) {
        char[] chars = input != null ? input.toCharArray() : null;
        // The index and rotation amount are shared static DecodeState fields, so the decode holds
        // DecodeState.lock throughout.
        synchronized (DecodeState.lock) {
            DecodeState.index = 0;
            char[] buffer = new char[key];
            while (DecodeState.index < key) {
                DecodeState.tempChar = chars[DecodeState.index];
                buffer[DecodeState.index] = (char) (DecodeState.tempChar + extra);
                buffer[DecodeState.index] = (char) (buffer[DecodeState.index] - keyShift);
                DecodeState.index++;
            }
            // This rotates left by modulus, which must not exceed key. For key 15 and modulus 3,
            // the first three characters move to the end.
            if (modulus > 0) {
                DecodeState.shift = modulus;
                char[] temp = new char[key];
                System.arraycopy(buffer, 0, temp, 0, key);
                System.arraycopy(temp, 0, buffer, key - DecodeState.shift, DecodeState.shift);
                System.arraycopy(temp, DecodeState.shift, buffer, 0, key - DecodeState.shift);
            }
            if (reverse) {
                // Reversal runs after rotation, so the final order is the reversed rotated buffer.
                char[] reversed = new char[key];
                DecodeState.index = 0;
                while (DecodeState.index < key) {
                    reversed[DecodeState.index] = buffer[(key - DecodeState.index) - 1];
                    DecodeState.index++;
                }
                buffer = reversed;
            }
            return new String(buffer);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
