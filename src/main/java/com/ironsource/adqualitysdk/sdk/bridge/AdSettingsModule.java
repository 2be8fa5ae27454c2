/*
 * Bridges the imported AdSettings class into the BaseSdkModule contract. It returns the class
 * object, a name and version string, and an adapter built from that version. The name and version
 * come from decodeXor, which undoes a 16-round pair cipher keyed by the four static char fields.
 * Each override also advances the static counters stateIndex and stateCounter modulo 128, and
 * their parity picks the length passed to the decoder.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.view.View;
import android.widget.ExpandableListView;

import com.facebook.ads.AdSettings;

public final class AdSettingsModule extends BaseSdkModule {
    @Override
    public final String getSdkName() {
        int i = 2 % 2;
        int i2 = (stateIndex + 7) % 128;
        stateCounter = i2;
        // With stateIndex at its initial 1, the counter becomes 8, which is even, so the length is
        // 27 - View.resolveSize(0, 0), that is 27.
        return decodeXor("", i2 % 2 != 0 ? View.resolveSize(1, 1) * 76 : 27 - View.resolveSize(0, 0)).intern();
    }

    @Override
    public final Class getSdkClass() {
        int i = 2 % 2;
        int i2 = stateIndex + 99;
        int i3 = i2 % 128;
        stateCounter = i3;
        if (i2 % 2 != 0) {
            int i4 = 91 / 0;
        }
        i3 += 71;
        stateIndex = i3 % 128;
        return AdSettings.class;
    }

    @Override
    public final SdkAdapter getAdapter() {
        int i = 2 % 2;
        // The adapter is built from getSdkVersion, so it carries the same decoded version string.
        AdSettingsAdapter adSettingsAdapter = new AdSettingsAdapter(getSdkVersion());
        stateCounter = (stateIndex + 75) % 128;
        return adSettingsAdapter;
    }

    @Override
    public final String getSdkVersion() {
        int i = 2 % 2;
        int i2 = (stateIndex + 1) % 128;
        stateCounter = i2;
        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
        String intern = decodeXor("", i2 % 2 != 0 ? (packedPositionForChild < 1L ? -1 : packedPositionForChild == 1L ? 0 : 1) + 13 : 7 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1)).intern();
        stateCounter = (stateIndex + 41) % 128;
        return intern;
    }
    private static char keyD = '\uc763';
    private static char keyC = '\u7387';
    private static char keyB = '\u8da9';
    private static int stateIndex = 1;
    private static char keyA = '\ud55a';
    private static int stateCounter = 0;

    // Decrypts each character pair with a 16-round TEA-like cipher and keeps the first length characters.
    private static String decodeXor(String input, int length) {
        char[] chars = input != null ? input.toCharArray() : null;

        // The loop position lives in the shared static DecodeTables.index, so the whole decode
        // holds DecodeTables.lock to stop concurrent callers from clobbering it.
        synchronized (DecodeTables.lock) {
            char[] output = new char[chars.length];
            DecodeTables.index = 0;
            char[] pair = new char[2];

            // Characters are consumed two at a time, so the input length must be even.
            while (DecodeTables.index < chars.length) {
                pair[0] = chars[DecodeTables.index];
                pair[1] = chars[DecodeTables.index + 1];
                // The round sum starts at 58224 and drops by 40503 each round, and the char casts
                // wrap every result to 16 bits.
                int sum = 58224;

                for (int round = 0; round < 16; round++) {
                    char second = pair[1];
                    char first = pair[0];
                    // The second character is recovered first because the first character's update
                    // on the following lines needs the already decoded second one.
                    char decodedSecond = (char) (second - (((first + sum) ^ ((first << 4) + keyB)) ^ ((first >>> 5) + keyD)));
                    pair[1] = decodedSecond;
                    int mixed = (decodedSecond + sum) ^ ((decodedSecond << 4) + keyA);
                    pair[0] = (char) (first - (((decodedSecond >>> 5) + keyC) ^ mixed));
                    sum -= 40503;
                }

                output[DecodeTables.index] = pair[0];
                output[DecodeTables.index + 1] = pair[1];
                DecodeTables.index += 2;
            }
            // Only the first length characters are kept, so any trailing padding from the pairing
            // is dropped.
            return new String(output, 0, length);
        }
    }
}
