/*
 * Posts a purchase receipt to a per-portal validation endpoint and reports the result to
 * OnValidatePurchaseListener. run opens the POST and writes a form body built for the portal. On
 * HTTP 200 it parses the JSON reply into a HoustonTransaction, adds the transaction id from a
 * response header, and passes the server's code and code_str with the transaction JSON. Non-200
 * statuses report the HTTP code and message, and any exception reports -999. encode,
 * createHoustonTransaction and getJsonResponse are static, so they use no instance state.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;
import com.calranor.orion.monetisationcore.transaction.HoustonTransaction;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HoustonValidation implements Runnable
{
	/**
	 * The %s is the portal name, inserted as a path segment by createConnection.
	 */
	private final String houstonProdUrl = "https://iap.store-backend.example/partners/%s/";
	private final String houstonDevUrl = "https://dev.store-backend.example/partners/%s/";
	private final String houstonUatUrl = "https://uat.store-backend.example/partners/%s/";
	private final int THREAD_ID = 4242;
	// The answer's header that carries Houston's id for the transaction.
	public static final String TRANSACTION_ID_HEADER = "ubisoft-transaction-id";

	private final String signature;
	private final String originalJson;
	private final String price;
	private final String deviceId;
	private final String publicKey;
	private final MonetisationEvents monetisationEvents;
	private final String portal;

	public HoustonValidation( String signature, String originalJson, String price, String deviceId, String publicKey, MonetisationEvents monetisationEvents, String portal )
	{
		this.signature = signature;
		this.originalJson = originalJson;
		this.price = price;
		this.deviceId = deviceId;
		this.publicKey = publicKey;
		this.monetisationEvents = monetisationEvents;
		this.portal = portal;
	}

	@Override
	public void run()
	{
		TrafficStats.setThreadStatsTag( THREAD_ID );

		HttpURLConnection urlConnection = null;
		try
		{
			urlConnection = createConnection();
			urlConnection.connect();

			// The body goes out after connect and must be fully written and closed before
			// getResponseCode reads the reply.
			DataOutputStream outputStream = new DataOutputStream( urlConnection.getOutputStream() );
			String data = buildRequestData();
			outputStream.writeBytes( data );
			outputStream.flush();
			outputStream.close();

			int statusCode = urlConnection.getResponseCode();
			String statusDescription = urlConnection.getResponseMessage();

			if ( statusCode == 200 )
			{
				JSONObject jsonResponse = getJsonResponse( urlConnection.getInputStream() );

				// getInt and getString throw if code or code_str is missing, which turns the reply
				// into a -999 report.
				int errorCode = jsonResponse.getInt( "code" );
				String errorDescription = jsonResponse.getString( "code_str" );
				HoustonTransaction houstonTransaction = createHoustonTransaction( jsonResponse );
				// getHeaderField returns null when the header is absent, leaving
				// houstonTransactionId null.
				houstonTransaction.houstonTransactionId = urlConnection.getHeaderField( TRANSACTION_ID_HEADER );

				String jsonTransaction = houstonTransaction.toJson().toString();
				Utils.Log( "[HoustonValidation] houstonTransaction: " + jsonTransaction + " errorCode: " + errorCode + " errorMessage: " + errorDescription );
				// Even on HTTP 200 the listener receives the server's own code, so success depends
				// on that value, not on the status.
				monetisationEvents.OnValidatePurchaseListener( errorCode, errorDescription, jsonTransaction );
			}
			else
			{
				Utils.LogError( "[HoustonValidation] errorCode: " + statusCode + " errorMessage: " + statusDescription );
				monetisationEvents.OnValidatePurchaseListener( statusCode, statusDescription, "" );
			}
		}
		catch ( Exception e )
		{
			Utils.LogError( "[HoustonValidation] Exception: " + e.getMessage() );
			monetisationEvents.OnValidatePurchaseListener( -999, e.getMessage(), "" );
		}
		finally
		{
			if ( urlConnection != null )
			{
				urlConnection.disconnect();
			}
		}
	}

	private String buildRequestData() throws Exception
	{
		// The comparison ignores case; every other portal value uses the buildRequestDataGoogle
		// form.
		if ( portal.compareToIgnoreCase( "amazon" ) == 0 )
		{
			return buildRequestDataAmazon();
		}

		return buildRequestDataGoogle();
	}

	private String buildRequestDataAmazon() throws Exception
	{
		// This form sends publicKey as product, signature as user_id and deviceId as device_id,
		// under action transaction3.
		String data = "action=transaction3&price=" + encode( price ) + "&product=" + encode( publicKey )
				+ "&user_id=" + encode( signature ) + "&receipt=" + encode( originalJson ) + "&device_id=" + encode( deviceId );

		Utils.Log( "[HoustonValidationAmazon] requestData: " + data );
		return data;
	}

	private String buildRequestDataGoogle() throws Exception
	{
		// This form sends the fields under their own names (publickey, signature, deviceid) with
		// action transaction.
		String data = "action=transaction&price=" + encode( price ) + "&publickey=" + encode( publicKey )
				+ "&signature=" + encode( signature ) + "&receipt=" + encode( originalJson ) + "&deviceid=" + encode( deviceId );

		Utils.Log( "[HoustonValidationGoogle] requestData: " + data );
		return data;
	}

	static String encode( String value ) throws Exception
	{
		// String.valueOf turns null into the text "null", which is then sent as is; URL-encoding
		// turns "a b&c" into a+b%26c.
		return URLEncoder.encode( String.valueOf( value ), "UTF-8" );
	}

	private HttpURLConnection createConnection() throws Exception
	{
		String houstonUrl = getHoustonUrl();
		String url = String.format( Locale.US, houstonUrl, portal );
		Utils.Log( "[HoustonValidation] validation: " + url );

		HttpURLConnection urlConnection = (HttpURLConnection)new URL( url ).openConnection();
		urlConnection.setDoOutput( true );
		urlConnection.setRequestMethod( "POST" );
		urlConnection.setRequestProperty( "Accept-Charset", "UTF-8" );
		// Timeouts are in milliseconds: 10 s to read, 15 s to connect.
		urlConnection.setReadTimeout( 10000 );
		urlConnection.setConnectTimeout( 15000 );

		return urlConnection;
	}

	static HoustonTransaction createHoustonTransaction( JSONObject jsonObject ) throws Exception
	{
		HoustonTransaction houstonTransaction = new HoustonTransaction();
		// Only the first entry of orders is read; any key that is absent leaves that
		// HoustonTransaction field at its default.
		if ( jsonObject.has( "orders" ) )
		{
			JSONArray orders = jsonObject.getJSONArray( "orders" );
			if ( orders.length() > 0 )
			{
				JSONObject ordersValues = orders.getJSONObject( 0 );

				if ( ordersValues.has( "expires_date" ) )
				{
					houstonTransaction.expiresDate = ordersValues.getString( "expires_date" );
				}

				if ( ordersValues.has( "expired" ) )
				{
					String expired = ordersValues.getString( "expired" );
					// Only the exact string "yes" sets expired; "Yes" or "true" leave it false.
					houstonTransaction.expired = expired.equals( "yes" );
				}

				if ( ordersValues.has( "autoRenewing" ) )
				{
					// org.json's getBoolean accepts a boolean or the strings "true"/"false" and
					// throws on anything else, which run reports as -999.
					houstonTransaction.autoRenewing = ordersValues.getBoolean( "autoRenewing" );
				}
			}
		}

		if ( jsonObject.has( "renewal_data" ) )
		{
			JSONObject renewalObject = jsonObject.getJSONObject( "renewal_data" );
			if ( renewalObject.has( "status" ) )
			{
				houstonTransaction.renewalStatus = renewalObject.getString( "status" );
			}
		}

		return houstonTransaction;
	}

	private String getHoustonUrl()
	{
		// Any environment other than HOUSTON_DEV or HOUSTON_UAT falls through to production.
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

	static JSONObject getJsonResponse( InputStream inputStream ) throws Exception
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream );
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( bufferedInputStream ) );

		StringBuilder response = new StringBuilder();
		String line;
		while ( ( line = bufferedReader.readLine() ) != null )
		{
			response.append( line );
		}

		Utils.Log( "getJsonResponse: " + response.toString() );
		// Line breaks are dropped when joining; text that is not a JSON object makes this
		// constructor throw, which run reports as -999.
		return new JSONObject( response.toString() );
	}
}
