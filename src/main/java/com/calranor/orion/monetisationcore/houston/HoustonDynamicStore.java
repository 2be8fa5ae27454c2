/*
 * Fetches store JSON with a GET and hands the raw text to one of three MonetisationEvents
 * listeners, picked by RequestType. getHoustonUrl assembles the environment base, an optional
 * packs.php and a query template, which createConnection fills with game id, portal and language.
 * Success reports code 0 and the body. Any exception reports the exception's hashCode and message
 * to the same listener with an empty body. The listener is checked for null only after the
 * request, so the network call happens either way.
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

public class HoustonDynamicStore implements Runnable
{
	/**
	 * Packs and Initialisation both request packs.php but reach different listeners; Feed uses the
	 * bare base path.
	 */
	public enum RequestType { Packs, Feed, Initialisation }

	private final String houstonProdUrl = "https://iap.store-backend.example/store/v2/";
	private final String houstonDevUrl = "https://dev.store-backend.example/store/v2/";
	private final String houstonUatUrl = "https://uat.store-backend.example/store/v2/";
	/**
	 * Filled in order: %d game id, %s portal, %s language code.
	 */
	private final String requestParameters = "?product=%d&portal=%s&language=%s";
	private final int THREAD_ID = 4243;

	private final int gameId;
	private final String portal;
	private final String languageCode;
	private final MonetisationEvents monetisationEvents;
	private final RequestType requestType;

	public HoustonDynamicStore( int gameId, String portal, String languageCode, MonetisationEvents monetisationEvents, RequestType requestType )
	{
		this.gameId = gameId;
		this.portal = portal;
		// A null language falls back to "en", so the query always carries a language value.
		this.languageCode = (languageCode == null) ? "en" : languageCode;
		this.monetisationEvents = monetisationEvents;
		this.requestType = requestType;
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

			// HttpURLConnection throws from getInputStream on statuses of 400 and above, so such
			// replies arrive in the catch rather than here.
			String jsonResponse = getJsonResponse( urlConnection.getInputStream() );

			if ( monetisationEvents == null )
			{
				Utils.LogError( "[HoustonDynamicStore] BillingClient is null" );
				return;
			}

			// Any type other than Packs or Initialisation falls through to the feed listener.
			if ( requestType.equals( RequestType.Packs ) )
			{
				monetisationEvents.OnProductDynamicStoreListener( 0, "", jsonResponse );
			}
			else if ( requestType.equals( RequestType.Initialisation ) )
			{
				monetisationEvents.OnInitialisedListener( 0, "", jsonResponse );
			}
			else
			{
				monetisationEvents.OnFeedDynamicStoreListener( 0, "", jsonResponse );
			}
		}
		catch ( Exception e )
		{
			Utils.LogError( "[HoustonDynamicStore] Exception: " + e.getMessage() );

			if ( monetisationEvents == null )
			{
				Utils.LogError( "[HoustonDynamicStore] BillingClient is null" );
				return;
			}

			if ( requestType.equals( RequestType.Packs ) )
			{
				// The error code is the exception's hashCode, which Throwable does not override,
				// so it differs per failure and is not a stable error id.
				monetisationEvents.OnProductDynamicStoreListener( e.hashCode(), e.getMessage(), "" );
			}
			else if ( requestType.equals( RequestType.Initialisation ) )
			{
				monetisationEvents.OnInitialisedListener( e.hashCode(), e.getMessage(), "" );
			}
			else
			{
				monetisationEvents.OnFeedDynamicStoreListener( e.hashCode(), e.getMessage(), "" );
			}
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
		// Example: game 12, portal "p", language "en" fills the template as
		// ?product=12&portal=p&language=en.
		String url = String.format( Locale.US, houstonUrl, gameId, portal, languageCode );
		Utils.Log( "[HoustonDynamicStore] request: " + url );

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

		// Only HOUSTON_DEV and HOUSTON_UAT pick their own bases; any other environment value gets
		// production.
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

		// Packs and Initialisation get packs.php before the query; Feed gets the query appended
		// directly to the base path.
		if ( requestType.equals( RequestType.Packs ) || requestType.equals( RequestType.Initialisation ) )
		{
			result.append( "packs.php" );
		}

		return result.append( requestParameters ).toString();
	}

	private String getJsonResponse( InputStream inputStream ) throws Exception
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream );
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( bufferedInputStream ) );

		StringBuilder response = new StringBuilder();
		String line;
		// Lines are concatenated without separators, dropping the line breaks.
		while ( ( line = bufferedReader.readLine() ) != null )
		{
			response.append( line );
		}

		Utils.Log( "[HoustonDynamicStore] response: " + response.toString() );
		return response.toString();
	}
}
