/*
 * Implements IBillingService over the Play Billing Library's BillingClient, turning its
 * asynchronous callbacks into MonetisationEvents calls, and queues server requests (the Houston*
 * runnables) on a single background executor. initialise must run first: it builds the client and
 * starts the connection, whose setup callback sets the initialised flag and, on disconnect,
 * retries with a doubling delay. queryInventory fills the product cache that the purchase,
 * subscription-update and validation methods read. The purchase queries and purchase updates fill
 * two transaction lists, split by acknowledgement, which the consume, acknowledge and complete
 * methods search by purchase token. Each query asks for INAPP first and starts the SUBS request
 * from inside the INAPP callback, so both result sets are merged before a single event is raised.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.InAppMessageResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopConsume;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopSimulatePurchase;
import com.calranor.orion.monetisationcore.codashop.HoustonCodashopTransactions;
import com.calranor.orion.monetisationcore.houston.HoustonDynamicStore;
import com.calranor.orion.monetisationcore.houston.HoustonSubscription;
import com.calranor.orion.monetisationcore.houston.HoustonValidation;
import com.calranor.orion.monetisationcore.houston.HoustonValidationV2;
import com.calranor.orion.monetisationcore.product.GoogleProduct;
import com.calranor.orion.monetisationcore.transaction.GoogleTransaction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleBillingService implements IBillingService
{
    /**
     * Reported as the response code by consumePurchase and acknowledgePurchase when no stored
     * transaction has the given purchase token.
     */
    private final static int         CUSTOM_ERROR_CORE_NOT_FOUND               = 404;
    /**
     * The reconnect delay starts at 1 s and doubles on each retry up to 15 minutes (900,000 ms):
     * 1, 2, 4 … 512 s, then 1,024 s is capped to 900 s and stays there.
     */
    private final static long        RECONNECT_TIMER_START_MILLISECONDS        = 1000L;
    private final static long        RECONNECT_TIMER_MAX_TIME_MILLISECONDS     = 15 * 60 * 1000L;
    private Activity                 mainActivity;
    private BillingClient            billingClient;
    private boolean                  initialised;
    /**
     * When true, a successful first setup queues a HoustonDynamicStore Initialisation request
     * instead of raising OnInitialisedListener here.
     */
    private boolean                  requestDynamicStoreProducts;
    private String                   languageCode;
    /**
     * Product cache keyed by product id; cleared by the public queryInventory and read by
     * purchaseProduct, purchaseProductWithOffer, updateSubscription and both validation methods.
     */
    private Hashtable<String, GoogleProduct>  availableProducts                 = new Hashtable<>();
    /**
     * Purchases already acknowledged, filled by updatePurchases; searched by findPendingPurchase
     * only when it is not restricted to pending entries.
     */
    private ArrayList<GoogleTransaction> transactionPurchases                  = new ArrayList<>();
    /**
     * Purchases not yet acknowledged, filled by updatePurchases. Both lists are cleared at the
     * start of each purchase query, but purchase updates append to them without clearing.
     */
    private ArrayList<GoogleTransaction> pendingPurchases                      = new ArrayList<>();
    private MonetisationEvents       monetisationEvents;
    private String                   applicationUsername;
    /**
     * A single worker thread, so queued Houston* requests run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService    executor                                  = Executors.newSingleThreadExecutor();
    /**
     * Used only to post delayed reconnect attempts.
     */
    private Handler                  handler;
    /**
     * Delay for the next reconnect attempt; doubled after each attempt and reset whenever setup
     * finishes.
     */
    private long                     reconnectMilliseconds                     = RECONNECT_TIMER_START_MILLISECONDS;

    public GoogleBillingService(MonetisationEvents _monetisationEvents)
    {
        monetisationEvents = _monetisationEvents;
    }

    @Override
    public void initialise(Activity _mainActivity, int houstonGameId, String gameLanguageCode, boolean getDynamicStoreProducts)
    {
        mainActivity = _mainActivity;
        // Stored globally so the Houston* requests built later can read the same game id.
        Utils.setHoustonGameId(houstonGameId);

        languageCode = gameLanguageCode;
        requestDynamicStoreProducts = getDynamicStoreProducts;

        initialised = false;

        // The purchase listener has to be given at build time. Enabling pending purchases for
        // one-time products means purchases can arrive in the PENDING state, which the private
        // acknowledgePurchase rejects.
        billingClient = BillingClient.newBuilder(mainActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        // Handler() binds to the looper of the thread that constructs it, so creating it inside
        // runOnUiThread makes the posted reconnect attempts run on the main thread.
        mainActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                handler = new Handler();
            }
        });

        // The outcome arrives asynchronously in billingClientStateListener; isInitialised stays
        // false until then.
        billingClient.startConnection(billingClientStateListener);
    }

    @Override
    public void finalise()
    {
        Utils.Log("[finalise] Ending the connection with the billing client API");

        // Guards against finalise being called before initialise built a client.
        if (billingClient != null)
        {
            billingClient.endConnection();
        }

        // Resetting the flag lets the next successful setup take the initialisation path and raise
        // its event again.
        initialised = false;
    }

    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener()
    {
        @Override
        public void onBillingServiceDisconnected()
        {
            Utils.Log("[onBillingServiceDisconnected] ResponseCode: " + BillingClient.BillingResponseCode.SERVICE_DISCONNECTED + " DebugMessage: " + "Billing Service Disconnected");
            // Each disconnect schedules one reconnect attempt at the current delay.
            retryBillingServiceConnectionWithExponentialBackoff();
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult)
        {
            Utils.Log("[onBillingSetupFinished] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());
            // Any setup result, success or failure, resets the delay, so the next disconnect
            // starts again at 1 s.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

            // After a disconnect and successful reconnect, initialisation events are not raised a
            // second time.
            if (initialised)
            {
                return; // already done before!
            }

            // A failed setup leaves the flag false, so a later successful reconnect still runs the
            // initialisation path below.
            initialised = (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

            if (initialised && requestDynamicStoreProducts)
            {
                // The initialised event is not raised from here on this path; the queued
                // Initialisation request takes its place.
                executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(), "Google", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Initialisation));
            }
            else
            {
                // Reached on failure or when no dynamic store is wanted, so the caller learns the
                // response code either way.
                monetisationEvents.OnInitialisedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), "");
            }
        }
    };

    @Override
    public boolean isInitialised()
    {
        return initialised;
    }

    @Override
    public boolean isStoreAvailable()
    {
        // According to the documentation, isReady will return true if the billing service is connected
        return billingClient.isReady();
    }

    @Override
    public boolean isSubscriptionSupported()
    {
        // Asks the client whether the SUBSCRIPTIONS feature is supported and compares the returned
        // code with OK.
        return billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void queryInventory(List<String> skuList)
    {
        // Clearing first drops products from earlier queries; the two-step query below then
        // refills the cache.
        availableProducts.clear();

        queryInventory(skuList, productDetailsResponseListener);
    }

    private final ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener()
    {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
        {
            // Called with the SUBS results after the INAPP results were merged, so the event
            // carries products of both types but only the SUBS query's response code.
            updateAvailableProducts(queryProductDetailsResult.getProductDetailsList());

            monetisationEvents.OnInventoryReceivedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), convertProductsToJsonString(getAvailableProducts()));
        }
    };

    @Override
    public void checkProductOwnership(String productId)
    {
        // Searches INAPP purchases first and queries SUBS only if none matched. Response codes are
        // not checked; true is reported as soon as any purchase lists the id, and false only after
        // both lists were searched.
        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
            {
                for (Purchase purchase : list)
                {
                    for (String skuId : purchase.getProducts())
                    {
                        if (skuId.equals(productId))
                        {
                            monetisationEvents.OnProductOwnershipCheckedListener(productId, true);

                            return;
                        }
                    }
                }

                // Nested so the SUBS query starts only after the INAPP list held no match.
                queryPurchases(BillingClient.ProductType.SUBS, new PurchasesResponseListener()
                {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
                    {
                        for (Purchase purchase : list)
                        {
                            for (String skuId : purchase.getProducts())
                            {
                                if (skuId.equals(productId))
                                {
                                    monetisationEvents.OnProductOwnershipCheckedListener(productId, true);
                                    return;
                                }
                            }
                        }

                        monetisationEvents.OnProductOwnershipCheckedListener(productId, false);
                    }
                });
            }
        });
    }

    @Override
    public void purchaseProduct(String productId)
    {
        Utils.Log("Purchasing product: " + productId);

        // Only products cached by queryInventory can be bought. Hashtable holds no null values, so
        // a present key means getProductBySku returns non-null. The empty offer token selects the
        // first subscription offer for SUBS products and is ignored for INAPP ones.
        if (availableProducts.containsKey(productId))
        {
            purchaseProduct(Objects.requireNonNull(getProductBySku(productId)).productDetails, "");
        }
        else
        {
            String errorMessage = "Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.";
            Utils.LogWarning(errorMessage);
            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR, errorMessage, "");
        }
    }

    @Override
    public void purchaseProductWithOffer(String productId, String offerId)
    {
        Utils.Log("Purchasing product: " + productId + " with offerToken: " + offerId);

        if (availableProducts.containsKey(productId))
        {
            // offerId is compared with the product's subscription offer tokens; a token that
            // matches none leaves the offer unset.
            purchaseProduct(Objects.requireNonNull(getProductBySku(productId)).productDetails, offerId);
        }
        else
        {
            String errorMessage = "Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.";
            Utils.LogWarning(errorMessage);
            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR, errorMessage, "");
        }
    }

    @Override
    public void updateSubscription(String productId, String offerId, String oldPurchaseToken, int prorationMode)
    {
        Utils.Log("Updating subscription product: " + productId + " with offerToken: " + offerId +
                " for the old purchase token: " + oldPurchaseToken + " and mode: " + prorationMode);

        if (availableProducts.containsKey(productId))
        {
            // oldPurchaseToken names the subscription being replaced and prorationMode is passed
            // on as the subscription replacement mode.
            purchaseProduct(Objects.requireNonNull(getProductBySku(productId)).productDetails, offerId, oldPurchaseToken, prorationMode);
        }
        else
        {
            String errorMessage = "Product not found for productId/Sku: " + productId + ". Make sure you call QueryInventory() first.";
            Utils.LogWarning(errorMessage);
            monetisationEvents.OnProductPurchasedListener(BillingClient.BillingResponseCode.ERROR, errorMessage, "");
        }
    }

    @Override
    public void queryPendingPurchases()
    {
        // Both lists start empty so the INAPP and SUBS results of this query accumulate without
        // entries from earlier queries.
        transactionPurchases.clear();
        pendingPurchases.clear();

        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
            {
                Utils.Log("[onQueryPendingPurchasesResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + list);
                updatePurchases(list);
                // Chained here so SUBS results are added after the INAPP ones; the final listener
                // reports only the pending (unacknowledged) list.
                queryPurchases(BillingClient.ProductType.SUBS, pendingPurchasesResponseListener);
            }
        });
    }

    @Override
    public void queryPurchases()
    {
        transactionPurchases.clear();
        pendingPurchases.clear();

        queryPurchases(BillingClient.ProductType.INAPP, new PurchasesResponseListener()
        {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
            {
                updatePurchases(list);
                // Same chaining as queryPendingPurchases, but the final listener reports the
                // acknowledged list.
                queryPurchases(BillingClient.ProductType.SUBS, purchasesResponseListener);
            }
        });
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener()
    {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list)
        {
            Utils.Log("[onPurchasesUpdated] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " Purchases: " + list);
            ArrayList<GoogleTransaction> purchases = new ArrayList<>();

            if (list != null)
            {
                // Appends the new purchases to the stored lists without clearing them, so consume
                // and acknowledge can find them by token before any new query.
                updatePurchases(list);

                for (Purchase purchase : list)
                {
                    Utils.Log("[onPurchasesUpdated] JSON: " + purchase.getOriginalJson());
                    purchases.add(new GoogleTransaction(purchase));
                }
            }

            // Raised whatever the response code; a null list yields the JSON text "[]".
            monetisationEvents.OnProductPurchasedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), convertTransactionsToJsonString(purchases));
        }
    };

    private final PurchasesResponseListener purchasesResponseListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
        {
            updatePurchases(list);

            // Reports acknowledged purchases of both types, since the INAPP results were added
            // before this SUBS callback.
            monetisationEvents.OnPurchasesListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), convertTransactionsToJsonString(transactionPurchases));
        }
    };

    private final PurchasesResponseListener pendingPurchasesResponseListener = new PurchasesResponseListener()
    {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list)
        {
            updatePurchases(list);

            // Reports unacknowledged purchases of both types gathered by the chained INAPP and
            // SUBS queries.
            monetisationEvents.OnPendingPurchasesListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), convertTransactionsToJsonString(pendingPurchases));
        }
    };

    @Override
    public void consumePurchase(String transactionId)
    {
        // With pendingOnly false the search covers unacknowledged and then acknowledged purchases,
        // so an acknowledged purchase can still be consumed.
        GoogleTransaction foundPurchase = findPendingPurchase(transactionId, false);

        if (foundPurchase != null)
        {
            consumePurchase(foundPurchase, new ConsumeResponseListener()
            {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                {
                    Utils.Log("[onConsumeResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage() + " PurchaseToken: " + purchaseToken);

                    // The consumed transaction's JSON is sent as it was stored, alongside the
                    // token the client returned.
                    monetisationEvents.OnProductConsumedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), purchaseToken, foundPurchase.toJson().toString());
                }
            });
        }
        else
        {
            String errorMessage = "Purchase not found to be consumed for transactionId: " + transactionId;
            Utils.LogWarning(errorMessage);
            // The payload wraps the requested id as a JSON object with a purchaseToken field,
            // since no transaction exists to serialise.
            monetisationEvents.OnProductConsumedListener(CUSTOM_ERROR_CORE_NOT_FOUND, errorMessage, "", getTransactionIdAsJson(transactionId));
        }
    }

    @Override
    public void completePurchase(String transactionId, boolean consume)
    {
        // Consuming accepts any stored transaction with the token; acknowledging only searches
        // unacknowledged entries of the pending list.
        GoogleTransaction foundPurchase = findPendingPurchase(transactionId, !consume);

        if (foundPurchase != null)
        {
            if (consume)
            {
                consumePurchase(foundPurchase, new ConsumeResponseListener()
                {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken)
                    {
                        monetisationEvents.OnPurchaseCompletedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), foundPurchase.toJson().toString());
                    }
                });
            }
            else
            {
                // If the purchase is not PURCHASED or already acknowledged, the private
                // acknowledgePurchase reports through OnTransactionFinishedListener and this
                // listener is not called.
                acknowledgePurchase(foundPurchase, new AcknowledgePurchaseResponseListener()
                {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                    {
                        monetisationEvents.OnPurchaseCompletedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), foundPurchase.toJson().toString());
                    }
                });
            }
        }
    }

    @Override
    public void acknowledgePurchase(String transactionId)
    {
        // Only unacknowledged entries of the pending list qualify, so an already acknowledged
        // token falls through to the not-found branch.
        GoogleTransaction foundPurchase = findPendingPurchase(transactionId, true);

        if (foundPurchase != null)
        {
            acknowledgePurchase(foundPurchase, new AcknowledgePurchaseResponseListener()
            {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult)
                {
                    Utils.Log("[onAcknowledgePurchaseResponse] ResponseCode: " + billingResult.getResponseCode() + " DebugMessage: " + billingResult.getDebugMessage());

                    monetisationEvents.OnTransactionFinishedListener(billingResult.getResponseCode(), billingResult.getDebugMessage(), foundPurchase.toJson().toString());
                }
            });
        }
        else
        {
            String errorMessage = "Purchase not found to be acknowledge for transactionId: " + transactionId;
            Utils.LogWarning(errorMessage);
            // Not-found uses the 404 code and the token wrapped as JSON, unlike the ERROR code and
            // empty payload the private acknowledgePurchase uses for state errors.
            monetisationEvents.OnTransactionFinishedListener(CUSTOM_ERROR_CORE_NOT_FOUND, errorMessage, getTransactionIdAsJson(transactionId));
        }
    }

    @Override
    public void setApplicationUsername(String username)
    {
        applicationUsername = username;
        Utils.Log("setApplicationUsername = " + applicationUsername);
    }

    @Override
    public void validatePurchase(String productId, String receipt, String signature, String productName)
    {
        // The product has to be in availableProducts, which only queryInventory fills.
        GoogleProduct product = getProductBySku(productId);

        // Queued on the single-thread executor; the outcome is reported by HoustonValidation
        // through monetisationEvents.
        executor.execute(new HoustonValidation(signature, receipt, product.price, applicationUsername, productName, monetisationEvents, "google"));
    }

    @Override
    public void validatePurchaseV2(String productId, String receiptData, String receiptSignature, String productName, String applePendingTransactionOfId, String receiptType)
    {
        GoogleProduct product = getProductBySku(productId);

        // Unlike validatePurchase this sends the decimal price and currency code from the cached
        // product together with the game id and receipt type.
        executor.execute(new HoustonValidationV2(Utils.getHoustonGameId(), applicationUsername, receiptData, receiptSignature, productName, product.priceDecimal, product.priceCurrencyCode, applePendingTransactionOfId, receiptType, monetisationEvents));
    }

    @Override
    public void getActiveSubscriptions()
    {
        // Queued on the same executor as the other Houston* requests, so it runs after any already
        // queued.
        executor.execute(new HoustonSubscription(applicationUsername, Utils.getHoustonGameId(), "google", monetisationEvents));
    }

    @Override
    public void getFeedDynamicStore()
    {
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(), "Google", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Feed));
    }

    @Override
    public void getProductsDynamicStore()
    {
        executor.execute(new HoustonDynamicStore(Utils.getHoustonGameId(), "Google", languageCode, monetisationEvents, HoustonDynamicStore.RequestType.Packs));
    }

    @Override
    public void showSubscriptionInAppMessage()
    {
        // Asks only for the TRANSACTIONAL message category.
        InAppMessageParams params = InAppMessageParams.newBuilder().addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL).build();

        billingClient.showInAppMessages(mainActivity, params, new InAppMessageResponseListener()
        {
            @Override
            public void onInAppMessageResponse(InAppMessageResult inAppMessageResult)
            {
                // Only these two codes raise an event; any other response code is silently
                // ignored.
                if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED)
                {
                    Utils.Log("[onInAppMessageResponse] NO_ACTION_NEEDED");
                    monetisationEvents.OnInAppMessageReceivedListener(false);
                }
                else if (inAppMessageResult.getResponseCode() == InAppMessageResult.InAppMessageResponseCode.SUBSCRIPTION_STATUS_UPDATED)
                {
                    Utils.Log("[onInAppMessageResponse] SUBSCRIPTION_STATUS_UPDATED");
                    monetisationEvents.OnInAppMessageReceivedListener(true);
                }
            }
        });
    }

    @Override
    public void codashopGetPendingTransactions(String userId, String userIdType)
    {
        // The three Codashop methods only queue their Houston* request on the shared executor; no
        // billing client state is read or changed.
        executor.execute(new HoustonCodashopTransactions(userId, userIdType, Utils.getHoustonGameId(), monetisationEvents));
    }

    @Override
    public void codashopConsumeTransaction(String userId, String userIdType, String finTransactionId)
    {
        executor.execute(new HoustonCodashopConsume(userId, userIdType, finTransactionId, monetisationEvents));
    }

    @Override
    public void codashopSimulatePurchase(String userId, String userIdType, String productId, String price, String currency)
    {
        executor.execute(new HoustonCodashopSimulatePurchase(userId, userIdType, productId, price, currency, monetisationEvents));
    }

    /**
     * Builds the per-product part of a billing flow; an offer token is set only for SUBS products,
     * and the offerToken argument is ignored for INAPP products.
     */
    private BillingFlowParams.ProductDetailsParams CreateProductDetailsParams(ProductDetails productDetails, String offerToken)
    {
        BillingFlowParams.ProductDetailsParams.Builder productDetailsParamsBuilder = BillingFlowParams.ProductDetailsParams
                .newBuilder()
                .setProductDetails(productDetails);

        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS))
        {
            // A non-empty token is set only when it equals one of the product's offer tokens; with
            // no match the builder is left without an offer token.
            if (!offerToken.isEmpty())
            {
                for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails())
                {
                    if (offer.getOfferToken().equals(offerToken))
                    {
                        Utils.Log("OfferToken found in SubscriptionOfferDetails: " + offerToken);
                        productDetailsParamsBuilder.setOfferToken(offerToken);
                        break;
                    }
                }
            }
            else
            {
                // If offerToken is not present set the first offer
                productDetailsParamsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
            }
        }

        // Built even when no matching offer token was found.
        return productDetailsParamsBuilder.build();
    }

    private void purchaseProduct(ProductDetails productDetails, String offerToken)
    {
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(CreateProductDetailsParams(productDetails, offerToken));

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                                                                            .setObfuscatedAccountId(applicationUsername)
                                                                            .build();

        purchaseProduct(productDetails, billingFlowParams);
    }

    private void purchaseProduct(ProductDetails productDetails, String offerToken, String oldPurchaseToken, int mode)
    {
        ArrayList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(CreateProductDetailsParams(productDetails, offerToken));

        // mode is passed straight to setSubscriptionReplacementMode.
        BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                                                                                       .setOldPurchaseToken(oldPurchaseToken)
                                                                                                                       .setSubscriptionReplacementMode(mode)
                                                                                                                       .build();

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                                                                            .setObfuscatedAccountId(applicationUsername)
                                                                            .setSubscriptionUpdateParams(subscriptionUpdateParams)
                                                                            .build();

        purchaseProduct(productDetails, billingFlowParams);
    }

    private void purchaseProduct(ProductDetails productDetails, BillingFlowParams billingFlowParams)
    {
        // launchBillingFlow only tells whether the flow started; the purchase outcome later
        // arrives through purchasesUpdatedListener.
        BillingResult result = billingClient.launchBillingFlow(mainActivity, billingFlowParams);

        // On failure the purchase event is raised at once with an empty payload, as no purchase
        // exists yet.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
        {
            Utils.LogWarning("Failed to launch billing flow for productId/Sku: " + productDetails.getProductId() + " Error:" + result.getDebugMessage());
            monetisationEvents.OnProductPurchasedListener(result.getResponseCode(), result.getDebugMessage(), "");
        }
    }

    /**
     * Builds one Product entry per id, all with the same productType, and sends them in a single
     * asynchronous request.
     */
    private void queryInventory(List<String> skuList, String productType, ProductDetailsResponseListener productDetailsResponseListener)
    {
        ArrayList<QueryProductDetailsParams.Product> inApps = new ArrayList<>();

        for (String sku : skuList)
        {
            QueryProductDetailsParams.Product inApp = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(productType)
                    .build();

            inApps.add(inApp);
        }

        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(inApps).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * Queries INAPP first and merges those results, then queries SUBS with the caller's listener;
     * the INAPP response code is not passed on.
     */
    private void queryInventory(List<String> skuList, ProductDetailsResponseListener productDetailsResponseListener)
    {
        queryInventory(skuList, BillingClient.ProductType.INAPP, new ProductDetailsResponseListener()
        {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult)
            {
                updateAvailableProducts(queryProductDetailsResult.getProductDetailsList());
                queryInventory(skuList, BillingClient.ProductType.SUBS, productDetailsResponseListener);
            }
        });
    }

    /**
     * Results arrive asynchronously in the given listener.
     */
    private void queryPurchases(String productType, PurchasesResponseListener purchasesResponseListener)
    {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();

        billingClient.queryPurchasesAsync(params, purchasesResponseListener);
    }

    /**
     * Only PURCHASED and not yet acknowledged transactions are sent to the client. Otherwise the
     * error goes to OnTransactionFinishedListener with the ERROR code and an empty payload,
     * whichever public method called this, and the caller's listener is not invoked.
     */
    private void acknowledgePurchase(GoogleTransaction transaction, AcknowledgePurchaseResponseListener listener)
    {
        String errorMessage = null;

        if (transaction.purchaseState == Purchase.PurchaseState.PURCHASED)
        {
            if (!transaction.acknowledged)
            {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(transaction.purchaseToken).build();

                billingClient.acknowledgePurchase(params, listener);
            }
            else
            {
                errorMessage = "Purchase of the transactionId: " + transaction.purchaseToken + " was already acknowledge";
            }
        }
        else
        {
            errorMessage = "Purchase of the transactionId: " + transaction.purchaseToken + " is at state " + transaction.purchaseState;
        }

        if (errorMessage != null)
        {
            Utils.LogWarning(errorMessage);
            monetisationEvents.OnTransactionFinishedListener(BillingClient.BillingResponseCode.ERROR, errorMessage, "");
        }
    }

    /**
     * No purchase-state check is made here, unlike acknowledgePurchase; the client's response goes
     * straight to the listener.
     */
    private void consumePurchase(GoogleTransaction transaction, ConsumeResponseListener listener)
    {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(transaction.purchaseToken).build();

        billingClient.consumeAsync(params, listener);
    }

    /**
     * The first entry per product id is kept, so if an id comes back from both the INAPP and SUBS
     * queries the INAPP details stay; a null list is skipped.
     */
    private void updateAvailableProducts(List<ProductDetails> productDetailsList)
    {
        if(productDetailsList != null)
        {
            for (ProductDetails productDetails: productDetailsList)
            {
                Utils.Log("[Product] JSON: " + productDetails.toString());
                if(!availableProducts.containsKey(productDetails.getProductId()))
                {
                    availableProducts.put(productDetails.getProductId(), new GoogleProduct(Objects.requireNonNull(productDetails)));
                }
            }
        }
    }

    /**
     * Sorts each purchase by its acknowledged flag as read now; the lists are not deduplicated, so
     * repeated calls with the same purchase add it again.
     */
    private void updatePurchases(List<Purchase> purchaseList)
    {
        if(purchaseList != null)
        {
            for (Purchase purchase: purchaseList)
            {
                Utils.Log("[Purchase] JSON: " + purchase.getOriginalJson());

                GoogleTransaction transaction = new GoogleTransaction(purchase);
                if (purchase.isAcknowledged())
                {
                    transactionPurchases.add(transaction);
                }
                else
                {
                    pendingPurchases.add(transaction);
                }
            }
        }
    }

    /**
     * Because Hashtable stores no null values, null is returned only when the id is not cached.
     */
    private GoogleProduct getProductBySku(String productSku)
    {
        if (availableProducts.containsKey(productSku))
        {
            return availableProducts.get(productSku);
        }

        return null;
    }

    private ArrayList<GoogleProduct> getAvailableProducts()
    {
        // Returns a copy; order follows Hashtable iteration, not the order of the query.
        return new ArrayList<>(availableProducts.values());
    }

    private String convertProductsToJsonString(ArrayList<GoogleProduct> products)
    {
        // Serialises each product's toJson output into one JSON array; an empty list gives "[]".
        JSONArray json = new JSONArray();
        for (GoogleProduct product : products)
        {
            json.put(product.toJson());
        }

        return json.toString();
    }

    private String convertTransactionsToJsonString(ArrayList<GoogleTransaction> transactions)
    {
        // Same conversion for transactions; an empty list gives "[]".
        JSONArray json = new JSONArray();
        for (GoogleTransaction transaction : transactions)
        {
            json.put(transaction.toJson());
        }

        return json.toString();
    }

    /**
     * Looks in the pending list first, then in the acknowledged list. Example: token "t1" stored
     * only among acknowledged purchases is found with pendingOnly false and not found with
     * pendingOnly true.
     */
    private GoogleTransaction findPendingPurchase(String transactionId, boolean pendingOnly)
    {
        for (GoogleTransaction transaction: pendingPurchases)
        {
            if (transaction.purchaseToken.equals(transactionId))
            {
                // Equivalent to !pendingOnly || !transaction.acknowledged: with pendingOnly true,
                // a matching entry that is acknowledged is skipped.
                if ((pendingOnly && !transaction.acknowledged) || (!pendingOnly))
                {
                    return transaction;
                }
            }
        }

        // Restricting to pending entries means the acknowledged list is never searched.
        if (pendingOnly)
        {
            return null;
        }

        for (GoogleTransaction transaction: transactionPurchases)
        {
            if (transaction.purchaseToken.equals(transactionId))
            {
                return transaction;
            }
        }

        return null;
    }

    private String getTransactionIdAsJson(String transactionId)
    {
        // For transactionId "abc" this yields the JSON text {"purchaseToken":"abc"}.
        JSONObject transactionIdJson = new JSONObject();

        try
        {
            transactionIdJson.put("purchaseToken", transactionId);
        }
        catch (JSONException e)
        {

        }

        return transactionIdJson.toString();
    }

    private void retryBillingServiceConnectionWithExponentialBackoff()
    {
        // Posts one reconnect attempt after the current delay; the client's state listener then
        // resets the delay on setup or schedules the next attempt on another disconnect.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if(billingClient != null)
                {
                    billingClient.startConnection(billingClientStateListener);
                }
                else
                {
                    Utils.LogError("[retryBillingServiceConnectionWithExponentialBackoff] BillingClient is null");
                }
            }
        }, reconnectMilliseconds);

        // Doubling after posting means the first attempt waits 1 s and the next 2 s; the cap keeps
        // later attempts at 900 s.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

}
