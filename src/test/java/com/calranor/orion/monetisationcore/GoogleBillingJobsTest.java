/*
 * Drives Monetisation's Google store jobs the way a native caller would: the test calls its Native
 * methods and reads each answer from the events RecordedEvents records, not from return values.
 * Each test opens a MockPlay in try-with-resources, so BillingClient.newBuilder hands Monetisation
 * a mock client for that test only. The client's asynchronous calls are stubbed to answer their
 * listeners at once, so each answer can be read right after the job that caused it. Purchase jobs
 * need an earlier inventory or purchases query, since the tests expect products and tokens
 * Monetisation has not been told about to be refused.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.Purchase;

import houston.HoustonStandIn;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Store jobs on the Google backend, as a native caller starts them through Monetisation. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingJobsTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own recorder and
     * never sees events from another test.
     */
    private final RecordedEvents recorded = new RecordedEvents();
    /**
     * Robolectric builds the activity and runs it through its setup lifecycle. It is passed to
     * NativeInitialise, and same() later checks that launchBillingFlow and showInAppMessages
     * receive this exact instance.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * HoustonStandIn is started once for the whole class, because initialising with the dynamic
     * store fetches its packs from it.
     */
    @BeforeClass
    public static void startHouston() throws Exception {
        HoustonStandIn.start();
    }

    /**
     * Builds Monetisation with false as its second argument and initialises it for game 1001 in
     * English with the dynamic store off. It then takes the OnInitialisedListener event, so the
     * first recorded.next in a test sees that test's own job. It needs an open MockPlay: without
     * one, initialisation reports billing unavailable.
     */
    private Monetisation initialised() throws Exception {
        Monetisation monetisation = new Monetisation(recorded.events, false);
        monetisation.NativeInitialise(activity, 1001, "en", false);
        recorded.next("OnInitialisedListener");
        return monetisation;
    }

    private Object[] queryInventory(MockPlay play, Monetisation monetisation) throws Exception {
        // Two product details queries are answered in order, in-app first and then subscriptions,
        // so GEMS answers the first query and VIP the second, while NativeQueryInventory receives
        // both ids in one call.
        play.answerDetails(Arrays.asList(MockPlay.product(MockPlay.GEMS)), Arrays.asList(MockPlay.product(MockPlay.VIP)));
        monetisation.NativeQueryInventory(new String[] { "gems_small", "vip_monthly" });
        return recorded.next("OnInventoryReceivedListener");
    }

    /**
     * Finds a product by its id instead of its index, so the checks do not depend on the order of
     * the inventory array. An absent id fails the test and puts the whole array in the message.
     */
    private static JSONObject byProductId(JSONArray products, String productId) throws Exception {
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("productId").equals(productId)) {
                return products.getJSONObject(i);
            }
        }
        throw new AssertionError(productId + " not in " + products);
    }

    @Test
    public void withoutPlayStoreInitialiseReportsBillingUnavailable() throws Exception {
        // No MockPlay is open here, so Monetisation gets the real BillingClient under Robolectric.
        // The test expects BILLING_UNAVAILABLE with this message, and every status query to answer
        // false.
        Monetisation monetisation = new Monetisation(recorded.events);
        monetisation.NativeInitialise(activity, 1001, "en", false);

        Object[] initialised = recorded.next("OnInitialisedListener");
        assertEquals(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, initialised[0]);
        assertEquals("Billing service unavailable on device.", initialised[1]);
        assertFalse(monetisation.NativeIsInitialised());
        assertFalse(monetisation.NativeIsStoreAvailable());
        assertFalse(monetisation.NativeIsSubscriptionSupported());
    }

    @Test
    public void connectedStoreInitialisesAndAnswersItsStatus() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Monetisation monetisation = new Monetisation(recorded.events);
            monetisation.NativeInitialise(activity, 1001, "en", false);
            assertEquals(0, recorded.next("OnInitialisedListener")[0]);
            assertTrue(monetisation.NativeIsInitialised());

            // The status methods read the client when they are called: isReady and
            // isFeatureSupported are stubbed only after initialisation. Re-stubbing with a
            // non-zero code turns subscription support off without initialising again.
            when(play.client.isReady()).thenReturn(true);
            when(play.client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)).thenReturn(MockPlay.result(0));
            assertTrue(monetisation.NativeIsStoreAvailable());
            assertTrue(monetisation.NativeIsSubscriptionSupported());
            when(play.client.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)).thenReturn(MockPlay.result(-2));
            assertFalse(monetisation.NativeIsSubscriptionSupported());

            // Finalising must end the client's connection and clear the initialised flag.
            monetisation.NativeFinalise();
            verify(play.client).endConnection();
            assertFalse(monetisation.NativeIsInitialised());
        }
    }

    @Test
    public void initialiseWithDynamicStoreAnswersWithHoustonsPacks() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            // The last argument true turns the dynamic store on, so the initialised event carries
            // Houston's packs for the Google portal in French as its third argument.
            new Monetisation(recorded.events).NativeInitialise(activity, 1001, "fr", true);

            Object[] initialised = recorded.next("OnInitialisedListener");
            assertEquals(0, initialised[0]);
            JSONObject packs = new JSONObject((String) initialised[2]);
            assertEquals("Google", packs.getString("portal"));
            assertEquals("Bourse de gemmes", packs.getJSONArray("packs").getJSONObject(0).getString("title"));
        }
    }

    @Test
    public void inventoryCarriesBothProductsAndTheirPrices() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Object[] inventory = queryInventory(play, initialised());
            assertEquals(0, inventory[0]);
            // The inventory event's third argument is a JSON array string with one object per
            // product found, here two.
            JSONArray products = new JSONArray((String) inventory[2]);
            assertEquals(2, products.length());
            JSONObject gems = byProductId(products, "gems_small");
            assertEquals("990000", gems.getString("price"));
            // Utils.FormatPrice puts the point six digits from the end, with no leading zero.
            assertEquals(".990000", gems.getString("priceDecimal"));
            assertEquals("EUR", gems.getString("priceCurrencyCode"));
            JSONObject vip = byProductId(products, "vip_monthly");
            // VIP's first pricing phase costs 0 micros and its second costs 4990000 micros. The
            // expected 4.990000 shows that the priced phase is the one reported, not the free
            // first one.
            assertEquals("4.990000", vip.getString("priceDecimal"));
            // The offer token comes from VIP's offerIdToken. It is also the token the offer
            // purchase and the subscription update pass below.
            assertEquals("vip-offer-token", vip.getJSONArray("offers").getJSONObject(0).getString("offerToken"));
        }
    }

    @Test
    public void purchaseJobsLaunchTheFlowAndTheUpdateReportsItsTransactions() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Monetisation monetisation = initialised();
            queryInventory(play, monetisation);
            // launchBillingFlow answers OK, so none of the three jobs records anything itself
            // (recorded.none). Their results arrive only through the purchases-updated listener.
            when(play.client.launchBillingFlow(any(), any())).thenReturn(MockPlay.result(0));
            monetisation.NativeSetApplicationUsername("player-7");

            monetisation.NativePurchaseProduct("gems_small");
            monetisation.NativePurchaseProductWithOffer("vip_monthly", "vip-offer-token");
            monetisation.NativeUpdateSubscription("vip_monthly", "vip-offer-token", "token-old-vip", 2);
            verify(play.client, times(3)).launchBillingFlow(same(activity), any());
            recorded.none();

            // Play's report of a finished purchase is simulated by calling the listener MockPlay
            // captured from setListener. JSON state 0 must come out as PurchaseState.PURCHASED,
            // and the signature must be the one MockPlay.purchase builds from the token.
            play.purchasesUpdated.onPurchasesUpdated(MockPlay.result(0), Arrays.asList(MockPlay.purchase("gems_small", "token-gems", false, 0)));
            Object[] purchased = recorded.next("OnProductPurchasedListener");
            assertEquals(0, purchased[0]);
            JSONObject transaction = new JSONArray((String) purchased[2]).getJSONObject(0);
            assertEquals("token-gems", transaction.getString("purchaseToken"));
            assertEquals(Purchase.PurchaseState.PURCHASED, transaction.getInt("purchaseState"));
            assertEquals("signature-token-gems", transaction.getString("signature"));

            // The purchase is known without a new query.
            doAnswer(call -> {
                ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(MockPlay.result(0), "token-gems");
                return null;
            }).when(play.client).consumeAsync(any(), any());
            // The consume stub answers its listener, which is argument 1, at once with OK and the
            // same token, and the event's third argument is that token.
            monetisation.NativeConsumePurchase("token-gems");
            assertEquals("token-gems", recorded.next("OnProductConsumedListener")[2]);
        }
    }

    @Test
    public void purchasesThatCannotStartAreReportedAtOnce() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Monetisation monetisation = initialised();
            // No inventory has been queried yet, so each of the three purchase kinds is refused
            // straight away. There is one ERROR event per job with a "Product not found" message,
            // and no flow is ever launched.
            monetisation.NativePurchaseProduct("gems_small");
            monetisation.NativePurchaseProductWithOffer("vip_monthly", "vip-offer-token");
            monetisation.NativeUpdateSubscription("vip_monthly", "vip-offer-token", "token-old-vip", 2);
            for (int i = 0; i < 3; i++) {
                Object[] refused = recorded.next("OnProductPurchasedListener");
                assertEquals(BillingClient.BillingResponseCode.ERROR, refused[0]);
                assertTrue(((String) refused[1]).startsWith("Product not found"));
            }
            verify(play.client, never()).launchBillingFlow(any(), any());

            queryInventory(play, monetisation);
            // Once the product is known, a launch that fails synchronously is reported at once
            // with the launch's own response code and an empty third argument.
            when(play.client.launchBillingFlow(any(), any())).thenReturn(MockPlay.result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED));
            monetisation.NativePurchaseProduct("gems_small");
            Object[] failed = recorded.next("OnProductPurchasedListener");
            assertEquals(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED, failed[0]);
            assertEquals("", failed[2]);
        }
    }

    @Test
    public void purchaseQueriesSplitAcknowledgedFromPending() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Monetisation monetisation = initialised();
            // gems_small is unacknowledged, while gems_large and vip_monthly are acknowledged. The
            // two query jobs are expected to split them on that flag.
            Purchase[] inApp = { MockPlay.purchase("gems_small", "token-gems", false, 0), MockPlay.purchase("gems_large", "token-large", true, 0) };
            Purchase[] subs = { MockPlay.purchase("vip_monthly", "token-vip", true, 0) };

            play.answerPurchases(inApp, subs);
            monetisation.NativeQueryPurchases();
            JSONArray acknowledged = new JSONArray((String) recorded.next("OnPurchasesListener")[2]);
            assertEquals(2, acknowledged.length());
            // Acknowledged purchases are listed in query order, in-app first: token-large, then
            // token-vip.
            assertEquals("token-large", acknowledged.getJSONObject(0).getString("purchaseToken"));
            assertEquals("token-vip", acknowledged.getJSONObject(1).getString("purchaseToken"));

            // The stub is set again because Mockito repeats the last answer of a chain once it
            // runs out. Without this, both queries of the next job would get the subscriptions
            // list.
            play.answerPurchases(inApp, subs);
            monetisation.NativeQueryPendingPurchases();
            JSONArray pending = new JSONArray((String) recorded.next("OnPendingPurchasesListener")[2]);
            assertEquals(1, pending.length());
            assertEquals("token-gems", pending.getJSONObject(0).getString("purchaseToken"));
        }
    }

    @Test
    public void completeConsumeAndAcknowledgeReachTheStore() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Monetisation monetisation = initialised();
            // Both purchases are unacknowledged, so the pending query is the job that lets
            // Monetisation know their tokens before they are completed.
            play.answerPurchases(new Purchase[] { MockPlay.purchase("gems_small", "token-gems", false, 0) },
                    new Purchase[] { MockPlay.purchase("vip_monthly", "token-vip", false, 0) });
            monetisation.NativeQueryPendingPurchases();
            recorded.next("OnPendingPurchasesListener");
            // The store answers both calls with OK at once. Consumption also hands back the token,
            // while acknowledgement answers only with a result.
            doAnswer(call -> {
                ((ConsumeResponseListener) call.getArgument(1)).onConsumeResponse(MockPlay.result(0), "token-gems");
                return null;
            }).when(play.client).consumeAsync(any(), any());
            doAnswer(call -> {
                ((AcknowledgePurchaseResponseListener) call.getArgument(1)).onAcknowledgePurchaseResponse(MockPlay.result(0));
                return null;
            }).when(play.client).acknowledgePurchase(any(), any());

            monetisation.NativeCompletePurchase("token-gems", true);
            Object[] consumedOnCompletion = recorded.next("OnPurchaseCompletedListener");
            assertEquals(0, consumedOnCompletion[0]);
            assertEquals("token-gems", new JSONObject((String) consumedOnCompletion[2]).getString("purchaseToken"));

            monetisation.NativeCompletePurchase("token-vip", false);
            assertEquals("token-vip", new JSONObject((String) recorded.next("OnPurchaseCompletedListener")[2]).getString("purchaseToken"));

            // Consuming token-gems again after completing it still reaches the store and answers
            // 0, rather than being refused as an unknown token.
            monetisation.NativeConsumePurchase("token-gems");
            Object[] consumed = recorded.next("OnProductConsumedListener");
            assertEquals(0, consumed[0]);
            assertEquals("token-gems", consumed[2]);

            monetisation.NativeAcknowledgePurchase("token-vip");
            Object[] acknowledged = recorded.next("OnTransactionFinishedListener");
            assertEquals(0, acknowledged[0]);
            assertEquals("token-vip", new JSONObject((String) acknowledged[2]).getString("purchaseToken"));
            // Each store call is made twice. consumeAsync comes from NativeCompletePurchase with
            // true and from NativeConsumePurchase. acknowledgePurchase comes from
            // NativeCompletePurchase with false and from NativeAcknowledgePurchase. So the boolean
            // picks consumption over acknowledgement.
            verify(play.client, times(2)).consumeAsync(any(), any());
            verify(play.client, times(2)).acknowledgePurchase(any(), any());
        }
    }

    @Test
    public void unknownAcknowledgedOrPendingPurchasesAreRefused() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Monetisation monetisation = initialised();
            // Play gives purchaseState 4 for a purchase still waiting for its payment.
            play.answerPurchases(new Purchase[] { MockPlay.purchase("gems_small", "token-waiting", false, 4) },
                    new Purchase[] { MockPlay.purchase("vip_monthly", "token-vip", true, 0) });
            // This query makes token-waiting and token-vip known, while token-unknown never
            // appears in any answer.
            monetisation.NativeQueryPurchases();
            recorded.next("OnPurchasesListener");

            monetisation.NativeConsumePurchase("token-unknown");
            // An unknown token is answered with 404, and here its JSON holding only the token is
            // the fourth argument. The acknowledgement refusal below carries it as the third
            // argument.
            Object[] notConsumed = recorded.next("OnProductConsumedListener");
            assertEquals(404, notConsumed[0]);
            assertEquals("{\"purchaseToken\":\"token-unknown\"}", notConsumed[3]);

            // token-vip is known but already acknowledged, and that is also answered with 404
            // without reaching the store.
            monetisation.NativeAcknowledgePurchase("token-vip");
            Object[] alreadyAcknowledged = recorded.next("OnTransactionFinishedListener");
            assertEquals(404, alreadyAcknowledged[0]);
            assertEquals("{\"purchaseToken\":\"token-vip\"}", alreadyAcknowledged[2]);

            // A known purchase that is still pending gets ERROR, with a message ending in its
            // state PENDING, instead of 404.
            monetisation.NativeAcknowledgePurchase("token-waiting");
            Object[] waiting = recorded.next("OnTransactionFinishedListener");
            assertEquals(BillingClient.BillingResponseCode.ERROR, waiting[0]);
            assertTrue(((String) waiting[1]).endsWith("is at state " + Purchase.PurchaseState.PENDING));

            // Completing an unknown token records no event at all. The checks below show that none
            // of these refused jobs called the store.
            monetisation.NativeCompletePurchase("token-unknown", true);
            recorded.none();
            verify(play.client, never()).acknowledgePurchase(any(), any());
            verify(play.client, never()).consumeAsync(any(), any());
        }
    }

    @Test
    public void ownershipLooksAtInAppThenSubscriptions() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Monetisation monetisation = initialised();
            Purchase[] none = {};

            // Given one array, answerPurchases answers every query with it, because Mockito
            // repeats a lone answer. gems_small is found in the first, in-app query.
            play.answerPurchases(new Purchase[] { MockPlay.purchase("gems_small", "token-gems", true, 0) });
            monetisation.NativeCheckProductOwnership("gems_small");
            assertEquals(true, recorded.next("OnProductOwnershipCheckedListener")[1]);

            // The in-app query now answers empty, so vip_monthly can only be found in the second,
            // subscriptions query.
            play.answerPurchases(none, new Purchase[] { MockPlay.purchase("vip_monthly", "token-vip", true, 0) });
            monetisation.NativeCheckProductOwnership("vip_monthly");
            assertEquals(true, recorded.next("OnProductOwnershipCheckedListener")[1]);

            play.answerPurchases(none, none);
            monetisation.NativeCheckProductOwnership("vip_monthly");
            // When neither query holds the product, the event carries the product id and false.
            Object[] notOwned = recorded.next("OnProductOwnershipCheckedListener");
            assertEquals("vip_monthly", notOwned[0]);
            assertEquals(false, notOwned[1]);
        }
    }

    @Test
    public void inAppMessageTellsWhetherTheSubscriptionWasUpdated() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            Monetisation monetisation = initialised();
            for (int responseCode : new int[] { InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED,
                    InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED }) {
                // Each pass replaces the stub, so showInAppMessages answers its listener, which is
                // argument 2, with that pass's response code.
                doAnswer(call -> {
                    ((InAppMessageResponseListener) call.getArgument(2)).onInAppMessageResponse(new InAppMessageResult(responseCode, "token-vip"));
                    return null;
                }).when(play.client).showInAppMessages(same(activity), any(), any());

                monetisation.NativeShowSubscriptionInAppMessage();
                // The event's first argument is expected to be true only for
                // SUBSCRIPTION_STATUS_UPDATED, and false for NO_ACTION_NEEDED.
                assertEquals(responseCode == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED,
                        recorded.next("OnInAppMessageReceivedListener")[0]);
            }
        }
    }

    @Test
    public void disconnectsRetryWithADoublingDelayUpToFifteenMinutes() throws Exception {
        try (MockPlay play = new MockPlay(BillingClient.BillingResponseCode.OK)) {
            initialised();
            // startConnection now does nothing, so a retry does not report setup again. The one
            // earlier call came from initialised().
            doNothing().when(play.client).startConnection(any());
            // Twelve disconnects in a row: retries after 1, 2, 4 ... 512 s, then twice after the 900 s cap.
            for (int i = 0; i < 12; i++) {
                play.connection.onBillingServiceDisconnected();
            }

            // The twelve disconnects come back to back, so every delay counts from the same
            // instant. After 512 s the ten retries due at 1, 2, 4 … 512 s have run, which gives 1
            // + 10 calls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(512));
            verify(play.client, times(1 + 10)).startConnection(eq(play.connection));
            // At 899.999 s the two capped retries are still 1 ms away, so the count does not
            // change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(900 - 512).minusMillis(1));
            verify(play.client, times(1 + 10)).startConnection(eq(play.connection));
            // The last millisecond reaches 900 s, and both capped retries run, which gives 1 + 12
            // calls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            verify(play.client, times(1 + 12)).startConnection(eq(play.connection));
        }
    }
}
