/*
 * Connects the Amazon in-app purchasing SDK to the MonetisationEvents callbacks and reports every
 * result as a status ordinal, a status name and a JSON payload. Calling initialise registers one
 * listener whose four callbacks write the shared state: user data, a SKU-to-product table filled
 * by queryInventory, and a receipt-ID-to-receipt table filled by purchases and purchase queries.
 * purchaseProduct needs the SKU to be in the product table, and completePurchase, consumePurchase
 * and acknowledgePurchase need the receipt to be in the receipt table; each of these three removes
 * the receipt and tells Amazon it was fulfilled. Houston and Codashop requests are queued on one
 * background thread, and finalise drops the references this class holds.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.product.AmazonProduct;
import com.calranor.orion.monetisationcore.transaction.AmazonTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

/**
 * Amazon implementation of IBillingService.
 */
public class AmazonBillingService implements IBillingService {
    private MonetisationEvents monetisationEvents;
    private Activity mainActivity;
    private boolean initialised;
    private String languageCode;
    private String applicationUsername;
    /**
     * Set by queryPurchases or queryPendingPurchases just before the request and read when the
     * response arrives, so one of them must run first. If a second query starts before the first
     * response arrives, both responses go to the listener of the later query.
     */
    private QueryPurchaseType queryPurchaseType;
    /**
     * Set only by a successful user data response; it stays null until then and is used to build
     * transactions in completePurchase, consumePurchase and acknowledgePurchase.
     */
    private UserData userData;
    /**
     * Keyed by SKU and rebuilt on each successful product data response; purchaseProduct and
     * validatePurchase look products up here.
     */
    private Hashtable<String, AmazonProduct> availableProducts = new Hashtable<>();
    /**
     * Keyed by receipt ID, filled by purchase and purchase-update responses, and emptied one entry
     * at a time as receipts are fulfilled.
     */
    private Hashtable<String, Receipt> availablePurchases = new Hashtable<>();
    /**
     * A single thread, so Houston and Codashop requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Decides which MonetisationEvents listener receives the shared purchase-updates callback.
     */
    private enum QueryPurchaseType {
        All,        // Call getPurchaseUpdates(reset=true)
        Pending     // Call getPurchaseUpdates(reset=false)
    }

    /**
     * Status for results decided locally rather than by the SDK; its ordinal, SUCCESSFUL = 0 and
     * FAILED = 1, and its name are sent to the listeners.
     */
    private enum AmazonRequestStatus {
        SUCCESSFUL,
        FAILED,
        NOT_SUPPORTED
    }

    //region Privates

    private String ConvertProductsToJsonString(ArrayList<AmazonProduct> products) {
        JSONArray jsonArray = new JSONArray();

        for (AmazonProduct product : products) {
            jsonArray.put(product.toJson());
        }

        return jsonArray.toString();
    }

    /**
     * Same shape as for products, so purchase payloads are always arrays, even for a single
     * receipt.
     */
    private String ConvertTransactionsToJsonString(ArrayList<AmazonTransaction> transactions) {
        JSONArray jsonArray = new JSONArray();

        for (AmazonTransaction transaction : transactions) {
            jsonArray.put(transaction.toJson());
        }

        return jsonArray.toString();
    }

    /**
     * Returns a copy of the table's values, so the list stays intact if a later response clears
     * the table; the order follows Hashtable iteration and is not the request order.
     */
    private ArrayList<AmazonProduct> getAvailableProducts() {
        return new ArrayList<>(availableProducts.values());
    }

    /**
     * Returns null for an unknown SKU, and validatePurchase turns that into an empty price.
     */
    private AmazonProduct getProductBySku(String sku) {
        if (availableProducts.containsKey(sku)) {
            return availableProducts.get(sku);
        }
        else {
            return null;
        }
    }

