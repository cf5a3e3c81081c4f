/*
 * A screen for adding a messaging account: the user enters a login and password and picks a
 * protocol from a spinner filled from the kernel's protocol list. The submit menu item handles
 * TOKONDA by storing the credentials once in the "communicator" preferences and starting
 * transmission outside demo mode. Any other protocol except COMMON, with a non-empty login and
 * password, is either sent to the logged-in service or saved locally as a demo account, which also
 * switches on demo mode. The isReturning flag decides whether pausing posts the plugin's
 * persistent notification.
 */
package com.callenia.tokonda.android.communicator.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.communicator.activities.adapters.ProtocolAdapter;
import com.callenia.tokonda.android.communicator.utils.ASpinner;
import com.callenia.tokonda.android.communicator.utils.Converters;
import com.callenia.tokonda.android.communicator.utils.TokondaDatabase;
import com.callenia.tokonda.android.plugins.CommunicatorPlugin;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.AccountCredentials;
import com.callenia.tokonda.android.service.entities.Protocol;
import com.callenia.tokonda.android.service.entities.ProtocolDetails;
import com.callenia.tokonda.android.service.entities.ProtocolDetailsItem;

import java.util.ArrayList;

public class AddAccountActivity extends SherlockFragmentActivity {

    private static final String TAG = "AddAccountActivity";
    EditText loginInput;
    EditText passInput;
    ASpinner protocolSelect;
    ArrayList<EditText> additionalInfo;
    LinearLayout container;
    /**
     * Set before every finish and on back, so leaving through this screen's own exits skips the
     * notification posted in onPause.
     */
    boolean isReturning = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communicator_add_account);
        mapViews();

        additionalInfo = new ArrayList<EditText>();

        CommunicatorKernel kernel = CommunicatorKernel.getInstance(this);
        protocolSelect.setAdapter(new ProtocolAdapter(this, kernel.getProtocolList()));
        protocolSelect.setOnItemSelectedListener(protocolSelectionListener);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When the screen is opened with initialRun, no pause of it ever posts the persistent
        // notification.
        if (getIntent().getBooleanExtra("initialRun", false)) {
            isReturning = true;
        }
    }

    @Override
    public void onBackPressed() {
        isReturning = true;
        super.onBackPressed();
    }

    @Override
    protected void onPause() {

        // Only pauses that were not preceded by one of the exits setting isReturning post the
        // notification.
        if (!isReturning) {
            ((CommunicatorPlugin) CommunicatorKernel.getInstance(this).getPlugin()).setPersistentNotification();
        }

        super.onPause();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_add_account, menu);
        return true;
    }

    /**
     * Every path finishes the activity and returns false. RESULT_OK is set on the TOKONDA path and
     * the logged-in path, RESULT_CANCELED on home, and other paths set no explicit result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String login;
        String pass;
        CommunicatorKernel kernel;
        Protocol p;
        AccountCredentials ac;
        Account nAccount;
        SharedPreferences storage;
        SharedPreferences.Editor editor;

        switch (item.getItemId()) {
            case R.id.add_account_menu_submit:


                // The login is trimmed, so a login of only spaces becomes empty and is rejected
                // below. The password is kept exactly as typed.
                login = loginInput.getText().toString().trim();
                pass = passInput.getText().toString();
                p = (Protocol) protocolSelect.getSelectedItem();

                storage = getSharedPreferences("communicator", MODE_PRIVATE);


                kernel = CommunicatorKernel.getInstance(this);

                // Only TOKONDA has a case here; every other protocol falls through to the generic
                // path below.
                switch (p) {
                    case TOKONDA:
                        // Credentials are stored and transmission is started only the first time.
                        // Later TOKONDA submits just close the screen and leave the stored login
                        // unchanged.
                        if (!storage.getBoolean("loginDataSaved", false)) {
                            editor = storage.edit();
                            editor.putString("login", login);
                            editor.putString("password", pass);
                            editor.putBoolean("loginDataSaved", true);
                            editor.commit();

                            kernel.setDemoMode(false);
                            kernel.getService().startTransmission(login, pass, kernel.getPlugin());
                        }

                        setResult(RESULT_OK);
                        isReturning = true;
                        finish();
                        return false;
                }

                // If either field is empty or COMMON is selected, nothing is saved and the screen
                // simply closes.
                if (!("".equals(pass)) && !("".equals(login)) && !Protocol.COMMON.equals(p)) {

                    ac = new AccountCredentials();
                    ac.setLogin(login);
                    ac.setPass(pass);
                    ac.setProtocol(p);

                    // Jabber gets a fixed port 5222, and the form never shows a port field.
                    if (p == Protocol.JABBER)
                        ac.setAddInfo("port=5222");
                    else
                        ac.setAddInfo("");

                    // The resulting Account's key is used below to look for existing credentials.
                    nAccount = Converters.inflateAccountCredentials(ac, getApplicationContext());

                    // When logged in, the account is sent to the service, and in demo mode it is
                    // also kept locally.
                    if (kernel.getService().isLoggedIn()) {
                        kernel.sendImportAccount(nAccount);

                        if (kernel.isDemoMode())
                            kernel.saveDemoAccount(nAccount);

                        setResult(RESULT_OK);

                    } else {

                        // When not logged in, the account is saved locally only if no stored
                        // credentials have its key, which avoids duplicates.
                        TokondaDatabase db = new TokondaDatabase(this);
                        db.open();
                        AccountCredentials acc = db.getAccountCredentialsByKey(nAccount.getKey());
                        db.close();

                        if (acc == null) {
                            kernel.saveDemoAccount(nAccount);
                        }

                        // A demo is created only when demo mode is entered, so adding further
                        // accounts does not create another demo.
                        if (!kernel.isDemoMode()) {
                            kernel.setDemoMode(true);
                            kernel.getService().createDemo(kernel.getDeviceName(), kernel.getPlugin());
                        }
                    }

                }

                isReturning = true;
                finish();
                return false;
            // Home falls through to the shared finish below. Unknown item IDs also land there,
            // with no result set.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
        }

        isReturning = true;
        finish();
        return false;
    }

    private void mapViews() {
        loginInput = (EditText) findViewById(R.id.communicator_add_account_login);
        passInput = (EditText) findViewById(R.id.communicator_add_account_pass);
        protocolSelect = (ASpinner) findViewById(R.id.communicator_add_account_protocol_select);
        container = (LinearLayout) findViewById(R.id.communicator_add_account_container);
    }

    /**
     * On each selection change, rebuilds the extra input fields: one hinted EditText for each
     * required field of the chosen protocol, except "port".
     */
    IcsAdapterView.OnItemSelectedListener protocolSelectionListener = new IcsAdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(IcsAdapterView<?> adapterView, View view, int pos, long l) {
            container.removeAllViews();
            additionalInfo = new ArrayList<EditText>();
            EditText ev;
            ProtocolDetailsItem pdi;

            Protocol p = (Protocol) adapterView.getAdapter().getItem(pos);

            ProtocolDetails pd;

            pd = CommunicatorKernel.getInstance(getApplicationContext()).getProtocolDetails(p);

            // The field order follows the iteration order of the required-fields map's values.
            for (int i = 0; i < pd.getReqFields().values().size(); i++) {
                pdi = (ProtocolDetailsItem) pd.getReqFields().values().toArray()[i];

                ev = new EditText(getApplicationContext());

                if (!"port".equals(pdi.getName())) {
                    ev.setHint(pdi.getName());
                    additionalInfo.add(ev);
                    container.addView(ev);
                }
            }

        }

        @Override
        public void onNothingSelected(IcsAdapterView<?> adapterView) {

        }
    };
}
