/*
 * Callback pair for an HTTP request: parsed JSON on success, or a bare failure signal.
 */
package com.bravavex.intelligentpow.tool;

import org.json.JSONObject;

public abstract class HttpListener {
	
	public abstract void onSuccess(JSONObject json);
	public abstract void onFailure();

}
