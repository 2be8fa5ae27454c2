package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A MonetisationEvents that records each callback as it arrives, as a native caller would see it. */
final class RecordedEvents {
    final MonetisationEvents events;
    private final BlockingQueue<Object[]> arrived = new LinkedBlockingQueue<>();

    RecordedEvents() {
        events = (MonetisationEvents) Proxy.newProxyInstance(MonetisationEvents.class.getClassLoader(),
                new Class<?>[] { MonetisationEvents.class }, (proxy, method, args) -> {
                    Object[] callback = new Object[args.length + 1];
                    callback[0] = method.getName();
                    System.arraycopy(args, 0, callback, 1, args.length);
                    arrived.add(callback);
                    return null;
                });
    }

    /** Waits for the next callback, running the main looper meanwhile; it must be the listener named. Returns its arguments. */
    Object[] next(String listener) throws InterruptedException {
        Object[] callback = null;
        for (int i = 0; i < 100 && callback == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            callback = arrived.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull("no callback, waiting for " + listener, callback);
        assertEquals(Arrays.toString(callback), listener, callback[0]);
        return Arrays.copyOfRange(callback, 1, callback.length);
    }

    /** Asserts that nothing more arrives once the main looper has run. */
    void none() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Object[] callback = arrived.poll(200, TimeUnit.MILLISECONDS);
        assertNull(callback == null ? null : Arrays.toString(callback));
    }
}
