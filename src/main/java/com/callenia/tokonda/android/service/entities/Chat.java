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
	Long histdata;
	int lastactivity;
	int itemcount;
	EndHistListener endhist;

	public Chat(Context context, ArrayList<Message> values) {

		histdata = 0L;
		lastactivity=0;
		itemcount=0;
		messageAdapter = new MessageAdapter(context, values);
		this.unreadMsgs = new ArrayList<Message>();
		endhist = new EndHistListener();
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

	public void sethistdata(long d) {
		this.histdata=d;
	}

	public long gethistdata() {
		return histdata;
	}

	public void setLastactivity(int d) {
		this.lastactivity=d;
	}

	public int getLastactivity() {
		return lastactivity;
	}

	public void setItemcount(int d) {
		this.itemcount=d;
	}

	public int getItemcount() {
		return itemcount;
	}

	public void setendhist(EndHistListener d) {
		endhist = d;
	}

	public EndHistListener getendhist() {
		return endhist;
	}

}