    /**
     * Creates a new listener on each call; initialise registers it, and its callbacks write the
     * fields that the public methods read.
     */
    private PurchasingListener getPurchaseListener() {
        return new PurchasingListener() {

            /**
             * Callback for {@link PurchasingService#getProductData(Set)}.
             *
             * @param productDataResponse The response.
             */
            @Override
            public void onProductDataResponse(final ProductDataResponse productDataResponse) {
                Utils.Log("[onProductDataResponse] requestStatus: " + productDataResponse.getRequestStatus());

                String products = "";
                // Only a successful response replaces the table. A failed one keeps the earlier
                // products and reports an empty payload.
                if (productDataResponse.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
                    // Clearing first drops SKUs that were in an earlier response but are missing
                    // from this one.
                    availableProducts.clear();
                    Map<String, Product> data = productDataResponse.getProductData();

                    Iterator<Map.Entry<String, Product>> it = data.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, Product> pair = it.next();
                        Utils.Log("[Product] JSON: " + pair.getKey());

                        if (!availableProducts.containsKey(pair.getKey())) {
                            availableProducts.put(pair.getKey(), new AmazonProduct(pair.getValue()));
                        }
                    }

                    // The payload holds every product now in the table, which after the clear
                    // means exactly the products in this response.
                    products = ConvertProductsToJsonString(getAvailableProducts());
                }

                // The SDK status ordinal and name are passed through unchanged, with the product
                // JSON array or "" when the request did not succeed.
                monetisationEvents.OnInventoryReceivedListener(productDataResponse.getRequestStatus().ordinal(),
                        productDataResponse.getRequestStatus().name(), products);
            }

            /**
             * Callback for {@link PurchasingService#purchase(String)}.
             *
             * @param purchaseResponse The response.
             */
            @Override
            public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
                Utils.Log("[onPurchaseResponse] requestStatus: " + purchaseResponse.getRequestStatus());

                String purchase = "";
                if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                    // Stored by receipt ID so completePurchase, consumePurchase or
                    // acknowledgePurchase can find it later; a receipt already stored under that
                    // ID is replaced.
                    availablePurchases.put(purchaseResponse.getReceipt().getReceiptId(), purchaseResponse.getReceipt());

                    ArrayList<AmazonTransaction> amazonTransactions = new ArrayList<>();
                    // Wrapped in a one-element list so the payload is an array, the same shape as
                    // the purchase-updates payload.
                    amazonTransactions.add(new AmazonTransaction(purchaseResponse.getReceipt(), purchaseResponse.getUserData()));
                    purchase = ConvertTransactionsToJsonString(amazonTransactions);
                }

