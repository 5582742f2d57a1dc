/*
 * Static wrappers send named analytics events to Flurry through FlurryAgent.logEvent, either as a
 * bare name or, mostly via sendEvent, with a map of string parameters. Several names are built by
 * appending a caller's string or number, so each distinct value becomes its own event name. Nested
 * FlurryEvent subclasses put off the choice of event: the caller fills in folder ids or a message
 * count, then execute() picks which wrapper to call. That is how the private list-edit move and
 * quick-action methods are reached. The wrappers keep no state; only the event objects carry
 * fields.
 */
package ru.pelraro.util;

import android.accounts.Account;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.Distributors;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.util.log.Log;

@Log.LogConfig(logLevel = Log.Level.D, logTag = "Flurry")
public class Flurry {
    private static final Log log = Log.getLog(Flurry.class);

    /**
     * Private constructor: the class is used only through its static members.
     */
    private Flurry() {
    }


    /**
     * Each bare-name method sends one fixed string with no parameters; that string is what Flurry
     * records, so changing it starts a different event.
     */
    public static void editMessageExpandQuote() {
        FlurryAgent.logEvent("EditMessage_Action_ExpandQuote");
    }

    public static void editMessageEditQuote() {
        FlurryAgent.logEvent("EditMessage_Action_EditQuote");
    }

    public static void editMessageRemoveQuote() {
        FlurryAgent.logEvent("EditMessage_Action_RemoveQuote");
    }

    /**
     * The two login failures are told apart only by the event name; neither carries the error
     * detail.
     */
    public static void loginInvalidCredentials() {
        FlurryAgent.logEvent("Login_Error_Invalid_Login_Or_Password");
    }

    public static void loginServerOrNetworkError() {
        FlurryAgent.logEvent("Login_Error_Server_Or_Network_Problem");
    }

    public static void registrationAddAvatar() {
        FlurryAgent.logEvent("Registration_Action_AddAvatar");
    }

    public static void accountAndProfileTypesEmpty() {
        FlurryAgent.logEvent("Account_And_Profile_Types_Empty");
    }

    /**
     * The profile type is appended directly, so a null becomes the text "null" in the name and
     * each distinct type is a separate event.
     */
    public static void accountTypeEmptyProfileType(String profileType) {
        FlurryAgent.logEvent("AccountType_Empty_ProfileType_" + profileType);
    }

    /**
     * Both values are spliced into the name: profile "a" and account "b" give
     * "Types_DifferentProfile_a_Account_b".
     */
    public static void typesDifferentProfile(String profileType, String accountType) {
        FlurryAgent.logEvent("Types_DifferentProfile_" + profileType + "_Account_" + accountType);
    }

    /**
     * The account is appended through its toString(), so the event name depends on how Account
     * prints itself.
     */
    public static void getDefaultSubscriptError(Account account){
        FlurryAgent.logEvent("GetDefaultSubscript_Error: " + account);
    }

    public static void filtersView() {
        FlurryAgent.logEvent("Filters_View");
    }

    /**
     * The id is appended in decimal, e.g. 3 gives "Registration_View_3".
     */
    public static void registrationView(int previousScreenId) {
        FlurryAgent.logEvent("Registration_View_" + previousScreenId);
    }

    public static void messageListView() {
        FlurryAgent.logEvent("MessageList_View");
    }

