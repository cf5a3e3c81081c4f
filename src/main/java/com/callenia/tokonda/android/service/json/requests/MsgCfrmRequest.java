/*
 * Builds the "msgCfrm" request, whose data is {"ids":[…]} listing the ids of the chat's unread
 * messages.
 */
package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.json.LoginConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Confirms the unread messages of a chat as read. */
public class MsgCfrmRequest extends Req {

	private Chat chat;

	public MsgCfrmRequest(String tId, LoginConfiguration c, Chat chat) {
		super(tId, c);
		setSvc("msgCfrm");
		this.chat = chat;
	}

	@Override
	protected JSONObject getData() throws JSONException {
		JSONArray ids = new JSONArray();
		// The unread list is read at serialization, not at construction; a chat with no unread
		// messages sends "ids":[].
		for (Message m : chat.getUnreadMsgs()) {
			ids.put(m.getId());
		}
		JSONObject data = new JSONObject();
		data.put("ids", ids);
		return data;
	}
}
