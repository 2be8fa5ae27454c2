/*
 * Queries a subscriptions endpoint with a GET for one device, game and portal and passes the raw
 * response text to OnHoustonSubscriptionsListener. getHoustonUrl picks the dev, UAT or production
 * address and appends the query template, which createConnection fills in. Success reports code 0
 * with the body; any exception reports its hashCode and message with an empty body.
 */
package com.calranor.orion.monetisationcore.houston;

import android.net.TrafficStats;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.MonetisationEvents;
import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class HoustonSubscription implements Runnable
{
	private final String houstonProdUrl = "https://iap.store-backend.example/partners/user_subscriptions.php";
	private final String houstonDevUrl = "https://dev.store-backend.example/partners/user_subscriptions.php";
	private final String houstonUatUrl = "https://uat.store-backend.example/partners/user_subscriptions.php";
	/**
	 * Filled in this order: %s device id, %d game id, %s portal. Example: device "abc", game 7,
	 * portal "p" gives ?deviceid=abc&product=7&portal=p, with values inserted as given.
	 */
	private final String requestParameters = "?deviceid=%s&product=%d&portal=%s";
	private final int THREAD_ID = 4244;

	private final int gameId;
	private final String deviceId;
	private final String portal;
	private final MonetisationEvents monetisationEvents;

	/**
	 * Takes the device id first, then game id and portal, unlike HoustonDynamicStore, which starts
	 * with the game id.
	 */
	public HoustonSubscription( String deviceid, int gameId, String portal, MonetisationEvents monetisationEvents )
	{
		this.gameId = gameId;
		this.deviceId = deviceid;
		this.portal = portal;
		this.monetisationEvents = monetisationEvents;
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

			// Statuses of 400 and above make getInputStream throw, so they are reported from the
			// catch with an exception-derived code.
			String jsonResponse = getJsonResponse( urlConnection.getInputStream() );
			monetisationEvents.OnHoustonSubscriptionsListener( 0, "", jsonResponse );
		}
		catch ( Exception e )
		{
			Utils.LogError( "[HoustonSubscription] Exception: " + e.getMessage() );
			// hashCode of the exception stands in as the error code, so it is not stable across
			// failures.
			monetisationEvents.OnHoustonSubscriptionsListener( e.hashCode(), e.getMessage(), "" );
		}
		finally
		{
			if ( urlConnection != null )
			{
				urlConnection.disconnect();
			}
		}
	}

	private HttpURLConnection createConnection() throws Exception
	{
		String houstonUrl = getHoustonUrl();
		String url = String.format( Locale.US, houstonUrl, deviceId, gameId, portal );
		Utils.Log( "[HoustonSubscription] request: " + url );

		HttpURLConnection urlConnection = (HttpURLConnection)new URL( url ).openConnection();
		urlConnection.setDoOutput( false );
		urlConnection.setRequestMethod( "GET" );
		urlConnection.setRequestProperty( "Accept-Charset", "UTF-8" );
		urlConnection.setReadTimeout( 10000 );
		urlConnection.setConnectTimeout( 15000 );

		return urlConnection;
	}

	private String getHoustonUrl()
	{
		StringBuilder result = new StringBuilder();

		// Any environment other than HOUSTON_DEV or HOUSTON_UAT falls through to production.
		if ( Utils.getHoustonEnv() == Monetisation.HOUSTON_DEV )
		{
			result.append( houstonDevUrl );
		}
		else if ( Utils.getHoustonEnv() == Monetisation.HOUSTON_UAT )
		{
			result.append( houstonUatUrl );
		}
		else
		{
			result.append( houstonProdUrl );
		}

		return result.append( requestParameters ).toString();
	}

	private String getJsonResponse( InputStream inputStream ) throws Exception
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream );
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( bufferedInputStream ) );

		// readLine drops line endings, so the body is joined into one line.
		StringBuilder response = new StringBuilder();
		String line;
		while ( ( line = bufferedReader.readLine() ) != null )
		{
			response.append( line );
		}

		Utils.Log( "[HoustonSubscription] response: " + response.toString() );
		return response.toString();
	}
}