    /**
     * Unlike the bare events, this sends one parameter whose value is "Yes" or "No" rather than a
     * separate event per state.
     */
    public static void messageListViewAvatars(boolean isAvatarsEnabled) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("avatar enabled", isAvatarsEnabled ? "Yes" : "No");
        sendEvent("MessageList_View_Avatars", params);
    }

    public static void messageListUpdate() {
        FlurryAgent.logEvent("MessageList_ServerRequest_Update");
    }

    public static void messageListGetMore() {
        FlurryAgent.logEvent("MessageList_ServerRequest_GetMore");
    }

    public static void messageListNewAction() {
        FlurryAgent.logEvent("MessageList_Action_New");
    }

    public static void messageListSearch() {
        FlurryAgent.logEvent("MessageList_Action_Search");
    }

    /**
     * Each count-taking list-edit event sends one parameter named after the action, holding the
     * count as a decimal string; 5 flagged messages send "MessageListEdit_Flag" with {"Flag":
     * "5"}.
     */
    public static void messageListEditFlag(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Flag", String.valueOf(count));
        sendEvent("MessageListEdit_Flag", params);
    }

    public static void messageListEditUnflag(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Unflag", String.valueOf(count));
        sendEvent("MessageListEdit_Unflag", params);
    }

    public static void messageListEditMarkRead(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("MarkRead", String.valueOf(count));
        sendEvent("MessageListEdit_MarkRead", params);
    }

    public static void messageListEditMarkUnread(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("MarkUnread", String.valueOf(count));
        sendEvent("MessageListEdit_MarkUnread", params);
    }

    /**
     * Private: only ListEditActionMoveEvent.onMove reaches it, after BaseActionMoveEvent.execute()
     * has ruled out delete, bin and spam.
     */
    private static void messageListEditMove(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Move", String.valueOf(count));
        sendEvent("MessageListEdit_Move", params);
    }

    /**
     * Also reached from ListEditActionMoveEvent for moves into folder 500002 and from
     * ListEditActionDeleteEvent when the source folder is not 500002.
     */
    public static void messageListEditMoveToBin(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("MoveToBin", String.valueOf(count));
        sendEvent("MessageListEdit_MoveToBin", params);
    }

    /**
     * Also reached from ListEditActionMoveEvent for bin-to-bin moves and from
     * ListEditActionDeleteEvent when the source folder is 500002.
     */
    public static void messageListEditDelete(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Delete", String.valueOf(count));
        sendEvent("MessageListEdit_Delete", params);
    }

    /**
     * Also reached from ListEditActionMoveEvent for moves into folder 950 from outside the bin,
     * and from ListEditActionMarkSpamEvent.
     */
    public static void messageListEditMarkSpam(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("MarkSpam", String.valueOf(count));
        sendEvent("MessageListEdit_MarkSpam", params);
    }

    /**
     * ListEditActionArchiveEvent forwards its value here.
     */
    public static void messageListEditArchive(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Archive", String.valueOf(count));
        sendEvent("MessageListEdit_Archive", params);
    }

    /**
     * ListEditActionNotSpamEvent forwards its value here.
     */
    public static void messageListEditMarkNotSpam(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("MarkNotSpam", String.valueOf(count));
        sendEvent("MessageListEdit_MarkNotSpam", params);
    }

    public static void messageListEditSelectAll(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("SelectAll", String.valueOf(count));
        sendEvent("MessageListEdit_SelectAll ", params);
    }

    /**
     * Folder-list events carry no count, only the action in the name.
     */
    public static void folderListView() {
        FlurryAgent.logEvent("FolderList_View");
    }

    public static void folderListClearSpam() {
        FlurryAgent.logEvent("FolderList_Action_ClearSpam");
    }

    public static void folderListClearBin() {
        FlurryAgent.logEvent("FolderList_Action_ClearBin");
    }

    public static void accountListFeedback() {
        FlurryAgent.logEvent("AccountList_Action_Feedback");
    }

    /**
     * FLAG_SET and FLAG_UNSET each map to one event; any other operation, or null, matches neither
     * branch and logs nothing.
     */
    public static void messageListQuickActionFlag(MarkMessageCommand.MARK_OPERATION operation) {
        if (operation == MarkMessageCommand.MARK_OPERATION.FLAG_SET) {
            FlurryAgent.logEvent("MessageList_QuickAction_MarkFlag");
        } else if (operation == MarkMessageCommand.MARK_OPERATION.FLAG_UNSET) {
            FlurryAgent.logEvent("MessageList_QuickAction_MarkUnflag");
        }
    }

    /**
     * UNREAD_UNSET is logged as MarkRead and UNREAD_SET as MarkUnread; any other operation, or
     * null, sends nothing.
     */
    public static void messageListQuickActionRead(MarkMessageCommand.MARK_OPERATION operation) {
        if (operation == MarkMessageCommand.MARK_OPERATION.UNREAD_UNSET) {
            FlurryAgent.logEvent("MessageList_QuickAction_MarkRead");
        } else if (operation == MarkMessageCommand.MARK_OPERATION.UNREAD_SET) {
            FlurryAgent.logEvent("MessageList_QuickAction_MarkUnread");
        }
    }

    /**
     * These four private quick-action methods are called from QuickActionMoveEvent and
     * QuickActionDeleteEvent, which choose between them from folder ids.
     */
    private static void messageListQuickActionMoveToBin() {
        FlurryAgent.logEvent("MessageList_QuickAction_MoveToBin");
    }

    private static void messageListQuickActionDelete() {
        FlurryAgent.logEvent("MessageList_QuickAction_Delete");
    }

    private static void messageListQuickActionMove() {
        FlurryAgent.logEvent("MessageList_QuickAction_Move");
    }

    private static void messageListQuickActionMarkSpam() {
        FlurryAgent.logEvent("MessageList_QuickAction_MarkSpam");
    }

    /**
     * Search_View and Search_View_Results are separate events, so the second can be counted
     * against the first.
     */
    public static void searchView() {
        FlurryAgent.logEvent("Search_View");
    }
    public static void searchViewResults() {
        FlurryAgent.logEvent("Search_View_Results");
    }

    public static void messageView() {
        FlurryAgent.logEvent("Message_View");
    }

    public static void messageActionFlag() {
        FlurryAgent.logEvent("Message_Action_Flag");
    }

    public static void messageActionUnflag() {
        FlurryAgent.logEvent("Message_Action_Unflag");
    }

    public static void messageActionChangeReadStatus() {
        FlurryAgent.logEvent("Message_Action_ChangeReadStatus");
    }

    /**
     * Push actions carry no identifier of the message or account involved.
     */
    public static void pushDelete() {
        FlurryAgent.logEvent("Push_Delete");
    }

    public static void pushReplyWear() {
        FlurryAgent.logEvent("Push_Reply_Wear");
    }

    public static void pushMarkAllRead() {
        FlurryAgent.logEvent("Push_MarkAllRead");
    }

    public static void editMessageView() {
        FlurryAgent.logEvent("EditMessage_View");
    }

    public static void editMessageSend() {
        FlurryAgent.logEvent("EditMessage_Action_Send");
    }

    public static void editMessageSaveInDrafts() {
        FlurryAgent.logEvent("EditMessage_Action_SaveInDrafts");
    }

    public static void editMessageAttach() {
        FlurryAgent.logEvent("EditMessage_Action_Attach");
    }

    public static void editMessageCancel() {
        FlurryAgent.logEvent("EditMessage_Action_Cancel");
    }

    /**
     * The MIME string goes into the "MIME" parameter unchanged; HashMap accepts a null value, so
     * it is passed on as is.
     */
    public static void messageAttachActionSave(String mime) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("MIME", mime);
        sendEvent("Message_Attach_Action_Save", params);
    }

    public static void contactsView() {
        FlurryAgent.logEvent("Contacts_View");
    }

    public static void contactInfoView() {
        FlurryAgent.logEvent("ContactInfo_View");
    }

    public static void contactInfoSearch() {
        FlurryAgent.logEvent("ContactInfo_Action_Search");
    }

    public static void contactInfoNewMail() {
        FlurryAgent.logEvent("ContactInfo_Action_NewMail");
    }

    public static void settingsView() {
        FlurryAgent.logEvent("Settings_View");
    }

    public static void pushSingle() {
        FlurryAgent.logEvent("Push_Single");
    }

    public static void pushMultiple() {
        FlurryAgent.logEvent("Push_Multiple");
    }

    /**
     * The vote window's view and its three answers are four separate bare events sharing the
     * VoteWindow_ prefix.
     */
    public static void voteWindowView() {
        FlurryAgent.logEvent("VoteWindow_View");
    }

    public static void voteWindowLike() {
        FlurryAgent.logEvent("VoteWindow_Action_Like");
    }

    public static void voteWindowDislike() {
        FlurryAgent.logEvent("VoteWindow_Action_Dislike");
    }

    public static void voteWindowLater() {
        FlurryAgent.logEvent("VoteWindow_Action_Later");
    }

    public static void feedbackView() {
        FlurryAgent.logEvent("Feedback_View");
    }

    public static void feedbackActionSend() {
        FlurryAgent.logEvent("Feedback_Action_Send");
    }

    /**
     * RateApp events follow the same pattern: one view event and one per answer.
     */
    public static void rateAppView() {
        FlurryAgent.logEvent("RateApp_View");
    }

    public static void rateAppNo() {
        FlurryAgent.logEvent("RateApp_No");
    }

    public static void rateAppYes() {
        FlurryAgent.logEvent("RateApp_Yes");
    }

    public static void rateAppLater() {
        FlurryAgent.logEvent("RateApp_Later");
    }

    /**
     * The "First" parameter is added only when Distributors.getDistributor does not return
     * NOT_VALID; "Current" is always "google", so an unrecognised build sends just {"Current":
     * "google"}. getDistributor is called twice, once for the test and once for the value.
     */
    public static void partnerBuild(Context context) {
        Map<String, String> params = new HashMap<String, String>();
        if (!Distributors.getDistributor(context)
                .equals(Distributors.ValidDistributor.NOT_VALID)) {
            params.put("First", Distributors.getDistributor(context)
                    .toString());
        }
        params.put("Current", "google");
        sendEvent("PartnerBuild", params);
    }

    /**
     * Count, the caller's already-joined extension list and the connection type go out as three
     * parameters; joining and formatting are left to the caller.
     */
    public static void sendAttachments(int count, String joinedExtensions, String connectionType) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Count", String.valueOf(count));
        params.put("Extensions", joinedExtensions);
        params.put("ConnectionType", connectionType);
        sendEvent("Send_Attachments", params);
    }

    public static void sharingProviderOpen() {
        FlurryAgent.logEvent("Sharing_Provider_Open");
    }

    /**
     * The settings as BaseSettingsActivity.getSettingsForAnalytics gives them, once per start.
     */
    public static void logSettingsOnStart(Map<String, String> settings) {
        // The caller's map is passed as the event's parameters without copying or filtering.
        sendEvent("Settings_OnStart", settings);
    }

    public static void settingsSendOk() {
        FlurryAgent.logEvent("Settings_Send_OK");
    }

    public static void settingsSendFail() {
        FlurryAgent.logEvent("Settings_Send_Fail");
    }

    /**
     * The number of accounts is sent as a decimal string under "Accounts_count".
     */
    public static void accountsConnected(int count) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Accounts_count", String.valueOf(count));
        sendEvent("Accounts_Connected", params);
    }

    /**
     * Most parameterised events go through here; pushNotifyFailed calls FlurryAgent with its map
     * directly.
     */
    private static void sendEvent(String event, Map<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    /**
     * Event names are sent exactly as written, spaces included.
     */
    public static void noAccountsContinue() {
        FlurryAgent.logEvent("No Accounts In Account Manager Action Continue");
    }

    public static void noAccountsCancel() {
        FlurryAgent.logEvent("No Accounts In Account Manager Action Cancel");
    }

    public static void foldersView() {
        FlurryAgent.logEvent("Folders_View");
    }

    public static void foldersAdd() {
        FlurryAgent.logEvent("Folders_Action_Add");
    }

    public static void foldersDelete() {
        FlurryAgent.logEvent("Folders_Action_Delete");
    }

    public static void foldersRename() {
        FlurryAgent.logEvent("Folders_Action_Rename");
    }

    /**
     * errorText becomes part of the name, so each distinct message is its own event: "timeout"
     * gives "Folders_Error_timeout".
     */
    public static void foldersError(String errorText) {
        FlurryAgent.logEvent("Folders_Error_" + errorText);
    }

    public static void filtersAdd() {
        FlurryAgent.logEvent("Filters_Action_Add");
    }

    public static void filtersEdit() {
        FlurryAgent.logEvent("Filters_Action_Edit");
    }

    public static void filtersMarkAsRead() {
        FlurryAgent.logEvent("Filters_Action_MarkAsRead");
    }

    public static void filtersApplyToAll() {
        FlurryAgent.logEvent("Filters_Action_ApplyToAll");
    }

    public static void nameAvatarView() {
        FlurryAgent.logEvent("NameAvatar_View");
    }

    public static void nameAvatarFirstNameChanged() {
        FlurryAgent.logEvent("NameAvatar_Action_FirstNameChanged");
    }

    public static void nameAvatarLastNameChanged() {
        FlurryAgent.logEvent("NameAvatar_Action_LastNameChanged");
    }

    /**
     * The error text is appended to the name as with foldersError, one event per distinct text.
     */
    public static void nameAvatarSendNameError(String errorText) {
        FlurryAgent.logEvent("NameAvatar_Error_SendNameError_" + errorText);
    }

    public static void nameAvatarAvatarChanged() {
        FlurryAgent.logEvent("NameAvatar_Action_AvatarChanged");
    }

    /**
     * Same scheme as nameAvatarSendNameError, with a separate prefix for avatar uploads.
     */
    public static void nameAvatarSendAvatarError(String errorText) {
        FlurryAgent.logEvent("NameAvatar_Error_SendAvatarError_" + errorText);
    }

    /**
     * LoginMycom events share one prefix; only loginMycomError carries no action part.
     */
    public static void loginMycomView() {
        FlurryAgent.logEvent("LoginMycom_View");
    }

    public static void loginMycomError() {
        FlurryAgent.logEvent("LoginMycom_Error");
    }

    public static void loginMycomRequestCode() {
        FlurryAgent.logEvent("LoginMycom_Action_RequestCode");
    }

    public static void loginMycomFailedLogin() {
        FlurryAgent.logEvent("LoginMycom_Action_FailedLogin");
    }

    public static void loginMycomSuccessfulLogin() {
        FlurryAgent.logEvent("LoginMycom_Action_SuccessfulLogin");
    }

    public static void parsePushMessageError(String error) {
        FlurryAgent.logEvent("Parse_Push_Message_Error" + error);
    }

    public static void promoMycomSignUp() {
        FlurryAgent.logEvent("PromoMycom_Action_SignUp");
    }

    public static void promoMycomLearnMore() {
        FlurryAgent.logEvent("PromoMycom_Action_LearnMore");
    }

    public static void promoMycomView() {
        FlurryAgent.logEvent("PromoMycom_View");
    }

    public static void googlePlusShowDialog() {
        FlurryAgent.logEvent("Google_Plus_Show_Dialog");
    }

    public static void googlePlusButtonClick() {
        FlurryAgent.logEvent("Google_Plus_Button_Click");
    }

    public static void deleteAccountView() {
        FlurryAgent.logEvent("DeleteAccount_View");
    }


    public static void deleteAccountDelete() {
        FlurryAgent.logEvent("DeleteAccount_Action_Delete");
    }

    public static void deleteAccountRequestCall() {
        FlurryAgent.logEvent("DeleteAccount_Action_RequestCall");
    }

    public static void deleteAccountContactSupport() {
        FlurryAgent.logEvent("DeleteAccount_Action_ContactSupport");
    }

    public static void deleteAccountConfirmSuccess() {
        FlurryAgent.logEvent("DeleteAccount_Action_ConfirmSuccess");
    }

    /**
     * deleteAccountRequestTimedOut and deleteAccountNoInternet build on this with fixed suffixes.
     */
    public static void deleteAccountError(String errorText) {
        FlurryAgent.logEvent("DeleteAccount_Error_" + errorText);
    }

    /**
     * phoneNumberRequestTimedOut reuses this with the suffix "request_timed_out".
     */
    public static void phoneNumberError(String errorText) {
        FlurryAgent.logEvent("PhoneNumber_Error_" + errorText);
    }

    /**
     * Confirm steps for the old and new number are separate events, told apart by ConfirmOld and
     * ConfirmNew in the name.
     */
    public static void phoneNumberConfirmOldSuccess() {
        FlurryAgent.logEvent("PhoneNumber_Action_ConfirmOld_ConfirmSuccess");
    }

    public static void phoneNumberConfirmNewSuccess() {
        FlurryAgent.logEvent("PhoneNumber_Action_ConfirmNew_ConfirmSuccess");
    }

    public static void phoneNumberConfirmOldRequestCode() {
        FlurryAgent.logEvent("PhoneNumber_Action_ConfirmOld_RequestCode");
    }

    public static void phoneNumberConfirmNewRequestCode() {
        FlurryAgent.logEvent("PhoneNumber_Action_ConfirmNew_RequestCode");
    }

    public static void phoneNumberConfirmOldRequestCall() {
        FlurryAgent.logEvent("PhoneNumber_Action_ConfirmOld_RequestCall");
    }

    public static void phoneNumberConfirmOldContactSupport() {
        FlurryAgent.logEvent("PhoneNumber_Action_ConfirmOld_ContactSupport");
    }

    public static void phoneNumberConfirmNewRequestCall() {
        FlurryAgent.logEvent("PhoneNumber_Action_ConfirmNew_RequestCall");
    }

    public static void pushLoginRequired() {
        FlurryAgent.logEvent("Push_LoginRequired");
    }

    public static void pushSignOut() {
        FlurryAgent.logEvent("Push_SignOut");
    }

    public static void pushFolderPassRequired() {
        FlurryAgent.logEvent("Push_FolderPassRequired");
    }

    public static void phoneNumberConfirmNewContactSupport() {
        FlurryAgent.logEvent("PhoneNumber_Action_ConfirmNew_ContactSupport");
    }

    public static void printMessage() {
        FlurryAgent.logEvent("Print_Message");
    }

    public static void phoneNumberView() {
        FlurryAgent.logEvent("PhoneNumber_View ");
    }

    /**
     * Sends "DeleteAccount_Error_request_timed_out".
     */
    public static void deleteAccountRequestTimedOut(){
        deleteAccountError("request_timed_out");
    }

    /**
     * Sends "PhoneNumber_Error_request_timed_out".
     */
    public static void phoneNumberRequestTimedOut(){
        phoneNumberError("request_timed_out");
    }

    /**
     * Sends "DeleteAccount_Error_no_internet_connection".
     */
    public static void deleteAccountNoInternet(){
        deleteAccountError("no_internet_connection");
    }

    /**
     * The event name is the bundle's string under pushTypeKey when that key exists, otherwise
     * cmdId. Nothing is sent for a null bundle, or when the key is absent and cmdId is null. The
     * test is on the key's presence, not its value, so a key stored with a null string still takes
     * the first branch.
     */
    public static void logFromBundle(Bundle bundle, String pushTypeKey, String cmdId) {
        if (bundle != null && (bundle.containsKey(pushTypeKey) || cmdId != null)) {
            FlurryAgent.logEvent(bundle.containsKey(pushTypeKey)
                        ? bundle.getString(pushTypeKey)
                        : cmdId);
        }
    }

    /**
     * Attachment-viewer events are bare names, one per action.
     */
    public static void messageAttachView() {
        FlurryAgent.logEvent("Message_Attach_View");
    }

    public static void messageAttachSaveTap() {
        FlurryAgent.logEvent("Message_Attach_Save");
    }

    public static void messageAttachSaveAs() {
        FlurryAgent.logEvent("Message_Attach_SaveAs");
    }

    public static void messageAttachShare() {
        FlurryAgent.logEvent("Message_Attach_Share");
    }

    public static void messageAttachOpenIn() {
        FlurryAgent.logEvent("Message_Attach_OpenIn");
    }

    public static void messageAttachSwipe() {
        FlurryAgent.logEvent("Message_Attach_Swipe");
    }

    public static void messageAttachError() {
        FlurryAgent.logEvent("Message_Attach_Error");
    }

    public static void loginMycomRequestCall() {
        FlurryAgent.logEvent("LoginMycom_Action_RequestCall");
    }

    public static void loginMycomContactSupport() {
        FlurryAgent.logEvent("LoginMycom_Action_ContactSupport");
    }

    public static void archiveDisable() {
        FlurryAgent.logEvent("Archive_Disable");
    }

    public static void archiveEnable() {
        FlurryAgent.logEvent("Archive_Enable");
    }
    public static void attachCamera() {
        FlurryAgent.logEvent("Attach_Action_Camera");
    }

    /**
     * Gathers the tag, the large icon's bitmap size in bytes, the notification's toString(), the
     * error text and the retry number, all as strings, into one "Push_notify_failed" event.
     */
    public static void pushNotifyFailed(String tag, Notification notification, String logRecord, int successAttempt) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Tag", tag);
        params.put("Large_icon_size_in_bytes", String.valueOf(notification.largeIcon.getByteCount()));
        params.put("Notification", notification.toString());
        params.put("ErrorMessage", logRecord);
        params.put("Retry_number", String.valueOf(successAttempt));
        FlurryAgent.logEvent("Push_notify_failed", params);
    }

    /**
     * info is appended to the name, creating one event per distinct text.
     */
    public static void decodeImageOutOfMemory(String info) {
        FlurryAgent.logEvent("Decode_Image_OutOfMemory_" + info);
    }

    /**
     * Swipe and button navigation to the next or previous mail are logged as four separate events.
     */
    public static void messageScrolledToNextMail() {
        FlurryAgent.logEvent("Message_Action_scrolled_to_next_mail");
    }

    public static void messageScrolledToPrevMail() {
        FlurryAgent.logEvent("Message_Action_scrolled_to_prev_mail");
    }

    public static void messageGoToNextMailClicked() {
        FlurryAgent.logEvent("Message_Action_go_to_next_mail_button_clicked");
    }

    public static void messageGoToPrevMailClicked() {
        FlurryAgent.logEvent("Message_Action_go_to_prev_mail_button_clicked");
    }

    /**
     * Turns a move between two folders into one of four outcomes. The ids are set through setters
     * after construction; both default to 0 when left unset, which execute() treats as an ordinary
     * move.
     */
    public static abstract class BaseActionMoveEvent extends FlurryEvent {

        /**
         * Source and target folder ids compared in execute(); both are mutable until execute()
         * runs.
         */
        private long fromFolderId;
        private long toFolderId;

        public void setFromFolderId(long fromFolderId) {
            this.fromFolderId = fromFolderId;
        }

        public void setToFolderId(long toFolderId) {
            this.toFolderId = toFolderId;
        }

        // 500002 is the bin folder id, 950 the spam folder id
        @Override
        public void execute() {
            // Bin to bin gives onDelete; bin to any other folder, spam included, gives onMove;
            // anywhere else to bin gives onMoveToBin; anywhere else to 950 gives onMarkSpam;
            // everything else gives onMove. For example 950 to 500002 gives onMoveToBin, but
            // 500002 to 950 gives onMove.
            if (fromFolderId == 500002L) {
                if (toFolderId == 500002L) {
                    onDelete();
                } else {
                    onMove();
                }
            } else {
                if (toFolderId == 500002L) {
                    onMoveToBin();
                } else if (toFolderId == 950L) {
                    onMarkSpam();
                } else {
                    onMove();
                }
            }
        }

        /**
         * Each subclass maps these outcomes to one analytics call apiece.
         */
        public abstract void onMarkSpam();

        public abstract void onMoveToBin();

        public abstract void onMove();

        public abstract void onDelete();

    }

    /**
     * Stores the message count as the inherited value and forwards it to the matching
     * MessageListEdit event; plain moves use the private messageListEditMove.
     */
    public static class ListEditActionMoveEvent extends BaseActionMoveEvent {

        public ListEditActionMoveEvent(int messagesAmount) {
            setValue(messagesAmount);
        }

        @Override
        public void onMarkSpam() {
            messageListEditMarkSpam(getValue());
        }

        @Override
        public void onMoveToBin() {
            messageListEditMoveToBin(getValue());
        }

        @Override
        public void onMove() {
            messageListEditMove(getValue());

        }

        @Override
        public void onDelete() {
            messageListEditDelete(getValue());

        }
    }

    /**
     * Has only the default constructor, so the value stays 0 and is never read; each outcome sends
     * a bare MessageList_QuickAction event.
     */
    public static class QuickActionMoveEvent extends BaseActionMoveEvent {

        @Override
        public void onMarkSpam() {
            messageListQuickActionMarkSpam();
        }

        @Override
        public void onMoveToBin() {
            messageListQuickActionMoveToBin();
        }

        @Override
        public void onMove() {
            messageListQuickActionMove();
        }

        @Override
        public void onDelete() {
            messageListQuickActionDelete();
        }

    }

    /**
     * Picks between delete and move to bin from the folder the messages are in: only 500002 gives
     * onDelete, any other id, 950 included, gives onMoveToBin.
     */
    public static abstract class BaseDeleteEvent extends FlurryEvent {

        /**
         * Fixed at construction, so the outcome of execute() cannot change after the event is
         * built.
         */
        private final long folderId;

        public BaseDeleteEvent(long folderId) {
            this.folderId = folderId;
        }

        @Override
        public void execute() {
            if (folderId == 500002L) {
                onDelete();
            } else {
                onMoveToBin();
            }
        }

        public abstract void onMoveToBin();

        public abstract void onDelete();
    }

    /**
     * Carries both the source folder and the count; the count feeds whichever list-edit event
     * execute() picks.
     */
    public static class ListEditActionDeleteEvent extends BaseDeleteEvent {

        public ListEditActionDeleteEvent(long folderId, int messagesAmount) {
            super(folderId);
            setValue(messagesAmount);
        }

        @Override
        public void onMoveToBin() {
            messageListEditMoveToBin(getValue());
        }

        @Override
        public void onDelete() {
            messageListEditDelete(getValue());
        }
    }

    /**
     * Needs only the folder id; its events carry no count.
     */
    public static class QuickActionDeleteEvent extends BaseDeleteEvent {

        public QuickActionDeleteEvent(long folderId) {
            super(folderId);
        }

        @Override
        public void onMoveToBin() {
            messageListQuickActionMoveToBin();
        }

        @Override
        public void onDelete() {
            messageListQuickActionDelete();
        }

    }

    /**
     * Not-spam has a single outcome, so execute() goes straight to the list-edit method with the
     * count.
     */
    public static class ListEditActionNotSpamEvent extends FlurryEvent {

        public ListEditActionNotSpamEvent(int messagesAmount) {
            super(messagesAmount);
        }

        @Override
        public void execute() {
            messageListEditMarkNotSpam(getValue());
        }
    }

    /**
     * Sends a fixed name written inline, with no count.
     */
    public static class QuickActionMarkNotSpamEvent extends FlurryEvent {

        @Override
        public void execute() {
            FlurryAgent.logEvent("MessageList_QuickAction_MarkNotSpam");
        }
    }

    /**
     * Sends the same name as the private messageListQuickActionMarkSpam, written inline.
     */
    public static class QuickActionMarkSpamEvent extends FlurryEvent {

        @Override
        public void execute() {
            FlurryAgent.logEvent("MessageList_QuickAction_MarkSpam");
        }
    }

    /**
     * Has one outcome and sends the count through messageListEditMarkSpam.
     */
    public static class ListEditActionMarkSpamEvent extends FlurryEvent {

        public ListEditActionMarkSpamEvent(int messagesAmount) {
            super(messagesAmount);
        }

        @Override
        public void execute() {
            messageListEditMarkSpam(getValue());
        }
    }

    /**
     * Forwards the count to messageListEditArchive.
     */
    public static class ListEditActionArchiveEvent extends FlurryEvent {

        public ListEditActionArchiveEvent(int messagesAmount) {
            super(messagesAmount);
        }

        @Override
        public void execute() {
            messageListEditArchive(getValue());
        }
    }

    /**
     * Sends a fixed name written inline, with no count.
     */
    public static class QuickActionArchiveEvent extends FlurryEvent {

        @Override
        public void execute() {
            FlurryAgent.logEvent("MessageList_QuickAction_Archive");
        }
    }

}
