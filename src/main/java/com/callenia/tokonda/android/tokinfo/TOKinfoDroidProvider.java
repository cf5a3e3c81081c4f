package com.callenia.tokonda.android.tokinfo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.callenia.tokinfodroid.R;
import com.callenia.tokonda.android.service.TokondaService;
import com.callenia.tokonda.android.service.TokondaTransmission;

/**
 * The TOKinfoDroid home-screen widget. Its updates set the update alarm again
 * for the widgets that TOKinfoDroidConfigure has configured. A deleted widget's
 * running transmission is stopped (which cancels its alarm and logs out); with
 * none running, its alarm is cancelled.
 */
public class TOKinfoDroidProvider extends AppWidgetProvider {

    public static final int ICON_ONLINE = 0;
    public static final int ICON_OFFLINE = 1;
    public static final int ICON_BLINKING = 2;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            if (context.getSharedPreferences(context.getString(R.string.SHARED_NAME_PREFIX) + appWidgetId,
                    Context.MODE_PRIVATE).getBoolean("widgetConfigured", false)) {
                TOKinfoDroidConfigure.setAlarm(context, appWidgetId, TokondaService.UPDATE_RATE);
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            TokondaTransmission running = TokondaTransmission.transmissions.get(String.valueOf(appWidgetId));
            if (running != null) {
                running.stopTransmission();
            } else {
                TOKinfoDroidConfigure.setAlarm(context, appWidgetId, -1);
            }
        }
    }
}
