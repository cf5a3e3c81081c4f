/*
 * Configuration screen for a home-screen widget, plus static helpers that schedule its updates.
 * onCreate reads the widget id and presets a cancelled result. Save validates the input, stores
 * the login, password and vibrator flag in preferences named per widget, returns OK and starts the
 * alarm. setAlarm uses makeControlPendingIntent to build an intent that sends UPDATE to
 * TokondaService for that widget, and then either repeats it or cancels it.
 */
package com.callenia.tokonda.android.tokinfo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.TokondaService;

public class TOKinfoDroidConfigure extends Activity {
    private static String TAG = "TOKinfoDroidConfigure";

    private int appWidgetId;
	/**
	 * Lets the anonymous click listeners reach the activity, since this inside them refers to the
	 * listener.
	 */
	private Context self = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent launchIntent = getIntent();
        // Falls back to INVALID_APPWIDGET_ID when the launching intent has no widget id extra.
        appWidgetId = launchIntent.getExtras().getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        // The result carries the widget id so the host knows which widget the answer concerns. A
        // cancelled result stops the widget from being added.
        Intent cancelResultValue = new Intent();
        cancelResultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // If they press back button, we want to cancel out
        setResult(RESULT_CANCELED, cancelResultValue);
        setContentView(R.layout.tokinfodroidconf);
        Button save = (Button) findViewById(R.id.saveButton);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Resources res = getApplicationContext().getResources();

                EditText loginEV = (EditText) findViewById(R.id.loginEditView);
                EditText passEV = (EditText) findViewById(R.id.passwordEditView);
                CheckBox vibratorCB =(CheckBox) findViewById(R.id.vibratorCB);

                
                // Trimming makes whitespace-only input count as empty.
                String login = loginEV.getText().toString().trim();
                String pass = passEV.getText().toString().trim();
                Boolean vibratorOn = vibratorCB.isChecked();
                
                // Both login and password are required
                if (login.equals("") || pass.equals(""))
                {
                    // On failed validation the screen stays open and the result stays cancelled.
                    Toast.makeText(self, res.getString(R.string.errProvideLoginInformation), Toast.LENGTH_LONG).show();
                } else {

                    // When the button is clicked, store the settings locally
                    SharedPreferences
                            widgetSharedPreferences = getSharedPreferences(res.getString(R.string.SHARED_NAME_PREFIX) + String.valueOf(appWidgetId), MODE_PRIVATE);
                    // The preferences file name is the prefix resource followed by the widget id,
                    // so each widget instance keeps separate settings. widgetConfigured records
                    // that saving completed.
                    SharedPreferences.Editor editor = widgetSharedPreferences.edit();
                    editor.putString("login", login);
                    editor.putString("password", pass);
                    editor.putBoolean("vibrator", vibratorOn);
                    editor.putBoolean("widgetConfigured", true);
                    // commit writes synchronously, so the values are stored before the service's
                    // first update.
                    editor.commit();

                    Intent resultValue = new Intent();
                    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    setResult(RESULT_OK, resultValue);
                    // Starts updates for this widget right away, repeating every UPDATE_RATE.
                    setAlarm(self, appWidgetId, TokondaService.UPDATE_RATE);
                    finish();
                }
            }
        });
        Button cancel = (Button) findViewById(R.id.cancelButton);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without saving and keeps the RESULT_CANCELED set in onCreate.
                finish();
            }
        });
    }

    /**
     * Builds the intent that delivers a command to TokondaService for one widget. Intent matching
     * ignores extras but compares data, so the Uri built from the command and the id keeps widgets
     * and commands from sharing one PendingIntent.
     */
    public static PendingIntent makeControlPendingIntent(Context context, String command,
                                                         int appWidgetId) {
        Intent active = new Intent(context, TokondaService.class);
        active.setAction(command);
        active.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // this Uri data is to make the PendingIntent unique, so it wont be updated by FLAG_UPDATE_CURRENT
        // so if there are multiple widget instances they wont get the same PendingIntent
        Uri data = Uri.withAppendedPath(
                Uri.parse("tokinfodroid://widget/id/#" + command + appWidgetId),
                String.valueOf(appWidgetId));
        active.setData(data);
        // Every call uses request code 0, so only the data Uri tells the intents apart.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
        return PendingIntent.getService(context, 0, active, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void setAlarm(Context context, int appWidgetId, int updateRate) {
        // This rebuilds the same intent identity used when the alarm was set, so cancel finds the
        // earlier alarm for this widget.
        PendingIntent newPending = makeControlPendingIntent(context, TokondaService.UPDATE, appWidgetId);
        AlarmManager alarms = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        // Any rate of zero or more schedules a repeating alarm that first fires now.
        // ELAPSED_REALTIME does not wake the device. A negative rate cancels the widget's alarm.
        if (updateRate >= 0) {
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(), updateRate, newPending);
        } else {
            alarms.cancel(newPending);
        }
    }
}
