/*
 * Shared base for the reply and forward screens. It places the header form built by the parent
 * above a web view that shows the quoted original message, and it tracks what the user did with
 * that quote in a WebViewState. Each state sets which views are shown and how getHtmlBody builds
 * the outgoing HTML from the typed text. The open button changes state directly. Edit and delete
 * first show a confirm dialog whose result comes back through onActivityResult. Subclasses supply
 * buildHeaderText and appendQuotedText, which the EDIT path calls to move the quote into the
 * editable body. The state is saved in the instance bundle and applied again in onCreateView.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.my.mail.R;
import com.bridelio.android.view.web.MailMessageContainer;

import java.io.Serializable;
import java.util.UUID;
import java.util.regex.Matcher;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.dialogs.BaseConfirmDialog;
import ru.pelraro.ctrl.dialogs.RequestsCodes;
import ru.pelraro.util.Flurry;

public abstract class MailMessageComposeFragment extends BaseNewMailFragment {

    private MailMessageContainer mailMessageContainer;
    private View replyButtons;
    private View openButton;
    private View deleteButton;
    private View editButton;
    private WebView webView;
    /**
     * Set in onCreateView before anything reads it, either restored or CLOSED. After that only the
     * open click and confirmed dialog results change it.
     */
    private WebViewState state;

    /**
     * Implementations keep no fields and get the fragment as a parameter, so each enum constant's
     * single shared instance works for any fragment.
     */
    private interface ViewStateApplier extends Serializable {
        void applyState(MailMessageComposeFragment fragment);
    }

    private interface BodyFormatter extends Serializable {
        String format(MailMessageComposeFragment fragment, String bodyText);
    }

    /**
     * Collapsed quote: only the open button is visible.
     */
    private static class ShowButtonViewState implements ViewStateApplier {

        @Override
        public void applyState(MailMessageComposeFragment fragment) {
            fragment.openButton.setVisibility(View.VISIBLE);
            fragment.webView.setVisibility(View.GONE);
            fragment.replyButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Expanded quote: the web view and reply buttons are shown and the open button is hidden.
     */
    private static class ShowWebViewState implements ViewStateApplier {

        @Override
        public void applyState(MailMessageComposeFragment fragment) {
            fragment.openButton.setVisibility(View.GONE);
            fragment.webView.setVisibility(View.VISIBLE);
            fragment.replyButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used by both DELETED and EDIT, since in both cases the web view no longer shows the quote.
     */
    private static class HideAllViewState implements ViewStateApplier {

        @Override
        public void applyState(MailMessageComposeFragment fragment) {
            fragment.openButton.setVisibility(View.GONE);
            fragment.webView.setVisibility(View.GONE);
            fragment.replyButtons.setVisibility(View.GONE);
        }
    }

    /**
     * The quote is still only in the web view, so the sent HTML is the typed text followed by the
     * linkified header and blockquote from buildQuotedMessage.
     */
    private static class QuoteAppendingFormatter implements BodyFormatter {

        @Override
        public String format(MailMessageComposeFragment fragment, String bodyText) {
            return bodyText + fragment.buildQuotedMessage();
        }
    }

    /**
     * Ignores the incoming HTML and rebuilds it from getQuotedHtml, because in EDIT the quote is
     * already part of the editable text.
     */
    private static class QuotedBodyFormatter implements BodyFormatter {

        @Override
        public String format(MailMessageComposeFragment fragment, String bodyText) {
            return fragment.getQuotedHtml();
        }
    }

    /**
     * After delete, only the typed text is sent, with no quote.
     */
    private static class PlainBodyFormatter implements BodyFormatter {

        @Override
        public String format(MailMessageComposeFragment fragment, String bodyText) {
            return bodyText;
        }
    }

    /**
     * CLOSED and OPENED differ only in visibility, and both still send the quote. DELETED drops
     * it. EDIT sends the body text, which already contains the quote.
     */
    enum WebViewState {
        CLOSED(new ShowButtonViewState(), new QuoteAppendingFormatter()),
        OPENED(new ShowWebViewState(), new QuoteAppendingFormatter()),
        DELETED(new HideAllViewState(), new PlainBodyFormatter()),
        EDIT(new HideAllViewState(), new QuotedBodyFormatter());

        private final ViewStateApplier viewState;
        private final BodyFormatter bodyFormatter;

        WebViewState(ViewStateApplier viewState, BodyFormatter bodyFormatter) {
            this.viewState = viewState;
            this.bodyFormatter = bodyFormatter;
        }
    }

    private TextWatcher cursorScrollWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int offset = getResources()
                    .getDimensionPixelSize(R.dimen.mail_view_header_cursor_additional_scroll);
            int cursorTop = getCursorTopOffset(bodyView) - offset;
            int cursorBottom = getCursorBottomOffset(bodyView) + offset;

            if (cursorTop < mailMessageContainer.getScrollContainerY()) {
                mailMessageContainer.scrollTo(
                        mailMessageContainer.getScrollX(), cursorTop);
            } else if (cursorBottom > mailMessageContainer.getScrollContainerY()
                    + mailMessageContainer.getHeight()) {
                mailMessageContainer.scrollTo(
                        mailMessageContainer.getScrollX(),
                        Math.max(0,
                                cursorBottom - mailMessageContainer.getHeight()));
            }
            bodyView.requestLayout();
        }
    };

    /**
     * Sets the web view, the reply buttons and the open button directly rather than through
     * applyState. The result matches ShowWebViewState.
     */
    private View.OnClickListener openClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Flurry.editMessageExpandQuote();
            state = WebViewState.OPENED;
            setContentVisibility(View.VISIBLE);
            openButton.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Flurry.editMessageEditQuote();

            // The target fragment and request code send the dialog's answer back to
            // onActivityResult in this fragment.
            BaseConfirmDialog dialog = BaseConfirmDialog.newInstance(
                    R.string.mailbox_edit_web_view_dialog_title,
                    R.string.mailbox_edit_web_view_dialog_message);
            dialog.setTargetFragment(MailMessageComposeFragment.this,
                    RequestsCodes.REQUEST_CODE_EDIT_WEB_VIEW.getCode());
            dialog.show(getFragmentManager(), "edit_web_view_dialog");
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Flurry.editMessageRemoveQuote();

            // Deleting the quote also goes through a confirm dialog, routed back with its own
            // request code.
            BaseConfirmDialog dialog = BaseConfirmDialog.newInstance(
                    R.string.mailbox_delete_web_view_dialog_title,
                    R.string.mailbox_delete_web_view_dialog_message);
            dialog.setTargetFragment(MailMessageComposeFragment.this,
                    RequestsCodes.REQUEST_CODE_DELETE_WEB_VIEW.getCode());
            dialog.show(getFragmentManager(), "delete_web_view_dialog");
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK acts, so a cancelled dialog leaves the state and views as they were. The
        // state is set before appendQuotedText so that later getHtmlBody calls use the EDIT
        // formatter.
        if (requestCode == RequestsCodes.REQUEST_CODE_EDIT_WEB_VIEW.getCode()
                && resultCode == Activity.RESULT_OK) {
            state = WebViewState.EDIT;
            setContentVisibility(View.GONE);
            appendQuotedText();
        } else if (requestCode == RequestsCodes.REQUEST_CODE_DELETE_WEB_VIEW.getCode()
                && resultCode == Activity.RESULT_OK) {
            state = WebViewState.DELETED;
            setContentVisibility(View.GONE);
            // After hiding the quote, the container is scrolled back to the top.
            mailMessageContainer.scrollTo(0, 0);
        }
    }

    /**
     * Shows or hides the web view and reply buttons together; the open button is not touched.
     */
    private void setContentVisibility(int visible) {
        webView.setVisibility(visible);
        replyButtons.setVisibility(visible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The parent's view becomes the header inside the message container, and the container,
        // not the header, is returned as the fragment's view.
        View header = super.onCreateView(inflater, container,
                savedInstanceState);
        View content = inflater.inflate(R.layout.reply_fragment_container,
                container, false);

        mailMessageContainer = (MailMessageContainer) content.findViewById(R.id.mailbox_mailmessage_content_view);

        mailMessageContainer.setHeader(header);
        webView = mailMessageContainer.getWebView();
        replyButtons = mailMessageContainer.findViewById(R.id.reply_buttons);
        openButton = mailMessageContainer.findViewById(R.id.webview_open_button);
        openButton.setOnClickListener(openClickListener);
        deleteButton = mailMessageContainer.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(deleteClickListener);
        editButton = mailMessageContainer.findViewById(R.id.edit_button);
        editButton.setOnClickListener(editClickListener);
        bodyView.addTextChangedListener(cursorScrollWatcher);
        // The key must match the one written in onSaveInstanceState. Without a saved value the
        // quote starts collapsed.
        if (savedInstanceState != null
                && savedInstanceState.getSerializable("webview_state_argument") != null) {
            state = (WebViewState) savedInstanceState
                    .getSerializable("webview_state_argument");
        } else {
            state = WebViewState.CLOSED;
        }
        // Runs only after every view field is assigned, because the appliers read openButton,
        // webView and replyButtons.
        applyState(state);
        return content;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so that onCreateView can restore expanded, edited or deleted quotes after
        // re-creation.
        outState.putSerializable("webview_state_argument", state);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the top of the cursor's line in the parent's coordinates: baseline plus ascent
     * (ascent is negative) plus the view's top. Example: baseline 40, ascent -12, top 300 gives
     * 328. Before the first layout, getLayout is null and the result is 0.
     */
    private int getCursorTopOffset(EditText editText) {
        int cursorOffset = editText.getSelectionStart();
        Layout layout = editText.getLayout();
        int y = 0;
        if (layout != null) {
            int line = layout.getLineForOffset(cursorOffset);
            int baseline = layout.getLineBaseline(line);
            int ascent = layout.getLineAscent(line);
            y = baseline + ascent + editText.getTop();
        }
        return y;
    }

    /**
     * Goes back from the top offset to the baseline by subtracting the ascent, then adds the
     * descent. Example: 328 - (-12) = 340, descent 4 gives 344. It is 0 while there is no layout.
     */
    private int getCursorBottomOffset(EditText editText) {
        int cursorOffset = editText.getSelectionStart();
        Layout layout = editText.getLayout();
        int y = 0;
        if (layout != null) {
            int line = layout.getLineForOffset(cursorOffset);
            int baseline = getCursorTopOffset(editText)
                    - layout.getLineAscent(line);
            int descent = layout.getLineDescent(line);
            y = baseline + descent;
        }
        return y;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.reply_header;
    }

    /**
     * JavaScript is needed for the inline script. Zoom works by gesture with on-screen controls
     * hidden, and wide viewport with overview mode and the initial scale fit the page to the view.
     */
    private void configureWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setInitialScale(1);
    }

    /**
     * Clears attachSizeLabel, then loads a page whose body is the quoted message from
     * buildQuotedMessage. The same markup is appended to outgoing mail in the CLOSED and OPENED
     * states.
     */
    @Override
    protected void readMessage() {
        super.readMessage();
        attachSizeLabel = "";
        configureWebView();
        // A new random nonce is made on each load. The page's Content-Security-Policy allows only
        // script elements that carry this nonce, and objects are disallowed.
        String scriptNonce = UUID.randomUUID().toString().replace("-", "");
        // The script breaks long text runs with soft hyphens and flattens deeply nested quotes
        webView.loadDataWithBaseURL("https://" + getString(R.string.webview_base_host), ("<!DOCTYPE html><html id='root'><head>" + "<style type=\"text/css\">"
                + "body {font-family:helvetica; font-size: 11.5pt;} "
                + "*{word-wrap: break-word;}"
                + "</style>" + "<meta charset='utf-8' />"
                + "<meta http-equiv='Content-Security-Policy' content=\"script-src 'nonce-" + scriptNonce + "'; object-src 'none'\" />"
                + "<meta id='viewport' name='viewport' content='width=device-width, user-scalable=yes, minimum-scale=1, maximum-scale=10' />" + "</head>"
                + "<body style='padding: 0px; margin: 0px 0px 2px 0px; PLACE FOR SPACE BETWEEN LINES' >" + "PLACE FOR MESSAGE BODY" + "</body>" + "<script nonce='" + scriptNonce + "'>"
                + "wbrmsg = function(html) {    var div = document.createElement('div');     var      params = {        maxLength: 40      },      SOFT_HYPHEN = '\\u00AD',      MAX_BLOCKQUOTE_NESTING_LEVEL = 3;    ;     div.innerHTML = html;     var checkBlockQuoteNestingLevel = function(element, blockQuoteNestingLevel) {        if (element.nodeName == 'BLOCKQUOTE') {            if (element.style.marginRight != undefined) {                element.style.marginRight = '0px';            }            if (blockQuoteNestingLevel >= MAX_BLOCKQUOTE_NESTING_LEVEL) {                element.style.margin = '0px';                element.style.padding = '0px';                element.style.border = '0px';            }            return blockQuoteNestingLevel + 1;        }        return blockQuoteNestingLevel;    };     var parseChilds = function(parent, blockQuoteNestingLevel) {      if (window.viewportIsConfigured) {        return;      }      var        nodes = parent.childNodes      ;      for (var i = 0; i < parent.childNodes.length; i++) {        if (nodes[i].nodeType === document.TEXT_NODE) {          if ( nodes[i].length <= params.maxLength ) {            nodes[i].nodeValue = nodes[i].nodeValue + SOFT_HYPHEN;          } else {            var              value = nodes[i].nodeValue,              spliced = [],              strLength = params.maxLength            ;            for (var strStart = 0; strStart < value.length; strStart += strLength) {               strLength = params.maxLength;               var                strEndIndex = strStart + strLength              ;              spliced.push( value.substr(strStart, strLength) );            }             nodes[i].nodeValue = spliced.join(SOFT_HYPHEN);          }        } else if (nodes[i].nodeType === document.ELEMENT_NODE) {          var level = checkBlockQuoteNestingLevel(nodes[i], blockQuoteNestingLevel);          parseChilds(nodes[i], level);        }      }    };     parseChilds(div, 0);     return div.innerHTML;  };document.body.firstElementChild.innerHTML = wbrmsg(document.body.firstElementChild.innerHTML);MessageRenderJsBridge.messageWidthComputed()"
                + "</script></html>").replace("PLACE FOR MESSAGE BODY", buildQuotedMessage()), "text/html", "utf-8", null);
    }

    /**
     * Converts the whole typed body to HTML and passes it through addDirAttribute. ReplyFragment
     * overrides this to also wrap the quote.
     */
    protected String getQuotedHtml() {
        return addDirAttribute(Html.toHtml(new SpannableString(getBodyText())));
    }

    @Override
    protected String getHtmlBody() {
        // The parent's HTML body goes through the formatter of the current state, so what is sent
        // depends on what the user did with the quote.
        return state.bodyFormatter.format(this, super.getHtmlBody());
    }

    protected abstract void appendQuotedText();

    protected String buildQuotedMessage() {
        // Masks the color to 24 bits and formats it as #RRGGBB, dropping alpha. For example
        // 0xFF336699 gives "#336699".
        String blockquoteColor = String.format("#%06X",
                0xFFFFFF & getResources().getColor(R.color.blockquote_line));
        // Linkified header, two line breaks, then a blockquote citing the message id with the
        // original body HTML inserted as is.
        return buildHeaderText(true) + "<br><br>"
                + String.format(
                        "<blockquote style='border-left:1px solid "
                                + blockquoteColor + "; margin:0px 0px 0px 10px; padding:0px 0px 0px 10px;' cite=\"%s\">%s</blockquote>",
                        mailMessage.getId(), mailMessage.getBodyHTML());
    }

    protected abstract String buildHeaderText(boolean emailLinkify);

    private void applyState(WebViewState state) {
        state.viewState.applyState(this);
    }

    /**
     * The matcher scans the original string while each match is replaced, with String.replace, in
     * the string being built. Every occurrence of a matched address becomes a mailto anchor.
     */
    protected static String linkifyEmails(String from) {
        Matcher matcher = Authenticator.Patterns.EMAIL_ADDRESS.matcher(from);
        while (matcher.find()) {
            String group = matcher.group();
            from = from.replace(group, "<a href=\"mailto:" + group + "\">"
                    + group + "</a>");
        }
        return from;
    }

}
