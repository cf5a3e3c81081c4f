/*
 * Runs an Android service that keeps Tokonda transmissions alive for home screen widgets and for
 * bound clients. A widget UPDATE intent checks the network, then starts, restarts or pauses the
 * transmission keyed by that widget's id, while bound clients drive a transmission through the
 * inner binder. A connectivity receiver pushes network changes to every registered plugin and,
 * once armed, tells them the connection is back. Transmissions live in a static map on
 * TokondaTransmission and plugins in a static map here, and the service can also post and clear
 * one status notification.
 */
package com.callenia.tokonda.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.communicator.activities.MainActivity;
import com.callenia.tokonda.android.plugins.TokInfoPlugin;
import com.callenia.tokonda.android.plugins.TokondaServicePlugin;
import com.callenia.tokonda.android.service.entities.Account;
import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Conference;
import com.callenia.tokonda.android.service.entities.Message;

import java.util.ArrayList;
import java.util.HashMap;

public class TokondaService extends Service {
    public static final String UPDATE = "UPDATE";
    /** Update interval (every 30 s) */
    public final static int UPDATE_RATE = 30000;
    public static final String PROCESS_MESSAGES = "PROCESS_MESSAGES";
    private static final String wakeLockName = "tokondaWakeLock";
    /**
     * Static, so registered plugins outlive a single service instance; every plugin in it receives
     * the network receiver's callbacks.
     */
    private static HashMap<String, TokondaServicePlugin> pluginMap = new HashMap<String, TokondaServicePlugin>();
    Resources res;
    private String TAG = "TokondaService";
    private TokondaServiceBinder binder = new TokondaServiceBinder();
    /**
     * Flag: tell the plugins when the connection is back
     **/
    private boolean receiverEnabled = false;

    private PowerManager.WakeLock wakeLock;
    /**
     * Receives CONNECTIVITY_ACTION broadcasts once registered; it reads res, so res must be set
     * before registration.
     */
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without this extra counts as connected, because the default is false.
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            for (TokondaServicePlugin p : pluginMap.values()) {
                p.setButtonsEnable(!noConnectivity);
            }
            if (noConnectivity) {
                Toast.makeText(context,
                        res.getString(R.string.Outofconnection),
                        Toast.LENGTH_SHORT).show();
            }
            // Restoration is reported only when the flag was set, through the binder or in
            // onDestroy. The flag is reset inside the loop, so with at least one plugin it is
            // cleared and later broadcasts do not repeat the callback until it is set again.
            if (receiverEnabled) {
                if (!noConnectivity) {

                    for (TokondaServicePlugin p : pluginMap.values()) {
                        p.onConnectionRestored();
                        receiverEnabled = false;
                    }
                }
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences settings = getSharedPreferences("communicator", MODE_PRIVATE);
        // The wake lock is taken only when the workInBackground preference is true, and that
        // preference defaults to false.
        boolean workInBackground = settings.getBoolean("workInBackground", false);

        if (workInBackground) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off, so transmissions
            // continue in the background until onDestroy releases it.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockName);
            wakeLock.acquire();
        }

