/*
 * Holds one chat message: content, buddy, id, date, whether the user sent it, and a type. It is
 * built either locally, with an empty type and self false, or from a server JSON object whose
 * buddy is attached afterwards through setBuddy.
 */
package com.callenia.tokonda.android.service.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

	private String content;
	private Buddy buddy;
	private long id;
	private long date;
	private boolean self;
	private String type;

	public Message(String content, Buddy buddy, long id, long date) {
		this.content = content;
		this.buddy = buddy;
		this.id = id;
		this.date = date;
		this.type = "";
	}

	/**
	 * Missing keys fall back to an empty content and type, 0 for id and date, and false for self;
	 * buddy stays null until set.
	 */
	public Message(JSONObject obj) throws JSONException {
		content = obj.optString("c", "");
		id = obj.optLong("id", 0L);
		date = obj.optLong("d", 0L);
		self = obj.optBoolean("self", false);
		type = obj.optString("t", "");
	}

	public String getContent() {
		return content;
	}

	public Buddy getBuddy() {
		return buddy;
	}

	public void setBuddy(Buddy buddy) {
		this.buddy = buddy;
	}

	public long getId() {
		return id;
	}

	public long getDate() {
		return date;
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public String getType() {
		return type;
	}
}
