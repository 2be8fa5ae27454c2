/*
 * Defines an abstract module base whose tag is decoded from a slice of a static key, and two
 * concrete modules: one targets VungleApiClient in com.vungle.ads.internal.network, the other the
 * class of that name in com.vungle.warren. Each class keeps its own pair of static counters that
 * its overrides step modulo 128, and some overrides use the parity to choose decoder arguments.
 * The base decoder copies a key slice, can rebuild it from a bit string, then rotates, reverses
 * and subtracts a constant. The nested modules carry a reversed table-lookup decoder and an XOR
 * decoder over a prepared char array. Each getWrapper wraps a decoded string in an adapter info
 * object.
 */
package com.ironsource.adqualitysdk.sdk.bridge;

import android.graphics.Color;
import android.view.ViewConfiguration;

import com.vungle.ads.internal.network.VungleApiClient;

import java.io.UnsupportedEncodingException;

public abstract class VungleStrings extends BaseSdkModule {
    /**
     * Counter pair for the base class, written modulo 128 by getTagName.
     */
    private static int lastIndex = 0;
    private static int InMobiClassCounter = 1;
    /**
     * Key from which the base decoder copies its slice.
     */
    private static char[] InMobiClassKeyChars = new char[]{};

    public VungleStrings() {
        super();
    }

    @Override
    public final String getTagName() {
        int zero = 2 % 2;
        int next = InMobiClassCounter + 7;
        lastIndex = next % 128;
        int parity = next % 2;
        // decode reads offset, length, subtract amount and rotation from the first four entries of
        // the int array, in that order. The true flag makes it reverse the result.
        String label = decode(new int[]{}, "", true)
                .intern();
        int after = InMobiClassCounter + 37;
        lastIndex = after % 128;
        if (after % 2 != 0) {
            ((VungleStrings) null).superHashCode();
            throw null;
        }

        return label;
    }

