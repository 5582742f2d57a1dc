/*
 * One interface through which callers reach accounts, folders, messages, filters, profile, phone
 * confirmation and ads. Most operations take a CommandCallback and report through it rather than
 * returning a result. A few answer at once, such as the folder lists, headers, filters, unread
 * counts and cached search results. Methods that declare AccessibilityException let the caller
 * catch it and hand it to its own delegate with notifyDelegate. The rest either take no holder or,
 * like getFolder, take one without declaring the exception.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.os.Bundle;

import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner.CommandCallback;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.CommandResultListener;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.ProgressCallback;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.ResourceObserver;

/**
 * What the screens, services and events ask of the app's data: the current account and folder,
 * the stored mailbox, and the requests that change it on the server. Calls that take an
 * AccessCallBackHolder throw AccessibilityException while the account is signed out or the folder
 * is locked; a refusal the server reports later goes to the holder's delegate.
 */
public interface DataManager {

    /**
     * Told when the last account is gone.
     */
    interface LogoutLastAccountListener {
        void onLogout(MailboxProfile profile);
    }

    /**
     * Told when the current account or folder changes.
     */
    interface ContextChangedListener {
        void onContextChanged(MailboxContext context);
    }

    /**
     * Told when a page of headers is asked from the server and the folder has none there.
     */
    interface CacheEmptyObserver {
        void onCacheEmpty();
    }

    /**
     * Holds the account and folder that command Params are built on, as the MailboxContextHolder
     * subclasses take a MailboxContext.
     */
    MailboxContext getMailboxContext();

    long getCurrentFolderId();

    void setFolderId(long folderId);

    void setAccount(MailboxProfile account);

    MailboxProfile getAccount(String login);

    List<MailboxProfile> getAccounts();

    void addContextChangedListener(ContextChangedListener listener);

    void removeContextChangedListener(ContextChangedListener listener);

    void registerObserver(ResourceObserver observer);

    void unregisterObserver(ResourceObserver observer);

    /**
     * Takes any command with a priority but neither takes a holder nor declares
     * AccessibilityException, unlike most calls below.
     */
    void submitRequest(MailCommand<?, ?> command, int priority, CommandCallback listener);

    /**
     * Throws instead of calling a delegate; the caller can pass its own delegate and callback to
     * the exception's notifyDelegate.
     */
    void checkAuthAccessOrThrow() throws AccessibilityException;

    int getAccountsUnreadCount();

    int getAccountUnreadCount(String login);

    boolean isVirtualFolderId(long folderId);

    boolean isFolderWithCurrentIdExist(long folderId);

    boolean needArchiveAction();

    boolean needArchiveAction(boolean anyFolder);

    boolean isCurrentGoogleAccount();

    boolean hasAllMailFolder();

    /**
     * The message is not returned; the listener hears the outcome.
     */
    void getMailMessage(AccessCallBackHolder accessCallBackHolder, String messageId, boolean stub, CommandCallback listener, RequestInitiator requestInitiator) throws AccessibilityException;

    /**
     * Returns a Cancellable the caller keeps to stop the reply request.
     */
    Cancellable replyMailMessage(AccessCallBackHolder accessCallBackHolder, String account, String messageId, String subject, CommandCallback listener) throws AccessibilityException;

    void getSearchSuggestion(AccessCallBackHolder accessCallBackHolder, CommandCallback listener) throws AccessibilityException;

    List<MailBoxFolder> getAllFolders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException;

    List<MailBoxFolder> getRealFolders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException;

    /**
     * Takes a holder but, unlike its neighbours, declares no AccessibilityException.
     */
    MailBoxFolder getFolder(AccessCallBackHolder accessCallBackHolder, long id);

    List<MailMessage> getMailHeaders(AccessCallBackHolder accessCallBackHolder, long folderId) throws AccessibilityException;

    /**
     * Differs from the next overload only in lacking the RequestInitiator.
     */
    MailMessage getMailHeader(AccessCallBackHolder accessCallBackHolder, long folderId, int offset, CacheEmptyObserver observer, CommandCallback listener) throws AccessibilityException;

