/*
 * Runs Monetisation's Houston jobs as a native caller would and checks the answers HoustonStandIn
 * gives over HTTPS, read from the events RecordedEvents records. HoustonStandIn runs for the whole
 * class and keeps the orders and transactions that jobs send it, which the subscription and
 * Codashop lists read back. Tests pass their own device ids as the application username. Most
 * tests use the amazon helper, which opens no store connection, while the Google validation and
 * dynamic-store tests first initialise through a MockPlay. The Houston environment is static state
 * in Utils, so each test sets it back to production when it ends.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.calranor.orion.monetisationcore.codashop.HoustonCodashop;

import houston.HoustonStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Houston jobs as a native caller starts them, answered by the Houston stand-in over HTTPS. */
@RunWith(RobolectricTestRunner.class)
public class HoustonJobsTest {
    /**
     * A fresh recorder for each test instance, so events never carry over between tests.
     */
    private final RecordedEvents recorded = new RecordedEvents();

    @BeforeClass
    public static void startHouston() throws Exception {
        HoustonStandIn.start();
    }

    /**
     * The environment set through NativeSetHoustonEnv outlives the Monetisation. Without this
     * reset, a test that switches to dev or uat would send the tests after it to that host.
     */
    @After
    public void backToProd() {
        Utils.setHoustonEnv(Monetisation.HOUSTON_PROD);
    }

    /**
     * Builds Monetisation with true as its second argument, sets game id 1001 and uses the device
     * id as the application username. It never initialises a store. Orders made through it come
     * back under the portal "amazon".
     */
    private Monetisation amazon(String deviceId) {
        Monetisation monetisation = new Monetisation(recorded.events, true);
        monetisation.NativeSetHoustonGameId(1001);
        monetisation.NativeSetApplicationUsername(deviceId);
        return monetisation;
    }

    /**
     * Asks for the active subscriptions and fails unless the code is 0. It returns the
     * subscriptions array from the JSON object in the event's third argument.
     */
    private JSONArray subscriptions(Monetisation monetisation) throws Exception {
        monetisation.NativeGetActiveSubscriptions();
        Object[] answer = recorded.next("OnHoustonSubscriptionsListener");
        assertEquals(0, answer[0]);
        return new JSONObject((String) answer[2]).getJSONArray("subscriptions");
    }

    @Test
    public void googleValidationsCarryThePurchaseAndItsPriceToHouston() throws Exception {
        try (MockPlay play = new MockPlay(0)) {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Monetisation monetisation = new Monetisation(recorded.events);
            monetisation.NativeSetApplicationUsername("device-google");
            monetisation.NativeInitialise(activity, 1001, "en", false);
            recorded.next("OnInitialisedListener");
            // The subscriptions query answers an empty list, so the inventory holds only
            // gems_small before it is validated.
            play.answerDetails(Arrays.asList(MockPlay.product(MockPlay.GEMS)), new ArrayList<>());
            monetisation.NativeQueryInventory(new String[] { "gems_small" });
            recorded.next("OnInventoryReceivedListener");
            // The receipt is the original JSON of an acknowledged gems_small purchase made by
            // MockPlay.purchase.
            String receipt = MockPlay.purchase("gems_small", "token-g", true, 0).getOriginalJson();

            monetisation.NativeValidatePurchase("gems_small", receipt, "signature-g", "Pouch of gems");
            Object[] validated = recorded.next("OnValidatePurchaseListener");
            // Houston's message is used as the assertion message, so a failing code shows its
            // reason.
            assertEquals(String.valueOf(validated[1]), 0, validated[0]);
            assertEquals("OK", validated[1]);
            JSONObject transaction = new JSONObject((String) validated[2]);
            // UUID.nameUUIDFromBytes gives the same id for the same bytes, so the expected
            // houstonTransactionId follows from the receipt alone.
            assertEquals(UUID.nameUUIDFromBytes(receipt.getBytes()).toString(), transaction.getString("houstonTransactionId"));
            assertEquals("2026-01-05 05:46:40", transaction.getString("expiresDate"));
            assertEquals("not_renewing", transaction.getString("renewalStatus"));

            monetisation.NativeValidatePurchaseV2("gems_small", receipt, "signature-g", "Pouch of gems", "", "google");
            Object[] validatedV2 = recorded.next("OnValidatePurchaseV2Listener");
            assertEquals(0, validatedV2[0]);
            // The V2 job is expected to answer with exactly the same transaction JSON string as
            // the first validation.
            assertEquals(transaction.toString(), validatedV2[2]);

            JSONArray orders = subscriptions(monetisation);
            // Both validations are listed, so two orders. The one at index 1 carries the product
            // id and the game id as the string "1001".
            assertEquals(2, orders.length());
            assertEquals("gems_small", orders.getJSONObject(1).getString("product_id"));
            assertEquals("1001", orders.getJSONObject(1).getString("game_id"));
        }
    }

