/*
 * Links the mail page's script to the screen: a single method, callable from JavaScript, forwards
 * the call to the listener it was made with.
 */
package ru.pelraro.fragments.mailbox;

import android.webkit.JavascriptInterface;

/**
 * Added to the mail's web view as "MessageRenderJsBridge": the page's script calls
 * messageWidthComputed() once the body is laid out, and the listener is told.
 */
public class MessageRenderJsBridge {

    private final MailActionListener listener;

    public MessageRenderJsBridge(MailActionListener listener) {
        this.listener = listener;
    }

    /**
     * The annotation is what exposes this method to the page's script; the platform calls such
     * methods on the web view's own thread, not the main one.
     */
    @JavascriptInterface
    public void messageWidthComputed() {
        listener.onMessageChanged();
    }
}
