/*
 * Draws chat messages as rows showing sender, text and timestamp. The sender label depends on the
 * message. Own messages get the "me" string. Messages of type "cfrLeave" get a system label, a
 * dark background and a leave notice built from two localized fragments. All others show the
 * buddy's parent contact name. The timestamp shows only the time for messages from today and the
 * full date and time for older ones.
 */
package com.callenia.tokonda.android.communicator.activities.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {
    private ArrayList<Message> values;
    private Context context;
    
    public MessageAdapter(Context context, List<Message> values) {
        super(context, R.layout.communicator_message_list_item, values);
        this.context = context;
        // The list is cast to ArrayList, so the caller must pass an ArrayList.
        this.values = (ArrayList<Message>) values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = li.inflate(R.layout.communicator_message_list_item, null);
        }
    
        final Message m = values.get(position);
        
        if (m != null) {
            TextView displayName = (TextView) v.findViewById(R.id.chat_message_display_name);
            TextView messageContent = (TextView) v.findViewById(R.id.chat_message_content);
            TextView date = (TextView) v.findViewById(R.id.chat_message_date);
            
            messageContent.setText(m.getContent());
            
            // getDate() is taken as epoch milliseconds, as Date(long) expects.
            final Date msgDate = new Date(m.getDate());
            final Date now = new Date();
            
            // Today's year, month and day of month, read through the default Calendar in the
            // device's time zone, are compared with those of the message. For example, a message
            // sent today at 09:15 shows "09:15", while one from any earlier day shows in
            // yyyy-MM-dd HH:mm form.
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
          
            final int year = cal.get(Calendar.YEAR);
            final int month = cal.get(Calendar.MONTH);
            final int day = cal.get(Calendar.DATE);
            
            cal = Calendar.getInstance();
            cal.setTime(msgDate);
            
            final int msgYear = cal.get(Calendar.YEAR);
            final int msgMonth = cal.get(Calendar.MONTH);
            final int msgDay = cal.get(Calendar.DATE);
           
            SimpleDateFormat df; 
            if (year == msgYear && month == msgMonth && day == msgDay) {
                df = new SimpleDateFormat("HH:mm");
            } else {
                df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            }
            
            date.setText(df.format(msgDate));
            
            // The background is reset first because rows are recycled. Without it, a row that last
            // showed a leave notice would keep its dark color.
            v.setBackgroundColor(Color.TRANSPARENT);
            if (m.isSelf()) {
                displayName.setText(context.getResources().getString(R.string.me));
            } else if ("cfrLeave".equals(m.getType())) {
                final Resources res = context.getResources();
                v.setBackgroundColor(Color.parseColor("#494849"));
                displayName.setText(res.getString(R.string.systemMessage));
                // For leave notices the content text is replaced: first fragment, a space, the
                // contact's name, a space, then the second fragment.
                final StringBuilder sb = new StringBuilder(res.getString(R.string.cfrLeave_1));
                sb.append(" ").append(m.getBuddy().getParentContact().getDisplayName()).append(" "); 
                sb.append(res.getString(R.string.cfrLeave_2));
                messageContent.setText(sb.toString());
            } else {
                displayName.setText(m.getBuddy().getParentContact().getDisplayName());
            }
            
        }
        
        // The tag is set even when the message is null.
        v.setTag(m);
        
        return v;
    }
    
    @Override
    public int getCount() {
        return values.size();
    }
    
   
}
