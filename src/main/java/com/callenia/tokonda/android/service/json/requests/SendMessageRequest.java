/*
 * Builds the "sendMsg" request: {"b":buddy,"m":{"c":content,"d":date}}, the same shape as the
 * conference message without "cId".
 */
package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.json.LoginConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends a message through its buddy. */
public class SendMessageRequest extends Req {

	private Message message;

	public SendMessageRequest(String tId, LoginConfiguration c, Message m) {
		super(tId, c);
		setSvc("sendMsg");
		message = m;
	}

	@Override
	protected JSONObject getData() throws JSONException {
		JSONObject data = new JSONObject();
		// The message must have a buddy; one parsed from JSON has none until setBuddy.
		data.put("b", buddyJSON(message.getBuddy()));
		data.put("m", messageJSON(message));
		return data;
	}
}
