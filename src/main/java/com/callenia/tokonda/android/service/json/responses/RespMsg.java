/*
 * Holds one entry of a response's msgs array. The payload sits under a key equal to the entry's
 * own svc value, and it is stored as an array or an object depending on that value.
 */
package com.callenia.tokonda.android.service.json.responses;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RespMsg {
	private String svc;
	private JSONArray dataArray;
	private JSONObject dataObject;

	public String getSvc() {
		return svc;
	}

	public void setSvc(String svc) {
		this.svc = svc;
	}

	public JSONObject getDataObject() {
		return dataObject;
	}

	public void setDataObject(JSONObject dataObject) {
		this.dataObject = dataObject;
	}

	public RespMsg(JSONObject j) throws JSONException {
		svc = j.getString("svc");
        // A "webAct" entry carries no payload, so both data fields stay null.
        if ("webAct".equals(svc)) {
            // No data return
        } else
            if ("cnts".equals(svc) || "accts".equals(svc) || "prts".equals(svc)) {
            // For example, svc "accts" reads j["accts"] as an array. Any other unlisted name must
            // map to an object, or getJSONObject throws JSONException.
            dataArray = j.getJSONArray(svc);
        } else {
            dataObject = j.getJSONObject(svc);
        }
	}

	public JSONArray getDataArray() {
		return dataArray;
	}

	public void setDataArray(JSONArray dataArray) {
		this.dataArray = dataArray;
	}
}
