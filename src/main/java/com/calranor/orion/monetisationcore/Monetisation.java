/*
 * Connects native game code to a store billing backend. Native code calls the Native* instance
 * methods, and each one hands its arguments to a single IBillingService chosen in the constructor:
 * Google by default, or Amazon on request. When the caller gives no MonetisationEvents, an adapter
 * sends every backend event to the matching static native method, so results reach native code.
 * Debug logging and the Houston environment and game id go to static state in Utils instead, and
 * every instance shares that state.
 */
package com.calranor.orion.monetisationcore;

import android.app.Activity;

import com.google.android.play.protections.annotations.PlayAutomaticIntegrityProtection;
import com.calranor.orion.monetisationcore.billing.AmazonBillingService;
import com.calranor.orion.monetisationcore.billing.GoogleBillingService;
import com.calranor.orion.monetisationcore.billing.IBillingService;

import java.util.Arrays;

public class Monetisation {
	/**
	 * Values meant for NativeSetHoustonEnv, which does not check its argument against them; the
	 * Houston tasks pick their host by them. Utils holds 0 until it is set, so an unset environment
	 * reads as HOUSTON_PROD.
	 */
	public static final int HOUSTON_PROD = 0;
	public static final int HOUSTON_DEV = 1;
	public static final int HOUSTON_UAT = 2;

	// DO NOT touch these methods signature since they are used by the java native framework
	public static native void OnCodashopPurchaseSimulated(int status, String sku, String message);

	public static native void OnCodashopTransactionConsumed(int status, String sku, String message);

	public static native void OnCodashopTransactionsReceived(int status, String productId, String message);

	/**
	 * Reached from OnFeedDynamicStoreListener, while the products variant below is reached from
	 * OnProductDynamicStoreListener, so the native names do not mirror the listener names.
	 */
	public static native void OnDynamicStoreFeedReceived(int responseCode, String productSku, String productInfo);

	public static native void OnDynamicStoreProductsReceived(int responseCode, String productSku, String productInfo);

	public static native void OnHoustonSubscriptionsReceived(int status, String productId, String message);

	public static native void OnInAppMessageReceived(boolean isSubscriptionInAppMessageClicked);

	public static native void OnInitialised(int responseCode, String productId, String serviceName);

	public static native void OnInventoryReceived(int status, String inventoryString, String message);

	public static native void OnPendingPurchases(int status, String purchasesString, String message);

	public static native void OnProductConsumed(int status, String productId, String message, String serviceName);

	public static native void OnProductOwnershipChecked(String productId, boolean isOwned);

	public static native void OnProductPurchased(int status, String productId, String message);

	public static native void OnPurchaseCompleted(int status, String productId, String message);

	public static native void OnPurchases(int status, String purchasesString, String message);

	public static native void OnTransactionFinished(int status, String purchaseToken, String message);

	public static native void OnValidatePurchase(int status, String productid, String message);

	public static native void OnValidatePurchaseV2(int status, String productId, String message);

	
	/**
	 * Set once in a constructor and never replaced, so one Monetisation instance talks to exactly
	 * one backend for its whole life; every store-facing proxy below goes through it.
	 */
	private final IBillingService billingService;
	private boolean eosLibraryLoaded;
	
	/**
	 * Always builds the Google backend; use the two-argument constructor when Amazon must be
	 * chosen.
	 */
	public Monetisation(MonetisationEvents monetisationEvents)
	{
		// A null listener is replaced by the adapter that forwards each event to the static native
		// callbacks, so backend events are never dropped for want of a listener.
		if (monetisationEvents == null) {
			monetisationEvents = createMonetisationEventsForNative();
		}
			
		billingService = new GoogleBillingService(monetisationEvents);
	}

	/**
	 * Picks AmazonBillingService only when shouldUseAmazon is true; passing false gives the same
	 * result as the one-argument constructor.
	 */
	public Monetisation(MonetisationEvents monetisationEvents, boolean shouldUseAmazon) {
		if (monetisationEvents == null)
		{
			monetisationEvents = createMonetisationEventsForNative();
		}
		
		if (shouldUseAmazon)
		{
			billingService = new AmazonBillingService(monetisationEvents);
		}
		else
		{
			// Use Google backend by default.
			billingService = new GoogleBillingService(monetisationEvents);
		}
	}