    // Decodes a slice of the key chars using a bit string, then rotates, reverses and shifts it.
    private static String decode(int[] params, String bitsText, boolean reverse) {
        try {
            byte[] bits = bitsText != null ? bitsText.getBytes("") : null;
            String result;
            synchronized(DecodeCounters.lock) {
                int offset = params[0];
                int length = params[1];
                int subtract = params[2];
                int rotation = params[3];
                char[] key = InMobiClassKeyChars;
                char[] chars = new char[length];
                // Copies length chars starting at offset from the key, so offset + length must not
                // exceed the key length.
                System.arraycopy(key, offset, chars, 0, length);
                if (bits != null) {
                    char[] decoded = new char[length];
                    DecodeCounters.index = 0;
                    // The first output char has no predecessor, so previous starts at zero.
                    char previous = '\0';

                    while(DecodeCounters.index < length) {
                        if (bits[DecodeCounters.index] == 1) {
                            // Each output char is twice the source char plus the bit, minus the
                            // previous output char. Source 50 with bit 1 gives 101. A following
                            // source 60 with bit 0 then gives 120 - 101 = 19.
                            decoded[DecodeCounters.index] = (char)((chars[DecodeCounters.index] << 1) + 1 - previous);
                        } else {
                            decoded[DecodeCounters.index] = (char)((chars[DecodeCounters.index] << 1) - previous);
                        }

                        previous = decoded[DecodeCounters.index];
                        ++DecodeCounters.index;
                    }

                    chars = decoded;
                }

                // A rotation r moves the first r chars to the end: with length 5 and r 2, abcde
                // becomes cdeab. r must not exceed length.
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int rest = length - rotation;
                    System.arraycopy(copy, 0, chars, rest, rotation);
                    System.arraycopy(copy, rotation, chars, 0, rest);
                }

                // Reversal runs after rotation, so the two steps are not interchangeable.
                if (reverse) {
                    char[] reversed = new char[length];
                    DecodeCounters.index = 0;

                    while(DecodeCounters.index < length) {
                        reversed[DecodeCounters.index] = chars[length - DecodeCounters.index - 1];
                        ++DecodeCounters.index;
                    }

                    chars = reversed;
                }

                // The subtraction comes last, after copy, rebuild, rotation and reversal, and
                // lowers every char by params[2].
                if (subtract > 0) {
                    DecodeCounters.index = 0;

                    while(DecodeCounters.index < length) {
                        chars[DecodeCounters.index] = (char)(chars[DecodeCounters.index] - params[2]);
                        ++DecodeCounters.index;
                    }
                }

                result = new String(chars);
            }
            return result;
        } catch (Throwable thrown) {
            // Checked exceptions, such as the one getBytes declares, pass to the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Module targeting VungleApiClient in com.vungle.ads.internal.network, with its name decoded
     * through its own key table.
     */
    public static final class VungleApiStrings extends VungleStrings {
        private static int InMobiClassBidResponseParametersIndex = 1;
        private static int InMobiClassBidRequestParametersIndex = 0;
        private static boolean InMobiClassGetIndex = true;
        private static boolean InMobiClassGetReversed = true;
        /**
         * Base subtracted from every looked-up char in this class's decoder.
         */
        private static int InMobiClassFirstSeen = 225;
        private static char[] InMobiClassBidRequestParameters = new char[]{};

        public VungleApiStrings() {
            super();
        }

        @Override
        public final String getName() throws UnsupportedEncodingException {
            int zero = 2 % 2;
            int next = InMobiClassBidResponseParametersIndex + 77;
            InMobiClassBidRequestParametersIndex = next % 128;
            // Color.argb(1, 1, 1, 0) has zero in its low five bits, so 105 is shifted by 0 and
            // stays 105 on odd parity. Even parity gives 127 - 0 = 127. With counter 1, next is
            // 78, which is even, so 127 is used.
            return decode(null, next % 2 != 0 ? 105 << Color.argb(1, 1, 1, 0) : 127 - Color.argb(0, 0, 0, 0), null, "")
                    .intern();
        }

        // Looks up each source value, read from the end, in the key table.
        private static String decode(String cipherText, int count, int[] indices, String bitsText) throws UnsupportedEncodingException {
            // The bit string, char source or int source is read in reverse, looked up in this
            // class's key and lowered by the base. The static flags pick the source in the same
            // order as the outer Unity decoder.
            byte[] bits = bitsText != null ? bitsText.getBytes("") : null;
            char[] state = cipherText != null ? cipherText.toCharArray() : null;
            String result;
            synchronized(DecodeState.lock) {
                char[] key = InMobiClassBidRequestParameters;
                int base = InMobiClassFirstSeen;
                if (InMobiClassGetReversed) {
                    char[] chars = new char[DecodeState.length = bits.length];
                    DecodeState.index = 0;

                    while(DecodeState.index < DecodeState.length) {
                        chars[DecodeState.index] = (char)(key[bits[DecodeState.length - 1 - DecodeState.index] + count] - base);
                        ++DecodeState.index;
                    }
                    return new String(chars);
                }
                if (InMobiClassGetIndex) {
                    char[] chars = new char[DecodeState.length = state.length];
                    DecodeState.index = 0;

                    while(DecodeState.index < DecodeState.length) {
                        chars[DecodeState.index] = (char)(key[state[DecodeState.length - 1 - DecodeState.index] - count] - base);
                        ++DecodeState.index;
                    }
                    return new String(chars);
                }
                char[] chars = new char[DecodeState.length = indices.length];
                DecodeState.index = 0;

                while(DecodeState.index < DecodeState.length) {
                    chars[DecodeState.index] = (char)(key[indices[DecodeState.length - 1 - DecodeState.index] - count] - base);
                    ++DecodeState.index;
                }

                result = new String(chars);
            }
            return result;
        }

        @Override
        public final Class getTargetClass() {
            int zero = 2 % 2;
            // Steps both counters in one call: from 0, next is 97 and is stored in the first
            // counter; then 97 + 9 gives 106, which is stored back in the second.
            int next = InMobiClassBidRequestParametersIndex + 97;
            int counter = InMobiClassBidResponseParametersIndex = next % 128;
            int parity = next % 2;
            int after = counter + 9;
            InMobiClassBidRequestParametersIndex = after % 128;
            int afterParity = after % 2;
            return VungleApiClient.class;
        }

        @Override
        public final NetworkAdapter getWrapper() {
            int zero = 2 % 2;
            // The adapter info is built from the tag that the base class decodes.
            VungleAdapterInfo adapter = new VungleAdapterInfo(getTagName());
            int next = InMobiClassBidRequestParametersIndex + 85;
            InMobiClassBidResponseParametersIndex = next % 128;
            int parity = next % 2;
            return adapter;
        }
    }

    /**
     * Module targeting com.vungle.warren.VungleApiClient, with its name and its adapter's tag
     * produced by an XOR decoder.
     */
    public static final class VungleWarrenStrings extends VungleStrings {
        private static int Chartboost_IsComponentExists = 1;
        private static int Chartboost_CacheError = 0;
        /**
         * 64-bit key that the XOR decoder passes to prepare and multiplies by each position
         * offset.
         */
        private static long Chartboost_GetCachedInterstitialStart = -5585637090306424610L;

        public VungleWarrenStrings() {
            super();
        }

        @Override
        public final String getName() {
            int zero = 2 % 2;
            int next = Chartboost_CacheError + 83;
            Chartboost_IsComponentExists = next % 128;
            int parity = next % 2;
            // Any double-tap timeout below 65536 shifts to 0, so 0 is passed as the count.
            String name = decode("", ViewConfiguration.getDoubleTapTimeout() >> 16)
                    .intern();
            int after = Chartboost_CacheError + 47;
            Chartboost_IsComponentExists = after % 128;
            if (after % 2 == 0) {
                int crash = 1 / 0;
            }
            return name;
        }

        @Override
        public final NetworkAdapter getWrapper() {
            int zero = 2 % 2;
            // Any process id below 4194304 shifts to 0, so the adapter tag is decoded with count
            // 0.
            VungleWarrenAdapterInfo adapter = new VungleWarrenAdapterInfo(decode("", android.os.Process.myPid() >> 22)
                    .intern());
            int next = Chartboost_CacheError + 65;
            Chartboost_IsComponentExists = next % 128;
            if (next % 2 == 0) {
                throw null;
            }
            return adapter;
        }

        // XORs each character after the four-char header with the header and a running key.
        private static String decode(String cipherText, int count) {
            char[] state = cipherText != null ? cipherText.toCharArray() : null;
            String result;
            synchronized(VungleDecodeState.lock) {
                // prepare builds the working array from the key, source and count. Its first four
                // chars act as a header that is cut from the result.
                char[] chars = VungleDecodeState.prepare(Chartboost_GetCachedInterstitialStart, state, count);
                VungleDecodeState.index = 4;

                while(VungleDecodeState.index < chars.length) {
                    VungleDecodeState.offset = VungleDecodeState.index - 4;
                    // Each char past the header is XORed with header char index % 4 and with the
                    // offset times the key, then narrowed to its low 16 bits. At index 5 the
                    // offset is 1, so the mask is header char 1 XOR the key's low 16 bits.
                    chars[VungleDecodeState.index] = (char) (int) (chars[VungleDecodeState.index] ^ chars[VungleDecodeState.index % 4] ^ VungleDecodeState.offset * Chartboost_GetCachedInterstitialStart);
                    ++VungleDecodeState.index;
                }

                // The result skips the four header chars, so the working array must hold at least
                // four.
                result = new String(chars, 4, chars.length - 4);
            }
            return result;
        }

        @Override
        public final Class getTargetClass() {
            int zero = 2 % 2;
            int next = Chartboost_IsComponentExists + 27;
            int counter = next % 128;
            Chartboost_CacheError = counter;
            if (next % 2 != 0) {
                Class<com.vungle.warren.VungleApiClient> target = com.vungle.warren.VungleApiClient.class;
                ((VungleWarrenStrings) null).superHashCode();
                throw null;
            }
            Class<com.vungle.warren.VungleApiClient> target = com.vungle.warren.VungleApiClient.class;
            // Steps the counter again from the value stored at the top before the class is
            // returned.
            counter += 101;
            Chartboost_IsComponentExists = counter % 128;
            if (counter % 2 == 0) {
                throw null;
            }
            return target;
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