        // Resources are loaded before the receiver is registered because onReceive reads res for
        // its toast text.
        res = getResources();
        registerReceiver();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            // Example: an UPDATE intent for widget 7 looks up transmission key "7". With a
            // network, it connects when no transmission exists or the existing one is not running;
            // without a network, it pauses an existing transmission.
            if (UPDATE.equals(action)) {
                TokondaTransmission trans = TokondaTransmission.transmissions.get(String.valueOf(appWidgetId));
                if (isNetworkAvailable()) {
                    // check transmission every update
                    if (trans == null) {
                        connectTokinfo(appWidgetId);
                    } else if (!trans.isRunning()) {
                        connectTokinfo(appWidgetId);
                    }
                } else {
                    // pause transmission when data network is unavailable
                    if (trans != null) {
                        trans.pauseTransmission();
                    }
                }
            }
        }
        super.onStart(intent, startId);
    }

    /**
     * Builds a new transmission for a widget from the login and password saved in that widget's
     * preferences file. The file is named by the prefix resource plus the widget id, and missing
     * values become empty strings.
     */
    private void connectTokinfo(int appWidgetId) {
        final Resources res = getApplicationContext().getResources();
        SharedPreferences sp = getSharedPreferences(res.getString(R.string.SHARED_NAME_PREFIX)
                + String.valueOf(appWidgetId), MODE_PRIVATE);
        String login = sp.getString("login", "");
        String pass = sp.getString("password", "");
        TokInfoPlugin plugin = new TokInfoPlugin(String.valueOf(appWidgetId), this);

        final TokondaTransmission transmission = new TokondaTransmission(login, pass, TokondaService.this, plugin);
        transmission.setService(binder);
        Runnable runnable = new Runnable() {
            public void run() {
                transmission.startTransmission();
            }
        };
        // run() is called directly rather than on a new thread, so startTransmission executes on
        // the thread that delivered onStart.
        runnable.run();
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // A copy of the values is iterated, so the loop does not depend on the shared map staying
        // unchanged while each transmission stops.
        for (TokondaTransmission t : new ArrayList<TokondaTransmission>(TokondaTransmission.transmissions.values())) {
            t.stopTransmission();
        }

        // unregisterReceiver throws if the receiver is not registered; the exception is swallowed
        // so the rest of shutdown still runs.
        try {
            unregisterReceiver(networkStateReceiver);
        } catch (Exception e) {

        }

        receiverEnabled = true;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Checks whether the internet can be reached
     *
     * @return TRUE if it can, FALSE if not
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public void registerReceiver() {
        registerReceiver(this.networkStateReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Binder handed to bound clients. It remembers only the most recently started transmission and
     * its app id. The message, history, account and conference calls go to that transmission and
     * do nothing before one is started.
     */
    public class TokondaServiceBinder extends Binder implements ITokondaService {
        TokondaTransmission trans;
        private String appId;

        /**
         * Looks up the shared transmission map, which holds widget and client transmissions alike,
         * rather than the field trans.
         */
        public TokondaTransmission getTransmission(String appId) {
            return TokondaTransmission.transmissions.get(appId);
        }

        public ArrayList<TokondaTransmission> getAllTransmissions() {
            return new ArrayList<TokondaTransmission>(TokondaTransmission.transmissions.values());
        }

        public void startTransmission(String login, String password,
                                      TokondaServicePlugin plugin) {
            // The new transmission replaces trans, so earlier transmissions are reachable
            // afterwards only through getTransmission by app id.
            appId = plugin.getId();
            trans = new TokondaTransmission(login, password,
                    getApplicationContext(), plugin);
            trans.setService(this);
            Runnable runnable = new Runnable() {

                public void run() {
                    trans.startTransmission();
                }
            };
            runnable.run();
        }

        public void createDemo(String login, TokondaServicePlugin plugin) {
            appId = plugin.getId();
            // A demo session passes a null password to the transmission.
            trans = new TokondaTransmission(login, null,
                    getApplicationContext(), plugin);
            trans.setService(this);
            Runnable runnable = new Runnable() {

                public void run() {
                    trans.startTransmission();
                }
            };
            runnable.run();
        }

        public void stopTransmission(String appId) {
            TokondaTransmission t = getTransmission(appId);
            if (t != null)
                t.stopTransmission();
        }

        public void sendMessage(Message msg) {
            if (trans != null)
                trans.sendMessage(msg);
        }

        public void getHist(String cId, String day) {
            if (trans != null)
                trans.getHist(cId, day);
        }

        public void confirmMessages(Chat chat) {
            if (trans != null)
                trans.confirmMessages(chat);
        }

        public String getAppId() {
            return appId;
        }

        public void sendStatusChange(Account account) {
            if (trans != null)
                trans.sendStatusChange(account);
        }

        public void sendConferenceMessage(Message msg) {
            if (trans != null)
                trans.sendConferenceMessage(msg);
        }

        @Override
        public void sendImportAccount(Account account) {
            if (trans != null)
                trans.sendImportAccount(account);
        }

        @Override
        public void confirmAccountImport() {
            if (trans != null)
                trans.confirmAccountImport();
        }

        @Override
        public void createConference(Conference conference) {
            if (trans != null)
                trans.createConference(conference);
        }

        public boolean isLoggedIn() {
            // False before any transmission has been started here; otherwise, whether the latest
            // one is running.
            return trans != null ? trans.isRunning() : false;
        }

        public void registerConnectivityReceiver() {
            TokondaService.this.registerReceiver();
        }

        public void registerPlugin(TokondaServicePlugin plugin) {
            // Keyed by plugin id, so registering a plugin with an existing id replaces the earlier
            // one.
            pluginMap.put(plugin.getId(), plugin);
        }

        public void showStatusNotification(int drawableId, String contentTitle,
                                           String contentText, boolean sound, boolean vibrate, boolean light,
                                           boolean persistent) {
            TokondaService.this.createNotification(drawableId, contentTitle, contentText, sound, vibrate, light, persistent);
        }

        public void cancelNotification() {
            TokondaService.this.cancelNotification();
        }

        /**
         * Arms the network receiver to call onConnectionRestored on the next broadcast that
         * reports connectivity.
         */
        public void setReceiverEnable() {
            TokondaService.this.receiverEnabled = true;
        }

        public boolean getReceiverEnable() {
            return TokondaService.this.receiverEnabled;
        }
    }

    /**
     * Shared id for the status notification, so each new one replaces the previous one and
     * cancelNotification removes it.
     */
    public static final int NOTIFICATION_ID = 10;

    public void createNotification(int drawableId, String contentTitle, String contentText, boolean sound, boolean vibrate, boolean light, boolean persistent) {
        Resources res = getResources();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes activities above an existing MainActivity instead of stacking a new one
        // over them.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 2 before this
        // one is created.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this);

        b.setContentIntent(contentIntent)
                .setSmallIcon(drawableId)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                .setTicker(contentText)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle)
                .setContentText(contentText);

        SharedPreferences settings = getSharedPreferences("communicator", MODE_PRIVATE);
        // Vibration needs both the vibrate argument and this preference, which defaults to true.
        // Sound needs the argument and a stored ringtone URI, so without a URI the notification
        // sets no sound of its own.
        boolean vibration = settings.getBoolean("notification_vibrate", true);
        String ringtone = settings.getString("notification_ringtone_uri", null);

        Notification n = b.getNotification();

        if (light) {
            // Defaults are combined with bitwise OR, so lights and vibration can be added
            // independently.
            n.defaults |= Notification.DEFAULT_LIGHTS;
        }

        if (vibrate && vibration) {
            n.defaults |= Notification.DEFAULT_VIBRATE;
        }

        if (sound && ringtone != null) {
            n.sound = Uri.parse(ringtone);
        }


        if (persistent) {
            // Persistent notifications are ongoing and cannot be cleared by the user, so they stay
            // until cancelNotification.
            n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        }

        nm.notify(NOTIFICATION_ID, n);
    }

    public void cancelNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

}
