package com.callenia.tokonda.android.service.json;

import org.json.JSONObject;

/**
 * Base of the service's JSON messages: the whole object and its protocol
 * version "v".
 */
public abstract class Toko {

	protected JSONObject jsonObject;
	protected String v;
}
