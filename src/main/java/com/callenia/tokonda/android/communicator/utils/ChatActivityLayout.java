/*
 * Chat screen root that inflates the chat layout into itself. On every measure pass it hides the
 * avatar, description, name and protocol selector whenever the offered height is below the tallest
 * height the layout has had, and shows them again once that height is offered.
 */
package com.callenia.tokonda.android.communicator.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.callenia.tokinfodroid.R;

public class ChatActivityLayout
    extends LinearLayout {

    
    public static final String TAG = "ChatActivityLayout";
    private int largestHeight;
    
    
    public ChatActivityLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.communicator_chat, this);
    }
    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
        // largestHeight only ever grows and comes from getHeight(), the last laid-out height. It
        // is zero before the first layout, so the header stays visible then. For example, after a
        // layout at 1200 px, an offered 700 px hides the header, and 1200 px shows it again.
        largestHeight = Math.max(largestHeight, getHeight());
        // Hide the contact header while the layout is shrunk (e.g. by the soft keyboard)
        if (largestHeight > proposedHeight) {
            findViewById(R.id.chat_avatar).setVisibility(GONE);
            findViewById(R.id.chat_contact_desc).setVisibility(GONE);
            findViewById(R.id.chat_contact_name).setVisibility(GONE);
            findViewById(R.id.chat_protocol_select).setVisibility(GONE);
        } else {
            findViewById(R.id.chat_avatar).setVisibility(VISIBLE);
            findViewById(R.id.chat_contact_desc).setVisibility(VISIBLE);
            findViewById(R.id.chat_contact_name).setVisibility(VISIBLE);
            findViewById(R.id.chat_protocol_select).setVisibility(VISIBLE);
            
        }
        
        // Visibility is changed before super.onMeasure, so this same pass already measures without
        // the hidden views.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