	/**
	 * Each override calls the static native method with the corresponding name and passes its
	 * arguments unchanged and in the same order. The adapter keeps no state and does no work in
	 * Java, so native code runs on whatever thread the backend uses to call the listener.
	 */
	private MonetisationEvents createMonetisationEventsForNative() {
		return new MonetisationEvents() {
			
			@Override
			public void OnCodashopPurchaseSimulatedListener(int status, String sku, String message) {
				Monetisation.OnCodashopPurchaseSimulated(status, sku, message);
			}
			
			@Override
			public void OnCodashopTransactionConsumedListener(int status, String sku, String message) {
				Monetisation.OnCodashopTransactionConsumed(status, sku, message);
			}
			
			@Override
			public void OnCodashopTransactionsReceivedListener(int status, String sku, String message) {
				Monetisation.OnCodashopTransactionsReceived(status, sku, message);
			}
			
			// Feed results are forwarded to OnDynamicStoreFeedReceived and product results to
			// OnDynamicStoreProductsReceived, two distinct native entry points.
			@Override
			public void OnFeedDynamicStoreListener(int responseCode, String productSku, String productInfo) {
				Monetisation.OnDynamicStoreFeedReceived(responseCode, productSku, productInfo);
			}
			
			@Override
			public void OnHoustonSubscriptionsListener(int status, String sku, String message) {
				Monetisation.OnHoustonSubscriptionsReceived(status, sku, message);
			}
			
			@Override
			public void OnInAppMessageReceivedListener(boolean isSubscriptionInAppMessageClicked) {
				Monetisation.OnInAppMessageReceived(isSubscriptionInAppMessageClicked);
			}
			
			@Override
			public void OnInitialisedListener(int responseCode, String productId, String serviceName) {
				Monetisation.OnInitialised(responseCode, productId, serviceName);
			}
			
			@Override
			public void OnInventoryReceivedListener(int status, String inventoryString, String message) {
				Monetisation.OnInventoryReceived(status, inventoryString, message);
			}
			
			@Override
			public void OnPendingPurchasesListener(int status, String purchasesString, String message) {
				Monetisation.OnPendingPurchases(status, purchasesString, message);
			}
			
			@Override
			public void OnProductConsumedListener(int status, String purchaseToken, String productId, String message) {
				Monetisation.OnProductConsumed(status, purchaseToken, productId, message);
			}
			
			@Override
			public void OnProductDynamicStoreListener(int responseCode, String productSku, String productInfo) {
				Monetisation.OnDynamicStoreProductsReceived(responseCode, productSku, productInfo);
			}
			
			@Override
			public void OnProductOwnershipCheckedListener(String productId, boolean isOwned) {
				Monetisation.OnProductOwnershipChecked(productId, isOwned);
			}
			
			@Override
			public void OnProductPurchasedListener(int status, String orderId, String message) {
				Monetisation.OnProductPurchased(status, orderId, message);
			}
			
			@Override
			public void OnPurchaseCompletedListener(int status, String productId, String message) {
				Monetisation.OnPurchaseCompleted(status, productId, message);
			}
			
			@Override
			public void OnPurchasesListener(int status, String purchasesString, String message) {
				Monetisation.OnPurchases(status, purchasesString, message);
			}
			
			@Override
			public void OnTransactionFinishedListener(int status, String purchaseToken, String message) {
				Monetisation.OnTransactionFinished(status, purchaseToken, message);
			}
			
			@Override
			public void OnValidatePurchaseListener(int status, String sku, String message) {
				Monetisation.OnValidatePurchase(status, sku, message);
			}
			
			@Override
			public void OnValidatePurchaseV2Listener(int status, String sku, String message) {
				Monetisation.OnValidatePurchaseV2(status, sku, message);
			}			
			
		};
	}
	
	// IBillingService proxy

    @PlayAutomaticIntegrityProtection
    public void NativeAcknowledgePurchase(String transactionId) { billingService.acknowledgePurchase(transactionId); }

