/*
 * Stand-in for the Android system around the app, under Robolectric (the app's host here). It does
 * the part of the system the app leans on and Robolectric leaves to its caller: a fresh process
 * (the app's static state cleared), TokondaService created and bound as Android binds it, the
 * launcher activity from the manifest, activities the app starts brought to the front with their
 * lifecycle, results handed back to the activity that asked, intents delivered to the service,
 * the home-screen widget added with its alarms and its provider's broadcasts, the main looper run.
 * screen() prints what the screen in front shows.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.CommunicatorKernel;
import com.callenia.tokonda.android.service.TokondaService;
import com.callenia.tokonda.android.service.TokondaTransmission;
import com.callenia.tokonda.android.tokinfo.TOKinfoDroidProvider;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class AndroidHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<TokondaService> service;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, Activity> parents = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    public AndroidHost() {
        newProcess();
        service = Robolectric.buildService(TokondaService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TokondaService.class), service.get().onBind(null));
    }

    /** A new process starts with the app's static fields as the class loader sets them. */
    private static void newProcess() {
        TokondaTransmission.transmissions.clear();
        try {
            Field kernel = CommunicatorKernel.class.getDeclaredField("instance");
            kernel.setAccessible(true);
            kernel.set(null, null);
            Field plugins = TokondaService.class.getDeclaredField("pluginMap");
            plugins.setAccessible(true);
            ((Map<?, ?>) plugins.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the launcher activity named in the manifest. */
    public Activity launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        return front();
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The user leaves the app by the home key, and later comes back to it. */
    public void home() {
        top().userLeaving().pause().stop();
    }

    public void returnToApp() {
        top().restart().resume();
    }

    /** Delivers an intent to TokondaService as startService does. */
    public void startService(Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
    }

    /** The user adds the widget: the system allocates and binds its id, then starts its configure activity. */
    public int addWidget() {
        int id = shadowOf(AppWidgetManager.getInstance(app))
                .createWidget(TOKinfoDroidProvider.class, R.layout.tokinfodroid);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName());
        ActivityInfo a = app.getPackageManager().queryIntentActivities(configure, 0).get(0).activityInfo;
        start(configure.setClassName(a.packageName, a.name).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), null, -1);
        return id;
    }

    /** The scheduled alarms go off: each one's PendingIntent delivers its intent to the service. */
    public void fireAlarms() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            startService(shadowOf(a.operation).getSavedIntent());
        }
    }

    /** The system's widget service sends a broadcast (APPWIDGET_UPDATE, APPWIDGET_DELETED) to the widget's provider. */
    public void widgetBroadcast(int widgetId, Intent intent) {
        shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(widgetId).onReceive(app, intent);
    }

    /**
     * The network goes away or comes back as Android tells it: the active network changes and the
     * CONNECTIVITY_ACTION broadcast goes out, with EXTRA_NO_CONNECTIVITY when there is none.
     */
    public void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
    }

    /** Ends the app: its activities and the service are destroyed. */
    public void shutdown() {
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).pause().stop().destroy();
        }
        service.destroy();
        settle(300, null);
    }

    /**
     * Runs the main looper and does the system's part until done says so or ms milliseconds
     * have passed; tells whether done said so. Time passes as on a device: each round the clock
     * moves on 16 ms and a frame is drawn, so the app's endless animations (blinking tab,
     * pulsing chat) cannot keep the main looper busy for ever.
     */
    public boolean settle(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        ShadowChoreographer.setPaused(true);
        while (true) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).idle();
            deliverActivities();
            if (done != null && done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private ActivityController<? extends Activity> top() {
        return stack.get(stack.size() - 1);
    }

    private void deliverActivities() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            // the intent started for a result comes from the activity in front
            Activity parent = null;
            int requestCode = -1;
            ShadowActivity.IntentForResult r = stack.isEmpty() ? null
                    : shadowOf(front()).peekNextStartedActivityForResult();
            if (r != null && r.intent.filterEquals(next)) {
                shadowOf(front()).getNextStartedActivityForResult();
                parent = front();
                requestCode = r.requestCode;
            }
            start(next, parent, requestCode);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                finish(stack.get(i));
            }
        }
    }

    private void start(Intent intent, Activity parent, int requestCode) {
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : top();
        if (previous != null) {
            previous.pause();
        }
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        stack.add(c);
        if (parent != null) {
            parents.put(c.get(), parent);
            requestCodes.put(c.get(), requestCode);
        }
        c.setup();
        if (previous != null) {
            previous.stop();
        }
    }

    private void finish(ActivityController<? extends Activity> c) {
        boolean wasFront = c == top();
        c.pause();
        stack.remove(c);
        Activity parent = parents.remove(c.get());
        if (parent != null && !parent.isFinishing()) {
            shadowOf(parent).callOnActivityResult(requestCodes.remove(c.get()),
                    shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        }
        if (wasFront && !stack.isEmpty()) {
            top().restart().resume();
        }
        c.stop().destroy();
    }

    /** The activity in front, its visible texts and list rows, and the last toast. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = front();
        sb.append("[").append(a == null ? "no activity" : a.getClass().getSimpleName()).append("]\n");
        if (a != null) {
            texts(a.getWindow().getDecorView(), sb, "  ");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(adapter.getView(i, null, (ViewGroup) v), row, "");
                sb.append(indent).append("- ").append(row.toString().trim().replace('\n', ' ')).append('\n');
            }
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            if (text.length() == 0 && ((TextView) v).getHint() != null) {
                text = "(" + ((TextView) v).getHint() + ")";
            }
            if (text.length() > 0) {
                sb.append(indent).append(text).append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb, indent);
            }
        }
    }
}
