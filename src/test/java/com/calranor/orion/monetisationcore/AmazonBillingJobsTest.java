/*
 * Runs Monetisation on its Amazon backend and checks the listener arguments that each job
 * produces, with the store's answers set up through PurchasingService before each job.
 * RecordedEvents collects the calls, and next takes the arguments of the next call to the named
 * listener, so every test first consumes the initialisation call. The store-side state of each
 * test, such as its products, its receipts and whether purchases go through, decides which branch
 * a job takes.
 */
package com.calranor.orion.monetisationcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.Receipt;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Store jobs on the Amazon backend, answered by the Amazon store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingJobsTest {
    private final RecordedEvents recorded = new RecordedEvents();

    /**
     * Resets the purchase switch after every test so that one test allowing purchases does not
     * change another's outcome.
     */
    @After
    public void storeRefusesPurchasesAgain() {
        PurchasingService.letPurchasesThrough(false);
    }

    /**
     * Waits out the initialisation call so that later next calls see only the job under test.
     */
    private Monetisation initialised() throws Exception {
        Monetisation monetisation = new Monetisation(recorded.events, true);
        monetisation.NativeInitialise(Robolectric.buildActivity(Activity.class).setup().get(), 1001, "en", false);
        recorded.next("OnInitialisedListener");
        return monetisation;
    }

    /**
     * Joins the receipt ids of a JSON array, each followed by a space: [a, b] gives "a b ", so a
     * contains check on "receipt-old " matches the whole id.
     */
    private static String receiptIds(Object json) throws Exception {
        JSONArray transactions = new JSONArray((String) json);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < transactions.length(); i++) {
            ids.append(transactions.getJSONObject(i).getString("receiptId")).append(' ');
        }
        return ids.toString();
    }

    @Test
    public void initialiseAnswersOnceTheUserDataArrives() throws Exception {
        Monetisation monetisation = new Monetisation(recorded.events, true);
        monetisation.NativeInitialise(Robolectric.buildActivity(Activity.class).setup().get(), 1001, "en", false);
        // Initialisation completes asynchronously: right after the call the backend is not yet
        // initialised.
        assertFalse(monetisation.NativeIsInitialised());

        Object[] initialised = recorded.next("OnInitialisedListener");
        assertEquals(0, initialised[0]);
        assertEquals("SUCCESSFUL", initialised[1]);
        assertTrue(monetisation.NativeIsInitialised());
        assertTrue(monetisation.NativeIsStoreAvailable());
        assertTrue(monetisation.NativeIsSubscriptionSupported());

        monetisation.NativeFinalise();
        assertFalse(monetisation.NativeIsInitialised());
    }

    @Test
    public void inventoryHoldsTheProductsTheStoreSells() throws Exception {
        PurchasingService.putProduct(new Product("amz_gems", "Pouch of gems", "A few gems", "$0.99"));
        PurchasingService.putProduct(new Product("amz_chest", "Chest of gems", "Many gems", "$9.99"));
        Monetisation monetisation = initialised();

        // amz_unsold was never put, so only the two sold products come back.
        monetisation.NativeQueryInventory(new String[] { "amz_gems", "amz_chest", "amz_unsold" });
        Object[] inventory = recorded.next("OnInventoryReceivedListener");
        assertEquals(0, inventory[0]);
        assertEquals(2, new JSONArray((String) inventory[2]).length());
        // The exact text also fixes the key order: productId, title, description, price.
        assertTrue(((String) inventory[2]).contains(
                "{\"productId\":\"amz_gems\",\"title\":\"Pouch of gems\",\"description\":\"A few gems\",\"price\":\"$0.99\"}"));
    }

    @Test
    public void purchaseGoesThroughOnlyForAQueriedProductTheStoreLets() throws Exception {
        PurchasingService.putProduct(new Product("amz_coins", "Coins", "Coins", "$1.99"));
        Monetisation monetisation = initialised();
        // Bought before any inventory query, the product gets FAILED.
        monetisation.NativePurchaseProduct("amz_coins");
        assertEquals("FAILED", recorded.next("OnProductPurchasedListener")[1]);

        monetisation.NativeQueryInventory(new String[] { "amz_coins" });
        recorded.next("OnInventoryReceivedListener");
        monetisation.NativePurchaseProduct("amz_coins");
        // Queried but refused by the store, the purchase gets status 1 and an empty payload.
        Object[] refused = recorded.next("OnProductPurchasedListener");
        assertEquals(1, refused[0]);
        assertEquals("", refused[2]);

        PurchasingService.letPurchasesThrough(true);
        monetisation.NativePurchaseProduct("amz_coins");
        // With purchases let through, the payload is a JSON array of transactions that includes
        // the user fields.
        Object[] purchased = recorded.next("OnProductPurchasedListener");
        assertEquals(0, purchased[0]);
        JSONObject transaction = new JSONArray((String) purchased[2]).getJSONObject(0);
        assertEquals("amz_coins", transaction.getString("productId"));
        assertTrue(transaction.has("userId"));

        // Consume takes the receipt id from the purchase.
        monetisation.NativeConsumePurchase(transaction.getString("receiptId"));
        assertEquals(0, recorded.next("OnProductConsumedListener")[0]);
    }

    @Test
    public void pendingQueryGivesOnlyReceiptsNotReportedBefore() throws Exception {
        Monetisation monetisation = initialised();
        PurchasingService.putReceipt(new Receipt("receipt-old", "amz_gems", new Date()));
        // This query reports receipt-old, so the pending query below leaves it out.
        monetisation.NativeQueryPurchases();
        Object[] all = recorded.next("OnPurchasesListener");
        assertEquals(0, all[0]);
        assertTrue(receiptIds(all[2]).contains("receipt-old "));

        PurchasingService.putReceipt(new Receipt("receipt-new", "amz_gems", new Date()));
        monetisation.NativeQueryPendingPurchases();
        // Only the receipt added after the last report comes back, hence the exact match.
        String pending = receiptIds(recorded.next("OnPendingPurchasesListener")[2]);
        assertEquals("receipt-new ", pending);

        // Two completions with consume false give two events, both with status 0, one per call.
        monetisation.NativeCompletePurchase("receipt-old", false);
        monetisation.NativeCompletePurchase("receipt-new", false);
        assertEquals(0, recorded.next("OnPurchaseCompletedListener")[0]);
        assertEquals(0, recorded.next("OnPurchaseCompletedListener")[0]);
    }

    @Test
    public void fulfilledReceiptsLeaveTheStoreAndCannotBeFulfilledAgain() throws Exception {
        Monetisation monetisation = initialised();
        // Each receipt is fulfilled a different way below: completed with consume, consumed, and
        // acknowledged.
        for (String id : new String[] { "receipt-complete", "receipt-consume", "receipt-acknowledge" }) {
            PurchasingService.putReceipt(new Receipt(id, "amz_gems", new Date()));
        }
        monetisation.NativeQueryPurchases();
        recorded.next("OnPurchasesListener");

        monetisation.NativeCompletePurchase("receipt-complete", true);
        Object[] completed = recorded.next("OnPurchaseCompletedListener");
        assertEquals(0, completed[0]);
        assertEquals("receipt-complete", new JSONObject((String) completed[2]).getString("receiptId"));
        monetisation.NativeConsumePurchase("receipt-consume");
        assertEquals("receipt-consume", recorded.next("OnProductConsumedListener")[2]);
        monetisation.NativeAcknowledgePurchase("receipt-acknowledge");
        assertEquals("SUCCESSFUL", recorded.next("OnTransactionFinishedListener")[1]);

        // A second fulfilment of an already fulfilled receipt fails. So does consuming an id the
        // store never held, which gives status 1 and an empty payload.
        monetisation.NativeAcknowledgePurchase("receipt-acknowledge");
        assertEquals("FAILED", recorded.next("OnTransactionFinishedListener")[1]);
        monetisation.NativeCompletePurchase("receipt-complete", true);
        assertEquals("FAILED", recorded.next("OnPurchaseCompletedListener")[1]);
        monetisation.NativeConsumePurchase("receipt-unknown");
        Object[] notConsumed = recorded.next("OnProductConsumedListener");
        assertEquals(1, notConsumed[0]);
        assertEquals("", notConsumed[2]);

        // No receipt- id is left, so all three fulfilled receipts have left the store.
        monetisation.NativeQueryPurchases();
        assertFalse(receiptIds(recorded.next("OnPurchasesListener")[2]).contains("receipt-"));
    }

    @Test
    public void jobsAmazonLacksAnswerNothing() throws Exception {
        // Ownership checks, offer purchases, subscription updates, in-app messages and V2
        // validation all make no listener call on Amazon.
        Monetisation monetisation = initialised();
        monetisation.NativeCheckProductOwnership("amz_gems");
        monetisation.NativePurchaseProductWithOffer("amz_gems", "offer");
        monetisation.NativeUpdateSubscription("amz_vip", "offer", "receipt", 1);
        monetisation.NativeShowSubscriptionInAppMessage();
        monetisation.NativeValidatePurchaseV2("amz_gems", "receipt", "signature", "Gems", "", "amazon");
        recorded.none();
    }
}
