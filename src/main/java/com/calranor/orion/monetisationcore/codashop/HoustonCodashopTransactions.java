/*
 * Builds the Houston request that lists the user's transactions waiting to be consumed, passing
 * the transactions action and game key to the base class and supplying validation, the body and
 * the callback.
 */
package com.calranor.orion.monetisationcore.codashop;

import android.text.TextUtils;

import com.calranor.orion.monetisationcore.MonetisationEvents;

import org.json.JSONObject;

/**
 * Lists the user's Codashop transactions that are waiting to be consumed in the game.
 */
public class HoustonCodashopTransactions extends HoustonCodashop
{
	private final String userId;
	private final String userIdType;
	private final int gameId;
	private final MonetisationEvents monetisationEvents;

	public HoustonCodashopTransactions( String userId, String userIdType, int gameId, MonetisationEvents monetisationEvents )
	{
		super( ACTION_TRANSACTIONS, GAME_KEY );
		this.userId = userId;
		this.userIdType = userIdType;
		this.gameId = gameId;
		this.monetisationEvents = monetisationEvents;
	}

	@Override
	protected boolean hasValidData()
	{
		// Only the two user fields are checked; gameId is an int and passes whatever its value,
		// zero included.
		return !TextUtils.isEmpty( userId ) && !TextUtils.isEmpty( userIdType );
	}

	@Override
	protected String buildRequestJson() throws Exception
	{
		// gameId goes in as a JSON number, for example 1001 rather than "1001".
		return new JSONObject().put( "userId", userId ).put( "userIdType", userIdType ).put( "gameId", gameId ).toString();
	}

	@Override
	protected void callbackEvent( int errorCode, String errorDescription, String jsonResponse )
	{
		monetisationEvents.OnCodashopTransactionsReceivedListener( errorCode, errorDescription, jsonResponse );
	}
}
