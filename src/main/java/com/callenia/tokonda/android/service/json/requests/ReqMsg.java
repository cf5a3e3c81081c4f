package com.callenia.tokonda.android.service.json.requests;

import com.callenia.tokonda.android.service.json.LoginConfiguration;

/** A request with no data but its svc, e.g. "logout". */
public class ReqMsg extends Req {

	public ReqMsg(String tId, String svc, LoginConfiguration c) {
		super(tId, c);
		setSvc(svc);
	}
}