    @Test
    public void amazonValidationSendsTheReceiptIdAndUserForThatDevice() throws Exception {
        Monetisation monetisation = amazon("device-amazon");

        // The receipt id reaches Houston whole: its '+', '/' and '=' are escaped in the form.
        monetisation.NativeValidatePurchase("gems_small", "amazon-user", "q1Yq+Vb/Jsyk3=:1:11", "gems_small");
        Object[] validated = recorded.next("OnValidatePurchaseListener");
        assertEquals(0, validated[0]);
        // The id is derived from the receipt id passed as the third argument, not from
        // "amazon-user".
        assertEquals(UUID.nameUUIDFromBytes("q1Yq+Vb/Jsyk3=:1:11".getBytes()).toString(),
                new JSONObject((String) validated[2]).getString("houstonTransactionId"));

        JSONArray orders = subscriptions(monetisation);
        // One validation gives exactly one order, listed under the amazon portal.
        assertEquals(1, orders.length());
        assertEquals("amazon", orders.getJSONObject(0).getString("portal"));
        assertEquals("gems_small", orders.getJSONObject(0).getString("product_id"));
    }

    @Test
    public void dynamicStoreAnswersThePacksAndFeedOfTheGamePortalAndLanguage() throws Exception {
        try (MockPlay play = new MockPlay(0)) {
            Monetisation monetisation = new Monetisation(recorded.events);
            // The language "fr" given at initialisation is expected to pick the French titles of
            // the three packs and of the feed.
            monetisation.NativeInitialise(Robolectric.buildActivity(Activity.class).setup().get(), 1001, "fr", false);
            recorded.next("OnInitialisedListener");

            monetisation.NativeGetProductsDynamicStore();
            JSONObject packs = new JSONObject((String) recorded.next("OnProductDynamicStoreListener")[2]);
            assertEquals(3, packs.getJSONArray("packs").length());
            assertEquals("Passe VIP", packs.getJSONArray("packs").getJSONObject(2).getString("title"));

            monetisation.NativeGetFeedDynamicStore();
            JSONObject feed = new JSONObject((String) recorded.next("OnFeedDynamicStoreListener")[2]);
            assertEquals("Soldes du week-end", feed.getJSONArray("feed").getJSONObject(0).getString("title"));
        }

        // The amazon helper never gives a language, and its two packs are expected with English
        // titles under the portal "Amazon".
        Monetisation amazon = amazon("device-store");
        amazon.NativeGetProductsDynamicStore();
        JSONObject amazonPacks = new JSONObject((String) recorded.next("OnProductDynamicStoreListener")[2]);
        assertEquals("Amazon", amazonPacks.getString("portal"));
        assertEquals(2, amazonPacks.getJSONArray("packs").length());
        assertEquals("Pouch of gems", amazonPacks.getJSONArray("packs").getJSONObject(0).getString("title"));
    }

    @Test
    public void codashopPurchaseIsListedUntilConsumed() throws Exception {
        Monetisation monetisation = amazon("device-codashop");

        // The price goes in as the string "9.99" and is expected back unchanged in the simulated
        // transaction.
        monetisation.NativeCodashopSimulatePurchase("player-7", "ubiId", "gems_large", "9.99", "EUR");
        Object[] simulated = recorded.next("OnCodashopPurchaseSimulatedListener");
        assertEquals(0, simulated[0]);
        JSONObject transaction = new JSONObject((String) simulated[2]).getJSONObject("transaction");
        assertEquals("gems_large", transaction.getString("productId"));
        assertEquals("9.99", transaction.getString("price"));

        monetisation.NativeCodashopGetPendingTransactions("player-7", "ubiId");
        Object[] listed = recorded.next("OnCodashopTransactionsReceivedListener");
        assertEquals(0, listed[0]);
        JSONArray pending = new JSONObject((String) listed[2]).getJSONArray("transactions");
        assertEquals(1, pending.length());
        // The listed transaction must equal the simulated one field for field, compared as JSON
        // strings.
        assertEquals(transaction.toString(), pending.getJSONObject(0).toString());

        // finTransactionId is the key the consume job takes.
        String id = transaction.getString("finTransactionId");
        monetisation.NativeCodashopConsumeTransaction("player-7", "ubiId", id);
        assertEquals(0, recorded.next("OnCodashopTransactionConsumedListener")[0]);
        monetisation.NativeCodashopGetPendingTransactions("player-7", "ubiId");
        assertEquals(0, new JSONObject((String) recorded.next("OnCodashopTransactionsReceivedListener")[2]).getJSONArray("transactions").length());

        // The first consumption removed the transaction, so a second one is refused with 404 and
        // "Transaction not found".
        monetisation.NativeCodashopConsumeTransaction("player-7", "ubiId", id);
        Object[] refused = recorded.next("OnCodashopTransactionConsumedListener");
        assertEquals(404, refused[0]);
        assertEquals("Transaction not found", refused[1]);
    }

