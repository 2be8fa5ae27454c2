/*
 * Builds the Houston request that records a simulated purchase for the user; the base class gets
 * the simulate action and game key and calls back into these overrides for validation, the body
 * and the result.
 */
package com.calranor.orion.monetisationcore.codashop;

import android.text.TextUtils;

import com.calranor.orion.monetisationcore.MonetisationEvents;

import org.json.JSONObject;

/**
 * Asks Houston to record a Codashop purchase for the user, as the shop would after a real payment.
 */
public class HoustonCodashopSimulatePurchase extends HoustonCodashop
{
	private final String userId;
	private final String userIdType;
	private final String productId;
	private final String price;
	private final String currency;
	private final MonetisationEvents monetisationEvents;

	public HoustonCodashopSimulatePurchase( String userId, String userIdType, String productId, String price, String currency, MonetisationEvents monetisationEvents )
	{
		super( ACTION_SIMULATE_PURCHASE, GAME_KEY );
		this.userId = userId;
		this.userIdType = userIdType;
		this.productId = productId;
		this.price = price;
		this.currency = currency;
		this.monetisationEvents = monetisationEvents;
	}

	@Override
	protected boolean hasValidData()
	{
		// All five fields must be non-null and non-empty; price is not checked as a number, so any
		// text passes.
		return !TextUtils.isEmpty( userId ) && !TextUtils.isEmpty( userIdType ) && !TextUtils.isEmpty( productId )
				&& !TextUtils.isEmpty( price ) && !TextUtils.isEmpty( currency );
	}

	@Override
	protected String buildRequestJson() throws Exception
	{
		// Price stays a JSON string, so the example's arguments give
		// {"userId":"example-player","userIdType":"ubiId","productId":"gems_small","price":"0.99","currency":"EUR"}.
		return new JSONObject().put( "userId", userId ).put( "userIdType", userIdType ).put( "productId", productId )
				.put( "price", price ).put( "currency", currency ).toString();
	}

	@Override
	protected void callbackEvent( int errorCode, String errorDescription, String jsonResponse )
	{
		monetisationEvents.OnCodashopPurchaseSimulatedListener( errorCode, errorDescription, jsonResponse );
	}
}
