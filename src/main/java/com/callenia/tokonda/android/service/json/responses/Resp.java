/*
 * Turns the resp object read by the base constructor into status fields. It reads eot and sts.
 * When sts is "error" it keeps severity and stsCode. Otherwise it blanks those two, reads svc, and
 * wraps each entry of the optional msgs array in a RespMsg.
 */
package com.callenia.tokonda.android.service.json.responses;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class Resp extends TokoResp {

    protected boolean eot;
    protected String sts;
    protected String svc;
    /**
     * Starts as an empty list, so it stays empty, not null, for error responses and for responses
     * without msgs.
     */
    protected ArrayList<RespMsg> msgs = new ArrayList<RespMsg>();
    
	protected String severity;
	protected String stsCode;
	
    public boolean isEot() {
		return eot;
	}

	public void setEot(boolean eot) {
		this.eot = eot;
	}

	public String getSvc() {
		return svc;
	}

	public void setSvc(String svc) {
		this.svc = svc;
	}

	public String getSts() {
		return sts;
	}

	public void setSts(String sts) {
		this.sts = sts;
	}

	public ArrayList<RespMsg> getMsgs() {
		return msgs;
	}

	public void setMsgs(ArrayList<RespMsg> msgs) {
		this.msgs = msgs;
	}

	public Resp(String json) throws JSONException {
		super(json);
        // For null or empty input the base constructor leaves resp unset, so returning here skips
        // parsing; eot stays false and the strings stay null.
        if (json == null || "".equals(json)) {
            return;
        }
        // Parse
        eot = resp.getBoolean("eot");
        sts = resp.getString("sts");
        // getString throws when sts is absent, so sts is non-null here. Error responses leave svc
        // null and msgs empty.
        if (sts.equals("error")) {
            severity = resp.getString("severity");
            stsCode = resp.getString("stsCode");
        } else {
            severity = "";
            stsCode = "";
            svc = resp.getString("svc");
            // optJSONArray gives null when msgs is missing or not an array, so such a response
            // yields an empty list instead of an exception.
            JSONArray msgsArray = resp.optJSONArray("msgs");
            if (msgsArray != null) {
                for (int i = 0; i < msgsArray.length(); i++) {
                    msgs.add(new RespMsg(msgsArray.getJSONObject(i)));
                }
            }
        }
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }

	public String getSeverity() {
		return severity;
	}

	public String getStsCode() {
		return stsCode;
	}
    
}
