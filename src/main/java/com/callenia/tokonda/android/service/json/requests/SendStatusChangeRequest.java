/*
 * Builds the "setSt" request from one account: login "l", protocol "p", state "s" and description
 * "d", all read when the request is serialized.
 */
package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.communicator.utils.Converters;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.json.LoginConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/** Sets the state and description of one of the user's accounts. */
public class SendStatusChangeRequest extends Req {

	private Account account;

	public SendStatusChangeRequest(String tId, LoginConfiguration c, Account a) {
		super(tId, c);
		setSvc("setSt");
		account = a;
	}

	@Override
	protected JSONObject getData() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("l", account.getAccountLogin());
		data.put("p", Converters.stringFromProtocol(account.getProtocol()));
		// State and protocol are sent as the strings Converters produces, not as the account's own
		// values.
		data.put("s", Converters.stringFromState(account.getState()));
		data.put("d", account.getDescription());
		return data;
	}
}
