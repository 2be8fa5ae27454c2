/*
 * Stands in for the Play billing library during one test. While open, a static mock makes
 * BillingClient.newBuilder return a mock builder whose build gives the mock client, and
 * startConnection finishes setup at once with the code passed to the constructor. The listeners
 * Monetisation registers are kept in purchasesUpdated and connection, so a test can push purchase
 * updates or disconnects itself. answerDetails and answerPurchases stub the client's queries to
 * answer their listeners synchronously with prepared lists, and product and purchase build the
 * library's own types from JSON. Mockito static mocks belong to the thread that made them and must
 * be closed, so MockPlay is used in try-with-resources.
 */
package com.calranor.orion.monetisationcore;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.mockito.MockedStatic;
import org.mockito.stubbing.Answer;
import org.mockito.stubbing.Stubber;

/** The test's own Play store: BillingClient.newBuilder hands out a mock client whose setup answers the given code. */
final class MockPlay implements AutoCloseable {
    /**
     * A one-time product costing 990000 micros in EUR. The inventory test expects its price and
     * priceDecimal to come from this amount.
     */
    static final String GEMS = "{\"productId\":\"gems_small\",\"type\":\"inapp\",\"title\":\"Pouch of gems (Orion)\",\"name\":\"Pouch of gems\","
            + "\"description\":\"A few gems\",\"skuDetailsToken\":\"details-gems\",\"oneTimePurchaseOfferDetails\":"
            + "{\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"0,99 €\",\"offerIdToken\":\"gems-offer\"}}";
    /**
     * One subscription offer whose first pricing phase costs 0 micros and whose second costs
     * 4990000. Its offerIdToken is the token the purchase tests pass.
     */
    static final String VIP = "{\"productId\":\"vip_monthly\",\"type\":\"subs\",\"title\":\"VIP pass (Orion)\",\"name\":\"VIP pass\","
            + "\"description\":\"Monthly VIP\",\"skuDetailsToken\":\"details-vip\",\"subscriptionOfferDetails\":[{\"basePlanId\":\"monthly\","
            + "\"offerIdToken\":\"vip-offer-token\",\"offerTags\":[],\"pricingPhases\":["
            + "{\"priceAmountMicros\":0,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"Free\",\"billingPeriod\":\"P1W\",\"recurrenceMode\":2,\"billingCycleCount\":1},"
            + "{\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"EUR\",\"formattedPrice\":\"4,99 €\",\"billingPeriod\":\"P1M\",\"recurrenceMode\":1}]}]}";

    final BillingClient client = mock(BillingClient.class);
    /**
     * Set when Monetisation calls setListener, and null until then.
     */
    PurchasesUpdatedListener purchasesUpdated;
    /**
     * Replaced on every startConnection, retries included, so it always holds the latest listener.
     */
    BillingClientStateListener connection;
    /**
     * Registered in the field initialiser and released by close. Until it is released, no other
     * static mock of BillingClient can be registered on this thread.
     */
    private final MockedStatic<BillingClient> billingClients = mockStatic(BillingClient.class);

    MockPlay(int setupResponseCode) {
        BillingClient.Builder builder = mock(BillingClient.Builder.class);
        billingClients.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        when(builder.setListener(any())).thenAnswer(call -> {
            purchasesUpdated = call.getArgument(0);
            return builder;
        });
        when(builder.enablePendingPurchases(any())).thenReturn(builder);
        when(builder.build()).thenReturn(client);
        doAnswer(call -> {
            connection = call.getArgument(0);
            // Setup is answered inside startConnection itself, with the constructor's code.
            connection.onBillingSetupFinished(result(setupResponseCode));
            return null;
        }).when(client).startConnection(any());
    }

    static BillingResult result(int responseCode) {
        // The debug message is "debug " followed by the code, for example "debug 0".
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage("debug " + responseCode).build();
    }

    static ProductDetails product(String json) throws Exception {
        // ProductDetails offers no public constructor from JSON, so the private one is reached by
        // reflection.
        Constructor<ProductDetails> constructor = ProductDetails.class.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        return constructor.newInstance(json);
    }

    /**
     * jsonState is written as the raw JSON purchaseState, and the signature is "signature-" plus
     * the token. autoRenewing is true only for product ids that start with "vip".
     */
    static Purchase purchase(String productId, String token, boolean acknowledged, int jsonState) throws Exception {
        return new Purchase("{\"orderId\":\"GPA." + token + "\",\"packageName\":\"com.dalviro.emojicraft\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1765000000000,\"purchaseState\":" + jsonState + ",\"purchaseToken\":\"" + token
                + "\",\"quantity\":1,\"acknowledged\":" + acknowledged + ",\"autoRenewing\":" + productId.startsWith("vip") + "}", "signature-" + token);
    }

    /** Each product details query, in order, answers the next list (in-app first, then subscriptions). */
    @SafeVarargs
    final void answerDetails(List<ProductDetails>... perQuery) {
        inOrder(perQuery, details -> call -> {
            ((ProductDetailsResponseListener) call.getArgument(1)).onProductDetailsResponse(result(0),
                    QueryProductDetailsResult.create(details, new ArrayList<>()));
            return null;
        }).when(client).queryProductDetailsAsync(any(), any());
    }

    /** Each purchases query, in order, answers the next list (in-app first, then subscriptions). */
    void answerPurchases(Purchase[]... perQuery) {
        inOrder(perQuery, purchases -> call -> {
            ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(result(0), Arrays.asList(purchases));
            return null;
        }).when(client).queryPurchasesAsync(any(), any());
    }

    private static <T> Stubber inOrder(T[] perCall, Function<T, Answer<Object>> answerFor) {
        // perCall[0] needs at least one list. The answers are chained in call order, and Mockito
        // repeats the last one for any later call.
        Stubber answers = doAnswer(answerFor.apply(perCall[0]));
        for (int i = 1; i < perCall.length; i++) {
            answers = answers.doAnswer(answerFor.apply(perCall[i]));
        }
        return answers;
    }

    @Override
    public void close() {
        // Releases the static mock, so BillingClient.newBuilder on this thread stops returning the
        // mock builder.
        billingClients.close();
    }
}
