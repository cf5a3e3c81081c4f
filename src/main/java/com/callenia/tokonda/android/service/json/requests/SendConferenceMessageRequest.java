/*
 * Builds the "sendCfrMsg" request: the conference id under "cId", the sending buddy under "b", and
 * the message's content and date under "m".
 */
package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.json.LoginConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends a message to a conference, through its buddy, whose parent is the conference. */
public class SendConferenceMessageRequest extends Req {

	private Message message;

	public SendConferenceMessageRequest(String tId, LoginConfiguration c, Message m) {
		super(tId, c);
		setSvc("sendCfrMsg");
		message = m;
	}

	@Override
	protected JSONObject getData() throws JSONException {
		JSONObject data = new JSONObject();
		// The message's buddy must be set, and its parent contact must be a Conference; otherwise
		// serialization throws NullPointerException or ClassCastException.
		data.put("cId", ((Conference) message.getBuddy().getParentContact()).getConferenceId());
		data.put("b", buddyJSON(message.getBuddy()));
		data.put("m", messageJSON(message));
		return data;
	}
}
