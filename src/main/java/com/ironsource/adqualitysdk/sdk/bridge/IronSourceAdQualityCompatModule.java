/*
 * Bridges the IronSourceAdQuality class into BaseSdkModule. It returns the class object, a decoded
 * name and version, and an IronSourceCompatAdapter built from the version. decodeString shifts
 * each input character by extra minus keyShift, rotates the result left and can reverse it. The
 * static counters stateA and stateB advance modulo 128 on each call.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

public final class IronSourceAdQualityCompatModule extends BaseSdkModule {
    @Override
    public final String getSdkName() {
        int i = 2 % 2;
        int i2 = (stateA + 15) % 128;
        stateB = i2;
        int i3 = i2 % 2;
        // With stateA at its initial 1, the counter becomes 16, which is even, so the second
        // branch of each argument is used. That gives a rotation of View.resolveSizeAndState(0, 0,
        // 0) + 8, which is 8, and an extra of 168 plus the tap timeout shifted right by 16.
        String intern = decodeString("", i3 != 0 ? ImageFormat.getBitsPerPixel(1) * 39 : ImageFormat.getBitsPerPixel(0) + 52, false, i3 != 0 ? 44 >> View.resolveSizeAndState(0, 0, 0) : View.resolveSizeAndState(0, 0, 0) + 8, i3 != 0 ? 13773 >>> (ViewConfiguration.getTapTimeout() - 48) : (ViewConfiguration.getTapTimeout() >> 16) + 168).intern();
        return intern;
    }

    @Override
    public final Class getSdkClass() {
        int i = 2 % 2;
        int i2 = (stateA + 75) % 128;
        stateB = i2;
        int i3 = i2 % 2;
        int i4 = i2 + 61;
        stateA = i4 % 128;
        if (i4 % 2 == 0) {
            ((IronSourceAdQualityCompatModule) null).superHashCode();
            throw null;
        }
        return IronSourceAdQuality.class;
    }

    @Override
    public final SdkAdapter getAdapter() {
        int i = 2 % 2;
        // The adapter is built from getSdkVersion, so it carries the decoded version string.
        IronSourceCompatAdapter ironSourceCompatAdapter = new IronSourceCompatAdapter(getSdkVersion());
        int i2 = stateB + 35;
        stateA = i2 % 128;
        if (i2 % 2 == 0) {
            ((IronSourceAdQualityCompatModule) null).superHashCode();
            throw null;
        }
        return ironSourceCompatAdapter;
    }

    @Override
    public final String getSdkVersion() {
        int i = 2 % 2;
        stateA = (stateB + 99) % 128;
        // Color.rgb(0, 0, 0) is opaque black, 0xFF000000 or -16777216, so the length is 11.
        // KeyEvent.getDeadChar(0, 0) yields 0, so the rotation is 10.
        String str = decodeString("", -16777205 - Color.rgb(0, 0, 0), true, 10 - KeyEvent.getDeadChar(0, 0), 171 - ((byte) KeyEvent.getModifierMetaStateMask())).intern();
        int i2 = (stateB + 5) % 128;
        stateA = i2;
        if (i2 % 2 != 0) {
            return str;
        }
        throw null;
    }
    private static int stateA = 1;
    private static int stateB = 0;
    private static int keyShift = 67;

    // Shifts every character by a fixed offset, then rotates and optionally reverses the result.
    private static String decodeString(String input, int key, boolean reverse, int modulus, int extra) {
        char[] chars = input != null ? input.toCharArray() : null;
        // The index and the rotation amount sit in shared static DecodeState fields, so the decode
        // runs under DecodeState.lock.
        synchronized (DecodeState.lock) {
            DecodeState.index = 0;
            char[] buffer = new char[key];
            while (DecodeState.index < key) {
                DecodeState.tempChar = chars[DecodeState.index];
                // The net change per character is extra - keyShift. With extra 168 and keyShift
                // 67, each character rises by 101, wrapping within 16 bits.
                buffer[DecodeState.index] = (char) (DecodeState.tempChar + extra);
                buffer[DecodeState.index] = (char) (buffer[DecodeState.index] - keyShift);
                DecodeState.index++;
            }
            // This rotates left by modulus, which must not exceed key. With key 5 and modulus 2,
            // "abcde" becomes "cdeab".
            if (modulus > 0) {
                DecodeState.shift = modulus;
                char[] temp = new char[key];
                System.arraycopy(buffer, 0, temp, 0, key);
                System.arraycopy(temp, 0, buffer, key - DecodeState.shift, DecodeState.shift);
                System.arraycopy(temp, DecodeState.shift, buffer, 0, key - DecodeState.shift);
            }
            if (reverse) {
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
