/*
 * Wraps Play ProductDetails and fixes its price fields once, in the constructor. They come from
 * the one-time offer if there is one, otherwise from the first subscription offer. toJson then
 * reports those fields along with the store's names, and the ids and token of every subscription
 * offer.
 */
package com.calranor.orion.monetisationcore.product;

import com.android.billingclient.api.ProductDetails;
import com.calranor.orion.monetisationcore.Utils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Play product as the store described it. The price is the store's amount in micros; a
 * subscription is priced by the last (recurring) phase of its first offer.
 */
public class GoogleProduct
{
    /**
     * Play prices in micros are millionths of the currency unit, so six is the count handed to
     * Utils.FormatPrice.
     */
    private final static int        MICROS_DIGITS = 6;

    public final ProductDetails     productDetails;
    public final String             price;
    public final String             priceDecimal;
    public final String             priceCurrencyCode;
    private final String            formattedPrice;

    public GoogleProduct(ProductDetails _productDetails)
    {
        productDetails = _productDetails;

        // These defaults stay when the product has neither kind of offer: price becomes "0", and
        // the currency and formatted price are empty.
        long priceMicros = 0;
        String currencyCode = "";
        String formatted = "";
        ProductDetails.OneTimePurchaseOfferDetails oneTimeOffer = productDetails.getOneTimePurchaseOfferDetails();
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = productDetails.getSubscriptionOfferDetails();

        // A one-time offer wins; subscription details are read only when it is null.
        if (oneTimeOffer != null)
        {
            priceMicros = oneTimeOffer.getPriceAmountMicros();
            currencyCode = oneTimeOffer.getPriceCurrencyCode();
            formatted = oneTimeOffer.getFormattedPrice();
        }
        else if (subscriptionOffers != null && !subscriptionOffers.isEmpty())
        {
            // Only the first subscription offer is priced; the others still appear in the offers
            // array of toJson.
            List<ProductDetails.PricingPhase> phases = subscriptionOffers.get(0).getPricingPhases().getPricingPhaseList();
            // The last phase is taken because earlier ones can be trial or introductory phases; an
            // empty phase list would make get(-1) throw.
            ProductDetails.PricingPhase recurringPhase = phases.get(phases.size() - 1);
            priceMicros = recurringPhase.getPriceAmountMicros();
            currencyCode = recurringPhase.getPriceCurrencyCode();
            formatted = recurringPhase.getFormattedPrice();
        }

        // price keeps the raw micros: 0.99 EUR, for example, arrives as 990000 and is stored as
        // "990000".
        price = String.valueOf(priceMicros);
        priceDecimal = Utils.FormatPrice(MICROS_DIGITS, price);
        priceCurrencyCode = currencyCode;
        formattedPrice = formatted;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        // If put fails, the fields written so far are kept.
        try
        {
            json.put("productId", productDetails.getProductId());
            json.put("type", productDetails.getProductType());
            json.put("title", productDetails.getTitle());
            json.put("name", productDetails.getName());
            json.put("description", productDetails.getDescription());
            json.put("price", price);
            json.put("priceDecimal", priceDecimal);
            json.put("priceCurrencyCode", priceCurrencyCode);
            json.put("formattedPrice", formattedPrice);

            JSONArray offers = new JSONArray();
            // In-app products have no subscription offers, so they get an empty offers array.
            if (productDetails.getSubscriptionOfferDetails() != null)
            {
                for (ProductDetails.SubscriptionOfferDetails offer : productDetails.getSubscriptionOfferDetails())
                {
                    offers.put(new JSONObject().put("basePlanId", offer.getBasePlanId())
                                               .put("offerId", offer.getOfferId())
                                               .put("offerToken", offer.getOfferToken()));
                }
            }
            json.put("offers", offers);
        }
        catch (JSONException e)
        {

        }

        return json;
    }
}