    MailMessage getMailHeader(AccessCallBackHolder accessCallBackHolder, long folderId, int offset, CacheEmptyObserver observer, CommandCallback listener, RequestInitiator initiator) throws AccessibilityException;

    /**
     * Takes no holder and declares no refusal for reading an account's filters.
     */
    List<Filter> getFilters(String account);

    void refreshFilters(AccessCallBackHolder accessCallBackHolder, String account, CommandCallback listener) throws AccessibilityException;

    void deleteFilter(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String account, String... filterNames) throws AccessibilityException;

    void cleanFolder(AccessCallBackHolder accessCallBackHolder, long folderId, CommandCallback listener) throws AccessibilityException;

    void updateFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder folder, CommandCallback listener) throws AccessibilityException;

    void deleteFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder folder, CommandCallback listener) throws AccessibilityException;

    /**
     * Overloads with and without an account follow for marking, moving and spam; the ids are
     * message ids, any number of them.
     */
    void markMail(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, MarkMessageCommand.MARK_OPERATION operation, String... ids) throws AccessibilityException;

    void markMail(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String account, MarkMessageCommand.MARK_OPERATION operation, String... ids) throws AccessibilityException;

    void moveMail(AccessCallBackHolder accessCallBackHolder, long toFolderId, CommandCallback listener, String... ids) throws AccessibilityException;

    void moveMail(AccessCallBackHolder accessCallBackHolder, String account, long toFolderId, CommandCallback listener, String... ids) throws AccessibilityException;

    void refreshMailHeaders(AccessCallBackHolder accessCallBackHolder, long folderId, CommandCallback listener) throws AccessibilityException;

    void refreshMailHeaders(AccessCallBackHolder accessCallBackHolder, long folderId, CommandCallback listener, RequestInitiator initiator) throws AccessibilityException;

    void checkSpamSenderInAddressbook(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, ProgressCallback<GetEmailsInAddressbookCmd.ProgressData> callback, String... addresses) throws AccessibilityException;

    void markAsSpam(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String... ids) throws AccessibilityException;

    void markAsSpam(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String account, String... ids) throws AccessibilityException;

    /**
     * Takes both a CommandResultListener and a CommandCallback, with offset and limit choosing the
     * part of the results.
     */
    void searchMailMessages(AccessCallBackHolder accessCallBackHolder, MailboxSearch query, int offset, int limit, CommandResultListener commandResultListener, CommandCallback listener) throws AccessibilityException;

    void markNoSpam(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String... ids) throws AccessibilityException;

    /**
     * Takes neither a holder nor a listener, so the caller learns nothing of the outcome from this
     * call.
     */
    void refreshUserDataWithoutAuth();

    /**
     * Takes the MailboxContext as an argument rather than using the current one.
     */
    void refreshUserData(MailboxContext mailboxContext, CommandCallback completeListener);

    void changeName(String account, AccessCallBackHolder accessCallBackHolder, String firstName, String lastName, CommandCallback listener) throws AccessibilityException;

    Cancellable startSendingAvatarImage(String account, AccessCallBackHolder accessCallBackHolder, String imagePath, ProgressCallback<ChangeAvatarCommand.AvatarChangeResult> callback, CommandCallback listener) throws AccessibilityException;

    /**
     * Like startSendingAvatarImage, but keyed by a MailboxContext and with no holder or
     * AccessibilityException.
     */
    Cancellable addAvatar(MailboxContext mailboxContext, String imagePath, ProgressCallback<ChangeAvatarCommand.AvatarChangeResult> callback, CommandCallback listener);

    /**
     * Both this and requestLogout report through LogoutLastAccountListener rather than a
     * CommandCallback.
     */
    void deleteProfile(MailboxProfile profile, LogoutLastAccountListener listener);

    void requestLogout(LogoutLastAccountListener listener);

    /**
     * Takes a login, not a holder, and declares no AccessibilityException.
     */
    void terminateSession(String login, CommandCallback listener);

    /**
     * Takes the platform's Account, an authority and extras, the shape ContentResolver.requestSync
     * uses.
     */
    void requestSync(Account account, String authority, Bundle extras);

    /**
     * SendMailParameters.Builder is passed unbuilt; the returned Cancellable stops the sending.
     */
    Cancellable startSendingMailMessage(String account, AccessCallBackHolder accessCallBackHolder, SendMailParameters.Builder params, CommandCallback listener) throws AccessibilityException;

    /**
     * folderId is a String here, while the folder methods above take a long id; progress arrives
     * through the ProgressCallback.
     */
    Cancellable loadAttach(AccessCallBackHolder accessCallBackHolder, AttachInformation attach, String folderId, String messageId, String filepath, ProgressCallback<AttachRequestCommand.Progress> callback, CommandCallback listener) throws AccessibilityException;

    void createFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder folder, CommandCallback listener) throws AccessibilityException;

    MailCommand shareApp(AccessCallBackHolder accessCallBackHolder, MailCommand cmd, CommandCallback listener) throws AccessibilityException;

    void loginInFolder(AccessCallBackHolder accessCallBackHolder, MailboxContext context, ru.pelraro.mailbox.FolderLoginCommand cmd, CommandCallback listener) throws AccessibilityException;

    void createFilter(String account, AccessCallBackHolder accessCallBackHolder, FilterParameters params, CommandCallback listener) throws AccessibilityException;

    void updateFilter(String account, AccessCallBackHolder accessCallBackHolder, FilterParameters params, String idToUpdate, CommandCallback listener) throws AccessibilityException;

    /**
     * Takes only the filter parameters, with no account or holder.
     */
    void checkFilterExisting(FilterParameters params, CommandCallback listener);

    void deleteAccount(AccessCallBackHolder accessCallBackHolder, String account, CommandCallback listener) throws AccessibilityException;

    /**
     * The callFor* methods take phones, while the change and *Confirm methods take a code with a
     * phone; all of them report through the listener.
     */
    void callForDeleteAccount(AccessCallBackHolder accessCallBackHolder, String account, String phone, CommandCallback listener) throws AccessibilityException;

    void callForCheckPhone(AccessCallBackHolder accessCallBackHolder, String account, String phone, CommandCallback listener) throws AccessibilityException;

    void callForChangePhone(AccessCallBackHolder accessCallBackHolder, String account, String oldPhone, String newPhone, CommandCallback listener) throws AccessibilityException;

    void checkPhone(AccessCallBackHolder accessCallBackHolder, String account, CommandCallback listener) throws AccessibilityException;

    void checkPhoneConfirm(AccessCallBackHolder accessCallBackHolder, String account, String code, String defaultPhone, CommandCallback listener) throws AccessibilityException;

    void changePhone(AccessCallBackHolder accessCallBackHolder, String account, String code, String newPhone, CommandCallback listener) throws AccessibilityException;

    void changePhoneConfirm(AccessCallBackHolder accessCallBackHolder, String account, String code, String newPhone, CommandCallback listener) throws AccessibilityException;

    void deleteAccountConfirm(AccessCallBackHolder accessCallBackHolder, String account, String code, String defaultPhone, CommandCallback listener) throws AccessibilityException;

    /**
     * The ads methods from here on take no holder and declare no AccessibilityException.
     */
    void requestNewAdvertisingChunk(CommandCallback listener);

    void peekAdvertisingContent(CommandCallback listener);

    /**
     * Takes a Collection of AdvertisingUrl, the type TrackAdvertisingUrlCommand tracks one at a
     * time.
     */
    void insertAdvertisingStatistic(Collection<AdvertisingUrl> urls);

    void markBannersInvisible(AdvertisingBanner... banners);

    AdvertisingSettings getAdsSettings();

    void setAdsSettings(AdvertisingSettings adsSettings);

    AdvertisingStatistic getAdsStatistic();

    void setAdsStatistic(AdvertisingStatistic adsStat);

    boolean isCurrentFolderAdsAllowed();

    /**
     * Looked up by the search parameters alone, while cacheSearchResult below also takes the
     * account name.
     */
    List<MailMessage> getSearchResultFromCache(MailboxSearch searchParams);

    void cacheSearchResult(MailboxSearch searchParams, List<MailMessage> searchResult, String accountName);
}
