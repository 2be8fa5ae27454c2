/*
 * Declares the listener callbacks through which results come back, all void, so an implementation
 * only observes them. Arguments are positional, and several parameter names do not match what is
 * sent: the HoustonCodashop tasks and HoustonValidationV2 pass an error code, an error description
 * and a JSON payload, so the second parameter holds the description rather than a SKU.
 */
package com.calranor.orion.monetisationcore;

/**
 * Receives every result of the billing backends and the Houston tasks. Monetisation forwards each
 * listener to the native method of the matching name when the caller gives no events object.
 */
public interface MonetisationEvents {
	void OnCodashopPurchaseSimulatedListener(int status, String sku, String message);

	void OnCodashopTransactionConsumedListener(int status, String sku, String message);

	void OnCodashopTransactionsReceivedListener(int status, String sku, String message);

	void OnFeedDynamicStoreListener(int responseCode, String productSku, String productInfo);

	void OnHoustonSubscriptionsListener(int status, String sku, String message);

	void OnInAppMessageReceivedListener(boolean isSubscriptionInAppMessageClicked);

	/**
	 * The Amazon tests show the second argument carrying a result text such as SUCCESSFUL, not a
	 * product id.
	 */
	void OnInitialisedListener(int responseCode, String productId, String serviceName);

	void OnInventoryReceivedListener(int status, String inventoryString, String message);

	void OnPendingPurchasesListener(int status, String purchasesString, String message);

	void OnProductConsumedListener(int status, String purchaseToken, String productId, String message);

	void OnProductDynamicStoreListener(int responseCode, String productSku, String productInfo);

	void OnProductOwnershipCheckedListener(String productId, boolean isOwned);

	void OnProductPurchasedListener(int status, String orderId, String message);

	void OnPurchaseCompletedListener(int status, String productId, String message);

	void OnPurchasesListener(int status, String purchasesString, String message);

	void OnTransactionFinishedListener(int status, String purchaseToken, String message);

	void OnValidatePurchaseListener(int status, String sku, String message);

	void OnValidatePurchaseV2Listener(int status, String sku, String message);
}
