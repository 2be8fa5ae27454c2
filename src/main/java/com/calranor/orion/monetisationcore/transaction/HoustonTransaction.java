package com.calranor.orion.monetisationcore.transaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What Houston answered for a validated purchase. Fields the answer did not carry keep their
 * defaults.
 */
public class HoustonTransaction
{
	public String houstonTransactionId = "";
	public String expiresDate = "";
	public boolean expired;
	public boolean autoRenewing;
	public String renewalStatus = "";

	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();

		// If put fails, the fields written so far are kept.
		try
		{
			json.put( "houstonTransactionId", houstonTransactionId );
			json.put( "expiresDate", expiresDate );
			json.put( "expired", expired );
			json.put( "autoRenewing", autoRenewing );
			json.put( "renewalStatus", renewalStatus );
		}
		catch ( JSONException e )
		{

		}

		return json;
	}
}
