/*
 * Robolectric tests that Monetisation reaches its native callback without an events object, on
 * both constructors, and logs at DEBUG under MonetisationCore only after NativeEnableDebug(true).
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MonetisationTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own activity, taken through
     * create, start and resume by setup().
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void debugOff() {
        // Turns debug off after every test so none leaves debug logging on for the next.
        Utils.setEnableDebug(false);
    }

    @Test
    public void withoutAnEventsObjectEitherBackendAnswersTheNativeCallbacks() {
        // No native library is loaded here, so reaching the native callback is an UnsatisfiedLinkError:
        // Play answers at once that it is unavailable, the Amazon store through the main looper.
        assertThrows(UnsatisfiedLinkError.class, () -> new Monetisation(null).NativeInitialise(activity, 1001, "en", false));

        new Monetisation(null, true).NativeInitialise(activity, 1001, "en", false);
        // Idling runs the posted answer, and with it the native call that throws.
        assertThrows(UnsatisfiedLinkError.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    @Test
    public void debugMessagesAreLoggedOnlyWhenEnabled() {
        Monetisation monetisation = new Monetisation(new RecordedEvents().events, true);
        monetisation.NativeEnableDebug(true);
        monetisation.NativeInitialise(activity, 1001, "en", false);
        assertTrue(ShadowLog.getLogsForTag("MonetisationCore").stream().anyMatch(log -> log.type == Log.DEBUG));

        // Drops the first run's logs so only the second run is checked.
        ShadowLog.clear();
        monetisation.NativeEnableDebug(false);
        monetisation.NativeInitialise(activity, 1001, "en", false);
        assertFalse(ShadowLog.getLogsForTag("MonetisationCore").stream().anyMatch(log -> log.type == Log.DEBUG));
    }
}