	/**
	 * Like the other void proxies, this returns nothing to the caller; any outcome is left to the
	 * MonetisationEvents callbacks of the chosen backend.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeCheckProductOwnership(String productId) { billingService.checkProductOwnership(productId); }

	@PlayAutomaticIntegrityProtection
    public void NativeCodashopConsumeTransaction(String userId, String userIdType, String finTransactionId) { billingService.codashopConsumeTransaction(userId, userIdType, finTransactionId); }

	@PlayAutomaticIntegrityProtection
    public void NativeCodashopGetPendingTransactions(String userId, String userIdType) { billingService.codashopGetPendingTransactions(userId, userIdType); }

	@PlayAutomaticIntegrityProtection
    public void NativeCodashopSimulatePurchase(String userId, String userIdType, String productId, String price, String currency) { billingService.codashopSimulatePurchase(userId, userIdType, productId, price, currency); }

	/**
	 * Unlike NativeConsumePurchase and NativeAcknowledgePurchase, which each call their own
	 * backend method, this passes a consume flag and leaves the choice to the backend.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeCompletePurchase(String transactionId, boolean consume) { billingService.completePurchase(transactionId, consume); }

	@PlayAutomaticIntegrityProtection
    public void NativeConsumePurchase(String transactionId) { billingService.consumePurchase(transactionId); }

	/**
	 * Writes process-wide static state in Utils rather than the backend, so it changes Utils.Log
	 * output for every Monetisation instance and works before NativeInitialise.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeEnableDebug(boolean enableDebug) { Utils.setEnableDebug(enableDebug); }

	@PlayAutomaticIntegrityProtection
    public void NativeFinalise() { billingService.finalise(); }

	@PlayAutomaticIntegrityProtection
    public void NativeGetActiveSubscriptions() { billingService.getActiveSubscriptions(); }

	@PlayAutomaticIntegrityProtection
    public void NativeGetFeedDynamicStore() { billingService.getFeedDynamicStore(); }

	@PlayAutomaticIntegrityProtection
    public void NativeGetProductsDynamicStore() { billingService.getProductsDynamicStore(); }

	/**
	 * houstonGameId goes to the backend here and is not stored in Utils, so Utils.getHoustonGameId
	 * still reports whatever NativeSetHoustonGameId last set, or 0.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeInitialise(Activity activity, int houstonGameId, String languageCode, boolean getDynamicStoreProducts) { billingService.initialise(activity, houstonGameId, languageCode, getDynamicStoreProducts); }

	/**
	 * These three boolean queries return the backend's answer directly, unlike the void proxies
	 * whose results come only through events.
	 */
	@PlayAutomaticIntegrityProtection
    public boolean NativeIsInitialised() { return billingService.isInitialised(); }

	@PlayAutomaticIntegrityProtection
    public boolean NativeIsStoreAvailable() { return billingService.isStoreAvailable(); }

	@PlayAutomaticIntegrityProtection
    public boolean NativeIsSubscriptionSupported() { return billingService.isSubscriptionSupported(); }

	@PlayAutomaticIntegrityProtection
    public void NativePurchaseProduct(String productId) { billingService.purchaseProduct(productId); }

	@PlayAutomaticIntegrityProtection
    public void NativePurchaseProductWithOffer(String productId, String offerId) { billingService.purchaseProductWithOffer(productId, offerId); }

	/**
	 * Arrays.asList wraps productIds without copying and gives a fixed-size list. A null array throws
	 * NullPointerException here, before the backend is reached.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeQueryInventory(String[] productIds) { billingService.queryInventory(Arrays.asList(productIds)); }

	@PlayAutomaticIntegrityProtection
    public void NativeQueryPendingPurchases() { billingService.queryPendingPurchases(); }

	@PlayAutomaticIntegrityProtection
    public void NativeQueryPurchases() { billingService.queryPurchases(); }

	@PlayAutomaticIntegrityProtection
    public void NativeSetApplicationUsername(String username) { billingService.setApplicationUsername(username); }

	/**
	 * Like NativeEnableDebug, this writes a Utils static shared by all instances and never reaches
	 * the backend.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeSetHoustonEnv(int env) { Utils.setHoustonEnv(env); }

	/**
	 * Independent of the houstonGameId argument to NativeInitialise; only this call changes the
	 * value Utils reports.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeSetHoustonGameId(int gameId) { Utils.setHoustonGameId(gameId); }

	@PlayAutomaticIntegrityProtection
    public void NativeShowSubscriptionInAppMessage() { billingService.showSubscriptionInAppMessage(); }

	/**
	 * prorationMode is passed through as a raw int without translation, so its meaning is whatever
	 * the chosen backend assigns to it.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeUpdateSubscription(String productId, String offerId, String oldPurchaseToken, int prorationMode) { billingService.updateSubscription(productId, offerId, oldPurchaseToken, prorationMode); }

	@PlayAutomaticIntegrityProtection
    public void NativeValidatePurchase(String productId, String receipt, String signature, String productName) { billingService.validatePurchase(productId, receipt, signature, productName); }

	/**
	 * Carries the arguments of NativeValidatePurchase plus applePendingTransactionOfId and
	 * receiptType, all passed unchanged to a separate backend method.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeValidatePurchaseV2(String productId, String receiptData, String receiptSignature, String productName, String applePendingTransactionOfId, String receiptType) { billingService.validatePurchaseV2(productId, receiptData, receiptSignature, productName, applePendingTransactionOfId, receiptType); }
}