                // On failure the listener receives the SDK status and an empty payload, and
                // nothing is stored.
                monetisationEvents.OnProductPurchasedListener(purchaseResponse.getRequestStatus().ordinal(),
                        purchaseResponse.getRequestStatus().name(), purchase);
            }

            /**
             * Callback for {@link PurchasingService#getPurchaseUpdates(boolean)}.
             * The result is reported as all or pending purchases, depending on the last query.
             *
             * @param purchaseUpdatesResponse The response.
             */
            @Override
            public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
                Utils.Log("[onPurchaseUpdatesResponse] requestStatus: " + purchaseUpdatesResponse.getRequestStatus());

                String purchases = "";
                if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
                    ArrayList<AmazonTransaction> amazonTransactions = new ArrayList<>();

                    // Every receipt in the response is reported, but only IDs not yet stored are
                    // added, so an entry that already exists keeps its first Receipt object.
                    for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                        if (!availablePurchases.containsKey(receipt.getReceiptId())) {
                            availablePurchases.put(receipt.getReceiptId(), receipt);
                        }

                        amazonTransactions.add(new AmazonTransaction(receipt, purchaseUpdatesResponse.getUserData()));
                    }

                    purchases = ConvertTransactionsToJsonString(amazonTransactions);
                }

                // Example: queryPendingPurchases sets Pending, so the response goes to
                // OnPendingPurchasesListener with the SDK status and the receipts array, or "" if
                // the request failed.
                switch(queryPurchaseType) {
                    case All:
                        monetisationEvents.OnPurchasesListener(purchaseUpdatesResponse.getRequestStatus().ordinal(),
                                purchaseUpdatesResponse.getRequestStatus().name(), purchases);
                        break;
                    case Pending:
                        monetisationEvents.OnPendingPurchasesListener(purchaseUpdatesResponse.getRequestStatus().ordinal(),
                                purchaseUpdatesResponse.getRequestStatus().name(), purchases);
                        break;
                    default:
                        break;
                }
            }

            /**
             * Callback for {@link PurchasingService#getUserData()}. Marks the service as initialised.
             *
             * @param userDataResponse The response.
             */
            @Override
            public void onUserDataResponse(final UserDataResponse userDataResponse) {
                Utils.Log("[onUserDataResponse] requestStatus: " + userDataResponse.getRequestStatus());

                // On failure userData keeps its previous value, which is null on the first
                // initialise.
                if (userDataResponse.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
                    userData = userDataResponse.getUserData();
                }

                // Set whatever the status, so isInitialised means the user data request has
                // finished, not that it succeeded.
                initialised = true;
                monetisationEvents.OnInitialisedListener(userDataResponse.getRequestStatus().ordinal(),
                        userDataResponse.getRequestStatus().name(), "");
            }

        };
    }

    //endregion

    //region Ctor

    public AmazonBillingService(MonetisationEvents monetisationEvents) {
        this.monetisationEvents = monetisationEvents;
    }

    //endregion

    @Override
    public void acknowledgePurchase(final String transactionId) {
        // Looks up the receipt stored by an earlier purchase or query. An unknown or already
        // fulfilled ID reports FAILED with an empty payload.
        if (availablePurchases.containsKey(transactionId)) {
            Receipt receipt = availablePurchases.get(transactionId);
            // Built from the stored receipt and the current userData before the entry is removed,
            // so the event can still carry the transaction JSON.
            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);

            // remove from available purchases upon completion
            availablePurchases.remove(transactionId);
            // Tells Amazon the item was delivered. Because the entry is removed first, a second
            // call with the same ID takes the FAILED branch.
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

            monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(),
                    AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        }
        else {
            Utils.LogWarning("Purchase not found to be acknowledge for transactionId: " + transactionId);

            monetisationEvents.OnTransactionFinishedListener(AmazonRequestStatus.FAILED.ordinal(),
                    AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void checkProductOwnership(final String sku) {
        // not implemented on Amazon
    }

    @Override
    public void codashopConsumeTransaction(String userId, String userIdType, String finTransactionId) {
        // Queued on the single background thread; the result reaches monetisationEvents from that
        // task, not from this method.
        executor.execute(new HoustonCodashopConsume(userId, userIdType, finTransactionId, monetisationEvents));
    }

    @Override
    public void codashopGetPendingTransactions(String userId, String userIdType) {
        // Uses the game ID that initialise stored in Utils, so initialise must run first.
        executor.execute(new HoustonCodashopTransactions(userId, userIdType, Utils.getHoustonGameId(), monetisationEvents));
    }

    @Override
    public void codashopSimulatePurchase(String userId, String userIdType, String productId, String price, String currency) {
        // Queued on the same thread as the other Houston requests, so it runs after any request
        // submitted before it.
        executor.execute(new HoustonCodashopSimulatePurchase(userId, userIdType, productId, price, currency, monetisationEvents));
    }

    @Override
    public void completePurchase(final String transactionId, final boolean consumeOnCompletion) {
        // consumeOnCompletion is not used, the purchase is always fulfilled
        if (availablePurchases.containsKey(transactionId)) {
            // Same lookup, fulfilment and removal as acknowledgePurchase, but the result goes to
            // OnPurchaseCompletedListener.
            Receipt receipt = availablePurchases.get(transactionId);
            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);

            // remove from available purchases upon completion
            availablePurchases.remove(transactionId);
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

            monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(),
                    AmazonRequestStatus.SUCCESSFUL.name(), transaction.toJson().toString());
        }
        else {
            Utils.LogWarning("Purchase not found to be completed for transactionId: " + transactionId);

            monetisationEvents.OnPurchaseCompletedListener(AmazonRequestStatus.FAILED.ordinal(),
                    AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void consumePurchase(final String transactionId) {
        if (availablePurchases.containsKey(transactionId)) {
            // On success the event carries the transaction ID and the transaction JSON; on failure
            // both strings are empty.
            Receipt receipt = availablePurchases.get(transactionId);
            AmazonTransaction transaction = new AmazonTransaction(receipt, userData);

            // remove from available purchases upon completion
            availablePurchases.remove(transactionId);
            // Fulfilment is the only completion step the SDK offers here, so consuming is the same
            // as completing.
            PurchasingService.notifyFulfillment(transactionId, FulfillmentResult.FULFILLED);

            monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.SUCCESSFUL.ordinal(),
                    AmazonRequestStatus.SUCCESSFUL.name(), transactionId, transaction.toJson().toString());
        }
        else {
            Utils.LogWarning("Purchase not found to be consumed for transactionId: " + transactionId);

            monetisationEvents.OnProductConsumedListener(AmazonRequestStatus.FAILED.ordinal(),
                    AmazonRequestStatus.FAILED.name(), "", "");
        }
    }

    @Override
    public void finalise() {
        // Drops references to the events sink, the activity, the user data and both tables, and
        // clears the initialised flag.
        Utils.Log("[finalise] Ending the connection with the billing client API");

        // release references
        monetisationEvents = null;
        mainActivity = null;

        // clean up
        userData = null;
        availableProducts = null;
        availablePurchases = null;

        initialised = false;
    }

    @Override
    public void getActiveSubscriptions() {
        // Uses the username from setApplicationUsername, which is null if that was never called,
        // together with the platform string "amazon".
        executor.execute(new HoustonSubscription(applicationUsername,
                Utils.getHoustonGameId(),
                "amazon",
                monetisationEvents));
    }

    @Override
    public void getFeedDynamicStore() {
        // Requests the Feed kind of dynamic store, using the language code from initialise and the
        // platform string "Amazon".
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(),
                "Amazon",
                languageCode,
                monetisationEvents,
                HoustonDynamicStore.RequestType.Feed));
    }

    @Override
    public void getProductsDynamicStore() {
        // Same as getFeedDynamicStore except that it requests the Packs kind.
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(),
                "Amazon",
                languageCode,
                monetisationEvents,
                HoustonDynamicStore.RequestType.Packs));
    }

    @Override
    public void initialise(Activity activity, int houstonGameId, String languageCode, boolean enablePendingPurchases) {
        Utils.Log("[initialise] IS_SANDBOX_MODE: " + PurchasingService.IS_SANDBOX_MODE);

        mainActivity = activity;
        // Stored in Utils, where the subscription, dynamic store, Codashop transaction and
        // validation requests read it.
        Utils.setHoustonGameId(houstonGameId);
        // The listener is registered before getUserData is called so the user data response has a
        // receiver, and initialised is cleared before the request so isInitialised reads false
        // until that response arrives.
        this.languageCode = languageCode;

        // prepare to handle Amazon's callback results
        PurchasingService.registerListener(mainActivity.getApplicationContext(), getPurchaseListener());

        // reset flag
        initialised = false;

        // initialised is set once onUserDataResponse arrives
        PurchasingService.getUserData();
    }

    @Override
    public boolean isInitialised() {
        // True from the first user data response on, whether or not it succeeded, until finalise
        // clears it.
        return initialised;
    }

    @Override
    public boolean isStoreAvailable() {
        return true;    // always true
    }

    @Override
    public boolean isSubscriptionSupported() {
        return true;    // always true
    }

    @Override
    public void purchaseProduct(final String sku) {
        // The SKU must be in the table from a successful queryInventory; otherwise FAILED is
        // reported at once and the store is never called.
        if (availableProducts.containsKey(sku)) {
            // result arrives in onPurchaseResponse
            PurchasingService.purchase(sku);
        }
        else {
            Utils.LogWarning("Product not found for productId/Sku: " + sku + ". Make sure you call QueryInventory() first.");

            monetisationEvents.OnProductPurchasedListener(AmazonRequestStatus.FAILED.ordinal(),
                    AmazonRequestStatus.FAILED.name(), "");
        }
    }

    @Override
    public void purchaseProductWithOffer(String productId, String offerId) {
        // not implemented on Amazon
    }

    @Override
    public void queryInventory(final List<String> productIdentifiers) {
        // Duplicates collapse in the set; for example, ["gems", "gems", "coins"] requests two
        // products, and the response arrives in onProductDataResponse.
        Set<String> productIdentifiersSet = new HashSet<>(productIdentifiers);
        PurchasingService.getProductData(productIdentifiersSet);
    }

    @Override
    public void queryPendingPurchases() {
        // Must be set before the request because the response reads it to choose
        // OnPendingPurchasesListener.
        queryPurchaseType = QueryPurchaseType.Pending;

        // result arrives in onPurchaseUpdatesResponse
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void queryPurchases() {
        // Passing true asks for all purchase updates; the response goes to OnPurchasesListener.
        queryPurchaseType = QueryPurchaseType.All;

        // result arrives in onPurchaseUpdatesResponse
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void setApplicationUsername(final String applicationUsername) {
        // Read later by getActiveSubscriptions and validatePurchase, so it must be set before
        // those are called.
        this.applicationUsername = applicationUsername;
        Utils.Log("setApplicationUsername = " + this.applicationUsername);
    }

    @Override
    public void showSubscriptionInAppMessage() {
        // not implemented on Amazon
    }

    @Override
    public void updateSubscription(String skuToUpgrade, String skuToBeUpgraded, String oldPurchaseToken, int prorationMode) {
        // not implemented on Amazon
    }

    @Override
    public void validatePurchase(final String productId,
                                 final String signedData,
                                 final String transactionId,
                                 final String key) {
        // price is taken from the inventory product, empty if the product is unknown
        AmazonProduct product = getProductBySku(productId);
        String price = "";

        if (product != null) {
            price = product.price;
        }

        // Queued on the background thread with the platform string "amazon"; the result reaches
        // monetisationEvents from the HoustonValidation task.
        executor.execute(new HoustonValidation(signedData,
                transactionId,
                price,
                applicationUsername,
                key,
                monetisationEvents,
                "amazon"));
    }

    @Override
    public void validatePurchaseV2(final String sku,
                                   final String transactionId,
                                   final String token,
                                   final String payload,
                                   final String packageName,
                                   final String key) {
        // not implemented on Amazon
    }

}
