package com.calranor.orion.monetisationcore.product;

import com.amazon.device.iap.model.Product;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Amazon Appstore product. The price is the store's display price, which ValidatePurchase
 * sends to Houston.
 */
public class AmazonProduct {
    public final String price;
    private final Product product;

    public AmazonProduct(Product product) {
        this.product = product;
        this.price = product.getPrice();
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        // If put fails, the fields written so far are kept.
        try {
            json.put("productId", product.getSku());
            json.put("title", product.getTitle());
            json.put("description", product.getDescription());
            json.put("price", price);
        }
        catch (JSONException e) {

        }

        return json;
    }
}
