package com.calranor.orion.monetisationcore;

import android.app.Activity;

import com.google.android.play.protections.annotations.PlayAutomaticIntegrityProtection;
import com.calranor.orion.monetisationcore.billing.AmazonBillingService;
import com.calranor.orion.monetisationcore.billing.GoogleBillingService;
import com.calranor.orion.monetisationcore.billing.IBillingService;

import java.util.Arrays;

/**
 * Bridge between native code and one billing backend. Native callers invoke the Native* methods,
 * which forward to the backend. Results come back through the caller's events object, or through
 * the static native callbacks below when none is given.
 */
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
	 * The backend is chosen once, in the constructor. Switching between Google and Amazon needs a
	 * new Monetisation.
	 */
	private final IBillingService billingService;
	private boolean eosLibraryLoaded;
	
	/**
	 * Always uses the Google backend. A null events object sends every callback to the native
	 * methods.
	 */
	public Monetisation(MonetisationEvents monetisationEvents)
	{
		if (monetisationEvents == null) {
			monetisationEvents = createMonetisationEventsForNative();
		}
			
		billingService = new GoogleBillingService(monetisationEvents);
	}

	/**
	 * shouldUseAmazon picks the Amazon backend, otherwise Google. Null events behave as in the
	 * one-argument constructor.
	 */
	public Monetisation(MonetisationEvents monetisationEvents, boolean shouldUseAmazon) {
		IBillingService billingService = null;
		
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

		// The final field is assigned once, after the branch, so both paths give it a value.
		this.billingService = billingService;
	}

	/**
	 * Each listener passes its arguments unchanged to the static native method of the matching
	 * name. If the native library has not supplied these methods when a callback fires, the call
	 * throws UnsatisfiedLinkError.
	 */
	private MonetisationEvents createMonetisationEventsForNative() {
		MonetisationEvents monetisationEvents = new MonetisationEvents() {
			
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
			
			@Override
			public void OnFeedDynamicStoreListener(int responseCode, String productSku, String productInfo) {
				// The feed listener maps to OnDynamicStoreFeedReceived and the product listener
				// maps to OnDynamicStoreProductsReceived. Keep these pairs intact when renaming
				// either side.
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
		
		return monetisationEvents;
	}
	
	// IBillingService proxy

    @PlayAutomaticIntegrityProtection
    public void NativeAcknowledgePurchase(String str) { billingService.acknowledgePurchase(str); }

	/**
	 * Nothing here checks arguments, so nulls and empty strings reach the backend as given.
	 * NativeQueryInventory is the one exception.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeCheckProductOwnership(String str) { billingService.checkProductOwnership(str); }

	@PlayAutomaticIntegrityProtection
    public void NativeCodashopConsumeTransaction(String str, String str2, String str3) { billingService.codashopConsumeTransaction(str, str2, str3); }

	@PlayAutomaticIntegrityProtection
    public void NativeCodashopGetPendingTransactions(String str, String str2) { billingService.codashopGetPendingTransactions(str, str2); }

	@PlayAutomaticIntegrityProtection
    public void NativeCodashopSimulatePurchase(String str, String str2, String str3, String str4, String str5) { billingService.codashopSimulatePurchase(str, str2, str3, str4, str5); }

	@PlayAutomaticIntegrityProtection
    public void NativeCompletePurchase(String str, boolean z) { billingService.completePurchase(str, z); }

	@PlayAutomaticIntegrityProtection
    public void NativeConsumePurchase(String str) { billingService.consumePurchase(str); }

	/**
	 * The debug flag and the Houston settings below live in static Utils fields. They apply to
	 * every Monetisation instance, and NativeFinalise does not reset them.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeEnableDebug(boolean z) { Utils.setEnableDebug(z); }

	@PlayAutomaticIntegrityProtection
    public void NativeFinalise() { billingService.finalise(); }

	@PlayAutomaticIntegrityProtection
    public void NativeGetActiveSubscriptions() { billingService.getActiveSubscriptions(); }

	@PlayAutomaticIntegrityProtection
    public void NativeGetFeedDynamicStore() { billingService.getFeedDynamicStore(); }

	@PlayAutomaticIntegrityProtection
    public void NativeGetProductsDynamicStore() { billingService.getProductsDynamicStore(); }

	@PlayAutomaticIntegrityProtection
    public void NativeInitialise(Activity activity, int i, String str, boolean z) { billingService.initialise(activity, i, str, z); }

	/**
	 * Status queries return the backend's answer directly, with nothing cached here.
	 */
	@PlayAutomaticIntegrityProtection
    public boolean NativeIsInitialised() { return billingService.isInitialised(); }

	@PlayAutomaticIntegrityProtection
    public boolean NativeIsStoreAvailable() { return billingService.isStoreAvailable(); }

	@PlayAutomaticIntegrityProtection
    public boolean NativeIsSubscriptionSupported() { return billingService.isSubscriptionSupported(); }

	@PlayAutomaticIntegrityProtection
    public void NativePurchaseProduct(String str) { billingService.purchaseProduct(str); }

	@PlayAutomaticIntegrityProtection
    public void NativePurchaseProductWithOffer(String str, String str2) { billingService.purchaseProductWithOffer(str, str2); }

	/**
	 * Arrays.asList wraps strArr without copying and gives a fixed-size list. A null array throws
	 * NullPointerException here, before the backend is reached.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeQueryInventory(String[] strArr) { billingService.queryInventory(Arrays.asList(strArr)); }

	@PlayAutomaticIntegrityProtection
    public void NativeQueryPendingPurchases() { billingService.queryPendingPurchases(); }

	@PlayAutomaticIntegrityProtection
    public void NativeQueryPurchases() { billingService.queryPurchases(); }

	@PlayAutomaticIntegrityProtection
    public void NativeSetApplicationUsername(String str) { billingService.setApplicationUsername(str); }

	/**
	 * env is stored as given, with no range check against the HOUSTON_* values.
	 */
	@PlayAutomaticIntegrityProtection
    public void NativeSetHoustonEnv(int env) { Utils.setHoustonEnv(env); }

	@PlayAutomaticIntegrityProtection
    public void NativeSetHoustonGameId(int gameId) { Utils.setHoustonGameId(gameId); }

	@PlayAutomaticIntegrityProtection
    public void NativeShowSubscriptionInAppMessage() { billingService.showSubscriptionInAppMessage(); }

	@PlayAutomaticIntegrityProtection
    public void NativeUpdateSubscription(String str, String str2, String str3, int i) { billingService.updateSubscription(str, str2, str3, i); }

	@PlayAutomaticIntegrityProtection
    public void NativeValidatePurchase(String str, String str2, String str3, String str4) { billingService.validatePurchase(str, str2, str3, str4); }

	@PlayAutomaticIntegrityProtection
    public void NativeValidatePurchaseV2(String str, String str2, String str3, String str4, String str5, String str6) { billingService.validatePurchaseV2(str, str2, str3, str4, str5, str6); }
}
