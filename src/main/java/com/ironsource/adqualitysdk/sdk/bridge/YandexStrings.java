/*
 * Module that targets the MobileAds class and decodes its name and tag with a shift, rotate and
 * reverse decoder. Each override steps two static counters modulo 128. getWrapper wraps the
 * decoded tag in an adapter info object, so it runs getTagName's steps first.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.yandex.mobile.ads.common.MobileAds;

public final class YandexStrings extends BaseSdkModule {
    private static int lastCounter = 0;
    private static int NetworkClassCounter = 1;
    /**
     * Subtracted from every char after the per-call shift is added.
     */
    private static int NetworkClassShift = 62;

    public YandexStrings() {
        super();
    }

    @Override
    public final Class getTargetClass() {
        int zero = 2 % 2;
        int next = NetworkClassCounter + 5;
        lastCounter = next % 128;
        int parity = next % 2;
        Class<MobileAds> target = MobileAds.class;
        if (parity != 0) {
            ((YandexStrings) null).superHashCode();
            throw null;
        }
        return target;
    }

    @Override
    public final NetworkAdapter getWrapper() {
        int zero = 2 % 2;
        YandexAdapterInfo adapter = new YandexAdapterInfo(getTagName());
        int next = lastCounter + 69;
        NetworkClassCounter = next % 128;
        if (next % 2 == 0) {
            ((YandexStrings) null).superHashCode();
            throw null;
        }

        return adapter;
    }

    @Override
    public final String getTagName() {
        int zero = 2 % 2;
        int next = lastCounter + 53;
        NetworkClassCounter = next % 128;
        int parity = next % 2;
        // With a fade duration and a double-tap timeout both below 65536, count is 6, rotation is
        // 5 because argb of all zeros is 0, and shift is 170. The result is reversed.
        String tag = decode("", (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 6, true,
                5 - Color.argb(0, 0, 0, 0), (ViewConfiguration.getDoubleTapTimeout() >> 16) + 170).intern();
        int after = NetworkClassCounter + 65;
        lastCounter = after % 128;
        if (after % 2 != 0) {
            throw null;
        }
        return tag;
    }

    @Override
    public final String getName() {
        int zero = 2 % 2;
        int next = NetworkClassCounter + 13;
        lastCounter = next % 128;
        int parity = next % 2;
        // TextUtils.indexOf finds an empty string at position 0, so count is 38.
        int count = 38 - TextUtils.indexOf("", "");
        // Any maximum drawing cache size below 16777216 shifts to 0, giving rotation 34. The name
        // is not reversed.
        int rotation = 34 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
        long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
        String name = decode("", count, false, rotation,
                (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 158).intern();
        int after = NetworkClassCounter + 41;
        lastCounter = after % 128;
        if (after % 2 != 0) {
            throw null;
        }

        return name;
    }

    // Shifts each character, then optionally rotates and reverses the result.
    private static String decode(String cipherText, int count, boolean reverse, int mode, int shift) {
        char[] state = cipherText != null ? cipherText.toCharArray() : null;
        synchronized(ShiftDecodeState.lock) {
            char[] result = new char[count];
            ShiftDecodeState.index = 0;

            while(ShiftDecodeState.index < count) {
                ShiftDecodeState.current = state[ShiftDecodeState.index];
                // Each char becomes source + shift - NetworkClassShift, wrapping within 16 bits.
                // With shift 170 and 62, every char rises by 108.
                result[ShiftDecodeState.index] = (char)(ShiftDecodeState.current + shift);
                result[ShiftDecodeState.index] -= NetworkClassShift;
                ++ShiftDecodeState.index;
            }

            // A positive mode rotates left by that many chars, so abcdef with mode 2 becomes
            // cdefab. mode must not exceed count.
            if (mode > 0) {
                ShiftDecodeState.rotation = mode;
                char[] transform = new char[count];
                System.arraycopy(result, 0, transform, 0, count);
                System.arraycopy(transform, 0, result, count - ShiftDecodeState.rotation, ShiftDecodeState.rotation);
                System.arraycopy(transform, ShiftDecodeState.rotation, result, 0, count - ShiftDecodeState.rotation);
            }

            // Reversal follows rotation, so rotate then reverse is not the same as the reverse
            // order.
            if (reverse) {
                char[] line = new char[count];
                ShiftDecodeState.index = 0;

                while(ShiftDecodeState.index < count) {
                    line[ShiftDecodeState.index] = result[count - ShiftDecodeState.index - 1];
                    ++ShiftDecodeState.index;
                }

                result = line;
            }

            return new String(result);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
