/*
 * Pushes the unread mail count to the home-screen widget and the launcher icon badge. Each update
 * builds a fresh RemoteViews for the widget layout, sets the counter text and its visibility,
 * re-attaches the icon's click intent, and hands the whole set to AppWidgetManager. A badge error
 * is printed rather than thrown.
 */
package ru.pelraro.ctrl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.my.mail.R;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.I, logTag = "AppWidgetHelper")
public class AppWidgetHelper {

    private static final Log log = Log.getLog(AppWidgetHelper.class);

    /**
     * A null context skips everything, including the badge. A count of 0 hides the counter text
     * but still sets the badge to 0. The cast to int truncates counts above Integer.MAX_VALUE.
     */
    public static void updateWidgetCounter(Context context, long mailsCount) {
        if (context != null) {
            ComponentName component = new ComponentName(context, MailAppWidget.class);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            String newText = String.valueOf(mailsCount);
            views.setTextViewText(R.id.widget_counter, newText);
            views.setViewVisibility(R.id.widget_counter, (mailsCount == 0) ? View.GONE : View.VISIBLE);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            // updateAppWidget with a full RemoteViews replaces the widget's views. The click
            // intent is therefore set on every update, or the icon would lose its click action.
            setWidgetClickIntent(context, views);
            manager.updateAppWidget(component, views);
            setBadgeCount(context, (int) mailsCount);
        }
    }

    /**
     * A launcher that cannot show badges makes ShortcutBadger throw; that exception is only
     * printed.
     */
    public static void setBadgeCount(Context context, int mailsCount) {
        try {
            ShortcutBadger.applyCountOrThrow(context, mailsCount);
        } catch (ShortcutBadgeException e) {
            e.printStackTrace();
        }
    }

    private static void setWidgetClickIntent(Context context, RemoteViews views) {
        // Request code 0 and flags 0 give the same PendingIntent on every call, so repeated
        // updates reuse one intent that opens the splash screen.
        PendingIntent clickIntent = PendingIntent.getActivity(context, 0, new Intent(context, SplashScreenActivity.class), 0);
        views.setOnClickPendingIntent(R.id.widget_icon, clickIntent);
    }

    /**
     * Unlike updateWidgetCounter, there is no null check here and the badge is left unchanged.
     */
    public static void hideWidgetCounter(Context context) {
        ComponentName component = new ComponentName(context, MailAppWidget.class);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        views.setViewVisibility(R.id.widget_counter, View.GONE);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        setWidgetClickIntent(context, views);
        manager.updateAppWidget(component, views);
    }
}
