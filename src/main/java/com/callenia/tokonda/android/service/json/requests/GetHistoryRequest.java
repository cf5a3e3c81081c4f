package com.callenia.tokonda.android.service.json.requests;


import com.callenia.tokonda.android.service.json.LoginConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/** Asks for the history of a contact on one day, given as yyyyMMdd. */
public class GetHistoryRequest extends Req {

	private String contactId;
	private String day;

	public GetHistoryRequest(String tId, LoginConfiguration c, String contactId, String day) {
		super(tId, c);
		setSvc("getHist");
		this.contactId = contactId;
		this.day = day;
	}

	@Override
	protected JSONObject getData() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("cId", contactId);
		data.put("day", day);
		return data;
	}
}
