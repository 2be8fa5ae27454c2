package com.calranor.orion.monetisationcore.transaction;

import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Amazon receipt with the user it belongs to. The user data is null until a user data
 * response has succeeded, and the user fields are then left out.
 */
public class AmazonTransaction {
    private final Receipt receipt;
    private final UserData userData;

    public AmazonTransaction(Receipt receipt, UserData userData) {
        this.receipt = receipt;
        this.userData = userData;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // If put fails, the fields written so far are kept.
        try {
            json.put("receiptId", receipt.getReceiptId());
            json.put("productId", receipt.getSku());
            json.put("purchaseDate", receipt.getPurchaseDate().getTime());

            if (userData != null) {
                json.put("userId", userData.getUserId());
                json.put("marketplace", userData.getMarketplace());
            }
        }
        catch (JSONException e) {

        }

        return json;
    }
}
