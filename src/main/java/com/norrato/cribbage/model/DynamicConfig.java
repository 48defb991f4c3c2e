/*
 * Keeps four public settings, either as fixed defaults or read from the "player" object of a JSON
 * string. toString writes the four values back out under the same key names.
 */
package com.norrato.cribbage.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/* Holds ad and other settings parsed from a JSON string. */
public class DynamicConfig 
{
	public int CONFIG_VERSION = 0;
	public boolean USE_AMAZON_ADS = false;
	public boolean USE_KIIP = false;
	public boolean SHOW_FRIEND_INVITE = true;
	
	public DynamicConfig(Context context)
	{
		CONFIG_VERSION = 0;
		USE_AMAZON_ADS = false;
		USE_KIIP = false;
		SHOW_FRIEND_INVITE = true;
	}

	/**
	 * Two sets of defaults apply. When "player" is present, missing keys become version 1, Amazon
	 * ads on, KIIP off and friend invite on. When it is absent, the field initialisers stay: 0,
	 * false, false and true. Malformed input throws JSONException.
	 */
	public DynamicConfig(String jsonStr) throws JSONException 
	{
		JSONObject json = new JSONObject(jsonStr);
		if (json.has("player"))
		{
			json = json.getJSONObject("player");
			CONFIG_VERSION = json.optInt("CONFIG_VERSION", 1);
			USE_AMAZON_ADS = json.optBoolean("USE_AMAZON_ADS", true);
			USE_KIIP = json.optBoolean("USE_KIIP", false);
			SHOW_FRIEND_INVITE = json.optBoolean("SHOW_FRIEND_INVITE", true);
		}
	}

	@Override
	public String toString()
	{
		return "{player{ "
				+ "\"CONFIG_VERSION\":" + CONFIG_VERSION + ", "
				+ "\"USE_AMAZON_ADS\":" + USE_AMAZON_ADS + ", "
				+ "\"USE_KIIP\":" + USE_KIIP + ", "
				+ "\"SHOW_FRIEND_INVITE\":" + SHOW_FRIEND_INVITE + "}}";
	}
}
