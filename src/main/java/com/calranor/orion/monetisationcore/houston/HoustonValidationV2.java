/*
 * Posts one purchase for Houston validation on whatever thread runs it and reports the outcome
 * through OnValidatePurchaseV2Listener. The URL is picked from the Houston environment that Utils
 * holds, and the form body is built from the fields fixed at construction. A 200 answer is parsed
 * with HoustonValidation's helpers into a HoustonTransaction, whose JSON is passed on. A non-200
 * status reports the HTTP status and message with an empty payload, and any exception reports -999
 * with its message.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.transaction.HoustonTransaction;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Second form of the Houston validation: one path for every store, the receipt described by its
 * type, and the price as a decimal with its currency. The answer is read as HoustonValidation
 * reads it.
 */
public class HoustonValidationV2 implements Runnable
{
	/**
	 * Each URL is posted to as it stands, with no path added.
	 */
	private final String houstonProdUrl = "https://iap.store-backend.example/partners/v2/";
	private final String houstonDevUrl = "https://dev.store-backend.example/partners/v2/";
	private final String houstonUatUrl = "https://uat.store-backend.example/partners/v2/";
	/**
	 * Used only as the traffic stats tag for this thread's sockets.
	 */
	private final int THREAD_ID = 4245;

	private final int gameId;
	private final String deviceId;
	private final String receiptData;
	private final String receiptSignature;
	private final String productName;
	private final String priceDecimal;
	private final String priceCurrencyCode;
	private final String applePendingTransactionOfId;
	private final String receiptType;
	private final MonetisationEvents monetisationEvents;

	public HoustonValidationV2( int gameId, String deviceId, String receiptData, String receiptSignature, String productName, String priceDecimal,
								String priceCurrencyCode, String applePendingTransactionOfId, String receiptType, MonetisationEvents monetisationEvents )
	{
		this.gameId = gameId;
		this.deviceId = deviceId;
		this.receiptData = receiptData;
		this.receiptSignature = receiptSignature;
		this.productName = productName;
		this.priceDecimal = priceDecimal;
		this.priceCurrencyCode = priceCurrencyCode;
		this.applePendingTransactionOfId = applePendingTransactionOfId;
		this.receiptType = receiptType;
		this.monetisationEvents = monetisationEvents;
	}

	@Override
	public void run()
	{
		// Tags the current thread so that its socket traffic is counted under THREAD_ID in network
		// usage stats.
		TrafficStats.setThreadStatsTag( THREAD_ID );

		HttpURLConnection urlConnection = null;
		try
		{
			String url = getHoustonUrl();
			Utils.Log( "[HoustonValidationV2] validation: " + url );

			urlConnection = (HttpURLConnection)new URL( url ).openConnection();
			// Output must be enabled before the body is written through getOutputStream below.
			urlConnection.setDoOutput( true );
			urlConnection.setRequestMethod( "POST" );
			urlConnection.setRequestProperty( "Accept-Charset", "UTF-8" );
			urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
			// Timeouts are in milliseconds; if one expires it throws, and the run ends in the -999
			// report.
			urlConnection.setReadTimeout( 10000 );
			urlConnection.setConnectTimeout( 15000 );
			urlConnection.connect();

			DataOutputStream outputStream = new DataOutputStream( urlConnection.getOutputStream() );
			outputStream.writeBytes( buildRequestData() );
			outputStream.flush();
			outputStream.close();

			// Reading the status completes the request; any code other than 200 goes to the error
			// branch.
			int statusCode = urlConnection.getResponseCode();
			String statusDescription = urlConnection.getResponseMessage();

			if ( statusCode == 200 )
			{
				JSONObject jsonResponse = HoustonValidation.getJsonResponse( urlConnection.getInputStream() );

				// A body without code or code_str throws JSONException, which the catch turns into
				// -999.
				int errorCode = jsonResponse.getInt( "code" );
				String errorDescription = jsonResponse.getString( "code_str" );
				HoustonTransaction houstonTransaction = HoustonValidation.createHoustonTransaction( jsonResponse );
				// The transaction id comes from a response header, not the body, and is null when
				// the header is missing.
				houstonTransaction.houstonTransactionId = urlConnection.getHeaderField( HoustonValidation.TRANSACTION_ID_HEADER );

				String jsonTransaction = houstonTransaction.toJson().toString();
				Utils.Log( "[HoustonValidationV2] houstonTransaction: " + jsonTransaction + " errorCode: " + errorCode + " errorMessage: " + errorDescription );
				monetisationEvents.OnValidatePurchaseV2Listener( errorCode, errorDescription, jsonTransaction );
			}
			else
			{
				Utils.LogError( "[HoustonValidationV2] errorCode: " + statusCode + " errorMessage: " + statusDescription );
				monetisationEvents.OnValidatePurchaseV2Listener( statusCode, statusDescription, "" );
			}
		}
		catch ( Exception e )
		{
			Utils.LogError( "[HoustonValidationV2] Exception: " + e.getMessage() );
			// getMessage can return null, so the description may be null here.
			monetisationEvents.OnValidatePurchaseV2Listener( -999, e.getMessage(), "" );
		}
		finally
		{
			// Null only if openConnection was not reached or threw; otherwise the connection is
			// released on every path.
			if ( urlConnection != null )
			{
				urlConnection.disconnect();
			}
		}
	}

	private String buildRequestData() throws Exception
	{
		// Locale.US keeps %d in ASCII digits. gameId is written raw, while every string passes
		// through HoustonValidation.encode; gameId 1001, for example, starts the body as
		// gameId=1001&deviceId=...
		String data = String.format( Locale.US, "gameId=%d&deviceId=%s&receiptData=%s&receiptSignature=%s&productName=%s&priceDecimal=%s"
						+ "&priceCurrencyCode=%s&applePendingTransactionOfId=%s&receiptType=%s",
				gameId, HoustonValidation.encode( deviceId ), HoustonValidation.encode( receiptData ), HoustonValidation.encode( receiptSignature ),
				HoustonValidation.encode( productName ), HoustonValidation.encode( priceDecimal ), HoustonValidation.encode( priceCurrencyCode ),
				HoustonValidation.encode( applePendingTransactionOfId ), HoustonValidation.encode( receiptType ) );

		Utils.Log( "[HoustonValidationV2] requestData: " + data );
		return data;
	}

	private String getHoustonUrl()
	{
		// DEV and UAT get their own URLs; any other value, PROD included, falls through to
		// production.
		if ( Utils.getHoustonEnv() == Monetisation.HOUSTON_DEV )
		{
			return houstonDevUrl;
		}
		else if ( Utils.getHoustonEnv() == Monetisation.HOUSTON_UAT )
		{
			return houstonUatUrl;
		}

		return houstonProdUrl;
	}
}
