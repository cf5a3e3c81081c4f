/*
 * Defines the callback contract that a client of the Tokonda service implements. The service side
 * feeds it login, transmission, connection and parsed JSON events, and asks it for login settings,
 * notification choices and a connection-out flag. Each plugin carries a string id, which the shown
 * service uses as its registration key and as the app id of a transmission.
 */
package com.callenia.tokonda.android.plugins;

import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.json.LoginConfiguration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TokondaServicePlugin {
	/**
	 * Key under which the service binder stores this plugin in its shared plugin map, and the app
	 * id given to a transmission the binder starts for this plugin.
	 */
	protected String id;

    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

    public abstract void onLoginSuccesful();

    public abstract void onLoginError();

    public abstract void onMessageSent(Message msg);

    public abstract void onConferenceMessageSent(Message msg);

    public abstract void onMessagesConfirmed(Chat chat);

    public abstract void onTransmissionStart();

    public abstract void onTransmissionStop();

    public abstract void onTransmissionPause();

    public abstract void onTransmissionResume();

    public abstract void onResponseParsed();

    /**
     * The process methods are declared to throw JSONException, so callers must handle server JSON
     * that does not have the expected shape.
     */
    public abstract void processAccountList(JSONArray accountList) throws JSONException;

    public abstract void processAccountState(JSONObject accState) throws JSONException;

    public abstract void processBuddyStateChange(JSONObject buddyStateJSON) throws JSONException;

    public abstract void processContactList(JSONArray contactList) throws JSONException;

    public abstract void processProtocolsList(JSONArray protocolsList) throws JSONException;

    public abstract void processHistory(JSONObject historyJSON) throws JSONException;

    public abstract void processImportAccount(JSONObject accountJSON) throws JSONException;

    public abstract void processImportContact(JSONObject contactJSON) throws JSONException;

    public abstract void processIncomingConferenceMessage(JSONObject conferenceMessageJSON) throws JSONException;

    public abstract void processIncomingMessage(JSONObject buddyStateJSON) throws JSONException;

    public abstract void processConferenceCreated(JSONObject conferenceJSON) throws JSONException;

    public abstract void onConnectionError(Exception e);

    public abstract void onConnectionRestored();

    public abstract LoginConfiguration getLoginConfiguration();

    public abstract boolean isNotificationEnabled();

    public abstract boolean isNotificationAccepted();

    /**
     * Called by the service's network receiver on every connectivity broadcast: true while a
     * connection exists, false when it is lost.
     */
    public abstract void setButtonsEnable(boolean flag);

    public abstract boolean getConnectionOut();

    public abstract void setConnectionOut(boolean flag);

}
