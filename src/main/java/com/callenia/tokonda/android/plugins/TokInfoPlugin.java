/*
 * Drives a home-screen widget whose id is both this plugin's id and the widget id passed to
 * AppWidgetManager, and is parsed as an int for the alarm. It keeps its own contact list from
 * contact responses, and for each incoming message not sent by the user it writes the sender's
 * display name and text into the widget and can vibrate. Login and transmission callbacks switch
 * the widget's orb image or text, and a stopped transmission clears alarmSet and calls
 * TOKinfoDroidConfigure.setAlarm with -1. Most other service callbacks are empty.
 */
package com.callenia.tokonda.android.plugins;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Vibrator;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.entities.Buddy;
import com.callenia.tokonda.android.service.entities.Chat;
import com.callenia.tokonda.android.service.entities.Contact;
import com.callenia.tokonda.android.service.entities.Message;
import com.callenia.tokonda.android.service.json.LoginConfiguration;
import com.callenia.tokonda.android.tokinfo.TOKinfoDroidConfigure;
import com.callenia.tokonda.android.tokinfo.TOKinfoDroidProvider;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TokInfoPlugin extends TokondaServicePlugin
{

    private Context context;
    private Resources res;
    /**
     * alarmSet starts true and becomes false on transmission stop. vibratorOn is read once, in the
     * constructor.
     */
    private Boolean alarmSet,vibratorOn;
    public Boolean isAlarmSet()
    {
        return alarmSet;
    }

    /**
     * processContactList appends to this list and never clears it, and the list is used only to
     * turn a buddy login into a display name.
     */
    private ArrayList<Contact> contactList;

    public TokInfoPlugin(String id, Context context)
    {
        this.id = id;
        this.context = context;
        res = context.getResources();
        alarmSet = true;
        // Reads from shared preferences named by the resource prefix plus this id, defaulting to
        // false. A later change to the preference is not seen by this instance.
        vibratorOn = context.getSharedPreferences(res.getString(R.string.SHARED_NAME_PREFIX)+id, Context.MODE_PRIVATE).getBoolean("vibrator",false);
        contactList = new ArrayList<Contact>();
    }

    @Override
    public LoginConfiguration getLoginConfiguration()
    {
        // Calls a subset of the communicator plugin's setters and leaves out its account and
        // protocol-list options.
        LoginConfiguration c = new LoginConfiguration();
        c.setGroupResp(true);
        c.setCnts(true);
        c.setInCfrMsg(true);
        c.setInMsg(true);
        c.setLoginAccounts("default");
        c.setReqUnread(true);
        c.setT2Msg(true);
        c.setvValue("1.1");
        c.setVersionValue("120306");
        c.setVerValue("120306");
        c.setWebAct(true);
        return c;
    }

    @Override
    public boolean isNotificationEnabled()
    {
        return false;
    }

    @Override
    public void onConferenceMessageSent(Message m)
    {
    }

    @Override
    public void onConnectionError(Exception e)
    {
        // showMessage posts the toast through the main looper, so this works when the callback
        // arrives off the UI thread.
        showMessage(res.getString(R.string.errProblemConnecting));
        e.printStackTrace();
    }

    @Override
    public void onConnectionRestored()
    {
    }

    @Override
    public void setButtonsEnable(boolean state)
    {
    }

    @Override
    public void onLoginError()
    {
        // Shows ":(" in the name field and the wrong-login text in the message field.
        updateWidget(":(", context.getResources().getString(R.string.errLoginInfoWrong));
    }

    @Override
    public void onLoginSuccesful()
    {
        setWidgetIcon(TOKinfoDroidProvider.ICON_ONLINE);
    }

    @Override
    public void onMessagesConfirmed(Chat chat)
    {
    }

    @Override
    public void onMessageSent(Message m)
    {
    }

    @Override
    public void onResponseParsed()
    {

    }

    @Override
    public void onTransmissionPause()
    {
        setWidgetIcon(TOKinfoDroidProvider.ICON_OFFLINE);
    }

    @Override
    public void onTransmissionResume()
    {
    }

    @Override
    public void onTransmissionStart()
    {
        setWidgetIcon(TOKinfoDroidProvider.ICON_BLINKING);
    }

    @Override
    public void onTransmissionStop()
    {
        setAlarmSet(false);
        // id must be numeric, otherwise Integer.parseInt throws NumberFormatException.
        TOKinfoDroidConfigure.setAlarm(context,Integer.parseInt(id),-1);
    }

    @Override
    public void processAccountList(JSONArray resp) throws JSONException
    {
    }

    @Override
    public void processHistory(JSONObject resp) throws JSONException
    {
    }

    @Override
    public void processAccountState(JSONObject resp) throws JSONException
    {
    }

    @Override
    public void processBuddyStateChange(JSONObject resp) throws JSONException
    {
    }

    @Override
    public void processConferenceCreated(JSONObject resp) throws JSONException
    {
    }

    @Override
    public void processContactList(JSONArray array) throws JSONException
    {
        JSONObject contact;
        for (int i = 0; i < array.length(); i++)
        {
            contact = array.getJSONObject(i);
            contactList.add(new Contact(contact));
        }
    }

    @Override
    public void processImportAccount(JSONObject resp) throws JSONException
    {
    }

    @Override
    public void processImportContact(JSONObject resp) throws JSONException
    {
    }

    @Override
    public void processIncomingConferenceMessage(JSONObject resp) throws JSONException
    {
        // Conference messages go through the same path, which reads only "b.bl", "m.c" and
        // "m.self".
        processIncomingMessage(resp);
    }

    @Override
    public void processIncomingMessage(JSONObject msg) throws JSONException
    {
        String buddyLogin = msg.getJSONObject("b").getString("bl");
        String dName = buddyLogin;
        String message = msg.getJSONObject("m").getString("c");
        Boolean self = msg.getJSONObject("m").getBoolean("self");
        // The user's own messages leave the widget unchanged.
        if(!self) {
            // The search does not stop at the first hit, so when several contacts hold the login
            // the last one wins. With no match, the raw login is shown.
            for(Contact c : contactList) {
                for(Buddy b : c.getBuddies()) {
                    if(b.getBuddyLogin().equals(buddyLogin)) {
                        dName = c.getDisplayName();
                    }
                }
            }
            updateWidget(dName, message);
        }
    }

    @Override
    public void processProtocolsList(JSONArray resp) throws JSONException
    {
    }

    public void setAlarmSet(Boolean alarmSet)
    {
        this.alarmSet = alarmSet;
    }

    private void setWidgetIcon(int icon)
    {
        // Each call builds a fresh RemoteViews from the layout and sends it with updateAppWidget,
        // replacing the views the widget showed before.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tokinfodroid);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        if(icon == TOKinfoDroidProvider.ICON_OFFLINE) {
            remoteViews.setImageViewResource(R.id.tok_orb, R.drawable.tok_orb_grey);
        } else if(icon == TOKinfoDroidProvider.ICON_ONLINE) {
            remoteViews.setImageViewResource(R.id.tok_orb, R.drawable.ic_launcher);
        } else if(icon == TOKinfoDroidProvider.ICON_BLINKING) {
        }
        appWidgetManager.updateAppWidget(Integer.valueOf(id), remoteViews);
    }

    private void showMessage(final String message)
    {
        // A Handler bound to the main looper runs the toast on the UI thread whatever thread calls
        // showMessage.
        Handler h = new Handler(context.getMainLooper());
        h.post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateWidget(String displayName, String message)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.tokinfodroid);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);


        remoteViews.setTextViewText(R.id.buddyDisplayNameTV, displayName);
        remoteViews.setTextViewText(R.id.messageContent, message);
        // The widget id comes from this plugin's id, so a non-numeric id throws here.
        appWidgetManager.updateAppWidget(Integer.valueOf(id), remoteViews);

        // Vibration happens only when the per-widget preference was true at construction.
        if (vibratorOn){
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

            // Start without a delay, vibrate 200 ms, pause 50 ms, vibrate 200 ms
            long[] pattern = {0, 200, 50, 200};

            // -1 means the pattern is played once, without repeating
            v.vibrate(pattern, -1);
        }
    }

    @Override
    public boolean isNotificationAccepted()
    {
        // Returns false regardless of state.
        return false;
    }

    @Override
    public boolean getConnectionOut()
    {
        // Always false, and setConnectionOut ignores its argument, so this plugin keeps no
        // connection-out state.
        return false;
    }

    @Override
    public void setConnectionOut(boolean connectionOut)
    {

    }
}