    @Test
    public void houstonEnvChoosesTheDevAndUatHosts() throws Exception {
        Monetisation monetisation = amazon("device-env");
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_DEV);
        monetisation.NativeValidatePurchase("gems_small", "amazon-user", "receipt-dev", "gems_small");
        recorded.next("OnValidatePurchaseListener");
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_UAT);
        // The uat list starts empty even after the dev validation, so each environment keeps its
        // own orders.
        assertEquals(0, subscriptions(monetisation).length());
        monetisation.NativeValidatePurchase("gems_small", "amazon-user", "receipt-uat", "gems_small");
        recorded.next("OnValidatePurchaseListener");
        assertEquals(1, subscriptions(monetisation).length());

        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_DEV);
        JSONArray dev = subscriptions(monetisation);
        assertEquals(1, dev.length());
        // Back on dev, the one order is the dev receipt's, identified by the UUID of
        // "receipt-dev". Production holds none.
        assertEquals(UUID.nameUUIDFromBytes("receipt-dev".getBytes()).toString(), dev.getJSONObject(0).getString("transaction_id"));
        monetisation.NativeSetHoustonEnv(Monetisation.HOUSTON_PROD);
        assertEquals(0, subscriptions(monetisation).length());
    }

    @Test
    public void refusedRequestsReportHoustonsCodes() throws Exception {
        Monetisation monetisation = amazon("device-refused");

        // The empty receipt is refused with code 1 and this message, and the subscriptions check
        // shows that nothing was stored.
        monetisation.NativeValidatePurchase("gems_small", "amazon-user", "", "gems_small");
        Object[] noReceipt = recorded.next("OnValidatePurchaseListener");
        assertEquals(1, noReceipt[0]);
        assertEquals("Missing receipt", noReceipt[1]);
        assertEquals(0, subscriptions(monetisation).length());

        // Game id 999 is expected to make the feed request fail with a non-zero code.
        monetisation.NativeSetHoustonGameId(999);
        monetisation.NativeGetFeedDynamicStore();
        assertNotEquals(0, recorded.next("OnFeedDynamicStoreListener")[0]);
    }

    @Test
    public void codashopChecksItsKeyThenItsData() throws Exception {
        Monetisation monetisation = amazon("device-invalid");
        // An empty price is refused with -999 and an empty third argument.
        monetisation.NativeCodashopSimulatePurchase("player-7", "ubiId", "gems_small", "", "EUR");
        Object[] invalid = recorded.next("OnCodashopPurchaseSimulatedListener");
        assertEquals(-999, invalid[0]);
        assertEquals("", invalid[2]);

        boolean[] called = { false };
        // HoustonCodashop is built directly and run on the test thread. callbackEvent is
        // overridden to flag any answer, and the test expects none.
        new HoustonCodashop("transactions", " ") {
            @Override
            protected void callbackEvent(int errorCode, String errorDescription, String jsonResponse) {
                called[0] = true;
            }
        }.run();
        assertFalse("a request without its game key is dropped, not answered", called[0]);
    }

    @Test
    public void unreachableHoustonReportsTheException() throws Exception {
        Monetisation monetisation = amazon("device-offline");
        // HoustonStandIn is stopped so that every request fails to connect. The finally block
        // restarts it, because the later tests in this class share it.
        HoustonStandIn.stop();
        try {
            monetisation.NativeValidatePurchase("gems_small", "amazon-user", "receipt-offline", "gems_small");
            Object[] validated = recorded.next("OnValidatePurchaseListener");
            assertEquals(-999, validated[0]);
            // A failed connection is reported as -999, with the exception's message, which here
            // contains "refused".
            assertTrue(((String) validated[1]).contains("refused"));

            monetisation.NativeGetActiveSubscriptions();
            assertNotEquals(0, recorded.next("OnHoustonSubscriptionsListener")[0]);

            monetisation.NativeCodashopGetPendingTransactions("player-7", "ubiId");
            // The Codashop listing reports the failed connection as -998, a different code from
            // validation's -999.
            assertEquals(-998, recorded.next("OnCodashopTransactionsReceivedListener")[0]);
        } finally {
            HoustonStandIn.start();
        }
    }
}
