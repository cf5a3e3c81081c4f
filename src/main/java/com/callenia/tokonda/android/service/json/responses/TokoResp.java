/*
 * Base for parsed responses. It parses the JSON text once and keeps the whole document in
 * jsonObject. It also keeps tId, the resp object and v, and subclasses read their own fields from
 * resp after calling this constructor.
 */
package com.callenia.tokonda.android.service.json.responses;

import com.callenia.tokonda.android.service.json.Toko;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TokoResp extends Toko {

    public String gettId() {
		return tId;
	}

	public void settId(String tId) {
		this.tId = tId;
	}

	public JSONObject getResp() {
		return resp;
	}

	public void setResp(JSONObject resp) {
		this.resp = resp;
	}

	protected String tId;
    protected JSONObject resp;

    protected TokoResp(String json) throws JSONException {
        // Null or empty input leaves every field null without throwing.
        if (json != null && !"".equals(json)) {
            jsonObject = new JSONObject(json);
            // tId is optional, and optString yields an empty string when it is absent. resp and v
            // are required, and a missing one throws JSONException.
            tId = jsonObject.optString("tId");
            resp = jsonObject.getJSONObject("resp");
            v = jsonObject.getString("v");
        }
    }

}
