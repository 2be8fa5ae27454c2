// Stand-in for the ad-quality SDK's own core, which the bridge handlers call: plain, only the
// members they use.
package com.ironsource.adqualitysdk.sdk.bridge;

final class ShiftCipherState {
    static final Object lock = new Object();
    static int index;
    static char current;
    static int shift;
}
