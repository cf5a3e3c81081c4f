/*
 * Lists the operations a bound client can call on the Tokonda service. They cover starting,
 * stopping and looking up transmissions by app id, sending messages and account changes over the
 * current transmission, and controlling the connectivity receiver and the status notification. The
 * service's inner binder implements it.
 */
package com.callenia.tokonda.android.service;

import com.callenia.tokonda.android.plugins.TokondaServicePlugin;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.entities.Message;

import java.util.ArrayList;

public interface ITokondaService {
	ArrayList<TokondaTransmission> getAllTransmissions();

	TokondaTransmission getTransmission(String appId);

	/**
	 * In the shown implementation, the plugin's id becomes the app id of the new transmission.
	 */
	void startTransmission(String login, String password, TokondaServicePlugin plugin);

	void stopTransmission(String appId);

	void sendMessage(Message msg);

	void getHist(String cId, String day);

	void confirmMessages(Chat chat);

	String getAppId();

	void sendStatusChange(Account account);

	void sendImportAccount(Account account);

	void createDemo(String login, TokondaServicePlugin plugin);

	void sendConferenceMessage(Message msg);

	void confirmAccountImport();

	void createConference(Conference conference);

	boolean isLoggedIn();

	void registerConnectivityReceiver();

	void registerPlugin(TokondaServicePlugin plugin);

	void showStatusNotification(int drawableId, String contentTitle,
			String contentText, boolean sound, boolean vibrate, boolean light,
			boolean persistent);

	void cancelNotification();

	void setReceiverEnable();

	boolean getReceiverEnable();

}
