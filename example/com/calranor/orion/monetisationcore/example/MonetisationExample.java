/*
 * Drives one pass through the Monetisation API on a Robolectric host, using an events object built
 * as a dynamic proxy that prints and counts every listener call. The backend comes from the
 * backend system property. Between groups of calls the run waits on the shared callback counter,
 * idling the main looper so posted work can run. HoustonStandIn.start and stop bracket every call.
 */
package com.calranor.orion.monetisationcore.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.MonetisationEvents;

import houston.HoustonStandIn;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The native caller's part, on the Android host that Robolectric gives: Google backend by default,
 * Amazon with -Dbackend=amazon. Houston is the stand-in in stubs/houston.
 */
@RunWith(RobolectricTestRunner.class)
public class MonetisationExample {
    /**
     * Written from whichever thread invokes a listener and read by awaitCallbacks on the test
     * thread, hence the atomic counter; it only grows, so the awaited counts are running totals.
     */
    private final AtomicInteger callbacks = new AtomicInteger();

    @Test
    public void run() throws Exception {
        HoustonStandIn.start();
        MonetisationEvents events = (MonetisationEvents) Proxy.newProxyInstance(MonetisationEvents.class.getClassLoader(),
                new Class<?>[] { MonetisationEvents.class }, (proxy, method, args) -> {
                    System.out.println(method.getName() + " " + Arrays.toString(args));
                    callbacks.incrementAndGet();
                    return null;
                });
        // Only the exact, case-sensitive value amazon picks Amazon; an absent or different value
        // gives Google.
        boolean amazon = "amazon".equals(System.getProperty("backend"));
        System.out.println("Backend: " + (amazon ? "Amazon" : "Google"));

        Monetisation monetisation = new Monetisation(events, amazon);
        monetisation.NativeSetHoustonGameId(1001);
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_PROD);
        monetisation.NativeInitialise(Robolectric.buildActivity(Activity.class).setup().get(), 1001, "en", false);
        awaitCallbacks(1);
        monetisation.NativeQueryInventory(new String[] { "gems_small", "vip_monthly" });
        awaitCallbacks(2);
        monetisation.NativeSetApplicationUsername("example-device");
        monetisation.NativeGetActiveSubscriptions();
        monetisation.NativeGetFeedDynamicStore();
        monetisation.NativeGetProductsDynamicStore();
        monetisation.NativeCodashopSimulatePurchase("example-player", "ubiId", "gems_small", "0.99", "EUR");
        monetisation.NativeCodashopGetPendingTransactions("example-player", "ubiId");
        // A running total: seven means five more listener calls for the six calls above, after the
        // two already awaited.
        awaitCallbacks(7);
        monetisation.NativeFinalise();
        HoustonStandIn.stop();
    }

    /** Runs the main looper until that many callbacks have arrived, for ten seconds at most. */
    private void awaitCallbacks(int count) throws InterruptedException {
        // Ends quietly when the limit is hit, so run carries on even if fewer callbacks arrived;
        // nothing here fails on a shortfall.
        for (int i = 0; i < 200 && callbacks.get() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
