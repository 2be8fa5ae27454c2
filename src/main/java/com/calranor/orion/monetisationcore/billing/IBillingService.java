/*
 * Defines the contract each store backend fulfils: initialise first, then queries, purchases and
 * Houston jobs, then finalise. Nearly every job returns void, and its outcome arrives later as a
 * call on the MonetisationEvents listener, so callers wait for that call rather than a return
 * value; on Amazon, isInitialised stays false until OnInitialisedListener has fired. A backend may
 * answer nothing for a job its store lacks.
 */
package com.calranor.orion.monetisationcore.billing;

import android.app.Activity;

import java.util.List;

/**
 * One store backend behind Monetisation. Results arrive through the MonetisationEvents given to
 * the backend's constructor.
 */
public interface IBillingService
{
    void initialise(Activity activity, int houstonGameId, String languageCode, boolean getDynamicStoreProducts);

    void finalise();

    boolean isInitialised();

    boolean isStoreAvailable();

    boolean isSubscriptionSupported();

    void queryInventory(List<String> productIds);

    void checkProductOwnership(String productId);

    void purchaseProduct(String productId);

    void purchaseProductWithOffer(String productId, String offerId);

    void updateSubscription(String productId, String offerId, String oldPurchaseToken, int prorationMode);

    void queryPendingPurchases();

    void queryPurchases();

    /**
     * On Amazon the transaction id is the receipt id that the purchase JSON reports.
     */
    void consumePurchase(String transactionId);

    void completePurchase(String transactionId, boolean consume);

    void acknowledgePurchase(String transactionId);

    void setApplicationUsername(String username);

    void validatePurchase(String productId, String receipt, String signature, String productName);

    void validatePurchaseV2(String productId, String receiptData, String receiptSignature, String productName, String applePendingTransactionOfId, String receiptType);

    void getActiveSubscriptions();

    void getFeedDynamicStore();

    void getProductsDynamicStore();

    void showSubscriptionInAppMessage();

    void codashopGetPendingTransactions(String userId, String userIdType);

    void codashopConsumeTransaction(String userId, String userIdType, String finTransactionId);

    void codashopSimulatePurchase(String userId, String userIdType, String productId, String price, String currency);
}
