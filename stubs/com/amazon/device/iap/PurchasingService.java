// Stand-in for the Amazon Appstore in-app purchasing SDK (com.amazon.device.iap), whose served
// release lacks IS_SANDBOX_MODE and fails the JVM's verifier. It is an app store with nothing for
// sale: it answers through the registered listener, posted to the main looper, with no products
// and no receipts, and every purchase fails, unless a test's own call puts products or receipts
// there (putProduct, putReceipt) or lets purchases through (letPurchasesThrough).
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    public static final boolean IS_SANDBOX_MODE = true;

    private static final Map<String, Product> catalog = new HashMap<>();
    // Receipts not yet fulfilled, in purchase order.
    private static final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private static final Set<String> reportedReceiptIds = new HashSet<>();
    private static boolean purchasesGoThrough;
    private static PurchasingListener listener;
    private static UserData userData;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        userData = new UserData(UUID.nameUUIDFromBytes(context.getPackageName().getBytes()).toString(),
                Locale.getDefault().getCountry());
    }

    public static void getUserData() {
        answer(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.SUCCESSFUL, userData)));
    }

    public static void getProductData(Set<String> skus) {
        Map<String, Product> found = new HashMap<>();
        for (String sku : skus) {
            if (catalog.containsKey(sku)) {
                found.put(sku, catalog.get(sku));
            }
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
    }

    public static void purchase(String sku) {
        if (!purchasesGoThrough || !catalog.containsKey(sku)) {
            answer(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null, userData)));
            return;
        }
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date());
        receipts.put(receipt.getReceiptId(), receipt);
        reportedReceiptIds.add(receipt.getReceiptId());
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt, userData)));
    }

    /** reset gives every unfulfilled receipt; otherwise only those not reported before. */
    public static void getPurchaseUpdates(boolean reset) {
        List<Receipt> updates = new ArrayList<>();
        for (Receipt receipt : receipts.values()) {
            if (reset || !reportedReceiptIds.contains(receipt.getReceiptId())) {
                updates.add(receipt);
            }
            reportedReceiptIds.add(receipt.getReceiptId());
        }
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, updates, userData)));
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        receipts.remove(receiptId);
    }

    // For a test's own calls only.

    public static void putProduct(Product product) {
        catalog.put(product.getSku(), product);
    }

    public static void putReceipt(Receipt receipt) {
        receipts.put(receipt.getReceiptId(), receipt);
    }

    public static void letPurchasesThrough(boolean goThrough) {
        purchasesGoThrough = goThrough;
    }

    private static void answer(Runnable response) {
        new Handler(Looper.getMainLooper()).post(response);
    }
}
