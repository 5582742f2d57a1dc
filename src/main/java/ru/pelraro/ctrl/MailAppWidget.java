package ru.pelraro.ctrl;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import ru.pelraro.MailApplication;

/**
 * The home screen widget: the app icon with the number of unread mails of all accounts.
 */
public class MailAppWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AppWidgetHelper.updateWidgetCounter(context,
                ((MailApplication) context.getApplicationContext()).getDataManager().getAccountsUnreadCount());
    }
}
