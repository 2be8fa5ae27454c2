/*
 * Provides a module that works out its name and tag strings at run time and points at the
 * UnityServices class. A nested module does the same for AdUnitActivity. Each override first steps
 * a pair of static counters, kept below 128 by modulo, and some use the parity of the new value to
 * pick between two arithmetic forms of a shift or count for a private decoder. The outer decoder
 * maps reversed source values through a static char table and subtracts a base. The nested one
 * decodes character pairs through a square table. Both decoders hold a lock on the helper whose
 * static fields they use as loop state.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.unity3d.services.UnityServices;
import com.unity3d.services.ads.adunit.AdUnitActivity;

public final class UnityStrings extends BaseSdkModule {
    /**
     * Paired with the next field: the overrides add a constant to one counter and store the sum
     * modulo 128 in the other, so the parity each call sees shifts from call to call.
     */
    private static int NetworkClassNetworkParams2Count = 1;
    private static int ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE = 0;
    /**
     * While this flag is true, decode reads only its bit string and ignores the other two sources.
     */
    private static boolean ISNAdViewConsts_GET_SERVER_DATA_DELAY = true;
    private static boolean ISNAdViewConsts_CONSENT_VALUE_DELIMITER = true;
    /**
     * Base subtracted from every char looked up in the key table.
     */
    private static int ISNAdViewConsts_CONSENT_DEFAULT_VALUE = 15;
    /**
     * Key table indexed by the shifted source values; every index decode forms must fall inside
     * it.
     */
    private static char[] NetworkClassNetworkParams2Chars = new char[]{};

    public UnityStrings() {
        super();
    }

    @Override
    public final String getName() {
        int zero = 2 % 2;
        int next = NetworkClassNetworkParams2Count + 23;
        ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE = next % 128;
        // With the starting counter 1, next is 24, which is even, so the shift is
        // normalizeMetaState(0) + 127. That is 127 because no meta bits are set. An odd next would
        // give 94 >> 0, which is 94. On the first decode path the null arguments are never read.
        // intern returns the pooled copy of the decoded string.
        String name = decode(null, next % 2 != 0 ? 94 >> KeyEvent.normalizeMetaState(0) : KeyEvent.normalizeMetaState(0) + 127,
                null, "")
                .intern();
        // Steps the counter again from the value stored above: 24 + 85 gives 109, which is stored
        // back into the first counter.
        int after = ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE + 85;
        NetworkClassNetworkParams2Count = after % 128;
        int parity = after % 2;
        return name;
    }

    // Looks up each source value, read from the end, in the key table.
    private static String decode(String cipherText, int shift, int[] indices, String bitsText) {
        // The bit string becomes bytes and the cipher text becomes chars before the lock is taken,
        // so that work is not serialised.
        try {
            byte[] bits = bitsText != null ? bitsText.getBytes("") : null;
            char[] state = cipherText != null ? cipherText.toCharArray() : null;
            String result;
            // The loop index and length live in static fields of DecodeState, so the whole decode
            // runs under its lock to keep concurrent calls from sharing them.
            synchronized(DecodeState.lock) {
                char[] key = NetworkClassNetworkParams2Chars;
                int base = ISNAdViewConsts_CONSENT_DEFAULT_VALUE;
                // The two static flags pick one of three sources in order: bit string, char array,
                // then int array. Each path returns its string from inside the lock.
                if (ISNAdViewConsts_GET_SERVER_DATA_DELAY) {
                    char[] chars = new char[DecodeState.length = bits.length];
                    DecodeState.index = 0;

                    while(DecodeState.index < DecodeState.length) {
                        // Output position i reads source position length-1-i, so the source is
                        // consumed back to front. For a 3-byte source and shift 127, chars[0] is
                        // key[bits[2] + 127] minus base. On this path the shift is added, while
                        // the other two paths subtract it.
                        chars[DecodeState.index] = (char)(key[bits[DecodeState.length - 1 - DecodeState.index] + shift] - base);
                        ++DecodeState.index;
                    }
                    return new String(chars);
                }
                if (ISNAdViewConsts_CONSENT_VALUE_DELIMITER) {
                    char[] chars = new char[DecodeState.length = state.length];
                    DecodeState.index = 0;

                    while(DecodeState.index < DecodeState.length) {
                        // Same reversed walk over the char source, but the shift is subtracted
                        // from each source value before the table lookup.
                        chars[DecodeState.index] = (char)(key[state[DecodeState.length - 1 - DecodeState.index] - shift] - base);
                        ++DecodeState.index;
                    }
                    return new String(chars);
                }
                // Fallback when neither flag is set: the int array is read in reverse with the
                // shift subtracted.
                char[] chars = new char[DecodeState.length = indices.length];
                DecodeState.index = 0;

                while(DecodeState.index < DecodeState.length) {
                    chars[DecodeState.index] = (char)(key[indices[DecodeState.length - 1 - DecodeState.index] - shift] - base);
                    ++DecodeState.index;
                }

                result = new String(chars);
            }
            return result;
        } catch (Throwable thrown) {
            // Checked exceptions, such as the one getBytes declares, reach the caller unchanged
            // even though decode declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw in front of the call.
        throw (T) thrown;
    }

    @Override
    public final Class getTargetClass() {
        int zero = 2 % 2;
        // Steps the shared counters in the opposite direction to getName: this call reads the
        // second counter and writes the first.
        int next = ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE + 99;
        NetworkClassNetworkParams2Count = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
        return UnityServices.class;
    }

    @Override
    public final NetworkAdapter getWrapper() {
        int zero = 2 % 2;
        // The adapter info is built from the decoded tag, so each call runs getTagName and its
        // counter steps before this method steps its own.
        UnityAdapterInfo adapter = new UnityAdapterInfo(getTagName());
        int next = NetworkClassNetworkParams2Count + 37;
        ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE = next % 128;
        int parity = next % 2;
        return adapter;
    }

    @Override
    public final String getTagName() {
        int zero = 2 % 2;
        int next = NetworkClassNetworkParams2Count + 81;
        ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE = next % 128;
        int parity = next % 2;
        // The shift depends only on the sign of the uptime, which is 1 for any positive uptime.
        // Odd parity gives 118 << 1 = 236, and even parity gives 1 + 126 = 127. With counter 1,
        // next is 82, which is even, so 127 is used.
        long uptimeMillis = SystemClock.uptimeMillis();
        String tag = decode(null,
                parity != 0 ? 118 << (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)
                : (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 126, null, "")
                .intern();
        int after = NetworkClassNetworkParams2Count + 9;
        ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE = after % 128;
        if (after % 2 != 0) {
            int crash = 88 / 0;
        }

        return tag;
    }

    /**
     * Module for AdUnitActivity whose name and target are withheld, returned as null, whenever the
     * config check on an outer module reports true.
     */
    public static final class UnityAdUnitStrings extends BaseSdkModule {
        /**
         * Side length of the square table: a char value v sits at row v / size and column v %
         * size.
         */
        private static char ISNAdUnitConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE = 5;
        /**
         * Square lookup table read by the pair decoder; row * size + column must fall inside it.
         */
        private static char[] ISNAdUnitConsts_SDK_VERSION_AFTER_SUPPORT_STRING = new char[]{};
        /**
         * Counter pair for the nested module, stepped modulo 128 in the same way as the outer
         * pair.
         */
        private static int NetworkClassNetworkParams3Count = 0;
        private static int ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE1 = 1;

        public UnityAdUnitStrings() {
            super();
        }

        @Override
        public final String getName() {
            int zero = 2 % 2;
            int next = ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE1 + 101;
            NetworkClassNetworkParams3Count = next % 128;
            if (next % 2 != 0) {
                boolean disabled = isDisabled();
                int crash = 43 / 0;
                if (disabled) {
                    return null;
                }
            } else if (isDisabled()) {
                return null;
            }

            // TextUtils.indexOf finds no '0' in an empty string and gives -1, so count is 46.
            // Because 46 is even, the decoder has no odd tail char.
            int count = TextUtils.indexOf("", '0') + 47;
            // The sign of the zoom-controls timeout plus 21 gives the shift byte: 22 for a
            // positive timeout.
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            String name = decode("", count,
                    (byte) ((zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 21)).intern();
            int after = NetworkClassNetworkParams3Count + 53;
            ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE1 = after % 128;
            int parity = after % 2;
            return name;
        }

        @Override
        public final Class getTargetClass() {
            int zero = 2 % 2;
            // A disabled module has no target class and returns null.
            if (isDisabled()) {
                int next = NetworkClassNetworkParams3Count + 119;
                ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE1 = next % 128;
                if (next % 2 == 0) {
                    int crash = 63 / 0;
                }
                return null;
            }

            int next = NetworkClassNetworkParams3Count + 37;
            ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE1 = next % 128;
            int parity = next % 2;
            return AdUnitActivity.class;
        }

        @Override
        public final NetworkAdapter getWrapper() {
            int zero = 2 % 2;
            // Like the outer module, the adapter info is built from this module's decoded tag.
            UnityAdapterInfo.UnityAdUnitAdapterInfo adapter = new UnityAdapterInfo.UnityAdUnitAdapterInfo(getTagName());
            int next = NetworkClassNetworkParams3Count + 77;
            ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE1 = next % 128;
            if (next % 2 == 0) {
                throw null;
            }

            return adapter;
        }

        @Override
        public final String getTagName() {
            int zero = 2 % 2;
            int next = ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE1 + 121;
            NetworkClassNetworkParams3Count = next % 128;
            int count;
            int shift;
            if (next % 2 != 0) {
                // The shift distance 110 is masked to its low five bits, giving 14. So any fling
                // velocity below 16384 leaves count at 21.
                count = 21 >>> (ViewConfiguration.getMinimumFlingVelocity() >>> 110);
                shift = (ViewConfiguration.getScrollDefaultDelay() - 103) * 25;
            } else {
                // Any velocity and delay below 65536 shift to 0 here, giving count 8 and shift
                // 124.
                count = 8 - (ViewConfiguration.getMinimumFlingVelocity() >> 16);
                shift = 124 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
            }

            // The shift is narrowed to a byte, so only its low eight bits reach the decoder.
            return decode("", count, (byte) shift).intern();
        }

        private static boolean isDisabled() {
            int zero = 2 % 2;
            // Runs ConfigChecker.check on a fresh outer UnityStrings module. A true result makes
            // getName and getTargetClass return null.
            boolean disabled = ConfigChecker.check(new UnityStrings());
            int next = NetworkClassNetworkParams3Count + 65;
            ISNAdViewConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE1 = next % 128;
            int parity = next % 2;
            return disabled;
        }

        // Decodes character pairs through a square lookup table, Playfair style.
        private static String decode(String cipherText, int count, byte shift) {
            char[] state = cipherText != null ? cipherText.toCharArray() : null;
            String result;
            synchronized(DecodeBuffers.lock) {
                char[] table = ISNAdUnitConsts_SDK_VERSION_AFTER_SUPPORT_STRING;
                char size = ISNAdUnitConsts_SDK_VERSION_AFTER_SUPPORT_EXT_VALUE;
                // decoded has count slots. An odd count decodes its last char alone by subtracting
                // the shift, which leaves an even count for the pair loop. A count of 1 therefore
                // skips the loop entirely.
                char[] decoded = new char[count];
                if (count % 2 != 0) {
                    count--;
                    decoded[count] = (char)(state[count] - shift);
                }

                if (count > 1) {
                    DecodeBuffers.index = 0;

                    while(DecodeBuffers.index < count) {
                        DecodeBuffers.first = state[DecodeBuffers.index];
                        DecodeBuffers.second = state[DecodeBuffers.index + 1];
                        // A pair of equal chars is not looked up; each char is only shifted down,
                        // like the odd tail.
                        if (DecodeBuffers.first == DecodeBuffers.second) {
                            decoded[DecodeBuffers.index] = (char)(DecodeBuffers.first - shift);
                            decoded[DecodeBuffers.index + 1] = (char)(DecodeBuffers.second - shift);
                        } else {
                            // Each char value is split into a row and a column of a size-wide
                            // grid. With size 5, value 13 is row 2, column 3.
                            DecodeBuffers.row1 = DecodeBuffers.first / size;
                            DecodeBuffers.col1 = DecodeBuffers.first % size;
                            DecodeBuffers.row2 = DecodeBuffers.second / size;
                            DecodeBuffers.col2 = DecodeBuffers.second % size;
                            // Same column: both chars move up one row, wrapping at the top. Adding
                            // size - 1 before the modulo keeps the row non-negative, so with size
                            // 5, row 0 becomes row 4.
                            if (DecodeBuffers.col1 == DecodeBuffers.col2) {
                                DecodeBuffers.row1 = (DecodeBuffers.row1 + size - 1) % size;
                                DecodeBuffers.row2 = (DecodeBuffers.row2 + size - 1) % size;
                                int firstIndex = DecodeBuffers.row1 * size + DecodeBuffers.col1;
                                int secondIndex = DecodeBuffers.row2 * size + DecodeBuffers.col2;
                                decoded[DecodeBuffers.index] = table[firstIndex];
                                decoded[DecodeBuffers.index + 1] = table[secondIndex];
                            } else if (DecodeBuffers.row1 == DecodeBuffers.row2) {
                                // Same row: both chars move left one column, wrapping, so with
                                // size 5, column 0 becomes column 4.
                                DecodeBuffers.col1 = (DecodeBuffers.col1 + size - 1) % size;
                                DecodeBuffers.col2 = (DecodeBuffers.col2 + size - 1) % size;
                                int firstIndex = DecodeBuffers.row1 * size + DecodeBuffers.col1;
                                int secondIndex = DecodeBuffers.row2 * size + DecodeBuffers.col2;
                                decoded[DecodeBuffers.index] = table[firstIndex];
                                decoded[DecodeBuffers.index + 1] = table[secondIndex];
                            } else {
                                // Different row and column: each char takes the other's column,
                                // giving the opposite corners of their rectangle. Positions (1,2)
                                // and (3,4) read table[1*size+4] and table[3*size+2].
                                int firstIndex = DecodeBuffers.row1 * size + DecodeBuffers.col2;
                                int secondIndex = DecodeBuffers.row2 * size + DecodeBuffers.col1;
                                decoded[DecodeBuffers.index] = table[firstIndex];
                                decoded[DecodeBuffers.index + 1] = table[secondIndex];
                            }
                        }

                        // Pairs are decoded two chars at a time, so index stays even and index + 1
                        // stays below count.
                        DecodeBuffers.index += 2;
                    }
                }

                result = new String(decoded);
            }
            return result;
        }
    }
}
