package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.communicator.utils.Converters;
import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.json.LoginConfiguration;
import com.callenia.tokonda.android.service.json.Toko;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of a running transmission:
 * {"v":…, "tId":…, "req":{"msg":{"svc":S, S:data}}}, the envelope of the
 * login request with the transmission id.
 */
public class Req extends Toko {

	protected String tId;
	protected String svc;

	public Req(String tId, LoginConfiguration c) {
		this.tId = tId;
		this.v = c.getvValue();
	}

	public void setSvc(String svc) {
		this.svc = svc;
	}

	/** The request's data, put under the svc key; none by default. */
	protected JSONObject getData() throws JSONException {
		return null;
	}

	public JSONObject getJSONObject() throws JSONException {
		JSONObject msg = new JSONObject();
		msg.put("svc", svc);
		msg.put(svc, getData());

		JSONObject req = new JSONObject();
		req.put("msg", msg);

		jsonObject = new JSONObject();
		jsonObject.put("v", v);
		jsonObject.put("tId", tId);
		jsonObject.put("req", req);
		return jsonObject;
	}

	/** The buddy a message goes through: account, buddy login and protocol. */
	protected static JSONObject buddyJSON(Buddy b) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("al", b.getAccountLogin());
		o.put("bl", b.getBuddyLogin());
		o.put("p", Converters.stringFromProtocol(b.getProtocol()));
		return o;
	}

	/** An outgoing message's content and date. */
	protected static JSONObject messageJSON(Message m) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("c", m.getContent());
		o.put("d", m.getDate());
		return o;
	}
}
