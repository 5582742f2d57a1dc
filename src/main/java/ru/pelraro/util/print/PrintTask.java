/*
 * Builds an HTML page from the message, loads it into a new WebView and, when loading finishes,
 * hands the view's print adapter to PrintManager. print() returns at once, and the print dialog
 * follows after the page loads. Callers check isSupported first, since the class uses API 21
 * calls.
 */
package ru.pelraro.util.print;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.print.PrintManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.my.mail.R;

import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Prints a mail through the system print service: its subject, sender, recipients and body,
 * laid out in a web view of its own.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PrintTask {

    private final Context context;
    private final MailMessageContent content;
    // Held until the page is laid out and handed to the print service.
    private WebView webView;

    public PrintTask(Context context, MailMessageContent content) {
        this.context = context;
        this.content = content;
    }

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void print() {
        // The job is named after the subject, or the app name when the subject is empty; the same
        // text heads the page.
        final String jobName = TextUtils.isEmpty(content.getSubject()) ? context.getString(R.string.app_name) : content.getSubject();
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                final PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                // The adapter is made from the loaded page; clearing webView afterwards lets the
                // view be released.
                printManager.print(jobName, view.createPrintDocumentAdapter(jobName), null);
                webView = null;
            }
        });
        // Subject, sender and recipients are HTML-escaped; the body is added as HTML just as it
        // is.
        final String html = "<h3>" + TextUtils.htmlEncode(jobName) + "</h3><p>"
                + context.getString(R.string.mailbox_from) + " " + TextUtils.htmlEncode(String.valueOf(content.getFromFull())) + "<br>"
                + context.getString(R.string.mailbox_to) + " " + TextUtils.htmlEncode(String.valueOf(content.getTo())) + "</p>"
                + content.getBodyHTML();
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}
