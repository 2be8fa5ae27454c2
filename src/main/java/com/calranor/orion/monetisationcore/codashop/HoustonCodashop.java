/*
 * Sends one encrypted POST to an endpoint chosen by action and environment, and reports the
 * outcome through callbackEvent. run checks the key and asks hasValidData, then takes one date
 * string that feeds both the Date header and the AES key. It encrypts the JSON from
 * buildRequestJson under a fresh IV and posts both as a form body. hasValidData, buildRequestJson
 * and callbackEvent are protected hooks whose base versions only log, so a working request needs a
 * subclass overriding all three. Outcomes are reported as 0 for success, the server's own code,
 * the HTTP status, -999 or -998.
 */
package com.calranor.orion.monetisationcore.codashop;

import android.net.TrafficStats;
import android.util.Base64;

import com.calranor.orion.monetisationcore.Monetisation;
import com.calranor.orion.monetisationcore.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class HoustonCodashop implements Runnable
{
	/**
	 * Values for the action query parameter; createConnection substitutes the chosen one into the
	 * URL template's %s.
	 */
	protected static final String ACTION_CONSUME = "consume";
	protected static final String ACTION_SIMULATE_PURCHASE = "simulatePurchase";
	protected static final String ACTION_TRANSACTIONS = "transactions";
	// The game's Codashop key, shared by the three requests; AES needs its 16 characters.
	protected static final String GAME_KEY = "Orion-Coda-2026!";

	/**
	 * Both templates end in action=%s; there is no UAT variant here, so getHoustonUrl gives any
	 * environment other than HOUSTON_DEV the production one.
	 */
	private final String houstonProdUrl = "https://iap.store-backend.example/partners/codashop/?action=%s";
	private final String houstonDevUrl = "https://dev.store-backend.example/partners/codashop/?action=%s";
	/**
	 * Tag that TrafficStats attaches to this thread's sockets; each request class in this package
	 * set uses its own value, so their traffic can be told apart.
	 */
	private final int THREAD_ID = 4246;

	private final String action;
	private final String gameKey;

	public HoustonCodashop( String action, String gameKey )
	{
		this.action = action;
		this.gameKey = gameKey;
	}

	@Override
	public void run()
	{
		TrafficStats.setThreadStatsTag( THREAD_ID );

		// A missing or blank key only logs and returns, with no callback, so the listener never
		// hears about this case.
		if ( gameKey == null || gameKey.trim().isEmpty() )
		{
			Utils.LogError( "[HoustonCodashop] Invalid or missing 'gameKey'." );
			return;
		}

		// The base hasValidData returns false, so without an override every run stops here with
		// -999.
		if ( !hasValidData() )
		{
			callbackEvent( -999, "Invalid Request Data. Double check all parameters.", "" );
			return;
		}

		HttpURLConnection urlConnection = null;
		try
		{
			// The single date string is reused for both the key and the Date header; two separate
			// calls could straddle a second and give values that no longer match.
			String dateString = getDateTimeRFC7231();
			Utils.Log( "[HoustonCodashop] date: " + dateString );

			// The body is built before the connection is created, so an encryption failure ends in
			// the catch before any socket opens.
			String data = buildRequestData( dateString );
			Utils.Log( "[HoustonCodashop] data: " + data );

			urlConnection = createConnection( dateString );
			urlConnection.connect();

			DataOutputStream outputStream = new DataOutputStream( urlConnection.getOutputStream() );
			outputStream.writeBytes( data );
			outputStream.flush();
			outputStream.close();

			int statusCode = urlConnection.getResponseCode();
			String statusDescription = urlConnection.getResponseMessage();

			// Only 200 leads to reading the body; any other status goes straight to
			// processServerError with the HTTP code and message.
			if ( statusCode == 200 )
			{
				String response = getJsonResponse( urlConnection.getInputStream() );
				// A 200 body holding both code and code_str is a logical error from the server;
				// anything else, even text that is not JSON, is passed on as success.
				if ( hasErrorResponse( response ) )
				{
					processErrorResponse( response );
				}
				else
				{
					processSuccessResponse( response );
				}
			}
			else
			{
				processServerError( statusCode, statusDescription );
			}
		}
		catch ( Exception e )
		{
			// Any exception in the try, whether from encryption, I/O or a callback hook, is
			// reported as -998 with the exception message, which may be null.
			Utils.LogError( "[HoustonCodashop] Exception: " + e.getMessage() );
			processServerError( -998, e.getMessage() );
		}
		finally
		{
			if ( urlConnection != null )
			{
				urlConnection.disconnect();
			}
		}
	}

	/**
	 * Produces iv=...&data=...: each part is Base64 with DEFAULT flags (line breaks and a trailing
	 * newline), then URL-encoded, so '+', '/', '=' and newlines become percent escapes. A fresh IV
	 * is drawn per call, so the same JSON gives a different body each time.
	 */
	private String buildRequestData( final String dateString ) throws Exception
	{
		byte[] iv = getIV();
		byte[] dataEncrypted = getDataEncrypted( iv, dateString );

		String ivEncoded = URLEncoder.encode( Base64.encodeToString( iv, Base64.DEFAULT ), "UTF-8" );
		String dataEncoded = URLEncoder.encode( Base64.encodeToString( dataEncrypted, Base64.DEFAULT ), "UTF-8" );

		return String.format( Locale.US, "iv=%s&data=%s", ivEncoded, dataEncoded );
	}

	private HttpURLConnection createConnection( final String date ) throws Exception
	{
		String houstonUrl = getHoustonUrl();
		String url = String.format( Locale.US, houstonUrl, action );
		Utils.Log( "[HoustonCodashop] url: " + url );

		HttpURLConnection urlConnection = (HttpURLConnection)new URL( url ).openConnection();
		urlConnection.setDoOutput( true );
		urlConnection.setRequestMethod( "POST" );
		urlConnection.setRequestProperty( "Accept-Charset", "UTF-8" );
		urlConnection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
		// The Date header carries the same string that was mixed into the key.
		urlConnection.setRequestProperty( "Date", date );
		// Timeouts are in milliseconds: 10 s to read, 15 s to connect.
		urlConnection.setReadTimeout( 10000 );
		urlConnection.setConnectTimeout( 15000 );

		return urlConnection;
	}

	private byte[] getDataEncrypted( final byte[] iv, final String date ) throws Exception
	{
		//Encrypt data with AES-CTR, keyed by the game key XORed with the date
		String key = getKeyXorDate( date );
		SecretKeySpec keySpec = new SecretKeySpec( key.getBytes(), "AES" );
		IvParameterSpec ivParameterSpec = new IvParameterSpec( iv );

		// CTR needs no padding and yields ciphertext as long as the plaintext, e.g. 40 JSON bytes
		// give 40 encrypted bytes.
		Cipher cipher = Cipher.getInstance( "AES/CTR/NoPadding" );
		cipher.init( Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec );

		// The base buildRequestJson returns an empty string, which encrypts to zero bytes.
		byte[] bodyData = buildRequestJson().getBytes();
		return cipher.doFinal( bodyData );
	}

	private String getDateTimeRFC7231()
	{
		Calendar calendar = Calendar.getInstance();
		// Locale.US and GMT fix English day and month abbreviations and a GMT zone, the form HTTP
		// Date headers use, whatever the device locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", Locale.US );
		dateFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );

		return dateFormat.format( calendar.getTime() );
	}

	private String getHoustonUrl()
	{
		// Only HOUSTON_DEV selects the dev address; every other environment value gets production.
		if ( Utils.getHoustonEnv() == Monetisation.HOUSTON_DEV )
		{
			return houstonDevUrl;
		}

		return houstonProdUrl;
	}

	private byte[] getIV()
	{
		SecureRandom secureRandom = new SecureRandom();
		// Twelve random bytes fill the front of a 16-byte IV; the last four stay zero and start
		// the counter that CTR advances for each 16-byte block.
		byte[] nonce = new byte[12];
		secureRandom.nextBytes( nonce );

		byte[] iv = new byte[16];
		System.arraycopy( nonce, 0, iv, 0, nonce.length );

		return iv;
	}

	private String getJsonResponse( InputStream inputStream ) throws Exception
	{
		BufferedInputStream bufferedInputStream = new BufferedInputStream( inputStream );
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( bufferedInputStream ) );

		StringBuilder response = new StringBuilder();
		String line;
		// readLine strips line endings, so lines are joined with no separator.
		while ( ( line = bufferedReader.readLine() ) != null )
		{
			response.append( line );
		}

		return response.toString();
	}

	private String getKeyXorDate( final String date )
	{
		StringBuilder xorKey = new StringBuilder();
		// The result has as many chars as gameKey, each XORed with the date char at the same
		// index, wrapping through i % date.length() if the date were shorter. Example: 'A' (0x41)
		// against 'T' (0x54) gives 0x15. Since the date changes every second, so does the key.
		for ( int i = 0; i < gameKey.length(); i++ )
		{
			xorKey.append( (char)( gameKey.charAt( i ) ^ date.charAt( i % date.length() ) ) );
		}
		return xorKey.toString();
	}

	private boolean hasErrorResponse( String jsonResponse )
	{
		try
		{
			JSONObject json = new JSONObject( jsonResponse );

			// Both fields must be present; a body with only one of them counts as success.
			if ( json.has( "code" ) && json.has( "code_str" ) )
			{
				return true;
			}
		}
		catch ( JSONException e )
		{
			//Unparsable response is not treated as an error response
		}

		return false;
	}

	private void processErrorResponse( String jsonResponse ) throws Exception
	{
		// These defaults apply only if the keys are missing, which hasErrorResponse has already
		// ruled out before this is called.
		int errorCode = 0;
		String errorDescription = "";

		JSONObject json = new JSONObject( jsonResponse );
		if ( json.has( "code" ) && json.has( "code_str" ) )
		{
			errorCode = json.getInt( "code" );
			errorDescription = json.getString( "code_str" );
		}

		Utils.LogError( "[HoustonCodashop] responseError: " + errorCode + " | " + errorDescription );
		callbackEvent( errorCode, errorDescription, jsonResponse );
	}

	private void processServerError( int statusCode, String statusDescription )
	{
		Utils.LogError( "[HoustonCodashop] responseServerError: " + statusCode + " | " + statusDescription );
		// Server and transport errors pass an empty response body.
		callbackEvent( statusCode, statusDescription, "" );
	}

	private void processSuccessResponse( String jsonResponse )
	{
		Utils.Log( "[HoustonCodashop] responseSuccess: " + jsonResponse );
		// Success is signalled by code 0 and an empty description, with the raw body as the
		// payload.
		callbackEvent( 0, "", jsonResponse );
	}

	/**
	 * Subclass hook; the request proceeds only when an override returns true.
	 */
	protected boolean hasValidData()
	{
		Utils.LogError( "[HoustonCodashop] Method hasValidData not implemented" );
		return false;
	}

	/**
	 * Subclass hook supplying the plaintext JSON that getDataEncrypted encrypts.
	 */
	protected String buildRequestJson() throws Exception
	{
		Utils.LogError( "[HoustonCodashop] Method buildRequestJson not implemented" );
		return "";
	}

	/**
	 * Subclass hook receiving every reported outcome; the base version drops it after logging.
	 */
	protected void callbackEvent( int errorCode, String errorDescription, String jsonResponse )
	{
		Utils.LogError( "[HoustonCodashop] Method callbackEvent not implemented" );
	}
}
