package com.callenia.tokonda.android.tokinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.AppTestBase;
import com.callenia.tokonda.android.service.TokondaTransmission;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.TokondaStandIn;

public class WidgetTest extends AppTestBase {

    @Test
    public void addingWidgetOpensConfigurationThatNeedsLoginAndSetsAlarm() {
        // addWidget returns the new id and has already started the configure activity, so front()
        // is the configuration screen.
        int id = host.addWidget();
        Activity conf = host.front();
        type(R.id.loginEditView, "alice");
        conf.findViewById(R.id.vibratorCB).performClick();
        conf.findViewById(R.id.saveButton).performClick();
        // Only the login is typed, so saving is refused: the activity stays in front and no alarm
        // is set yet.
        settle(() -> toastShown("Provide login information"));
        assertSame(conf, host.front());
        assertTrue(alarms().isEmpty());

        type(R.id.passwordEditView, "alice-pass");
        conf.findViewById(R.id.saveButton).performClick();
        // front() is null once the configure activity has finished and settle has removed it from
        // the host's stack.
        settle(() -> host.front() == null);
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        assertEquals(id, shadowOf(conf).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        SharedPreferences sp = host.app.getSharedPreferences("tokinfodroid_widget_" + id, 0);
        // The four stored values are joined so that one assert compares them all; each default
        // differs from the expected value, so a missing key fails the test.
        assertEquals("alice/alice-pass/true/true", sp.getString("login", "") + "/" + sp.getString("password", "")
                + "/" + sp.getBoolean("vibrator", false) + "/" + sp.getBoolean("widgetConfigured", false));
        ScheduledAlarm alarm = alarms().get(0);
        // The alarm repeats every 30000 ms.
        assertEquals(30000, alarm.interval);
        // getSavedIntent reads the intent wrapped in the alarm's PendingIntent; host.fireAlarms
        // hands that same intent to the service.
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("UPDATE", update.getAction());
        assertEquals(id, update.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void alarmLogsWidgetInAndShowsIncomingMessageWithVibration() {
        int id = addConfiguredWidget("alice-pass", true);
        host.fireAlarms();
        // The map has no entry for the widget until the service starts one, so the null check
        // comes before isRunning.
        settle(() -> transmission(id) != null && transmission(id).isRunning());
        // While a transmission runs, the orb shows ic_launcher.
        assertEquals(R.drawable.ic_launcher, orb(id));
        // Arguments are protocol, sender, recipient and text: bob writes to alice on the tokonda
        // network.
        server.sendMessage("tokonda", "bob", "alice", "hi");
        settle(() -> "hi".equals(text(id, R.id.messageContent)));
        assertEquals("Bob Baker", text(id, R.id.buddyDisplayNameTV));
        // In Android's vibrate pattern the values alternate off and on, so this means no delay, a
        // 200 ms buzz, a 50 ms pause and another 200 ms buzz.
        assertArrayEquals(new long[] {0, 200, 50, 200}, shadowOf(vibrator()).getPattern());
    }

    @Test
    public void wrongPasswordShowsSadFaceWithoutVibration() {
        int id = addConfiguredWidget("wrong", false);
        host.fireAlarms();
        // A refused login is shown in the widget itself, with ":(" in place of the buddy name and
        // the reason as the message.
        settle(() -> ":(".equals(text(id, R.id.buddyDisplayNameTV)));
        assertEquals("Wrong login data", text(id, R.id.messageContent));
        // The widget was saved with the vibrator box left unchecked, so no pattern may have been
        // played.
        assertNull(shadowOf(vibrator()).getPattern());
    }

    @Test
    public void updateKeepsRunningTransmissionAndWithoutNetworkPausesIt() {
        int id = addConfiguredWidget("alice-pass", false);
        host.fireAlarms();
        settle(() -> transmission(id) != null && transmission(id).isRunning());
        TokondaTransmission running = transmission(id);
        host.fireAlarms();
        // A second update while the transmission runs must keep the same object rather than log in
        // again.
        assertSame(running, transmission(id));

        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the next alarm must pause the widget: grey
        // orb and no entry in the map.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.fireAlarms();
        settle(() -> orb(id) == R.drawable.tok_orb_grey);
        assertNull(transmission(id));
    }

    @Test
    public void serverNotAnsweringGivesProblemConnecting() {
        int id = addConfiguredWidget("alice-pass", false);
        // The server stops before the first alarm, so the widget's login cannot reach it.
        server.stop();
        try {
            host.fireAlarms();
            settle(() -> toastShown("There was a problem connecting to the server"));
            assertEquals(R.drawable.tok_orb_grey, orb(id));
        } finally {
            // stop() cleared the running instance, so start() builds a fresh server and later
            // tests still find one.
            TokondaStandIn.start();
        }
    }

    @Test
    public void providerUpdateRearmsConfiguredWidgetsAndDeleteStopsUpdates() {
        int configured = addConfiguredWidget("alice-pass", false);
        // This widget's configure activity is left open, so it is never saved as configured.
        int unconfigured = host.addWidget();
        ((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).cancelAll(); // the device restarted
        // Imitates an update after a restart, with every alarm cancelled on the line above; only
        // the configured widget of the two ids may get its alarm back.
        host.widgetBroadcast(configured, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {configured, unconfigured}));
        assertEquals(1, alarms().size());
        assertEquals(configured, shadowOf(alarms().get(0).operation).getSavedIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Deleting the widget must cancel its alarm.
        host.widgetBroadcast(configured, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, configured));
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void deletingRunningWidgetLogsItOutSoItTakesNoMoreMessages() {
        int id = addConfiguredWidget("alice-pass", true);
        host.fireAlarms();
        settle(() -> transmission(id) != null && transmission(id).isRunning());
        host.widgetBroadcast(id, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The server's count dropping to zero shows that the logout reached the server, not only
        // that the app forgot the transmission.
        settle(() -> server.transmissionsOf("alice") == 0);
        assertNull(transmission(id));
        assertTrue(alarms().isEmpty());
        server.sendMessage("tokonda", "bob", "alice", "hi");
        // host.settle returns false when the text never arrives within 1000 ms, which is the
        // expected result here.
        assertFalse(host.settle(1000, () -> "hi".equals(text(id, R.id.messageContent))));
        assertNull(shadowOf(vibrator()).getPattern());
    }

    @Test
    public void stoppingServiceEndsEveryTransmission() {
        int first = addConfiguredWidget("alice-pass", false);
        int second = addConfiguredWidget("alice-pass", false);
        host.fireAlarms();
        settle(() -> transmission(first) != null && transmission(first).isRunning()
                && transmission(second) != null && transmission(second).isRunning());
        // Destroying the service controller runs the service's onDestroy.
        host.service.destroy();
        settle(() -> server.transmissionsOf("alice") == 0);
        // The shared static map is empty once both widgets' transmissions have ended.
        assertTrue(TokondaTransmission.transmissions.isEmpty());
    }

    /**
     * Saves a configured widget for alice and waits for the configure activity to leave the stack;
     * vibrate clicks the checkbox once, which turns it on from its unchecked start.
     */
    private int addConfiguredWidget(String password, boolean vibrate) {
        int id = host.addWidget();
        type(R.id.loginEditView, "alice");
        type(R.id.passwordEditView, password);
        if (vibrate) {
            host.front().findViewById(R.id.vibratorCB).performClick();
        }
        host.front().findViewById(R.id.saveButton).performClick();
        settle(() -> host.front() == null);
        return id;
    }

    private void type(int viewId, String text) {
        ((TextView) host.front().findViewById(viewId)).setText(text);
    }

    /**
     * Reads the alarms the shadow AlarmManager holds right now; cancelled alarms are no longer
     * listed.
     */
    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Vibrator vibrator() {
        return (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Keys in the map are widget ids as strings, so the int id is converted before the lookup.
     */
    private static TokondaTransmission transmission(int id) {
        return TokondaTransmission.transmissions.get(String.valueOf(id));
    }

    private View widget(int id) {
        // The view Robolectric keeps for the widget, updated each time the provider pushes new
        // remote views.
        return shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(id);
    }

    private String text(int id, int viewId) {
        return ((TextView) widget(id).findViewById(viewId)).getText().toString();
    }

    private int orb(int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the result
        // can be compared with R.drawable constants.
        return shadowOf(((ImageView) widget(id).findViewById(R.id.tok_orb)).getDrawable()).getCreatedFromResId();
    }
}
