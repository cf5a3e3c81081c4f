/*
 * Builds the "crCfr" request, whose data is {"b":[…]} with one buddy object, holding account
 * login, buddy login and protocol, per conference buddy.
 */
package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.json.LoginConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Creates a conference with the chosen buddies, all of one account. */
public class CreateConferenceRequest extends Req {

	/**
	 * Read only when getData runs during serialization, so buddies added after construction are
	 * included.
	 */
	private Conference conference;

	public CreateConferenceRequest(String tId, LoginConfiguration c, Conference conf) {
		super(tId, c);
		setSvc("crCfr");
		conference = conf;
	}

	@Override
	protected JSONObject getData() throws JSONException {
		// Keeps the conference's buddy order; with no buddies the request carries "b":[].
		JSONArray buddies = new JSONArray();
		for (Buddy b : conference.getConferenceBuddies()) {
			buddies.put(buddyJSON(b));
		}
		JSONObject data = new JSONObject();
		data.put("b", buddies);
		return data;
	}
}
