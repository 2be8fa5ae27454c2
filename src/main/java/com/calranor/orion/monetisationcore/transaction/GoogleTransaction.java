/*
 * Captures a Play Purchase's token, state and acknowledgement as public fields for callers, and
 * serialises the whole purchase to JSON, including its original JSON and signature.
 */
package com.calranor.orion.monetisationcore.transaction;

import com.android.billingclient.api.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play purchase. The receipt (original JSON) and signature are what ValidatePurchase sends to
 * Houston.
 */
public class GoogleTransaction
{
    private final Purchase  purchase;
    public final String     purchaseToken;
    /**
     * The int from the Play purchase state, kept as is rather than mapped.
     */
    public final int        purchaseState;
    public final boolean    acknowledged;

    public GoogleTransaction(Purchase _purchase)
    {
        purchase = _purchase;
        purchaseToken = purchase.getPurchaseToken();
        purchaseState = purchase.getPurchaseState();
        acknowledged = purchase.isAcknowledged();
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        // If put fails, the fields written so far are kept.
        try
        {
            json.put("orderId", purchase.getOrderId());
            // Every product id of the purchase goes in as an array, since one purchase can cover
            // several products.
            json.put("productIds", new JSONArray(purchase.getProducts()));
            json.put("purchaseToken", purchaseToken);
            json.put("purchaseState", purchaseState);
            json.put("purchaseTime", purchase.getPurchaseTime());
            json.put("quantity", purchase.getQuantity());
            json.put("acknowledged", acknowledged);
            json.put("autoRenewing", purchase.isAutoRenewing());
            // Stored as a string holding the original JSON, not as a nested object.
            json.put("receipt", purchase.getOriginalJson());
            json.put("signature", purchase.getSignature());
        }
        catch (JSONException e)
        {

        }

        return json;
    }
}
