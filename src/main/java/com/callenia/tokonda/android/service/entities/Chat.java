/*
 * Chat holds the state of one conversation: the Contact, the buddy currently chatted with, a
 * MessageAdapter that displays messages, the incoming messages not yet read, visibility, a history
 * date, activity and item counters, and an EndHistListener that observers can watch. Messages go
 * in through addMessage, which feeds the adapter and, for messages not sent by the user, the
 * unread list as well.
 */
package com.callenia.tokonda.android.service.entities;

import android.content.Context;

import com.callenia.tokonda.android.communicator.activities.adapters.MessageAdapter;

import java.util.ArrayList;

public class Chat {

	String chatName;
	Buddy activeBuddy;
	Contact contact;
	MessageAdapter messageAdapter;
	ArrayList<Message> unreadMsgs;
	boolean visible;
	/**
	 * This is a boxed Long, set to 0L in the constructor so that the unboxing in getHistDate does
	 * not throw.
	 */
	Long histDate;
	int lastActivity;
	int itemCount;
	EndHistListener endHist;

	/**
	 * values becomes the adapter's data. The chat name, contact and active buddy stay null until
	 * their setters run.
	 */
	public Chat(Context context, ArrayList<Message> values) {

		histDate = 0L;
		lastActivity=0;
		itemCount=0;
		messageAdapter = new MessageAdapter(context, values);
		this.unreadMsgs = new ArrayList<Message>();
		endHist = new EndHistListener();
	}

	public String getChatName() {
		return chatName;
	}

	public void setChatName(String chatName) {
		this.chatName = chatName;
	}

	public Contact getContact() {
		return contact;
	}

	/**
	 * Setting the contact also replaces any buddy chosen earlier through setActiveBuddy with the
	 * contact's default chat buddy, which for a Conference is its dummy buddy. The contact must
	 * not be null.
	 */
	public void setContact(Contact contact) {
		this.contact = contact;
		activeBuddy = contact.getDefaultChatBuddy();
	}

	public Buddy getActiveBuddy() {
		return activeBuddy;
	}

	public void setActiveBuddy(Buddy activeBuddy) {
		this.activeBuddy = activeBuddy;
	}

	public MessageAdapter getMessageAdapter() {
		return messageAdapter;
	}

	public void setMessageAdapter(MessageAdapter messageAdapter) {
		this.messageAdapter = messageAdapter;
	}

	/**
	 * Self-sent messages only reach the adapter; others are also queued in unreadMsgs, and nothing
	 * in this class removes them.
	 */
	public void addMessage(Message msg) {
		if (!msg.isSelf()) {
			unreadMsgs.add(msg);
		}
		messageAdapter.add(msg);
	}

	public ArrayList<Message> getUnreadMsgs() {
		return unreadMsgs;
	}

	public void setUnreadMsgs(ArrayList<Message> unreadMsgs) {
		this.unreadMsgs = unreadMsgs;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setHistDate(long histDate) {
		this.histDate=histDate;
	}

	public long getHistDate() {
		return histDate;
	}

	public void setLastActivity(int lastActivity) {
		this.lastActivity=lastActivity;
	}

	public int getLastActivity() {
		return lastActivity;
	}

	public void setItemCount(int itemCount) {
		this.itemCount=itemCount;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setEndHist(EndHistListener endHist) {
		this.endHist = endHist;
	}

	public EndHistListener getEndHist() {
		return endHist;
	}

}
