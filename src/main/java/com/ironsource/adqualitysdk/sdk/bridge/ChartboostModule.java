/*
 * Bridges the imported Chartboost class into BaseSdkModule. It returns the class object, a decoded
 * name and version, and an adapter built from the version. Both strings come from decodeTable,
 * which copies a slice of the static charTable. It then applies optional bit unpacking, rotation,
 * reversal and offset steps to that slice. The overrides step the static counters stateA and
 * stateB modulo 128 on every call.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import com.chartboost.sdk.Chartboost;

public final class ChartboostModule extends BaseSdkModule {
    @Override
    public final String getSdkName() {
        int i = 2 % 2;
        stateA = (stateB + 119) % 128;
        String str = decodeTable(new int[0], "", true).intern();
        int i2 = stateA + 71;
        stateB = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
        return str;
    }

    @Override
    public final Class getSdkClass() {
        int i = 2 % 2;
        int i2 = stateB + 33;
        int i3 = i2 % 128;
        stateA = i3;
        if (i2 % 2 == 0) {
            throw null;
        }
        i3 += 29;
        stateB = i3 % 128;
        if (i3 % 2 != 0) {
            int i4 = 26 / 0;
        }
        return Chartboost.class;
    }

    @Override
    public final SdkAdapter getAdapter() {
        int i = 2 % 2;
        // The adapter is built from getSdkVersion, so it carries the decoded version string.
        ChartboostAdapter chartboostAdapter = new ChartboostAdapter(getSdkVersion());
        stateB = (stateA + 29) % 128;
        return chartboostAdapter;
    }

    @Override
    public final String getSdkVersion() {
        int i = 2 % 2;
        stateB = (stateA + 43) % 128;
        String str = decodeTable(new int[0], null, true).intern();
        int i2 = stateB + 117;
        stateA = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 20 / 0;
        }
        return str;
    }

    private static int stateA = 1;
    private static int stateB = 0;
    private static char[] charTable = {};

    // Copies a slice of the character table, then optionally unpacks bits, rotates, reverses and shifts it.
    private static String decodeTable(int[] params, String input, boolean reverse) {
        try {
            // getBytes with a charset name declares a checked exception, which the outer catch
            // passes on through rethrowUnchecked.
            byte[] byteInput = input != null ? input.getBytes("ISO-8859-1") : null;

            synchronized (DecodeCounters.lock) {
                // params holds, in order, the slice start, the slice length, a value subtracted
                // from every character and a rotation amount.
                int start = params[0];
                int length = params[1];
                int offset = params[2];
                int shift = params[3];
                char[] buffer = charTable;
                char[] output = new char[length];

                System.arraycopy(buffer, start, output, 0, length);

                if (byteInput != null) {
                    char[] temp = new char[length];
                    DecodeCounters.index = 0;
                    char prev = 0;

                    while (DecodeCounters.index < length) {
                        // Each input byte of 1 adds one to the doubled character, and the previous
                        // decoded character is then subtracted. For example, 5 with bit 1 and prev
                        // 0 gives 11, then 7 with bit 0 gives 14 - 11 = 3.
                        if (byteInput[DecodeCounters.index] == 1) {
                            temp[DecodeCounters.index] = (char) ((output[DecodeCounters.index] << 1) + 1 - prev);
                        } else {
                            temp[DecodeCounters.index] = (char) ((output[DecodeCounters.index] << 1) - prev);
                        }
                        prev = temp[DecodeCounters.index];
                        DecodeCounters.index++;
                    }
                    output = temp;
                }

                // This rotates left by shift. For length 5 and shift 2, "abcde" becomes "cdeab".
                if (shift > 0) {
                    char[] temp = new char[length];
                    System.arraycopy(output, 0, temp, 0, length);
                    System.arraycopy(temp, 0, output, length - shift, shift);
                    System.arraycopy(temp, shift, output, 0, length - shift);
                }

                // Reversal runs after rotation, and the two steps do not commute: "cdeab" reversed
                // is "baedc".
                if (reverse) {
                    char[] reversed = new char[length];
                    DecodeCounters.index = 0;
                    while (DecodeCounters.index < length) {
                        reversed[DecodeCounters.index] = output[length - DecodeCounters.index - 1];
                        DecodeCounters.index++;
                    }
                    output = reversed;
                }

                // The offset is subtracted last, after all reordering, from every character.
                if (offset > 0) {
                    DecodeCounters.index = 0;
                    while (DecodeCounters.index < length) {
                        output[DecodeCounters.index] = (char) (output[DecodeCounters.index] - params[2]);
                        DecodeCounters.index++;
                    }
                }

                return new String(output);
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * The cast to the erased type T is unchecked, so any Throwable, checked or not, is thrown
     * without being declared. The RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
