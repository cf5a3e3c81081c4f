/*
 * Builds the "impAcc" request from the account's credentials: login, protocol as a string,
 * password, and additional info.
 */
package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.communicator.utils.Converters;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.AccountCredentials;
import com.callenia.tokonda.android.service.json.LoginConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/** Imports an account of another network into the user's Tokonda account. */
public class SendImportAccountRequest extends Req {

	private AccountCredentials credentials;

	public SendImportAccountRequest(String tId, LoginConfiguration c, Account a) {
		super(tId, c);
		setSvc("impAcc");
		// The credentials are built once here; getData reads them rather than the account itself.
		credentials = new AccountCredentials(a);
	}

	@Override
	protected JSONObject getData() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("l", credentials.getLogin());
		// The protocol goes through Converters to its string form, as in the other requests.
		data.put("p", Converters.stringFromProtocol(credentials.getProtocol()));
		data.put("pass", credentials.getPass());
		data.put("info", credentials.getAddInfo());
		return data;
	}
}
