/*
 * Drives the communicator app through whole user flows, using the host, server and kernel of the
 * test base class. Each test launches the app and uses settle to wait until adapters or the front
 * screen reach an expected state. It then acts on views as a user would and checks adapters, the
 * "communicator" preferences, the server's record of account states, toasts, dialogs and
 * notifications. Private helpers wrap the repeated steps: logging Alice in, filling the
 * add-account form, picking an action-menu entry and finding a shown dialog by tag. Most tests
 * start from loggedInAsAlice and rely on its counts of four contacts and two accounts.
 */
package com.callenia.tokonda.android.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.communicator.activities.AddAccountActivity;
import com.callenia.tokonda.android.communicator.activities.CreateConferenceActivity;
import com.callenia.tokonda.android.communicator.activities.LoginActivity;
import com.callenia.tokonda.android.communicator.activities.MainActivity;
import com.callenia.tokonda.android.communicator.activities.PreferenceActivity;
import com.callenia.tokonda.android.communicator.utils.ASpinner;
import com.callenia.tokonda.android.communicator.utils.TokondaDatabase;
import com.callenia.tokonda.android.service.entities.AccountCredentials;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommunicatorTest extends AppTestBase {

    /**
     * Protocol spinner position that addAccount selects for the numeric "1001" login; the plain
     * "alice" login uses position 0 instead.
     */
    private static final int GG = 1;

    /** A flag of the "communicator" preferences the app keeps. */
    private boolean flag(String key) {
        // The default is false, so a key the app never wrote reads as false and passes the
        // assertFalse checks below.
        return host.app.getSharedPreferences("communicator", Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * Stores the login before launching, so the app starts from saved credentials instead of the
     * add-account screen that firstStartLogsInThroughTheAddAccountScreen goes through.
     */
    private Activity loggedInAsAlice() {
        saveLogin("alice", "alice-pass");
        Activity main = host.launch();
        // Returns only once both lists are filled, so every caller starts from four contacts and
        // two accounts.
        settle(() -> kernel().getContactAdapter().getCount() == 4 && kernel().getAccountAdapter().getCount() == 2);
        return main;
    }

    /**
     * Resource id the row's ImageView drawable was created from, read through its Robolectric
     * shadow so it can be compared with R.drawable constants.
     */
    private int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds a fresh row with no view to reuse and no parent, so it shows the adapter's current
     * item at that position whatever the ListView has laid out.
     */
    private View row(Adapter adapter, int position) {
        return adapter.getView(position, null, null);
    }

    /**
     * Precondition: the front screen must be AddAccountActivity, or the cast below throws
     * ClassCastException.
     */
    private void addAccount(int protocol, String login, String password) {
        host.settle(100, null); // the screen's menu is made on its first frames
        AddAccountActivity screen = (AddAccountActivity) host.front();
        ((ASpinner) screen.findViewById(R.id.communicator_add_account_protocol_select)).setSelection(protocol);
        ((EditText) screen.findViewById(R.id.communicator_add_account_login)).setText(login);
        ((EditText) screen.findViewById(R.id.communicator_add_account_pass)).setText(password);
        // Submits through the options menu item, which is why the first-frames wait above has to
        // come before it.
        shadowOf(screen).clickMenuItem(R.id.add_account_menu_submit);
    }

    /** Opens the main screen's action menu (the action provider's drop-down) and taps an entry. */
    private void menu(Activity main, int entry) {
        // The spinner sits in the action bar, so it is looked up from the window's decor view.
        ASpinner spinner = (ASpinner) main.getWindow().getDecorView().findViewById(R.id.action_bar_spinner);
        spinner.performClick();
        // Fails here, before any tap, if the drop-down did not open.
        assertTrue(dropDownShown());
        // The entry is a position in the spinner's adapter: the tests use 0 for add account, 1 for
        // create conference, 2 for preferences, 3 for forgetting the login and 4 for exit. The row
        // is built and clicked directly instead of being found in the popup.
        spinner.getAdapter().getDropDownView(entry, null, spinner).performClick();
        host.settle(200, null);
    }

    /**
     * Reads the last popup the app opened, so it reflects the action menu's drop-down once menu
     * has opened it.
     */
    private boolean dropDownShown() {
        return shadowOf(host.app).getLatestPopupWindow().isShowing();
    }

    /**
     * The front screen must be a SherlockFragmentActivity, and a fragment with the tag must exist
     * after the 200 ms wait, or getView is called on null and throws NullPointerException.
     */
    private View dialog(String tag) {
        host.settle(200, null);
        return ((DialogFragment) ((SherlockFragmentActivity) host.front()).getSupportFragmentManager()
                .findFragmentByTag(tag)).getView();
    }

    @Test
    public void savedLoginShowsSortedContactsAndAccounts() {
        loggedInAsAlice();
        assertEquals(23, host.app.getApplicationInfo().targetSdkVersion); // what the given code meets on a device
        // Dave Dunn comes last although his name sorts before Erin Ellis, and his is the only
        // offline icon, so the order depends on state as well as on name.
        String[] names = {"Bob Baker", "Carol Cooper", "Erin Ellis", "Dave Dunn"};
        // Parallel to names: icons[i] is the expected state icon of names[i].
        int[] icons = {R.drawable.ic_status_common_online, R.drawable.ic_status_tokonda_busy,
                R.drawable.ic_status_tokonda_online, R.drawable.ic_status_tokonda_offline};
        for (int i = 0; i < names.length; i++) {
            View row = row(kernel().getContactAdapter(), i);
            assertEquals(names[i], text(row, R.id.contact_list_item_displayName));
            assertEquals(icons[i], icon(row, R.id.contact_list_item_state_icon));
        }
        View account = row(kernel().getAccountAdapter(), 0);
        assertEquals("Alice Archer", text(account, R.id.account_list_item_name));
        assertEquals(R.drawable.ic_status_tokonda_online, icon(account, R.id.account_list_item_protocol_icon));
    }

    /**
     * With no saved login the app opens the add-account form. Submitting alice at position 0 logs
     * in, brings MainActivity back to the front and sets loginDataSaved.
     */
    @Test
    public void firstStartLogsInThroughTheAddAccountScreen() {
        host.launch();
        settle(() -> host.front() instanceof AddAccountActivity);
        addAccount(0, "alice", "alice-pass");
        settle(() -> kernel().getContactAdapter().getCount() == 4);
        assertTrue(host.front() instanceof MainActivity);
        assertTrue(flag("loginDataSaved"));
    }

    @Test
    public void importsAnAccountWhileLoggedIn() {
        Activity main = loggedInAsAlice();
        menu(main, 0);
        // A wrong password ends in the failure toast, and the next lines then open a new form for
        // the second attempt.
        addAccount(GG, "1001", "wrong");
        settle(() -> toastShown("The account could not be added: wrong login or password"));
        menu(main, 0);
        addAccount(GG, "1001", "gg-1001");
        settle(() -> toastShown("The account was added"));
        // The accepted account adds two contacts to Alice's four, and its account becomes the
        // third row, at position 2.
        settle(() -> kernel().getContactAdapter().getCount() == 6);
        assertEquals(3, kernel().getAccountAdapter().getCount());
        assertEquals("Gadu One", kernel().getAccountAdapter().getItem(2).getAccountName());
    }

    @Test
    public void demoAccountKeepsCredentialsEncryptedAndImportsThem() throws Exception {
        host.launch();
        settle(() -> host.front() instanceof AddAccountActivity);
        // Only the numeric account is added on a first start, which puts the app in demo mode with
        // that account's two contacts.
        addAccount(GG, "1001", "gg-1001");
        settle(() -> kernel().getContactAdapter().getCount() == 2);
        assertTrue(kernel().isDemoMode());
        assertTrue(host.front() instanceof MainActivity);

        // Opened by path, outside TokondaDatabase, to read the stored bytes; flags 0 is
        // SQLiteDatabase.OPEN_READWRITE.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("tokonda.db").getPath(), null, 0);
        Cursor c = db.rawQuery("SELECT login, password FROM accounts", null);
        assertTrue(c.moveToFirst());
        // The stored blobs differ from the UTF-8 bytes of the typed login and password, while
        // getAccountsCredentials below returns the plain values.
        assertNotEquals("1001", new String(c.getBlob(0), "UTF-8"));
        assertNotEquals("gg-1001", new String(c.getBlob(1), "UTF-8"));
        c.close();
        db.close();
        TokondaDatabase tdb = new TokondaDatabase(host.app);
        tdb.open();
        Map<String, AccountCredentials> saved = tdb.getAccountsCredentials();
        tdb.close();
        // Takes the first entry of the map the database returned.
        AccountCredentials ac = saved.values().iterator().next();
        assertEquals("1001", ac.getLogin());
        assertEquals("gg-1001", ac.getPass());

        // the next start has nothing but the saved account (and a row that does not decrypt): a demo account again
        db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("tokonda.db").getPath(), null, 0);
        db.execSQL("INSERT INTO accounts (a_key, login, password, protocol, info) VALUES (?, ?, ?, ?, ?)",
                new Object[] {"1002gg", new byte[16], new byte[16], "gg", ""});
        db.close();
        host.shutdown();
        assertEquals(0, observers(kernel().getContactAdapter())); // the ended screens keep no hold on the contacts
        host = new host.AndroidHost();
        host.launch();
        // The extra row brings no further contacts on the second start: the count is still the
        // demo account's two.
        settle(() -> kernel().getContactAdapter().getCount() == 2);
        assertTrue(kernel().isDemoMode());
    }

    @Test
    public void loginErrorDialogOpensTheAccountForm() {
        loggedInAsAlice();
        kernel().showLoginErrorDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.login_error_message), shadowOf(dialog).getMessage().toString());
        // The neutral button is the one that leads to the add-account form.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle(() -> host.front() instanceof AddAccountActivity);
    }

    @Test
    public void changesTheStateOfOneAccountOrOfAll() {
        Activity main = loggedInAsAlice();
        ListView accounts = (ListView) main.findViewById(R.id.main_account_list);
        // Tapping Alice's first account row opens the dialog tagged "changeState".
        accounts.performItemClick(null, 0, 0);
        View d = dialog("changeState");
        assertEquals("Tokonda: alice", text(d, R.id.change_state_account_login));
        ((Spinner) d.findViewById(R.id.account_list_item_status_select)).setSelection(1);
        ((EditText) d.findViewById(R.id.account_list_item_desc_input)).setText("Lunch");
        d.findViewById(R.id.change_state_save_button).performClick();
        settle(() -> "BUSY".equals(server.stateOf("tokonda", "alice")));
        View row = row(kernel().getAccountAdapter(), 0);
        assertEquals(R.drawable.ic_status_tokonda_busy, icon(row, R.id.account_list_item_protocol_icon));
        assertEquals("Lunch", text(row, R.id.account_list_item_desc));

        accounts.performItemClick(null, 0, 0);
        d = dialog("changeState");
        ((Spinner) d.findViewById(R.id.account_list_item_status_select)).setSelection(2);
        ((CheckBox) d.findViewById(R.id.change_state_checkbox)).setChecked(true);
        d.findViewById(R.id.change_state_save_button).performClick();
        // Checked without settle, so the toast is already shown when the save click returns.
        assertTrue(toastShown("Account Alice A. (Jabber) does not support the state Invisible and was left unchanged"));
        settle(() -> "INVISIBLE".equals(server.stateOf("tokonda", "alice")));
        assertEquals("ONLINE", server.stateOf("jabber", "alice@jabber.test"));
    }

    @Test
    public void menuOpensItsScreensAndExits() {
        Activity main = loggedInAsAlice();
        Class<?>[] screens = {AddAccountActivity.class, CreateConferenceActivity.class, PreferenceActivity.class};
        for (int entry = 0; entry < screens.length; entry++) {
            menu(main, entry);
            assertEquals(screens[entry], host.front().getClass());
            // Entry 2 is the preference screen. Tapping its first item turns on workInBackground,
            // which the flag helper otherwise reads as false.
            if (entry == 2) {
                ((PreferenceActivity) host.front()).getListView().performItemClick(null, 0, 0);
                assertTrue(flag("workInBackground"));
            }
            host.front().onBackPressed();
            settle(() -> host.front() == main);
            // The drop-down must be closed after returning, or the next menu call's check that it
            // opened would say nothing.
            assertFalse(dropDownShown());
        }
        // Entry 4 finishes the main screen instead of opening another one.
        menu(main, 4);
        assertTrue(main.isFinishing());
    }

    @Test
    public void forgetMeWipesEverythingAndAsksForAnAccount() {
        Activity main = loggedInAsAlice();
        // Entry 3 logs out, clears the saved-login flag and both lists, and returns to the
        // add-account form.
        menu(main, 3);
        settle(() -> host.front() instanceof AddAccountActivity && kernel().getContactAdapter().getCount() == 0);
        assertFalse(flag("loginDataSaved"));
        assertFalse(kernel().getService().isLoggedIn());
        assertEquals(0, kernel().getAccountAdapter().getCount());
    }

    @Test
    public void backRunsInBackgroundAndRemembersTheChoice() {
        Activity main = loggedInAsAlice();
        main.onBackPressed();
        View d = dialog("exit");
        ((CheckBox) d.findViewById(R.id.exit_dialog_checkbox)).setChecked(true);
        // Ticking the checkbox before the background button stores the choice, so the next back
        // press skips the dialog.
        d.findViewById(R.id.exit_dialog_background).performClick();
        assertTrue(flag("workInBackground"));
        assertTrue(flag("rememberExitChoice"));
        main.onBackPressed();
        // The same 200 ms that dialog waits, so the null below means no dialog was shown rather
        // than one still on its way.
        host.settle(200, null);
        assertNull(((MainActivity) main).getSupportFragmentManager().findFragmentByTag("exit"));
        assertFalse(main.isFinishing());
    }

    @Test
    public void backShutsDown() {
        Activity main = loggedInAsAlice();
        main.onBackPressed();
        // The shutdown button leaves workInBackground false and finishes the main screen.
        dialog("exit").findViewById(R.id.exit_dialog_shutdown).performClick();
        assertFalse(flag("workInBackground"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void loginScreenSavesOrCancels() {
        // LoginActivity is built on its own with Robolectric, outside the host, and its result is
        // read from its shadow.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.comm_login_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login.get()).getResultCode());
        assertFalse(flag("loginDataSaved"));

        login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.communicator_login_edit)).setText("bob");
        ((EditText) login.get().findViewById(R.id.communicator_password_edit)).setText("bob-pass");
        login.get().findViewById(R.id.comm_login_save).performClick();
        Intent result = shadowOf(login.get()).getResultIntent();
        // A saved login comes back in the result intent under the extras "login" and "pass".
        assertEquals("bob", result.getStringExtra("login"));
        assertEquals("bob-pass", result.getStringExtra("pass"));
        assertTrue(flag("loginDataSaved"));
    }

    @Test
    public void notifiesWhileTheAppIsNotInFront() {
        Activity main = loggedInAsAlice();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Moving between the app's own screens, from Preferences and back to main, posts no
        // notification.
        menu(main, 2); // Preferences, then back: still in the app
        host.front().onBackPressed();
        settle(() -> host.front() == main);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        host.home();
        // Leaving the app posts ongoing notification 10. A new message later updates the same id
        // to "New message", and returning to the app removes every notification.
        Notification persistent = shadowOf(nm).getNotification(10);
        assertTrue((persistent.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        server.sendMessage("tokonda", "bob", "alice", "are you there?");
        settle(() -> "New message".equals(shadowOf(shadowOf(nm).getNotification(10)).getContentText()));
        host.returnToApp();
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // The second round leaves the app from the Preferences screen instead of the main one, and
        // notification 10 is posted the same way.
        menu(main, 2); // Preferences, then home
        host.home();
        assertTrue((shadowOf(nm).getNotification(10).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        server.sendMessage("tokonda", "bob", "alice", "still there?");
        settle(() -> "New message".equals(shadowOf(shadowOf(nm).getNotification(10)).getContentText()));
    }
}
