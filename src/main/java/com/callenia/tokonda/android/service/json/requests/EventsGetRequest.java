package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.service.json.LoginConfiguration;

/** Asks for the events queued for the transmission. */
public class EventsGetRequest extends Req {

	public EventsGetRequest(String tId, LoginConfiguration c) {
		super(tId, c);
		setSvc("evtGet");
	}
}
