// Stand-in for the Amazon Appstore in-app purchasing SDK (see PurchasingService).
package com.amazon.device.iap.model;

import java.util.Date;

/**
 * Unlike the SDK's Receipt, has no cancel date or isCanceled.
 */
public class Receipt {
    private final String receiptId;
    private final String sku;
    private final Date purchaseDate;

    public Receipt(String receiptId, String sku, Date purchaseDate) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.purchaseDate = purchaseDate;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }
}
