/*
 * Builds the Houston request that consumes one of the user's transactions: the base class is given
 * the consume action and game key, and these overrides supply validation, the JSON body and the
 * result callback.
 */
package com.calranor.orion.monetisationcore.codashop;

import android.text.TextUtils;

import com.calranor.orion.monetisationcore.MonetisationEvents;

import org.json.JSONObject;

/**
 * Marks one of the user's Codashop transactions as delivered in the game.
 */
public class HoustonCodashopConsume extends HoustonCodashop
{
	private final String userId;
	private final String userIdType;
	private final String finTransactionId;
	private final MonetisationEvents monetisationEvents;

	public HoustonCodashopConsume( String userId, String userIdType, String finTransactionId, MonetisationEvents monetisationEvents )
	{
		super( ACTION_CONSUME, GAME_KEY );
		this.userId = userId;
		this.userIdType = userIdType;
		this.finTransactionId = finTransactionId;
		this.monetisationEvents = monetisationEvents;
	}

	@Override
	protected boolean hasValidData()
	{
		// TextUtils.isEmpty is true for null as well as for an empty string, so the check fails if
		// any of the three fields is missing.
		return !TextUtils.isEmpty( userId ) && !TextUtils.isEmpty( userIdType ) && !TextUtils.isEmpty( finTransactionId );
	}

	@Override
	protected String buildRequestJson() throws Exception
	{
		return new JSONObject().put( "userId", userId ).put( "userIdType", userIdType ).put( "finTransactionId", finTransactionId ).toString();
	}

	@Override
	protected void callbackEvent( int errorCode, String errorDescription, String jsonResponse )
	{
		// The description lands in the listener's sku parameter and the JSON answer in message.
		monetisationEvents.OnCodashopTransactionConsumedListener( errorCode, errorDescription, jsonResponse );
	}
}
