/*
 * Action-bar provider that inflates the main menu view, fills its ASpinner with five localized
 * labels through ActionMenuAdapter, and keeps the spinner so closeSpinner can dismiss it later.
 * closeSpinner works only after onCreateActionView has run, because spinner is null until then.
 */
package com.callenia.tokonda.android.communicator.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.callenia.tokinfodroid.R;

import java.util.ArrayList;

public class MainActionProvider
    extends ActionProvider {
    
    private Context context;
    private ASpinner spinner;
    
    public MainActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * The view is inflated without a parent because the returned view is attached by the action
     * bar, and the annotation silences lint's warning about that.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateActionView() {

        final Resources res = context.getResources();
        final LayoutInflater li = LayoutInflater.from(context);
        final View view = li.inflate(R.layout.main_action_provider, null);
        
        spinner = (ASpinner) view.findViewById(R.id.action_bar_spinner);
        
        ArrayList<String> vals = new ArrayList<String>();
        
        // The order of these labels gives the positions that ActionMenuAdapter's click handler
        // switches on.
        vals.add(res.getString(R.string.addAccount));
        vals.add(res.getString(R.string.create_conference));
        vals.add(res.getString(R.string.prefs));
        vals.add(res.getString(R.string.forgetMe));
        vals.add(res.getString(R.string.exitDialog_title));
        
        ActionMenuAdapter adapter = new ActionMenuAdapter(context, vals);
        spinner.setAdapter(adapter);
        
        return view;
    }
    
    public void closeSpinner() {
        spinner.close();
    }
}
