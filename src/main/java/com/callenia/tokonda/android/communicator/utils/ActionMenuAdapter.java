/*
 * Supplies the items of the main action-menu spinner. The closed spinner always shows the same
 * accounts icon, whatever item is selected. Each dropdown row shows its label and, when clicked,
 * runs an action chosen by its position: 0 adds an account, 1 creates a conference, 2 opens
 * preferences, 3 forgets and adds an account again, 4 finishes the activity. These positions match
 * the order in which MainActionProvider adds its labels, so reordering one requires reordering the
 * other.
 */
package com.callenia.tokonda.android.communicator.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.activities.AddAccountActivity;
import com.callenia.tokonda.android.communicator.activities.CreateConferenceActivity;
import com.callenia.tokonda.android.communicator.activities.MainActivity;
import com.callenia.tokonda.android.communicator.activities.PreferenceActivity;
import com.callenia.tokonda.android.plugins.CommunicatorPlugin;

import java.util.List;

public class ActionMenuAdapter
    extends ArrayAdapter<String> {
    
    private Context context;
    private static final String TAG = "ActionMenuAdapter";
    
    public ActionMenuAdapter(Context context, List<String> values) {
        super(context, R.layout.communicator_generic_list_item, values);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new ImageView is built on every call and convertView is ignored.
        ImageView im = new ImageView(context);
        im.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        im.setImageDrawable(context.getResources()
            .getDrawable(R.drawable.ic_tab_accounts));
        return im;
    }
    
    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        final LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final CommunicatorKernel kernel = CommunicatorKernel.getInstance(context);
        TextView filterName;
 
        if (convertView == null) {
            // The row is inflated against the parent without being attached, so it gets the
            // parent's layout params. Long labels are cut off with an ellipsis at the end.
            filterName = (TextView) li.inflate(com.actionbarsherlock.R.layout.sherlock_spinner_dropdown_item, parent, false);
            filterName.setEllipsize(TextUtils.TruncateAt.END);
        } else {
            filterName  = (TextView) convertView;
        }
 
        filterName.setText(getItem(position));
           
        // A recycled row gets a new listener that replaces the old one, so the captured position
        // always matches the text now shown.
        filterName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each branch that opens a child activity first flags the plugin's child
                    // activity as pending. The exit branch casts context to MainActivity, so this
                    // adapter must be created with that activity as context.
                    switch (position) {
                        //add account
                        case 0:
                            ((CommunicatorPlugin)kernel.getPlugin()).setChildActivityPending(true);
                            context.startActivity(new Intent(context, AddAccountActivity.class));
                            break;
                        //create conference
                        case 1:
                            ((CommunicatorPlugin)kernel.getPlugin()).setChildActivityPending(true);
                            context.startActivity(new Intent(context, CreateConferenceActivity.class));
                            break;
                        //prefs 
                        case 2:
                            ((CommunicatorPlugin)kernel.getPlugin()).setChildActivityPending(true);
                            context.startActivity(new Intent(context, PreferenceActivity.class));
                            break;
                        // Calls kernel.forget() first, then flags a child activity as pending and
                        // opens the add-account screen.
                        case 3: 
                            //forget me and add account again
                            kernel.forget();
                            ((CommunicatorPlugin)kernel.getPlugin()).setChildActivityPending(true);
                            context.startActivity(new Intent(context, AddAccountActivity.class));
                            break;
                        //exit
                        case 4: 
                            ((MainActivity)context).finish();
                            break;
                        // Positions past 4 do nothing.
                        default:
                            break;
                    }
                   
                    
                }
        
            });
        return filterName;
    }
}
