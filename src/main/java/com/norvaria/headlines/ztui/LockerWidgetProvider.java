/*
 * Builds each home-screen widget from the widget_locker_view layout and makes a tap on it open
 * MainActivity.
 */
package com.norvaria.headlines.ztui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.norvaria.headlines.R;
import com.norvaria.headlines.activity.MainActivity;

public class LockerWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, MainActivity.class);
            // NEW_TASK is required because the activity is started from outside any activity.
            // CLEAR_TOP removes activities above an existing MainActivity in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The same request code 0 and an equal intent for every widget mean all widgets share
            // one PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            RemoteViews newViews = new RemoteViews(context.getPackageName(), R.layout.widget_locker_view);
            // Register an onClickListener
            newViews.setOnClickPendingIntent(R.id.widget_locker, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, newViews);
        }
    }

}
