package com.ironsource.adqualitysdk.sdk.bridge;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;

import com.applovin.sdk.AppLovinSdk;

public final class AppLovinModule extends BaseSdkModule {
    @Override
    public final String getSdkName() {
        int i = 2 % 2;
        int i2 = stateB + 63;
        stateA = i2 % 128;
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        int length;
        int offset;
        if (i2 % 2 == 0) {
            length = (zoomControlsTimeout < 1L ? -1 : zoomControlsTimeout == 1L ? 0 : 1) * 103;
            float complexToFloat = TypedValue.complexToFloat(1);
            offset = 21 << (complexToFloat > 1.0f ? 1 : complexToFloat == 1.0f ? 0 : -1);
        } else {
            length = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 27;
            float complexToFloat = TypedValue.complexToFloat(0);
            offset = (complexToFloat > 0.0f ? 1 : complexToFloat == 0.0f ? 0 : -1) + 97;
        }
        String str = decodeWithKey("", length, (byte) offset).intern();
        int i3 = stateA + 97;
        stateB = i3 % 128;
        if (i3 % 2 != 0) {
            int i4 = 16 / 0;
        }
        return str;
    }

    @Override
    public final Class getSdkClass() {
        int i = 2 % 2;
        int i2 = stateA + 87;
        int i3 = stateB = i2 % 128;
        int i4 = i3 + 111;
        stateA = i4 % 128;
        if (i4 % 2 == 0) {
            throw null;
        }
        return AppLovinSdk.class;
    }

    @Override
    public final SdkAdapter getAdapter() {
        int i = 2 % 2;
        AppLovinAdapter appLovinAdapter = new AppLovinAdapter(getSdkVersion());
        int i2 = stateA + 43;
        stateB = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 81 / 0;
        }
        return appLovinAdapter;
    }

    @Override
    public final String getSdkVersion() {
        int i = 2 % 2;
        int i2 = stateA + 93;
        stateB = i2 % 128;
        int length;
        int offset;
        if (i2 % 2 != 0) {
            length = 112 >> ViewConfiguration.getScrollDefaultDelay() / 15;
            offset = 67 << View.MeasureSpec.getMode(1);
        } else {
            length = (ViewConfiguration.getScrollDefaultDelay() >> 16) + 8;
            offset = 65 - View.MeasureSpec.getMode(0);
        }
        String str = decodeWithKey("", length, (byte) offset).intern();
        stateB = (stateA + 63) % 128;
        return str;
    }

    private static char keyByte = '\u0004';
    private static int stateA = 1;
    private static char[] keyTable = {};
    private static int stateB = 0;

    // Decodes character pairs by looking them up in a square character table.
    private static String decodeWithKey(String input, int key, byte offset) {
        char[] chars = input != null ? input.toCharArray() : null;

        synchronized (DecodeBuffers.lock) {
            char[] codeTable = keyTable;
            int divisor = keyByte;
            char[] output = new char[key];

            if (key % 2 != 0) {
                key--;
                output[key] = (char) (chars[key] - offset);
            }

            if (key > 1) {
                DecodeBuffers.index = 0;
                while (DecodeBuffers.index < key) {
                    DecodeBuffers.charA = chars[DecodeBuffers.index];
                    DecodeBuffers.charB = chars[DecodeBuffers.index + 1];

                    if (DecodeBuffers.charA == DecodeBuffers.charB) {
                        output[DecodeBuffers.index] = (char) (DecodeBuffers.charA - offset);
                        output[DecodeBuffers.index + 1] = (char) (DecodeBuffers.charB - offset);
                    } else {
                        DecodeBuffers.rowA = DecodeBuffers.charA / divisor;
                        DecodeBuffers.colA = DecodeBuffers.charA % divisor;
                        DecodeBuffers.rowB = DecodeBuffers.charB / divisor;
                        DecodeBuffers.colB = DecodeBuffers.charB % divisor;

                        if (DecodeBuffers.colA == DecodeBuffers.colB) {
                            DecodeBuffers.rowA = (DecodeBuffers.rowA + divisor - 1) % divisor;
                            DecodeBuffers.rowB = (DecodeBuffers.rowB + divisor - 1) % divisor;
                            int idxA = (DecodeBuffers.rowA * divisor) + DecodeBuffers.colA;
                            int idxB = (DecodeBuffers.rowB * divisor) + DecodeBuffers.colB;
                            output[DecodeBuffers.index] = codeTable[idxA];
                            output[DecodeBuffers.index + 1] = codeTable[idxB];
                        } else if (DecodeBuffers.rowA == DecodeBuffers.rowB) {
                            DecodeBuffers.colA = (DecodeBuffers.colA + divisor - 1) % divisor;
                            DecodeBuffers.colB = (DecodeBuffers.colB + divisor - 1) % divisor;
                            int idxA = (DecodeBuffers.rowA * divisor) + DecodeBuffers.colA;
                            int idxB = (DecodeBuffers.rowB * divisor) + DecodeBuffers.colB;
                            output[DecodeBuffers.index] = codeTable[idxA];
                            output[DecodeBuffers.index + 1] = codeTable[idxB];
                        } else {
                            int idxA = (DecodeBuffers.rowA * divisor) + DecodeBuffers.colB;
                            int idxB = (DecodeBuffers.rowB * divisor) + DecodeBuffers.colA;
                            output[DecodeBuffers.index] = codeTable[idxA];
                            output[DecodeBuffers.index + 1] = codeTable[idxB];
                        }
                    }

                    DecodeBuffers.index += 2;
                }
            }

            return new String(output);
        }
    }

}
