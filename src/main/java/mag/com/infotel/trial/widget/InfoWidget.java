/*
 * Renders the home-screen widget from three shared static strings (time, name, number) and routes
 * a tap on it to the main screen. `updateWidget` builds one `RemoteViews` from those strings and
 * pushes it to every placed instance of this provider. The system calls `onUpdate`, which redraws.
 * `onEnabled` passes the saved `b_onof` flag to `PreferenceDependencies.refreshWidgets`. A tap
 * sends the private refresh broadcast back to `onReceive`, which opens `MainActivity`.
 */
package mag.com.infotel.trial.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import mag.com.infotel.trial.R;
import mag.com.infotel.trial.TrialTimer;
import mag.com.infotel.trial.preference.PreferenceDependencies;
import mag.com.infotel.trial.ui.MainActivity;

public class InfoWidget extends AppWidgetProvider {

    /**
     * Action string tying the tap `PendingIntent` built in `updateWidget` to the check in
     * `onReceive`; both must use the same value.
     */
    private static String refreshAction = "ActionReceiverRefresh";

    public static String timeText = " ";

    public static String nameText = " ";

    public static String numberText = " ";

    public static void updateWidget(Context context) {

        int[] widgetIds;
        ComponentName widget = new ComponentName(context, InfoWidget.class);
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        widgetIds = awm.getAppWidgetIds(widget);

        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widgetmain);
        // The icon depends on `numberText` matching the on/off string resources; any other value
        // leaves the layout's default image.
        if (numberText.equals(context.getString(R.string.widget_off))) {
            widgetView.setImageViewResource(R.id.imgwidget, R.drawable.infonum);
        }
        if (numberText.equals(context.getString(R.string.widget_on))) {
            widgetView.setImageViewResource(R.id.imgwidget, R.drawable.infonum_bl);
        }

        widgetView.setTextViewText(R.id.timewidget, timeText);
        widgetView.setTextViewText(R.id.namewidget, nameText);
        if (nameText.length() == 0) nameText = " ";
        // shorter names get a larger text size
        int textSize = 16 / nameText.length();
        // With the integer division above, a 4-character name gives 16/4=4, then 4*3+15=27; a name
        // of 17 or more characters gives 0, so the floor is 15.
        textSize = textSize * 3 + 15;
        widgetView.setFloat(R.id.namewidget, "setTextSize", textSize);
        widgetView.setTextViewText(R.id.numberwidget, numberText);
        // This first push carries no tap handler; a failure for one id is swallowed so the
        // remaining ids still get updated.
        for (final int widgetId : widgetIds) {
            try {
                awm.updateAppWidget(widgetId, widgetView);
            } catch (Exception e) {
            }
        }

        // Only after the handlers are attached is the view pushed again to all ids at once.
        Intent refreshIntent = new Intent(context, InfoWidget.class);
        refreshIntent.setAction(refreshAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);

        widgetView.setOnClickPendingIntent(R.id.imgwidget, pendingIntent);
        widgetView.setOnClickPendingIntent(R.id.widgetLayout, pendingIntent);
        awm.updateAppWidget(widgetIds, widgetView);

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        SharedPreferences defShared = PreferenceManager.getDefaultSharedPreferences(context);
        PreferenceDependencies pref = new PreferenceDependencies();
        // A missing `b_onof` key counts as off.
        if (defShared.getBoolean("b_onof", false)) {
            pref.refreshWidgets(context, true);

        } else {
            pref.refreshWidgets(context, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String str = intent.getAction();
        // Only the widget's own tap action is handled here; everything else falls through to the
        // superclass, which dispatches the standard widget broadcasts.
        if (str.equals(refreshAction)) {
            TrialTimer.canStart = true;
            // The incoming intent is reused, retargeted to `MainActivity` with `screen` 3.
            // `FLAG_ACTIVITY_NEW_TASK` is needed because a receiver has no activity task to start
            // into.
            intent.setClass(context, MainActivity.class);
            intent.putExtra("screen", 3);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        updateWidget(context);
    }

}
