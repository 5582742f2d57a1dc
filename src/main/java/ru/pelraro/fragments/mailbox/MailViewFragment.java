/*
 * Shows one mail message in a fragment. The header holds the subject, date, flag and read toggles,
 * sender and recipient bubbles and an attachment strip, and it sits above a WebView that renders
 * the body inside a fixed HTML template. Header info comes in through the fragment arguments and
 * is drawn at once. requestMessage then runs a MessageLoadEvent, and its completion reaches
 * handleCommandResult, which rebinds the header from the loaded content, loads the body and binds
 * the attachments. A registered ResourceObserver refreshes flag and read state when stored headers
 * change, and the toolbar, web view and observer hooks are released in the teardown call that
 * matches their setup.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;
import com.my.mail.R;
import com.bridelio.android.view.web.BaseWebView;
import com.bridelio.android.view.web.MailMessageContainer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.MailApplication;
import ru.pelraro.PreferenceHostProvider;
import ru.pelraro.ctrl.dialogs.ActionDialog;
import ru.pelraro.ctrl.dialogs.BaseProgressDialog;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.FolderSelectionDialog;
import ru.pelraro.ctrl.dialogs.MarkNoSpamDialog;
import ru.pelraro.ctrl.dialogs.MoveMailWorkDialog;
import ru.pelraro.ctrl.dialogs.MoveToBinDialog;
import ru.pelraro.ctrl.dialogs.RequestsCodes;
import ru.pelraro.ctrl.dialogs.RestoreFromTrashDialogFactory;
import ru.pelraro.fragments.adapter.AttachItemBinder;
import ru.pelraro.fragments.adapter.AttachmentSpacingDecoration;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.helpers.HiddenBlockHelper;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachLink;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.ContactSelectionListener;
import ru.pelraro.ui.MailViewProvider;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.ToolbarHost;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.uikit.dialog.AppProgressDialog;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.RelativeTimeFormatter;
import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.print.PrintTask;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.util.push.ShowNotificationTask;
import ru.pelraro.view.letterview.LetterView;

/**
 * The lifecycle order matters here. onAttach sets callbacks and the link client, and onCreate
 * reads headerInfo from the arguments. onCreateView dereferences headerInfo at once, and
 * onViewCreated registers the observer and starts the load. newInstance is the shown path that
 * puts header info into the arguments, so an instance built any other way has a null headerInfo
 * when its view is created.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractAccessFragment implements SharedPreferences.OnSharedPreferenceChangeListener, MenuItem.OnMenuItemClickListener, BaseWebView.ActionModeListener, AttachmentsAdapter.AttachClickListener, MailActionListener, BubblePopupWindow.BubbleActionListener {

    private final static Log LOG = Log.getLog(MailViewFragment.class);

    /**
     * Bundle key under which buildFragment stores the header info and restoreHeaderInfo reads it
     * back.
     */
    private static final String EXTRA_MAIL_HEADER_INFO = "extra_mail_header_info";

    /**
     * Request code for the attachment gallery. onActivityResult matches it to notice that the
     * message was deleted from inside the gallery.
     */
    private static final int REQUEST_CODE_ATTACH_GALLERY = 2043;

    /**
     * Passed as the encoding argument of loadDataWithBaseURL, not as a cache setting.
     */
    private static final String CACHE_TYPE = "utf-8";

    /**
     * attachCount must be strictly greater than this for the attachment strip and counter to show,
     * so a message with zero attachments hides both.
     */
    private static final int ATTACH_COUNT_MIN_VALUE = 0;

    /**
     * Only the length of this string is used: extractEmail cuts that many characters (seven) from
     * the front of the decoded mailto value.
     */
    private static final String MAIL_TO_URL_TEMPLATE = "mailto:";

    /**
     * loadMessageBody replaces both nonce placeholders, in the CSP meta tag and on the script tag,
     * with the same value, and puts the message HTML into the body placeholder. The script
     * rewrites the first element of the body. A text node of up to 40 characters gets a soft
     * hyphen appended; a longer one is cut into 40-character pieces joined by soft hyphens, so 95
     * characters become pieces of 40, 40 and 15. Blockquotes lose their right margin, and from the
     * fourth nesting level down they also lose margin, padding and border. The script then calls
     * MessageRenderJsBridge.messageWidthComputed().
     */
    private static final String MESSAGE_HTML_TEMPLATE = "<!DOCTYPE html><html id='root'><head><style type=\"text/css\">body {font-family:helvetica; font-size: 11.5pt;} *{word-wrap: break-word;}</style><meta charset='utf-8' /><meta http-equiv='Content-Security-Policy' content=\"script-src 'nonce-PLACE FOR SCRIPT NONCE'; object-src 'none'\" /><meta id='viewport' name='viewport' content='width=device-width, user-scalable=yes, minimum-scale=1, maximum-scale=10' /></head><body style='padding: 0px; margin: 0px 0px 2px 0px; PLACE FOR SPACE BETWEEN LINES' >PLACE FOR MESSAGE BODY</body><script nonce='PLACE FOR SCRIPT NONCE'>wbrmsg = function(html) {    var div = document.createElement('div');     var      params = {        maxLength: 40      },      SOFT_HYPHEN = '\\u00AD',      MAX_BLOCKQUOTE_NESTING_LEVEL = 3;    ;     div.innerHTML = html;     var checkBlockQuoteNestingLevel = function(element, blockQuoteNestingLevel) {        if (element.nodeName == 'BLOCKQUOTE') {            if (element.style.marginRight != undefined) {                element.style.marginRight = '0px';            }            if (blockQuoteNestingLevel >= MAX_BLOCKQUOTE_NESTING_LEVEL) {                element.style.margin = '0px';                element.style.padding = '0px';                element.style.border = '0px';            }            return blockQuoteNestingLevel + 1;        }        return blockQuoteNestingLevel;    };     var parseChilds = function(parent, blockQuoteNestingLevel) {      if (window.viewportIsConfigured) {        return;      }      var        nodes = parent.childNodes      ;      for (var i = 0; i < parent.childNodes.length; i++) {        if (nodes[i].nodeType === document.TEXT_NODE) {          if ( nodes[i].length <= params.maxLength ) {            nodes[i].nodeValue = nodes[i].nodeValue + SOFT_HYPHEN;          } else {            var              value = nodes[i].nodeValue,              spliced = [],              strLength = params.maxLength            ;            for (var strStart = 0; strStart < value.length; strStart += strLength) {               strLength = params.maxLength;               var                strEndIndex = strStart + strLength              ;              spliced.push( value.substr(strStart, strLength) );            }             nodes[i].nodeValue = spliced.join(SOFT_HYPHEN);          }        } else if (nodes[i].nodeType === document.ELEMENT_NODE) {          var level = checkBlockQuoteNestingLevel(nodes[i], blockQuoteNestingLevel);          parseChilds(nodes[i], level);        }      }    };     parseChilds(div, 0);     return div.innerHTML;  };document.body.firstElementChild.innerHTML = wbrmsg(document.body.firstElementChild.innerHTML);MessageRenderJsBridge.messageWidthComputed()</script></html>";

    /**
     * Ids for the web view context menu. onCreateContextMenu adds them and onMenuItemClick
     * switches on them, so they must stay distinct from one another.
     */
    private static final int MENU_COPY_EMAIL = R.id.action_email_copy;

    private static final int MENU_SEND_EMAIL = R.id.action_email_send;

    private static final int MENU_SEARCH_FROM = R.id.action_email_find;

    private static final int MENU_OPEN_LINK = R.id.action_link_open;

    private static final int MENU_COPY_LINK = R.id.action_link_copy;

    private static final int MENU_SHARE_LINK = R.id.action_link_share;

    /**
     * Header layout is inflated on its own and handed to messageContainer via setHeader, which
     * places it with the message body.
     */
    private View headerView;

    private ContactSelectionListener callbacks;

    /**
     * Created in onAttach, installed on the WebView by initWebView, and its activity reference is
     * cleared in onDetach.
     */
    private LinkWebViewClient webViewClient;

    private SharedPreferences preferences;

    private ImageButton flagButton;

    private ImageButton readButton;

    private TextView subjectView;

    private TextView dateView;

    private LetterView fromLetterView;

    private LetterView toLetterView;

    private LetterView ccLetterView;

    /**
     * Stays null until a load succeeds. onResume and updateMenuItems treat null as "body not
     * loaded yet".
     */
    private MailMessageContent messageContent;

    private MailMessageContainer messageContainer;

    private BaseWebView webView;

    private ToggleButton toggleButton;

    private View toggleView;

    private View ccDivider;

    private View toDivider;

    private int letterPadding = 0;

    /**
     * Read from a dimension in onCreateView and returned by getDefaultFontSize as the WebView's
     * default font size.
     */
    private int lineHeightPadding = 0;

    private View progressBar;

    private AttachmentsAdapter<AttachInformation> attachmentsAdapter;

    private RecyclerView attachmentsGallery;

    /**
     * These three collections are set together by bindAttachments. Their order (attachments, then
     * links, then cloud) defines adapter positions and is repeated in updateAttachLinks and
     * collectAttachInfos.
     */
    private Collection<Attach> attachments;

    private Collection<AttachLink> attachLinks;

    private Collection<AttachCloud> cloudAttachments;

    /**
     * Copied from the loaded content; showContent uses it to decide whether the attachment counter
     * is visible.
     */
    private int attachCount;

    private TextView attachCountLabel;

    private TextView attachSizeLabel;

    private View attachCounterView;

    private MailApplication application;

    private CommonDataManager dataManager;

    private AttachInformation selectedAttach = null;

    private AppProgressDialog loadingDialog;

    private HiddenBlockHelper hiddenBlockHelper;

    private View hiddenBlock;

    private View retryBlock;

    private View retryButton;

    private View unableToLoadView;

    /**
     * Sender of the loaded content, passed to the attachment gallery as its "from" extra.
     */
    private String fromAddress;

    private ActionBarController toolbarAnimator;
    private ActionBarController.ScrollStateChecker scrollChecker;

    /**
     * The header currently shown. It starts from the arguments and is replaced by
     * updateFromMessage when stored headers change. MessageContentHeaderInfo reads flag, unread,
     * folder and account through it.
     */
    private HeaderInfo<?> headerInfo;

    /**
     * Ignores clicks once the fragment has no activity, so no mark event is started after detach.
     */
    private final View.OnClickListener flagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (getActivity() == null) {
                return;
            }
            toggleFlag();
        }
    };
    /**
     * Retries by starting a fresh MessageLoadEvent; handleCommandResult shows this button only
     * after failures that are not an ErrorResult.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            requestMessage();
        }
    };

    /**
     * Watches the mail-message content type. onChanged re-reads this message's header from its
     * folder through HeaderRefreshEvent; invalidation is ignored.
     */
    private final ResourceObserver messageObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.com.my.mailbox.content.mail_message") {

        @Override
        public void onInvalidated() {
        }

        @Override
        public void onChanged() {
            executeEvent(new HeaderRefreshEvent(MailViewFragment.this, headerInfo));
        }
    };

    private final static class MailViewFactory {

        /**
         * Arguments are attached after the concrete class is chosen, so both the plain and the
         * special fragment receive the header info the same way.
         */
        private static MailViewFragment buildFragment(HeaderInfo<?> headerInfo) {
            final Bundle args = new Bundle();
            args.putSerializable(EXTRA_MAIL_HEADER_INFO, headerInfo);
            final MailViewFragment fragment = createFragment(headerInfo);
            fragment.setArguments(args);
            return fragment;
        }

        private static MailViewFragment createFragment(final HeaderInfo<?> headerInfo) {
            // Messages whose folder id is 500000 get SpecialMailViewFragment; any other folder, or
            // a null header info, gets the plain fragment.
            if (headerInfo != null && headerInfo.getFolderId2() == 500000L) {
                return new SpecialMailViewFragment();
            }

            return new MailViewFragment();
        }
    }

    /**
     * Keeps the activity only through a weak reference, so the client does not keep it reachable;
     * onDetach clears the reference explicitly.
     */
    private static class LinkWebViewClient extends WebViewClient {
        private final WeakReference<Activity> activityRef;

        private LinkWebViewClient(final Activity activity) {
            super();
            activityRef = new WeakReference<Activity>(activity);
        }

        /**
         * Always returns true, so the WebView never navigates away from the rendered message;
         * every link is handed to another activity instead. Once the activity is gone, link taps
         * are dropped.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            Context context = activityRef.get();
            if (context == null) {
                return true;
            }
            final String host = context.getString(R.string.webview_base_host);
            try {
                // Group 4 of mailtoPattern is everything after "mailto=". Its URL-decoded value is
                // parsed directly as the Uri for SharingActivity with ACTION_SENDTO. extractEmail
                // strips seven characters from the same value, so both places treat it as starting
                // with the "mailto:" prefix.
                final Matcher m = mailtoPattern().matcher(url);
                if (m.matches()) {
                    final String email = URLDecoder.decode(m.group(4), "UTF-8");
                    Intent intent = new Intent(context, SharingActivity.class);
                    intent.setData(Uri.parse(email));
                    intent.setAction(Intent.ACTION_SENDTO);
                    context.startActivity(intent);
                    return true;
                }

                // Links under /cgi-bin/link?check=1 on the configured base host, over http or
                // https, carry the real target in their "url" query parameter. That target is
                // opened instead; if the parameter is absent, the wrapper URL itself is opened.
                if (url.startsWith(("http://" + host + "/cgi-bin/link?check=1")) || url.startsWith(("https://" + host + "/cgi-bin/link?check=1"))) {
                    final String redirectUrl = Uri.parse(url).getQueryParameter("url");
                    if (redirectUrl != null) {
                        url = redirectUrl;
                    }
                }
                // Any exception here, for example a bad escape in the mailto value or no activity
                // able to handle the intent, is swallowed, and true is still returned.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
            }
            return true;
        }


        /**
         * Called from onDetach so that later navigations reach the null-context branch and are
         * dropped.
         */
        public void releaseActivity() {
            activityRef.clear();
        }

    }

    /**
     * Overridable layout hook. The layout must contain the mailbox_mailmessage_content_view
     * container, because onCreateView casts it to MailMessageContainer.
     */
    protected int getLayoutId() {
        return R.layout.mailview_message_container;
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View layout = inflater.inflate(getLayoutId(), container, false);
        // Tags the root with the message id's hashCode boxed as a Long, which needs headerInfo
        // already set by onCreate.
        layout.setTag(R.id.tag_item_id, Long.valueOf(headerInfo.getMessageId2().hashCode()));
        // Header and toggle are inflated without a parent because they are attached later: the
        // header through setHeader, and the toggle as the action view of the From line.
        headerView = inflater.inflate(R.layout.mailview_header, null);
        toggleView = inflater.inflate(R.layout.mailview_toggle_view, null);
        messageContainer = (MailMessageContainer) layout.findViewById(R.id.mailbox_mailmessage_content_view);
        messageContainer.setNeedDrawBody(true);
        webView = messageContainer.getWebView();
        webView.addActionModeListener(this);
        // If the host activity also implements ActionModeListener, it is registered as a second
        // listener next to the fragment itself.
        final BaseWebView.ActionModeListener activityCallback = getActivity() instanceof BaseWebView.ActionModeListener ? (BaseWebView.ActionModeListener) getActivity() : null;
        if (activityCallback != null) {
            webView.addActionModeListener(activityCallback);
        }
        // The body stays invisible until showContent runs, so a half-loaded page is not shown.
        webView.setVisibility(View.INVISIBLE);
        messageContainer.setHeader(headerView);
        // Applies the unshifted top padding from callbacks; updateTopPadding returns early if
        // callbacks is still null.
        updateTopPadding(false);
        progressBar = headerView.findViewById(R.id.progress_bar);
        retryBlock = headerView.findViewById(R.id.retry_block);
        retryButton = headerView.findViewById(R.id.retry);
        retryButton.setOnClickListener(retryClickListener);
        unableToLoadView = headerView.findViewById(R.id.unable_to_load_message);
        attachCountLabel = (TextView) headerView.findViewById(R.id.mailbox_attach_count_label);
        attachSizeLabel = (TextView) headerView.findViewById(R.id.mailbox_attach_size_label);
        attachCounterView = headerView.findViewById(R.id.mailbox_mailcontent_attachcounter_view);
        subjectView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_theme);
        dateView = (TextView) headerView.findViewById(R.id.mailbox_mailmessage_content_date);
        flagButton = (ImageButton) headerView.findViewById(R.id.mailbox_mailmessage_content_flagged);
        flagButton.setOnClickListener(flagClickListener);
        readButton = (ImageButton) headerView.findViewById(R.id.mailbox_mailmessage_content_readed);
        readButton.setOnClickListener(new ReadToggleClickListener());
        toggleButton = (ToggleButton) toggleView.findViewById(R.id.toggle_btn);
        updateToggleWidth();
        final LinearLayout fromToLayout = (LinearLayout) headerView.findViewById(R.id.from_to_layout);
        // The from/to layout is inflated into from_to_layout before the LetterViews and dividers
        // are looked up, because those views live in that layout.
        inflater.inflate(getHeaderLayoutId(), fromToLayout, true);
        fromLetterView = (LetterView) headerView.findViewById(R.id.from_addr_block);
        toLetterView = (LetterView) headerView.findViewById(R.id.to_addr_block);
        ccLetterView = (LetterView) headerView.findViewById(R.id.cc_addr_block);
        hiddenBlock = headerView.findViewById(R.id.hidden_block);
        ccDivider = headerView.findViewById(R.id.cc_addr_block_top_divider);
        toDivider = headerView.findViewById(R.id.to_addr_block_top_divider);

        // First bind uses the argument header info before any content arrives. Push and mail
        // header infos return an empty To and a null Cc, so those lines stay hidden until content
        // is bound.
        bindHeader(headerInfo, false);
        attachmentsGallery = (RecyclerView) headerView.findViewById(R.id.attachments_gallery);
        final LinearLayoutManager attachGalleryLayoutManager = new LinearLayoutManager(getActivity());
        attachGalleryLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachmentsGallery.setLayoutManager(attachGalleryLayoutManager);
        letterPadding = (int) getResources().getDimension(R.dimen.mail_view_letter_content_padding);
        lineHeightPadding = (int) getResources().getDimension(R.dimen.mail_view_line_height_padding);
        // HiddenBlockHelper animates hiddenBlock for animateHiddenBlock; onDestroyView drops it
        // with the view.
        hiddenBlockHelper = new HiddenBlockHelper(hiddenBlock);
        return layout;
    }

    /**
     * Overridable hook for the layout that holds the from, to and cc address blocks and their
     * dividers.
     */
    protected int getHeaderLayoutId() {
        return R.layout.mailview_header_from_to;
    }

    /**
     * The minimum width is the horizontal padding plus the wider of the two upper-cased labels, so
     * the toggle container can hold either text without resizing.
     */
    private void updateToggleWidth() {
        final int actualWidth = (int) (
                toggleButton.getPaddingLeft()
                        + toggleButton.getPaddingRight()
                        + Math.max(toggleButton.getPaint().measureText(getString(R.string.mailbox_hide).toUpperCase()), toggleButton.getPaint().measureText(getString(R.string.mailbox_show).toUpperCase()))
        );
        toggleView.setMinimumWidth(actualWidth);
    }

    /**
     * Base settings: no cache, zoom gestures without on-screen controls, and an initial scale of 1
     * percent with wide-viewport mode. JavaScript is off here; initWebView calls this first and
     * then turns it on for the template script and the bridge.
     */
    public void configureWebView(WebView webView) {
        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setLongClickable(true);
        final WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webView.setInitialScale(1);
        webSettings.setJavaScriptEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        // The observer registered here is unregistered in onDestroyView, so the pair follows the
        // view's lifetime. The load starts only after the views exist, because its result handlers
        // write to them.
        dataManager.registerObserver(messageObserver);
        requestMessage();
        clearNotifications();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Does nothing once onDestroyView has destroyed and nulled the WebView.
     */
    public void finishWebActionMode() {
        if (webView != null) {
            webView.finishActionMode();
        }
    }

    /**
     * Inside ReadActivity the notification is cleared only when this fragment's message id equals
     * the activity's current message id, so a fragment showing another message leaves its
     * notification alone. Elsewhere it is cleared whenever the id is known.
     */
    public void clearNotifications() {
        final String messageId = (headerInfo == null) ? null : headerInfo.getMessageId2();
        if (getActivity() instanceof ReadActivity) {
            final String currentMessageId = ((ReadActivity) getActivity()).getCurrentMessageId();
            if (currentMessageId != null && messageId != null && currentMessageId.equals(messageId)) {
                ShowNotificationTask.clearNotification(getActivity(), headerInfo.getAccountName2(), headerInfo.getMessageId2());
            }
        } else {
            if (messageId != null) {
                ShowNotificationTask.clearNotification(getActivity(), headerInfo.getAccountName2(), messageId);
            }
        }
    }

    private void readArguments() {
        final Bundle args = getArguments();
        if (args != null) {
            restoreHeaderInfo(args);
        }
    }

    /**
     * Keeps the existing headerInfo when the bundle has no header info under the key.
     */
    private void restoreHeaderInfo(Bundle extras) {
        final HeaderInfo<?> mailHeaderInfo = (HeaderInfo<?>) extras.getSerializable(EXTRA_MAIL_HEADER_INFO);
        if (mailHeaderInfo != null) {
            headerInfo = mailHeaderInfo;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView together with the fragment; onResume resumes it only after content is
        // loaded.
        webView.onPause();
        getActivity().overridePendingTransition(R.anim.empty, R.anim.fade_out);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @SuppressLint("NewApi")
    @Override
    public void onResume() {
        // The host activity must implement ToolbarHost. Both toolbar objects are fetched again on
        // every resume and handed to the container's scroll and click listeners.
        toolbarAnimator = ((ToolbarHost) getActivity()).getToolbar();
        final ActionBarController.ToolbarCallbacks toolbarCallbacks = ((ToolbarHost) getActivity()).getToolbarView();
        messageContainer.setScrollListener(new MessageScrollListener(getActivity(), toolbarCallbacks));
        messageContainer.setClickListener(new MailMessageContainer.ClickListener() {
            @Override
            public void onClicked() {
                // A tap on the message body shows the toolbar again.
                toolbarAnimator.updateActionBar(true, true);
            }
        });
        messageContainer.setToolbarAnimator(toolbarAnimator);
        // Analytics and WebView resume only happen once a message body has been loaded.
        if (messageContent != null) {
            Flurry.messageView();
            webView.onResume();
        }
        super.onResume();
    }


    /**
     * Safe to call repeatedly: the field is nulled after dismissal.
     */
    public void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Tears down in the reverse order of setup. The observer is removed, and the WebView is
        // detached from its parent before destroy and then nulled, so showContent and
        // finishWebActionMode skip it afterwards.
        dismissLoadingDialog();
        dataManager.unregisterObserver(messageObserver);
        if (webView != null) {
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        hiddenBlockHelper = null;

        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A null result is ignored. The content is stored even without views, but binding only happens
     * while subjectView exists. Order: header, then body, then attachments.
     */
    private void showMessage(final MailMessageContent messageContent) {
        if (messageContent == null) {
            return;
        }
        this.messageContent = messageContent;

        if (subjectView != null) {
            bindHeader(toHeaderInfo(this.messageContent), true);
            loadMessageBody();
            bindAttachments();
        }
    }

    public void loadMessageBody() {
        // initWebView runs on every load, re-applying settings and re-registering the context
        // menu.
        initWebView();
        // The bridge name must match the MessageRenderJsBridge call at the end of the template
        // script.
        webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
        // Non-breaking spaces become plain spaces so the body text can wrap at them.
        final String bodyHtml = messageContent.getBodyHTML().replace("&nbsp;", " ");
        // Only the template's own script runs: the nonce is new for each load
        final String scriptNonce = UUID.randomUUID().toString().replace("-", "");
        // The nonce is substituted before the body is inserted, so a placeholder-like string
        // inside the message body never receives the nonce.
        final String wrappedHtml = MESSAGE_HTML_TEMPLATE.replace("PLACE FOR SCRIPT NONCE", scriptNonce).replace("PLACE FOR MESSAGE BODY", bodyHtml);
        // Relative URLs in the body resolve against https plus the configured base host; the
        // default font size comes from getDefaultFontSize.
        webView.loadDataWithBaseURL("https://" + getString(R.string.webview_base_host), wrappedHtml, "text/html", CACHE_TYPE, null);
        webView.getSettings().setDefaultFontSize(getDefaultFontSize());
    }

    @Override
    public void onMessageChanged() {
        if (!isAdded()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                showContent();
            }
        });
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void initWebView() {
        configureWebView(webView);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        }
        final PreferenceHostProvider hostProvider = new PreferenceHostProvider(getActivity().getApplicationContext(),
                "new_mail_api", R.string.new_mail_api_default_scheme,
                R.string.new_mail_api_default_host);
        webView.getSettings().setUserAgentString(hostProvider.getUserAgent());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        registerForContextMenu(webView);
    }

    /**
     * Wraps the loaded content so bindHeader can show its subject, addresses and date while flag
     * and read state still come from headerInfo.
     */
    private HeaderInfo<MailMessageContent> toHeaderInfo(final MailMessageContent mailMessage) {
        return new MessageContentHeaderInfo(mailMessage);
    }

    /**
     * Changes only the icon. The stored flag state changes when the observer replaces headerInfo.
     */
    void setFlagged(final boolean visible) {
        flagButton.setImageResource(visible ? R.drawable.ic_flag_on : R.drawable.ic_flag_off);
    }

    private void bindHeader(final HeaderInfo<?> headerInfo, boolean hideMessageContent) {
        // An empty subject is shown as the placeholder string, and the long-click copy uses that
        // same displayed text.
        final String subjectString = headerInfo.getSubject2().length() > 0 ? headerInfo.getSubject2() : getString(R.string.mailbox_mailmessage_empty_subject);
        subjectView.setText(subjectString);
        subjectView.setOnLongClickListener(new ClipboardLongClickListener(getString(R.string.clipboard_label_subject), subjectString));
        setFlagged(headerInfo.isFlagged2());
        setReadIcon(headerInfo.isUnread());
        final String dateString = headerInfo.formatDate(getActivity().getApplicationContext());
        dateView.setText(dateString);
        dateView.setOnLongClickListener(new ClipboardLongClickListener(getString(R.string.clipboard_label_date), dateString));
        // The flag is passed on as showMessageContent; bindAddresses here does not read it.
        bindAddresses(headerInfo, hideMessageContent);

        setupToggleListener();
    }

    protected void bindAddresses(final HeaderInfo<?> headerInfo, boolean showMessageContent) {
        // The From line gets toggleView as its header action view. The To and Cc lines get a blank
        // View in that slot.
        bindAddressLineWithActions(fromLetterView, headerInfo.getSender2(), R.string.mailbox_from, toggleView, null);

        bindAddressLine(toLetterView, headerInfo.getTo2(), R.string.mailbox_to);
        bindAddressLine(ccLetterView, headerInfo.getCc(), R.string.mailbox_cc);
        // Each divider follows its own address line: null or empty means GONE.
        ccDivider.setVisibility(TextUtils.isEmpty(headerInfo.getCc()) ? View.GONE : View.VISIBLE);
        final boolean showDivider = TextUtils.isEmpty(headerInfo.getTo2()) ? false : true;
        toDivider.setVisibility(showDivider ? View.VISIBLE : View.GONE);
    }

    protected void bindAddressLine(LetterView letterView, String addrs, int addrType) {
        bindAddressLineWithActions(letterView, addrs, addrType, null, null);
    }

    /**
     * reset() runs first so that rebinding, first from header info and then from content, does not
     * duplicate bubbles. An empty address string shows emptyActionView if one is given; otherwise
     * the whole line is hidden.
     */
    protected void bindAddressLineWithActions(LetterView letterView, String addrs, int addrType, View actionView,
                                              View emptyActionView) {
        letterView.reset();
        final View addrLabel = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        ((TextView) addrLabel.findViewById(R.id.label)).setText(addrType);
        letterView.setHeaderViews(addrLabel, actionView == null ? new View(getActivity()) : actionView);
        letterView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(addrs)) {
            if (emptyActionView != null) {
                letterView.addView(emptyActionView, createWrapParams());
            } else {
                letterView.setVisibility(View.GONE);
            }
        } else {
            // Parsed contacts without an email are skipped, so a line whose entries all lack
            // emails shows only its label.
            for (final ContactItem item : EmailAddressParser.parse(addrs)) {
                if (item.getEmail() == null) {
                    continue;
                }
                final View contactBubble = createContactBubble(item);
                letterView.addView(contactBubble, createWrapParams());
            }
        }
    }

    private static LinearLayout.LayoutParams createWrapParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The listener is attached on every bindHeader. Setting a new listener replaces the old one,
     * so repeated binds do not stack listeners.
     */
    private void setupToggleListener() {
        if (toggleView != null) {
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                    final boolean isAnimated = animateHiddenBlock(isChecked);
                    // When the animation starts, the button is resized to the measured width of
                    // its new label plus padding. When it does not start, the checked state is
                    // reverted, which calls this listener again with the opposite value.
                    if (isAnimated) {
                        final ViewGroup.LayoutParams lp = buttonView.getLayoutParams();
                        final int paddingSum = toggleButton.getPaddingLeft() + toggleButton.getPaddingRight();
                        final String text = isChecked ? toggleButton.getTextOn().toString() : toggleButton.getTextOff().toString();
                        lp.width = (int) (toggleButton.getPaint().measureText(text.toUpperCase()) + paddingSum);
                        buttonView.setLayoutParams(lp);
                    } else {
                        buttonView.setChecked(!isChecked);
                    }
                }
            });
        }
    }

    /**
     * Returns true only when the requested state differs from the current visibility and the
     * helper reports that it acted. A request matching the current state returns false.
     */
    protected boolean animateHiddenBlock(final boolean isVisible) {
        boolean result = false;

        webView.invalidate();
        final boolean isVisibleNow = (hiddenBlock.getVisibility() == View.VISIBLE);
        if (isVisibleNow && !isVisible) {
            result = hiddenBlockHelper.hide();
        } else if (!isVisibleNow && isVisible) {
            result = hiddenBlockHelper.show();
        }

        return result;
    }

    /**
     * Picks one of three plural strings from the last one and two digits of the count. For
     * example, 1, 21 and 101 map to mapp_file1; 3, 22 and 104 map to mapp_file2; 0, 5, 11, 12 and
     * 14 map to mapp_file5. The label is the count, a space, then that string.
     */
    public static String formatAttachCount(Context context, Collection<? extends AttachInformation> attachments) {
        int pluralsStringId = R.string.mapp_file5;
        final int attachCount = attachments.size();
        if (attachCount % 10 > 1 && attachCount % 10 < 5 && (attachCount % 100 < 12 || attachCount % 100 > 14)) {
            pluralsStringId = R.string.mapp_file2;
        } else if (attachCount % 10 == 1 && attachCount % 100 != 11) {
            pluralsStringId = R.string.mapp_file1;
        }
        return attachCount + " " + context.getString(pluralsStringId);
    }

    /**
     * Sums byte sizes over all items; an empty collection formats a size of 0.
     */
    public static String formatAttachSize(Context context, Collection<? extends AttachInformation> attachments) {
        long attachmentsSizes = 0;
        for (AttachInformation a : attachments) {
            attachmentsSizes += a.getFileSizeInBytes();
        }
        return Attach.getFormattedSize(attachmentsSizes, context);
    }

    private void bindAttachments() {
        attachCount = messageContent.getAttachCount();
        attachments = messageContent.getAttachList();
        attachLinks = messageContent.getAttachLinksList();
        cloudAttachments = messageContent.getAttachmentsCloud();
        fromAddress = messageContent.getFrom();
        // The strip needs both a positive count and a non-null attachment list; otherwise it is
        // hidden.
        if (attachCount > ATTACH_COUNT_MIN_VALUE && attachments != null) {
            attachmentsGallery.setVisibility(View.VISIBLE);
            // A new item animator and spacing decoration are set each time this runs.
            attachmentsGallery.setItemAnimator(new AttachItemAnimator());
            attachmentsGallery.addItemDecoration(new AttachmentSpacingDecoration(getActivity()));
            final List<AttachInformation> attachInfos = new ArrayList<AttachInformation>();
            attachInfos.addAll(attachments);
            // Links are appended after plain attachments. If the first link has no file id, link
            // details are fetched asynchronously, and the list is rebuilt in the same order when
            // they arrive.
            if (!attachLinks.isEmpty()) {
                attachInfos.addAll(attachLinks);
                if (!hasFileIdLinks()) {
                    loadAttachLinks();
                }
            }
            attachInfos.addAll(cloudAttachments);
            attachmentsAdapter = new AttachmentsAdapter<AttachInformation>(getActivity(), attachInfos, this);
            attachmentsGallery.setAdapter(attachmentsAdapter);
            // Counter and size labels cover plain, link and cloud items together, not just
            // getAttachCount.
            attachCountLabel.setText(formatAttachCount(getActivity(), attachInfos));
            attachSizeLabel.setText(formatAttachSize(getActivity(), attachInfos));
        } else {
            attachmentsGallery.setVisibility(View.GONE);
        }
    }

    /**
     * Only the first link is checked; an empty collection returns false.
     */
    private boolean hasFileIdLinks() {
        final Iterator<AttachLink> iterator = attachLinks.iterator();
        return iterator.hasNext() && iterator.next().getFileId() != null;
    }

    private void loadAttachLinks() {
        final String uid = messageContent.getAttachLinkGroupId();
        // Without a link group id nothing is fetched, and the links stay as the content provided
        // them.
        if (uid != null) {
            final AttachLinkLoadCommand loadCommand = new AttachLinkLoadCommand(getActivity(), new AttachLinkLoadCommand.Params(dataManager.getMailboxContext(), attachLinks, uid));
            new AsyncTaskCommand(loadCommand) {
                @Override
                protected void onAsyncCommandCompleted() {
                    // Only a FilterResponse with the fragment still attached updates the adapter;
                    // any other result leaves the current items.
                    if (loadCommand.getResult() instanceof CommandResult.FilterResponse) {
                        if (MailViewFragment.this.getActivity() == null) {
                            return;
                        }
                        final Collection<AttachLink> links = ((AttachLinkLoadCommand.AttachLinkLoadResult) ((CommandResult.FilterResponse) loadCommand.getResult()).getData()).getLinks();
                        updateAttachLinks(links);
                    }
                }
            }.execute();
        }
    }

    /**
     * Rebuilds the adapter list in the order attachments, links, cloud, so positions stay aligned
     * with collectAttachInfos.
     */
    private void updateAttachLinks(Collection<AttachLink> links) {
        final List<AttachInformation> attachInfos = new ArrayList<AttachInformation>();
        attachInfos.addAll(attachments);
        attachInfos.addAll(links);
        attachInfos.addAll(cloudAttachments);
        attachmentsAdapter.setItems(attachInfos);
    }

    /**
     * Hides the counter and the retry and error views, shows the progress bar, and clears and
     * scrolls the WebView back to the top so a previous body does not stay visible.
     */
    private void showLoadingState() {
        attachCounterView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        webView.clearView();
        webView.scrollTo(0, 0);
        webView.invalidate();
        retryBlock.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        unableToLoadView.setVisibility(View.GONE);
    }

    /**
     * Turns the loading state into the content state: the progress bar is hidden, the counter is
     * shown only for a positive attachCount, and the WebView becomes visible. It does nothing once
     * the WebView is destroyed.
     */
    void showContent() {
        if (webView != null) {
            progressBar.setVisibility(View.GONE);
            if (attachCount > ATTACH_COUNT_MIN_VALUE) {
                attachCounterView.setVisibility(View.VISIBLE);
            } else {
                attachCounterView.setVisibility(View.GONE);
            }
            webView.setVisibility(View.VISIBLE);
            webView.invalidate();
        }
    }

    private void requestMessage() {
        // Starts the load through executeEvent. MessageLoadEvent.access puts the view into the
        // loading state, and its onComplete calls handleCommandResult.
        executeEvent(new MessageLoadEvent(MailViewFragment.this, headerInfo.getMessageId2()));
    }

    void handleCommandResult(final MailCommand command) {
        // Results that arrive after the fragment is removed are dropped.
        if (isAdded()) {
            if (command.getResult() instanceof CommandResult.FilterResponse) {
                Flurry.messageView();
                final MailMessageContent messageContent = ((GetMailMessageCommand) command).getContent();
                // The content is shown only if its id matches the current header's message id and
                // an activity exists. The loaded callback is sent even when that check fails.
                if (messageContent != null && messageContent.getId().equals(headerInfo.getMessageId2()) && getActivity() != null) {
                    showMessage(messageContent);
                }
                callbacks.onMailContentLoaded(headerInfo.getMessageId2());
            } else {
                // The toast tells a lost connection apart from other failures. The partly loaded
                // state is then replaced by the retry and error views.
                final boolean isOnline = NetworkUtils.isNetworkAvailable(getActivity());
                Toast.makeText(getActivity(), isOnline ? R.string.operation_unsuccess : R.string.mapp_restore_inet, Toast.LENGTH_SHORT).
                        show();
                showContent();
                dismissLoadingDialog();
                retryBlock.setVisibility(View.VISIBLE);
                unableToLoadView.setVisibility(View.VISIBLE);
                // An ErrorResult shows the error without a retry button; other failures also offer
                // retry.
                if (!(command.getResult() instanceof CommandResult.ErrorResult)) {
                    retryButton.setVisibility(View.VISIBLE);
                }

                callbacks.onMailContentLoadFailed(headerInfo.getMessageId2());
            }
        }
    }

    void resetToLoading() {
        showLoadingState();
    }

    /**
     * Public entry point; it goes through MailViewFactory so arguments are always set.
     */
    public static MailViewFragment newInstance(final HeaderInfo<?> headerInfo) {
        return MailViewFactory.buildFragment(headerInfo);
    }

    @Override
    public void onAttachClicked(final int position) {
        if (!isAdded()) {
            return;
        }

        final AttachInformation attach = attachmentsAdapter.getItem(position);
        // The gallery opens only when external storage is available and the file is smaller than
        // its free space; otherwise the storage dialog is shown.
        if (canPreviewAttach(attach, getActivity())) {
            // The first and last visible positions limit which items get preview holders. begin is
            // also sent as first_visible_position.
            final int begin = ((LinearLayoutManager) attachmentsGallery.getLayoutManager()).findFirstVisibleItemPosition();
            final int end = ((LinearLayoutManager) attachmentsGallery.getLayoutManager()).findLastVisibleItemPosition();

            Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class);
            intent.putExtra("visible_attachments", buildVisibleAttachments(position, begin, end));
            intent.putExtra("mail_id", headerInfo.getMessageId2());
            intent.putExtra("from", fromAddress);
            intent.putExtra("start_position", position);
            intent.putExtra("attachments_count", messageContent.getAttachCount());
            intent.putExtra("first_visible_position", begin);
            // CLEAR_TOP with NO_ANIMATION and a zero transition make the gallery appear without
            // the default animation.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().overridePendingTransition(0, 0);
            startActivityForResult(intent, REQUEST_CODE_ATTACH_GALLERY);
        } else {
            showSdCardNotReadyDialog();
        }
    }

    /**
     * Walks adapter positions begin through end on a fresh list built in adapter order. Only items
     * whose thumbnail is ready become holders, and the clicked one is marked. For example, visible
     * 2..4 with a click on 3 gives at most three holders, with index 3 selected.
     */
    private ArrayList<AttachPagerAdapter.AttachHolder> buildVisibleAttachments(int position, int begin, int end) {
        final List<AttachInformation> attachInfos = collectAttachInfos();

        final ArrayList<AttachPagerAdapter.AttachHolder> attachmentHolders = new ArrayList<AttachPagerAdapter.AttachHolder>();
        for (int i = begin; i <= end; i++) {
            final AttachInformation attach = attachInfos.get(i);
            final AttachmentGalleryActivity.PreviewInfo previewInfo = buildPreviewInfo(attach, i);
            if (previewInfo != null) {
                final AttachPagerAdapter.AttachHolder attachHolder = new AttachPagerAdapter.AttachHolder(attach, previewInfo, i == position);
                attachmentHolders.add(attachHolder);
            }
        }
        return attachmentHolders;
    }

    /**
     * Builds simple copies in the same order as the adapter (attachments, links, cloud), so index
     * i matches adapter position i.
     */
    private List<AttachInformation> collectAttachInfos() {
        final List<AttachInformation> attachInfos = new ArrayList<AttachInformation>();
        for (final Attach attach : attachments) {
            attachInfos.add(Attach.createSimpleAttach(attach));
        }
        for (final AttachLink attach : attachLinks) {
            attachInfos.add(AttachLink.createSimpleAttach(attach));
        }
        for (final AttachCloud attach : cloudAttachments) {
            attachInfos.add(AttachCloud.createSimpleAttach(attach));
        }
        return attachInfos;
    }


    /**
     * Returns null when the item's view holder is not laid out or its thumbnail is not ready, and
     * buildVisibleAttachments then skips that item.
     */
    private AttachmentGalleryActivity.PreviewInfo buildPreviewInfo(final AttachInformation attach, final int position) {
        final RecyclerView.ViewHolder viewHolder = attachmentsGallery.findViewHolderForPosition(position);
        final View view = viewHolder == null ? null : viewHolder.itemView;
        AttachItemBinder attachItemBinder = new AttachItemBinder(getActivity());
        if (view != null && attachItemBinder.isThumbnailReady(view, attach)) {
            return measurePreview(view);
        }
        return null;
    }

    /**
     * The start values are the thumbnail's window position and size. The end values are copied
     * from its local visible rectangle's left, top, right and bottom.
     */
    private AttachmentGalleryActivity.PreviewInfo measurePreview(View view) {
        AttachmentGalleryActivity.PreviewInfo previewInfo = new AttachmentGalleryActivity.PreviewInfo();
        final ImageView imagePreview = (ImageView) view.findViewById(R.id.attachment_thumbnail);
        final int[] startCoordinates = new int[2];
        imagePreview.getLocationInWindow(startCoordinates);
        previewInfo.startX = startCoordinates[0];
        previewInfo.startY = startCoordinates[1];
        previewInfo.startWidth = imagePreview.getWidth();

        previewInfo.startHeight = imagePreview.getHeight();

        final Rect bounds = new Rect();
        imagePreview.getLocalVisibleRect(bounds);
        previewInfo.endX = bounds.left;
        previewInfo.endY = bounds.top;
        previewInfo.endWidth = bounds.right;
        previewInfo.endHeight = bounds.bottom;
        return previewInfo;
    }

    /**
     * The OK button's listener does nothing; AlertDialog buttons dismiss the dialog themselves.
     */
    private Dialog showSdCardNotReadyDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // set dialog message
        alertDialogBuilder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready)).
                setTitle(R.string.app_name).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        return alertDialog;
    }

    /**
     * Uses a strict comparison: a file exactly as large as the free space is not previewed.
     */
    private static boolean canPreviewAttach(AttachInformation attachInformation, Context context) {
        return AttachmentHelper.isExternalStorageAvailable(context) &&
                attachInformation.getFileSizeInBytes() < AttachmentHelper.getSDCardAvailableSpace(context);
    }

    /**
     * Does nothing for an already read message. Otherwise it updates the icon at once and sends
     * UNREAD_UNSET.
     */
    public void markAsRead() {
        if (!headerInfo.isUnread()) {
            return;
        }
        setReadIcon(false);
        executeEvent(new MarkMessageEvent(this, MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET, headerInfo.getMessageId2()));
    }

    /**
     * The icon shows the inverted state immediately. The operation sent is chosen from the
     * current, not yet updated, flag: a flagged message gets FLAG_UNSET and an unflagged one
     * FLAG_SET.
     */
    public void toggleFlag() {
        setFlagged(!headerInfo.isFlagged2());
        if (headerInfo.isFlagged2()) {
            Flurry.messageActionUnflag();
            executeEvent(new MarkMessageEvent(this, MarkMessageCommand.MARK_OPERATION.FLAG_UNSET, headerInfo.getMessageId2()));
        } else {
            Flurry.messageActionFlag();
            executeEvent(new MarkMessageEvent(this, MarkMessageCommand.MARK_OPERATION.FLAG_SET, headerInfo.getMessageId2()));
        }
    }

    /**
     * Each bubble opens the contact on tap and the bubble menu on long press. The avatar is loaded
     * by email and name at the bubble avatar size.
     */
    private View createContactBubble(final ContactItem contactItem) {
        final View bubbleView = getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
        bubbleView.setOnClickListener(new BubbleClickListener(contactItem));
        bubbleView.setOnLongClickListener(new BubbleLongClickListener(contactItem));
        final TextView nameView = (TextView) bubbleView.findViewById(R.id.text);
        nameView.setText(contactItem.getDisplayName());
        final int avatarSize = (int) getActivity().getResources().getDimension(R.dimen.bubble_avatar_size);
        final ImageView avatarView = (ImageView) bubbleView.findViewById(R.id.left_icon);
        application.getImageLoader().loadAvatar(avatarView, contactItem.getEmail(), contactItem.getName(), avatarSize, getActivity());
        return bubbleView;
    }

    /**
     * The ContactInfo carries name, email and the full contact string, and goes to the host
     * activity through callbacks.
     */
    private void openContact(ContactItem contactItem) {
        final ContactInfoFragment.ContactInfo contactInfo = new ContactInfoFragment.ContactInfo(contactItem.getName(), contactItem.getEmail(), contactItem.toString());
        callbacks.onContactSelected(contactInfo);
    }

    private void showBubbleMenu(View view, ContactItem contact) {
        // The popup reports its actions back to this fragment as BubbleActionListener, which
        // reaches copyEmail, emailContact and searchFrom.
        new BubblePopupWindow(getActivity(), contact, this).showAsDropDown(view, 0, 0);
    }

    private void setReadIcon(final boolean state) {
        readButton.setImageResource(state ? R.drawable.ic_read_on : R.drawable.ic_read_off);
    }

    private class BubbleClickListener implements View.OnClickListener {
        private final ContactItem contactItem;

        private BubbleClickListener(ContactItem contactItem) {
            this.contactItem = contactItem;
        }

        @Override
        public void onClick(View v) {
            openContact(contactItem);
        }
    }

    private class BubbleLongClickListener implements View.OnLongClickListener {
        private final ContactItem contactItem;

        private BubbleLongClickListener(ContactItem contactItem) {
            this.contactItem = contactItem;
        }

        @Override
        public boolean onLongClick(View v) {
            showBubbleMenu(v, contactItem);
            return true;
        }
    }

    @Override
    public void onActionModeStarted() {
        // While the WebView's text-selection mode is active, the header padding is shifted down;
        // it is restored when the mode finishes.
        updateTopPadding(true);
    }

    @Override
    public void onActionModeFinished() {
        updateTopPadding(false);
    }

    /**
     * The top padding comes from the host callbacks. It returns early before the header exists or
     * before onAttach has set callbacks.
     */
    public void updateTopPadding(boolean toShiftDownContent) {
        if (headerView == null || callbacks == null) {
            return;
        }

        final int topPadding = callbacks.getContentTopPadding(toShiftDownContent);
        headerView.setPadding(headerView.getPaddingLeft(), topPadding, headerView.getPaddingRight(), headerView.getPaddingRight());
        webView.requestLayout();
    }

    /**
     * Registered in onCreate; every preference change is ignored here.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPrefs, final String key) {
    }

    /**
     * Compiled on each call. Groups: 1 is the scheme, 2 the host, 3 the compose path, and 4 the
     * value after "mailto=" up to the end of the URL.
     */
    private static Pattern mailtoPattern() {
        return Pattern.compile("(http|https)://(.*mail\\.ru|.*my\\.com)/(cgi-bin/sentmsg|compose/)\\?mailto=(.*?)$");
    }

    private int getDefaultFontSize() {
        return lineHeightPadding;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ContactSelectionListener and ToolbarHost; either cast
        // throws otherwise.
        callbacks = (ContactSelectionListener) activity;
        webViewClient = new LinkWebViewClient(getActivity());
        final ActionBarController.ToolbarCallbacks toolbarCallbacks = ((ToolbarHost) activity).getToolbarView();
        // The same checker instance is removed in onDetach, which is why getScrollChecker caches
        // it.
        toolbarCallbacks.addScrollStateChecker(getScrollChecker());
    }

    /**
     * Created lazily once, so add and remove in onAttach and onDetach always pass the same object.
     */
    ActionBarController.ScrollStateChecker getScrollChecker() {
        if(scrollChecker == null) {
            scrollChecker = new ToolbarVisibilityChecker();
        }

        return scrollChecker;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((ToolbarHost) getActivity()).getToolbarView().removeScrollStateChecker(getScrollChecker());
        webViewClient.releaseActivity();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state restores the selected attachment and the menu visibility saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            selectedAttach = (Attach) savedInstanceState.getSerializable("selected_attach");
            setMenuVisibility(savedInstanceState.getBoolean("menu_visibility"));
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
        application = (MailApplication) getActivity().getApplicationContext();
        dataManager = application.getDataManager();
        // readArguments must run before onCreateView, which reads headerInfo.
        readArguments();
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the visible fragment inflates and prepares the mail actions, so hidden instances
        // add nothing to the shared menu.
        if (isVisible()) {
            inflater.inflate(R.menu.mailview_actions, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (!isVisible()) {
            return;
        }
        callbacks.updateReplyMenuState();
        final long folderId = headerInfo.getFolderId2();
        // Folders 500000 and 500001 lose both spam items. Folder 950 keeps only unspam, and every
        // other folder keeps only spam.
        if (folderId == 500000L || folderId == 500001L) {
            menu.removeItem(R.id.toolbar_mailview_action_spam);
            menu.removeItem(R.id.toolbar_mailview_action_unspam);
        } else {
            if (folderId == 950L) {
                menu.removeItem(R.id.toolbar_mailview_action_spam);
            } else {
                menu.removeItem(R.id.toolbar_mailview_action_unspam);
            }
        }
        // needArchiveAction picks which of delete and archive is dropped. When the three data
        // manager checks all pass, that item is kept but moved to the overflow menu instead.
        int removeActionId = (dataManager.needArchiveAction()) ? R.id.toolbar_mailview_action_delete : R.id.toolbar_mailview_action_archive;
        if (dataManager.isCurrentGoogleAccount() && dataManager.hasAllMailFolder() && dataManager.getCurrentFolderId() != 500009L) {
            MenuItem archiveItem = menu.findItem(removeActionId);
            archiveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        } else {
            menu.removeItem(removeActionId);
        }
        if (!PrintTask.isSupported()) {
            menu.removeItem(R.id.toolbar_mailview_action_print);
        }
        updateMenuItems(menu);
    }

    /**
     * Move, spam, unspam, archive, delete and print stay disabled until message content is loaded.
     * Missing items are skipped by setMenuItemEnabled.
     */
    private void updateMenuItems(Menu menu) {
        final boolean isContentVisible = getMessageContent() != null;
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_move, isContentVisible);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_spam, isContentVisible);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unspam, isContentVisible);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_archive, isContentVisible);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_delete, isContentVisible);
        setMenuItemEnabled(menu, R.id.toolbar_mailview_action_print, isContentVisible);
    }

    private void setMenuItemEnabled(Menu menu, int itemId, boolean enabled) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Returns true for every handled id, including home, which goes back. Other ids go to the
        // superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.toolbar_mailview_action_move:
                moveToFolder();
                break;
            case R.id.toolbar_mailview_action_spam:
                showSpamDialog();
                break;
            case R.id.toolbar_mailview_action_unspam:
                showNoSpamDialog();
                break;
            case R.id.toolbar_mailview_action_archive:
                showMoveCompleteDialog();
                break;
            case R.id.toolbar_mailview_action_delete:
                showTrashDialog();
                break;
            case R.id.toolbar_mailview_action_print:
                printMessage();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the two values that onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_attach", selectedAttach);
        outState.putBoolean("menu_visibility", isMenuVisible());
    }

    public HeaderInfo<?> getHeaderInfo() {
        return headerInfo;
    }

    public MailMessageContent getMessageContent() {
        return messageContent;
    }

    protected View getToggleView() {
        return toggleView;
    }

    protected LetterView getToLetterView() {
        return toLetterView;
    }

    protected LetterView getFromLetterView() {
        return fromLetterView;
    }

    protected LetterView getCcLetterView() {
        return ccLetterView;
    }

    protected View getCcDivider() {
        return ccDivider;
    }

    protected View getToDivider() {
        return toDivider;
    }

    /**
     * Forwards only the vertical scroll offset to the toolbar scroll handler.
     */
    public static class MessageScrollListener implements MailMessageContainer.OnScrollListener {

        private final ActionBarController.ToolbarScrollHandler scrollHandler;

        public MessageScrollListener(Context context, ActionBarController.ToolbarCallbacks toolbarCallbacks) {
            this.scrollHandler = new ActionBarController.ToolbarScrollHandler(context, toolbarCallbacks);
        }

        @Override
        public void onScrolled(MailMessageContainer scrollView, int x, int y) {
            scrollHandler.onScroll(y);
        }
    }

    /**
     * Base for the header data the fragment shows. It is Serializable so it can travel in fragment
     * arguments and intent extras, and it wraps one content object that subclasses cast and read.
     */
    public static abstract class HeaderInfo<T extends Serializable> implements Serializable, Comparable, Identifier {

        private T content;

        @Override
        public int compareTo(Object another) {
            // Throws ClassCastException when compared with anything other than a HeaderInfo.
            final HeaderInfo<?> obj = (HeaderInfo<?>) another;
            return compareIds(obj);
        }

        @Override
        public Object getId() {
            return getMessageId2();
        }

        public HeaderInfo() {
        }

        HeaderInfo(T content) {
            this.content = content;
        }

        protected T getContent() {
            return this.content;
        }

        @Override
        public String toString() {
            return "HeaderInfo [getTheme()=" + getSubject2() + ", getFolderId()=" + getFolderId2() + ", getAccountName()="
                    + getAccountName2() + "]";
        }

        /**
         * Compares the other id to this one, so sorting orders by message id descending; for
         * example "b" sorts before "a".
         */
        public int compareIds(HeaderInfo<?> another) {
            return another.getMessageId2().compareTo(getMessageId2());
        }


        public abstract String formatDate(Context context);

        public abstract String getMessageId2();

        public abstract String getSubject2();

        public abstract String getSender2();
        public abstract String getTo2();
        public abstract String getCc();

        public abstract boolean isFlagged2();

        public abstract boolean isUnread();

        public abstract long getFolderId2();

        public abstract String getAccountName2();

    }

    /**
     * Header built from a new-mail push. Flag and unread are fixed at not flagged and unread, To
     * is empty and Cc is null.
     */
    public static class PushMessageHeaderInfo extends HeaderInfo {
        private boolean flagged = false;
        private boolean unread = true;

        @Override
        public Object getId() {
            return getMessageId2();
        }

        @Override
        public void setId(Object id) {
            // Writes the id through to the wrapped push object, so getMessageId2 returns it
            // afterwards.
            setMessageId((String) id);
        }

        public PushMessageHeaderInfo() {
            super();
        }

        public PushMessageHeaderInfo(final NewMailPush fromPush) {
            super(fromPush);
        }

        @Override
        public String getMessageId2() {
            final NewMailPush message = (NewMailPush) getContent();
            return message.getMessageId();
        }

        @Override
        public String getSubject2() {
            final NewMailPush message = (NewMailPush) getContent();
            return message.getSubject();
        }

        @Override
        public String getSender2() {
            final NewMailPush message = (NewMailPush) getContent();
            return message.getSender();
        }

        @Override
        public String getTo2() {
            return "";
        }

        @Override
        public String getCc() {
            return null;
        }

        @Override
        public String formatDate(Context context) {
            final NewMailPush message = (NewMailPush) getContent();
            return RelativeTimeFormatter.getInstance().format(message.getTimestamp(), context);
        }

        public void setMessageId(String messageId) {
            NewMailPush newMailPush = (NewMailPush) getContent();
            newMailPush.setMessageId(messageId);
        }

        @Override
        public boolean isFlagged2() {
            return flagged;
        }

        @Override
        public boolean isUnread() {
            return unread;
        }

        @Override
        public long getFolderId2() {
            final NewMailPush message = (NewMailPush) getContent();
            return message.getFolderId();
        }

        @Override
        public String getAccountName2() {
            final NewMailPush message = (NewMailPush) getContent();
            return message.getProfileId();
        }

    }

    /**
     * Header built from a stored MailMessage. The sender is the full from string, To is empty and
     * Cc is null, so the address lines below From stay hidden until content loads.
     */
    public static class MailMessageHeaderInfo extends HeaderInfo {

        @Override
        public Object getId() {
            return getMessageId2();
        }

        @Override
        public void setId(Object id) {
            setMessageId((String) id);
        }

        public MailMessageHeaderInfo() {
            super();
        }

        public MailMessageHeaderInfo(final MailMessage fromCursor) {
            super(fromCursor);
        }

        @Override
        public String getSubject2() {
            final MailMessage message = (MailMessage) getContent();
            return message.getSubject();
        }

        @Override
        public String getSender2() {
            final MailMessage message = (MailMessage) getContent();
            return message.mFromFull;
        }

        @Override
        public String getTo2() {
            return "";
        }

        @Override
        public String getCc() {
            return null;
        }

        @Override
        public String formatDate(Context context) {
            final MailMessage message = (MailMessage) getContent();
            return RelativeTimeFormatter.getInstance().format(message.getDate().getTime(), context);
        }

        @Override
        public boolean isFlagged2() {
            final MailMessage message = (MailMessage) getContent();
            return message.isFlagged();
        }

        @Override
        public String getMessageId2() {
            final MailMessage message = (MailMessage) getContent();
            return message.getId();
        }

        @Override
        public boolean isUnread() {
            final MailMessage message = (MailMessage) getContent();
            return message.isNew();
        }

        @Override
        public long getFolderId2() {
            final MailMessage message = (MailMessage) getContent();
            return message.getFolder();
        }

        @Override
        public String getAccountName2() {
            final MailMessage message = (MailMessage) getContent();
            return message.getAccountName();
        }

        public void setMessageId(String messageId) {
            MailMessage mailMessage = (MailMessage) getContent();
            mailMessage.setId(messageId);
        }

    }

    /**
     * Inner class wrapping loaded content. Subject, sender, To, Cc and date come from the content,
     * while flag, unread, folder and account are read live from the fragment's current headerInfo.
     */
    private class MessageContentHeaderInfo extends HeaderInfo {

        @Override
        public Object getId() {
            return getMessageId2();
        }

        @Override
        public void setId(Object id) {
            setMessageId((String) id);
        }

        MessageContentHeaderInfo(MailMessageContent content) {
            super(content);
        }

        @Override
        public String getMessageId2() {
            final MailMessageContent mailMessageContent = (MailMessageContent) getContent();
            return mailMessageContent.getId();
        }

        public void setMessageId(String messageId) {
            final MailMessageContent mailMessageContent = (MailMessageContent) getContent();
            mailMessageContent.setId(messageId);
        }

        @Override
        public String getSubject2() {
            final MailMessageContent mailMessageContent = (MailMessageContent) getContent();
            return mailMessageContent.getSubject();
        }

        @Override
        public String getSender2() {
            final MailMessageContent mailMessageContent = (MailMessageContent) getContent();
            return mailMessageContent.getFromFull();
        }

        @Override
        public String getTo2() {
            final MailMessageContent mailMessageContent = (MailMessageContent) getContent();
            return mailMessageContent.getTo();
        }

        @Override
        public String getCc() {
            final MailMessageContent mailMessageContent = (MailMessageContent) getContent();
            return mailMessageContent.getCC();
        }

        @Override
        public String formatDate(Context context) {
            final MailMessageContent message = (MailMessageContent) getContent();
            return RelativeTimeFormatter.getInstance().format(message.mMillis, context);
        }

        @Override
        public boolean isFlagged2() {
            return headerInfo.isFlagged2();
        }

        @Override
        public boolean isUnread() {
            return headerInfo.isUnread();
        }

        @Override
        public long getFolderId2() {
            return headerInfo.getFolderId2();
        }

        @Override
        public String getAccountName2() {
            return headerInfo.getAccountName2();
        }
    }

    /**
     * Re-reads the headers of this message's folder and applies the one whose id matches.
     * onEventComplete is called whether or not a match was found.
     */
    private static class HeaderRefreshEvent extends FragmentAccessEvent<MailViewFragment> {
        private final HeaderInfo<?> headerInfo;

        protected HeaderRefreshEvent(MailViewFragment fragment, HeaderInfo<?> headerInfo) {
            super(fragment);
            this.headerInfo = headerInfo;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            for (MailMessage header : getDataManager().getMailHeaders(holder, headerInfo.getFolderId2())) {
                if (header.getId().equals(headerInfo.getMessageId2())) {
                    ((MailViewFragment) getFragment()).updateFromMessage(header);
                }
            }
            onEventComplete();
        }
    }

    /**
     * Replaces headerInfo with the stored header, which later toggles and MessageContentHeaderInfo
     * read, and updates both icons.
     */
    private void updateFromMessage(MailMessage header) {
        headerInfo = new MailMessageHeaderInfo(header);
        setReadIcon(headerInfo.isUnread());
        setFlagged(headerInfo.isFlagged2());
    }

    /**
     * Loads the full message for one id; completion is routed to the fragment's
     * handleCommandResult.
     */
    private static class MessageLoadEvent extends FragmentAccessEvent {

        private final String messageId;

        @Override
        public void onComplete(Fragment fragment, MailCommand command) {
            deliverResult((MailViewFragment) fragment, command);
        }

        protected MessageLoadEvent(MailViewFragment fragment, final String messageId) {
            super(fragment);
            this.messageId = messageId;
        }

        public void deliverResult(MailViewFragment fragment, MailCommand command) {
            fragment.handleCommandResult(command);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The request is started and then the fragment is put into the loading state.
            getDataManager().getMailMessage(holder, messageId, true, this, RequestInitiator.MANUAL);
            ((MailViewFragment) getFragment()).resetToLoading();
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the WebView gets these menus; other views get whatever the superclass added.
        if (v.getId() != webView.getId()) {
            return;
        }

        final WebView.HitTestResult result = webView.getHitTestResult();
        // Email is checked first, so a link that matches mailtoPattern gets the email menu rather
        // than the link menu.
        if (isEmailResult(result)) {
            menu.add(Menu.NONE, MENU_COPY_EMAIL, Menu.NONE, getString(R.string.action_email_copy)).setOnMenuItemClickListener(this);
            menu.add(Menu.NONE, MENU_SEND_EMAIL, Menu.NONE, getString(R.string.action_email_send)).setOnMenuItemClickListener(this);
            menu.add(Menu.NONE, MENU_SEARCH_FROM, Menu.NONE, getString(R.string.action_email_find)).setOnMenuItemClickListener(this);
        } else if (isLinkResult(result)) {
            menu.add(Menu.NONE, MENU_OPEN_LINK, Menu.NONE, getString(R.string.action_link_open)).setOnMenuItemClickListener(this);
            menu.add(Menu.NONE, MENU_COPY_LINK, Menu.NONE, getString(R.string.action_link_copy)).setOnMenuItemClickListener(this);
            menu.add(Menu.NONE, MENU_SHARE_LINK, Menu.NONE, getString(R.string.action_link_share)).setOnMenuItemClickListener(this);
        }
    }

    private static boolean isEmailResult(WebView.HitTestResult result) {
        return extractEmail(result) != null;
    }

    /**
     * A link must be an anchor with a non-null target that fully matches the platform's web URL
     * pattern.
     */
    private static boolean isLinkResult(WebView.HitTestResult result) {
        return result != null && result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE && result.getExtra() != null && Patterns.WEB_URL.matcher(result.getExtra()).matches();
    }

    @Nullable
    private static String extractEmail(WebView.HitTestResult result) {
        String email = null;
        boolean isEmail = result != null && result.getType() == WebView.HitTestResult.EMAIL_TYPE;
        if (isEmail) {
            email = getHitExtra(result);
        } else if (isLinkResult(result)) {
            String url = getHitExtra(result);
            try {
                final Matcher m = mailtoPattern().matcher(url);
                if (m.matches()) {
                    email = URLDecoder.decode(m.group(4), "UTF-8").substring(MAIL_TO_URL_TEMPLATE.length());
                }
            } catch (UnsupportedEncodingException ex) {
                //ignore
            } catch (IllegalArgumentException ex) {
                //ignore
            } catch (StringIndexOutOfBoundsException ex) {
                //ignore
            }
        }
        return email;
    }

    /**
     * Each action reads the hit test result again at click time rather than using the one seen
     * when the menu was built.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_COPY_EMAIL:
                copyEmail(extractEmail(webView.getHitTestResult()));
                break;
            case MENU_SEARCH_FROM:
                searchFrom(extractEmail(webView.getHitTestResult()));
                break;
            case MENU_SEND_EMAIL:
                sendEmail(extractEmail(webView.getHitTestResult()));
                break;
            case MENU_COPY_LINK:
                copyLink();
                break;
            case MENU_OPEN_LINK:
                openLink();
                break;
            case MENU_SHARE_LINK:
                shareLink();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private void copyLink() {
        final String link = getHitExtra(webView.getHitTestResult());
        ClipboardLongClickListener.copyToClipboard(getActivity(), getString(R.string.clipboard_label_url), link);
        Toast.makeText(getActivity(), R.string.copied_to_clipboard_toast_url, Toast.LENGTH_SHORT).show();
    }

    private void openLink() {
        final String url = getHitExtra(webView.getHitTestResult());
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Opens the link with whatever app handles ACTION_VIEW.
        startActivity(intent);
    }

    private void shareLink() {
        final String url = getHitExtra(webView.getHitTestResult());
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    private static String getHitExtra(WebView.HitTestResult result) {
        return result.getExtra();
    }

    @Override
    public void copyEmail(String email) {
        ClipboardLongClickListener.copyToClipboard(getActivity(), getString(R.string.clipboard_label_email), email);
        Toast.makeText(getActivity(), R.string.copied_to_clipboard_toast_email, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void emailContact(ContactItem contactItem) {
        sendEmail(contactItem.toString());
    }

    /**
     * Sends ACTION_SEND restricted to this app's own package, with the address as the single
     * EXTRA_EMAIL entry.
     */
    public void sendEmail(final String emailUrl) {
        final Intent mailIntent = new Intent(Intent.ACTION_SEND).
                addCategory(Intent.CATEGORY_DEFAULT).
                setType("text/plain").
                setPackage(getActivity().getPackageName()).
                putExtra(Intent.EXTRA_EMAIL, new String[]{emailUrl});
        startActivity(mailIntent);
    }

    @Override
    public void searchFrom(final String email) {
        // Opens a sender search built by MailboxSearch.forSender, typed as FROM, without an
        // animation.
        final Intent searchIntent = new Intent(getActivity(), SearchActivity.class)
                .putExtra("extra_search_query", MailboxSearch.forSender(email))
                .putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString())
                .setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(searchIntent);
    }

    public void moveToFolder() {
        FolderSelectionDialog fd = FolderSelectionDialog.newInstance(R.string.action_move_to_folder, headerInfo.getFolderId2(), headerInfo
                .getMessageId2());
        fd.setRequestCode(1);
        // commitAllowingStateLoss lets the dialog be added even after state is saved, at the risk
        // of losing it on restore. The other action dialogs below use the same pattern.
        getFragmentManager().beginTransaction().add(fd, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
    }

    /**
     * Removes every action dialog this fragment can add, plus one more tag, each removal run at
     * once.
     */
    public void removeDialogs() {
        removeFragmentByTag("MoveTrash");
        removeFragmentByTag("MoveFromTrash");
        removeFragmentByTag("MarkSpam");
        removeFragmentByTag("MarkNoSpam");
        removeFragmentByTag("MoveCompleteDialog");
        removeFragmentByTag("FOLDER_SELECTION_DIALOG");
        removeFragmentByTag("MarkSpamComplete");
        removeFragmentByTag("tag_selsec_emails_spinner");
    }

    private void removeFragmentByTag(String tag) {
        // Looks nothing up once the fragment is detached. executePendingTransactions applies each
        // removal before the next tag is checked.
        final Fragment dialog = isAdded() ? getFragmentManager().findFragmentByTag(tag) : null;
        if (dialog != null) {
            getFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    private void showTrashDialog() {
        // Outside folder 500002 the move-to-bin dialog is shown; inside it the restore dialog is
        // used. Request codes 4 and 5 tell their results apart.
        if (headerInfo.getFolderId2() != 500002L) {
            ActionDialog dialog = MoveToBinDialog.newInstance(headerInfo.getMessageId2());
            dialog.setRequestCode(4);
            getFragmentManager().beginTransaction().add(dialog, "MoveTrash").commitAllowingStateLoss();
        } else {
            ActionDialog dialog = RestoreFromTrashDialogFactory.newInstance(headerInfo.getMessageId2());
            dialog.setRequestCode(5);
            getFragmentManager().beginTransaction().add(dialog, "MoveFromTrash").commitAllowingStateLoss();
        }
    }

    private void showSpamDialog() {
        CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(headerInfo.getMessageId2());
        dialog.setRequestCode(2);
        getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();
    }

    private void showNoSpamDialog() {
        ActionDialog dialog = MarkNoSpamDialog.newInstance(headerInfo.getMessageId2());
        dialog.setRequestCode(3);
        getFragmentManager().beginTransaction().add(dialog, "MarkNoSpam").commitAllowingStateLoss();
    }

    private void showMoveCompleteDialog() {
        // Archiving moves the message to folder 500009 through a progress dialog.
        BaseProgressDialog dialog = MoveMailWorkDialog.newInstance(500009L, headerInfo.getMessageId2());
        dialog.setRequestCode(RequestsCodes.REQUEST_CODE_ARCHIVE_COMPLETE.getCode());
        getFragmentManager().beginTransaction().add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();
    }

    private void printMessage() {
        Flurry.printMessage();
        PrintTask printTask = new PrintTask(getActivity(), getMessageContent());
        printTask.print();
    }

    /**
     * Reply-all needs loaded content with more than one recipient; false before content loads.
     */
    public boolean hasMultipleRecipients() {
        return getMessageContent() != null && getMessageContent().getRecipientsCount() > 1;
    }

    /**
     * Reply, reply-all and forward start the action named by a string resource, with the message
     * id and current header info in the mail parameters.
     */
    public void reply() {
        final Intent intent = new Intent(getString(R.string.action_reply));
        intent.putExtra("flurry_on_create", "Message_Action_Reply");
        intent.putExtra("reply_all", false);
        intent.putExtra("extra_new_mail_params", buildNewMailParams());
        startActivity(intent);
    }

    public void replyAll() {
        final Intent intent = new Intent(getString(R.string.action_reply));
        intent.putExtra("flurry_on_create", "Message_Action_ReplyAll");
        intent.putExtra("reply_all", true);
        // previous_folder is the data manager's current folder, not the header's folder.
        intent.putExtra("previous_folder", getCurrentFolder().getId());
        intent.putExtra("extra_new_mail_params", buildNewMailParams());
        startActivity(intent);
    }

    public void forward() {
        final Intent intent = new Intent(getString(R.string.action_forward));
        intent.putExtra("flurry_on_create", "Message_Action_Forward");
        intent.putExtra("extra_new_mail_params", buildNewMailParams());
        startActivity(intent);
    }

    private NewMailParameters buildNewMailParams() {
        return new NewMailParameters.NewMailParametersBuilder()
                .setMessageId(getHeaderInfo().getMessageId2())
                .setHeaderInfo(getHeaderInfo())
                .build();
    }

    /**
     * Looks up the data manager's current folder, with the host activity as the error delegate.
     */
    protected MailBoxFolder getCurrentFolder() {
        final AccessCallBackHolder accessCallBackHolder = new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null);
        return dataManager.getFolder(accessCallBackHolder, dataManager.getCurrentFolderId());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gallery reports a deleted message by cancelling with mail_deleted set; the fragment
        // then shows the error toast and goes back.
        if (requestCode == REQUEST_CODE_ATTACH_GALLERY && resultCode == Activity.RESULT_CANCELED &&
                data != null && data.getBooleanExtra("mail_deleted", false)) {
            Toast.makeText(getActivity(), R.string.unable_to_load_message, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The host must implement MailViewProvider; only the fragment it returns counts as active.
     */
    private boolean isActiveFragment() {
        return ((MailViewProvider) getActivity()).getMailViewFragment() == this;
    }

    private final class ReadToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The icon inverts at once. The unread flag before the click chooses the event: unread
            // sends UNREAD_UNSET, read sends UNREAD_SET.
            Flurry.messageActionChangeReadStatus();
            setReadIcon(!headerInfo.isUnread());
            if (headerInfo.isUnread()) {
                FlurryAgent.logEvent("Message_Action_Read");
                executeEvent(new MarkMessageEvent(MailViewFragment.this,
                        MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET,
                        headerInfo.getMessageId2()));
            } else {
                FlurryAgent.logEvent("Message_Action_Uread");
                executeEvent(new MarkMessageEvent(MailViewFragment.this,
                        MarkMessageCommand.MARK_OPERATION.UNREAD_SET,
                        headerInfo.getMessageId2()));
            }
        }
    }

    private class ToolbarVisibilityChecker implements ActionBarController.ScrollStateChecker {

        @Override
        public boolean shouldToggleToolbar() {
            // A fragment that is not active always allows toggling. The active one allows it only
            // when the scroll position is at least a toolbar min height away from both ends. With
            // 56 px and a maximum of 1000: y 30 blocks, y 500 allows, y 960 blocks because 944 is
            // less than 960.
            return !isActiveFragment() || (!isScrolledNearTop() && !isScrolledNearBottom());
        }

        public boolean isScrolledNearTop() {
            return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
        }

        private int getToolbarMinHeight(Context context) {
            return context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
        }

        public boolean isScrolledNearBottom() {
            return messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
        }
    }

    /**
     * Generic event that applies one mark operation to one message id through the data manager;
     * used for flag and read changes.
     */
    public static class MarkMessageEvent<T extends AbstractAccessFragment>  extends FragmentAccessEvent<T> {
        private final String messageId;
        private final MarkMessageCommand.MARK_OPERATION operation;

        public MarkMessageEvent(T fragment, MarkMessageCommand.MARK_OPERATION operation, String mailId) {
            super(fragment);
            this.messageId = mailId;
            this.operation = operation;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManager().markMail(holder, this, this.operation, messageId);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

}
