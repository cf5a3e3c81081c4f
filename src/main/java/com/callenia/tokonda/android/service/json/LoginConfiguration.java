/*
 * Holds a plugin's login settings as plain fields, each with a getter and a setter and no checks:
 * fourteen boolean flags that are false until set, and four strings that are null until set.
 * Nothing here builds JSON; other code reads these values.
 */
package com.callenia.tokonda.android.service.json;

/**
 * What a plugin asks of the service at login: the events it wants and the
 * protocol and client versions.
 */
public class LoginConfiguration {

	/**
	 * All fourteen flags below start false, so a flag that is never set is read as not requested.
	 */
	private boolean groupResp;
	private boolean inMsg;
	private boolean inCfrMsg;
	private boolean webAct;
	private boolean t2Msg;
	private boolean cnts;
	private boolean accts;
	private boolean accSt;
	private boolean bSt;
	private boolean prtLst;
	private boolean addAcc;
	private boolean impCnt;
	private boolean cfrId;
	private boolean reqUnread;
	/**
	 * This string and the three version strings below stay null until their setters run.
	 */
	private String loginAccounts;
	/**
	 * Req's constructor copies this value into the "v" of every request envelope, so it must be
	 * set before any request is built. A null puts no "v" key, because org.json removes a key
	 * whose value is null.
	 */
	private String vValue;
	private String versionValue;
	private String verValue;

	public boolean getGroupResp() {
		return groupResp;
	}

	public void setGroupResp(boolean groupResp) {
		this.groupResp = groupResp;
	}

	public boolean getInMsg() {
		return inMsg;
	}

	public void setInMsg(boolean inMsg) {
		this.inMsg = inMsg;
	}

	public boolean getInCfrMsg() {
		return inCfrMsg;
	}

	public void setInCfrMsg(boolean inCfrMsg) {
		this.inCfrMsg = inCfrMsg;
	}

	public boolean getWebAct() {
		return webAct;
	}

	public void setWebAct(boolean webAct) {
		this.webAct = webAct;
	}

	public boolean getT2Msg() {
		return t2Msg;
	}

	public void setT2Msg(boolean t2Msg) {
		this.t2Msg = t2Msg;
	}

	public boolean getCnts() {
		return cnts;
	}

	public void setCnts(boolean cnts) {
		this.cnts = cnts;
	}

	public boolean getAccts() {
		return accts;
	}

	public void setAccts(boolean accts) {
		this.accts = accts;
	}

	public boolean getAccSt() {
		return accSt;
	}

	public void setAccSt(boolean accSt) {
		this.accSt = accSt;
	}

	/**
	 * The lowercase letter after "get" follows the field name; callers must use this exact
	 * spelling, and the same goes for getvValue and setvValue.
	 */
	public boolean getbSt() {
		return bSt;
	}

	public void setbSt(boolean bSt) {
		this.bSt = bSt;
	}

	public boolean getPrtLst() {
		return prtLst;
	}

	public void setPrtLst(boolean prtLst) {
		this.prtLst = prtLst;
	}

	public boolean getAddAcc() {
		return addAcc;
	}

	public void setAddAcc(boolean addAcc) {
		this.addAcc = addAcc;
	}

	public boolean getImpCnt() {
		return impCnt;
	}

	public void setImpCnt(boolean impCnt) {
		this.impCnt = impCnt;
	}

	public boolean getCfrId() {
		return cfrId;
	}

	public void setCfrId(boolean cfrId) {
		this.cfrId = cfrId;
	}

	public boolean getReqUnread() {
		return reqUnread;
	}

	public void setReqUnread(boolean reqUnread) {
		this.reqUnread = reqUnread;
	}

	public String getLoginAccounts() {
		return loginAccounts;
	}

	public void setLoginAccounts(String loginAccounts) {
		this.loginAccounts = loginAccounts;
	}

	public String getvValue() {
		return vValue;
	}

	public void setvValue(String vValue) {
		this.vValue = vValue;
	}

	public String getVersionValue() {
		return versionValue;
	}

	public void setVersionValue(String versionValue) {
		this.versionValue = versionValue;
	}

	public String getVerValue() {
		return verValue;
	}

	public void setVerValue(String verValue) {
		this.verValue = verValue;
	}
}
