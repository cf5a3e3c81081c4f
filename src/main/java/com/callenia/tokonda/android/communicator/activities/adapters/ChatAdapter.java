/*
 * Draws chat list rows with the chat name. Chats with unread messages get a background view whose
 * alpha pulses between 0 and 0.6 without end. On Honeycomb and later this uses an ObjectAnimator
 * kept in the background view's tag, so a recycled row can cancel it before being bound again.
 * Older versions use a view AlphaAnimation, which clearAnimation stops.
 */
package com.callenia.tokonda.android.communicator.activities.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.nineoldandroids.animation.ObjectAnimator;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.Chat;

import java.util.ArrayList;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<Chat> {
	private Context context;
	private ArrayList<Chat> values;

	/**
	 * Chat list item adapter
	 * @param context
	 * @param chats
	 */
	public ChatAdapter(Context context, List<Chat> chats) {
		super(context, R.layout.communicator_chat_list_item, chats);
		this.context = context;
		// The cast needs the list passed in to be an ArrayList, otherwise the constructor throws
		// ClassCastException.
		this.values = (ArrayList<Chat>) chats;
	}
	
	@Override
	@SuppressLint("NewApi")
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.communicator_chat_list_item, null);
		}
		// Fill the views in
		Chat chat = values.get(position);
		if (chat != null) {
			// Set chat name
			TextView chatName = (TextView) v.findViewById(R.id.chat_name);
			// Focus is allowed only while the name is set and selected, then removed. A focusable
			// child in a ListView row stops the row itself from receiving item clicks.
			chatName.setFocusable(true);
			chatName.setFocusableInTouchMode(true);
			chatName.setText(chat.getChatName());
			chatName.setSelected(true);
			chatName.setFocusable(false);
			chatName.setFocusableInTouchMode(false);
			// Highlight chats with unread messages
			View itemBg = v.findViewById(R.id.chat_item_bg);
			// A recycled row's animator is cancelled before the row is bound again
			if (itemBg.getTag() != null) {
				((ObjectAnimator) itemBg.getTag()).cancel();
			}
			if (!chat.getUnreadMsgs().isEmpty()) {
				// Animate alpha 
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// Alpha starts at 0, and ofFloat with one value animates from the current
					// value, so each cycle runs 0 to 0.6 in 1000 ms, then back in REVERSE mode,
					// repeating forever.
					itemBg.setAlpha(0.0f);
					ObjectAnimator anim = ObjectAnimator.ofFloat(itemBg, "alpha", 0.6f);
					anim.setInterpolator(new AccelerateDecelerateInterpolator());
					anim.setDuration(1000l);
					anim.setRepeatMode(ObjectAnimator.REVERSE);
					anim.setRepeatCount(ObjectAnimator.INFINITE);
					itemBg.setVisibility(View.VISIBLE);
					anim.start();
					// The tag lets the next bind of this recycled row cancel the running pulse.
					itemBg.setTag(anim);
				} else {
					itemBg.setVisibility(View.VISIBLE);
					// Before Honeycomb the tag is not set, and clearAnimation in the read branch
					// is what stops this animation.
					AlphaAnimation anim = new AlphaAnimation(0f, 0.6f);
					anim.setDuration(1000L);
					anim.setRepeatMode(Animation.REVERSE);
					anim.setRepeatCount(Animation.INFINITE);
					itemBg.startAnimation(anim);
				}
			} else {
				// Both kinds of pulse are stopped here: alpha is reset to 0 for the animator path,
				// and clearAnimation ends any view animation.
				itemBg.setVisibility(View.GONE);
				// Clear animation
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					itemBg.setAlpha(0.0f);
				itemBg.clearAnimation();
			}
		}
		// The Chat is stored on the row, even when it is null, so callers can read it back from
		// the view.
		v.setTag(chat);
		return v;
	}
}
