/*
 * A dialog for choosing a new status, with an optional description, for one account or for all
 * accounts. newInstance stores only the account key; onCreateView resolves the account through the
 * kernel and fills the spinner from the account's "states" entry, preselecting the current state.
 * The description input appears only when the account reports "descriptionSupport". On save, the
 * chosen Status gets the description and is sent through the kernel before the dialog is
 * dismissed.
 */
package com.callenia.tokonda.android.communicator.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.activities.adapters.AccountStateAdapter;
import com.callenia.tokonda.android.communicator.utils.Converters;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.State;
import com.callenia.tokonda.android.service.entities.Status;

import java.util.Arrays;

public class ChangeStateDialog extends SherlockDialogFragment {

    CheckBox cb;
    /**
     * Assigned only when descriptions are supported; otherwise it stays null and save sends an
     * empty description.
     */
    EditText descInput;
    Spinner stateSelect;
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Status s = (Status) stateSelect.getSelectedItem();

            String desc = "";
            if (descInput != null){
                desc = descInput.getText().toString();
            }

            // The description is set on the selected Status object itself before it is sent.
            s.setDesc(desc);

            // When the checkbox is ticked, the status goes to every account through
            // changeAllAccountsState; otherwise it goes only to this dialog's account.
            if (cb.isChecked()) {
                CommunicatorKernel.getInstance(getSherlockActivity()).changeAllAccountsState(s);
            } else {

                CommunicatorKernel.getInstance(getSherlockActivity()).sendStatusChange(account, s);
            }

            dismiss();
        }

    };
    /**
     * Resolved in onCreateView from the key argument; the listeners read it only when clicked, so
     * it is set by then.
     */
    Account account;
    private View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();

        }
    };

    /**
     * Only the key goes into the arguments, so a recreated fragment can fetch the account from the
     * kernel again.
     */
    public static ChangeStateDialog newInstance(Account a) {
        ChangeStateDialog f = new ChangeStateDialog();

        // Supply the account key as an argument.
        Bundle args = new Bundle();
        args.putString("accKey", a.getKey());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.communicator_change_state_dialog, container, false);

        String accountKey;
        int curStatePos;

        accountKey = getArguments().getString("accKey");

        Account acc = CommunicatorKernel.getInstance(getSherlockActivity()).getAccountByKey(accountKey);

        account = acc;

        TextView accountLoginTV = (TextView) v.findViewById(R.id.change_state_account_login);
        String protocolString = getResources().getString(Converters.resourceFromProtocol(acc.getProtocol()));
        accountLoginTV.setText(protocolString + ": " + acc.getAccountLogin());
        accountLoginTV.setSelected(true);

        String desc = acc.getDescription();

        State curState = acc.getState();
        // Both entries must be present: descSupported is unboxed in the if below, and states is
        // iterated.
        Boolean descSupported = (Boolean) acc.getAdditionalInfo().get("descriptionSupport");
        Status[] states = ((Status[]) acc.getAdditionalInfo().get("states"));

        curStatePos = 0;

        // Picks the first status whose state equals the current one, and position 0 if none match.
        // For example, with states [online, away, offline] and a current state of away, position 1
        // is preselected.
        for (int i = 0; i < states.length; i++) {
            if (states[i].getState().equals(curState)) {
                curStatePos = i;
                break;
            }

        }


        getDialog().setTitle(R.string.changeStatusTitle);

        cb = ((CheckBox) v.findViewById(R.id.change_state_checkbox));
        stateSelect = ((Spinner) v.findViewById(R.id.account_list_item_status_select));
        stateSelect.setAdapter(new AccountStateAdapter(getSherlockActivity(), Arrays.asList(states)));
        stateSelect.setSelection(curStatePos);
        if (descSupported) {
            descInput = (EditText) v.findViewById(R.id.account_list_item_desc_input);
            descInput.setText(desc);

            descInput.setVisibility(View.VISIBLE);
        }

        Button saveButton = (Button) v.findViewById(R.id.change_state_save_button);
        saveButton.setOnClickListener(saveListener);

        Button cancelButton = (Button) v.findViewById(R.id.change_state_cancel_button);
        cancelButton.setOnClickListener(cancelListener);

        return v;
    }
}
