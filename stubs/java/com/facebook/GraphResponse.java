package com.facebook;

import org.json.JSONObject;

/** Stand-in for the sign-in SDK's GraphResponse: an error, or a JSON object. */
public class GraphResponse {
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
		this.jsonObject = jsonObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	@Override
	public String toString() {
		return "{GraphResponse error:" + error + " json:" + jsonObject + "}";
	}
}
