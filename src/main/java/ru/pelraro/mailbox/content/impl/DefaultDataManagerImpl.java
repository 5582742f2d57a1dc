/*
 * Implements the mailbox data manager on top of CommonDataManager. Each public operation checks
 * access for the current account or a named one, builds one or more mail commands, and passes them
 * to submitRequest with a completion handler. Reads of folders and headers answer from the local
 * cache, and when the cache lacks data they start a background sync rather than wait for it.
 * Completion handlers run their parent's completion logic first, then forward to the caller's
 * listener, notify content URIs or request an offline sync. The instance also holds two virtual
 * folders, advertising settings and statistics, and one cached search result tied to its query and
 * account; account switches and logout clear that result.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailboxNotifier;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner;
import ru.pelraro.mailbox.async.runner.AsyncCommandRunner.CommandCallback;
import ru.pelraro.mailbox.attachments.AttachCloud;
import ru.pelraro.mailbox.attachments.AttachInformation;
import ru.pelraro.mailbox.attachments.AttachmentHelper;
import ru.pelraro.mailbox.cmd.AccountLoginCommand;
import ru.pelraro.mailbox.cmd.AddFilterSequence;
import ru.pelraro.mailbox.cmd.AsyncTaskCommand;
import ru.pelraro.mailbox.cmd.AvatarChangeCommand;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.CheckFilterExistingCommand;
import ru.pelraro.mailbox.cmd.CleanFolderCommand;
import ru.pelraro.mailbox.cmd.CommandBatch;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandResultListener;
import ru.pelraro.mailbox.cmd.FilterUpdateCommand;
import ru.pelraro.mailbox.cmd.FolderSyncCommand;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.GetNewAdvertisingChunkCommand;
import ru.pelraro.mailbox.cmd.InsertAdvertisingStatCommand;
import ru.pelraro.mailbox.cmd.LoadMailHeadersCommand;
import ru.pelraro.mailbox.cmd.LogoutAccountCommand;
import ru.pelraro.mailbox.cmd.MailCommand;
import ru.pelraro.mailbox.cmd.MarkBannersInvisibleCommand;
import ru.pelraro.mailbox.cmd.MarkMessageFlagCommand;
import ru.pelraro.mailbox.cmd.MoveMessagesCommand;
import ru.pelraro.mailbox.cmd.PeekAdvertisingCommand;
import ru.pelraro.mailbox.cmd.ProgressCallback;
import ru.pelraro.mailbox.cmd.RefreshFiltersCommand;
import ru.pelraro.mailbox.cmd.ReplyMailCommand;
import ru.pelraro.mailbox.cmd.SearchLocalCommand;
import ru.pelraro.mailbox.cmd.SearchMailsCommand;
import ru.pelraro.mailbox.cmd.SearchPeopleChainCommand;
import ru.pelraro.mailbox.cmd.SimultaneousCommandGroup;
import ru.pelraro.mailbox.cmd.attach.AttachDownloadCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageCommand;
import ru.pelraro.mailbox.cmd.server.AttachCloudRequestCommand;
import ru.pelraro.mailbox.cmd.server.AttachRequestChainCommand;
import ru.pelraro.mailbox.cmd.server.AttachRequestCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.ChangeNameCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CheckRegTokenCommand;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.ConfirmCurrentPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountServerCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.mailbox.cmd.server.LogoutServerCommand;
import ru.pelraro.mailbox.cmd.server.MailboxContextHolder;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.RemoveAvatarCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.RequestSyncCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.server.TerminateSessionParams;
import ru.pelraro.mailbox.cmd.server.TerminateSessionServerCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.cmd.server.UpdateUserDataCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingSettings;
import ru.pelraro.mailbox.content.AdvertisingStatistic;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.ShowNotificationTask;

/**
 * Every operation that contacts the server goes through submitRequest, so the completion handler
 * passed with each command is where cache notifications and follow-up syncs happen. State kept
 * here (virtual folders, ads data, last search) lives on the instance and is not persisted.
 */
@Log.LogConfig(logLevel = Log.Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {
	
	private static final Log LOG = Log.getLog(DefaultDataManagerImpl.class);
	/**
	 * Folders with ids -2 and -3 that exist only on the client. getFolder answers them straight
	 * from this map without touching the folders cache, and getAllFolders appends them after the
	 * real folders.
	 */
	private Map<Long, MailBoxFolder> virtualFolders = new HashMap<Long, MailBoxFolder>();
	private CompositeCommand mSendMessageCommand;
	/**
	 * Set from outside through setAdsSettings; while it is null, isCurrentFolderAdsAllowed treats
	 * every folder as allowed.
	 */
	private AdvertisingSettings mAdsSettings;
	private AdvertisingStatistic mAdsStat;
	/**
	 * The three search fields form one cache entry: a result list is returned only for the exact
	 * query and account it was stored with, and clearSearchCache nulls all three together.
	 */
	private List<MailMessage> mSearchResult = new ArrayList<MailMessage>();
	private MailboxSearch mSearchParams = null;
	private String mSearchAccount = null;

	/**
	 * The super constructor must run first because initVirtualFolders reads localized names
	 * through getApplicationContext.
	 */
	public DefaultDataManagerImpl(Application context, String login) throws SQLException {
		super(context, login);
		initVirtualFolders();
		
	}

	/**
	 * Folder names come from string resources, so they follow the device locale at the time the
	 * manager is built.
	 */
	private void initVirtualFolders() {
		virtualFolders.put(-2L, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_unread), -2L));
		virtualFolders.put(-3L, new MailBoxFolder(getApplicationContext().getString(R.string.mailbox_all_flagged), -3L));		
	}
	
	@Override
	public void getMailMessage(AccessCallBackHolder accessCallBackHolder, String messageId, boolean stub, CommandCallback listener, RequestInitiator requestInitiator) throws AccessibilityException {
		// getFolder may return null and start a folder sync if the folder is not cached yet;
		// checkFolderAccess then receives that null.
		getAccessChecker().checkAuthorizedAccess()
				.checkFolderAccess(getFolder(accessCallBackHolder, getMailboxContext().getFolderId()));
		final MailboxContext mailboxContext = getMailboxContext();
		submitRequest(new GetMailMessageCommand(getApplicationContext(), getMailboxContext(), messageId, stub, requestInitiator), 0, new OnAuthCommandCompletedWithListener(
				accessCallBackHolder, mailboxContext.getProfile().getLogin(), this, listener) {
			@Override
			public void onCommandComplete(MailCommand mailCommand) {
				super.onCommandComplete(mailCommand);
				if(!mailCommand.isCancelled()) {
					onEmailBodyLoaded(((GetMailMessageCommand) mailCommand).getContent());
				}
			}
		});	
	}

	@Override
	public Cancellable replyMailMessage(AccessCallBackHolder accessCallBackHolder, final String account, String messageId, String subject, CommandCallback listener) throws AccessibilityException {
		final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
		final ReplyMailCommand replyMailCommand = new ReplyMailCommand(getApplicationContext(), mailboxContext, messageId, subject);
		submitRequest(replyMailCommand, 0, new OnAuthCommandCompletedWithListenerUnchecked(
				accessCallBackHolder, mailboxContext.getProfile().getLogin(), this, listener) {
			@Override
			public void onCommandComplete(MailCommand mailCommand) {
				super.onCommandComplete(mailCommand);
				if(!mailCommand.isCancelled()) {
					notifyResourceChanged(MailMessage.getContentUri(account));
				}
			}

			;
		});
		return replyMailCommand;
	}

	@Override
	public void getSearchSuggestion(AccessCallBackHolder accessCallBackHolder, CommandCallback listener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
		final MailboxContext context = getMailboxContext();
		submitRequest(new SearchPeopleChainCommand(getApplicationContext(), context), 0,
				new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public List<MailBoxFolder> getAllFolders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
		List<MailBoxFolder> allFolders = new ArrayList<MailBoxFolder>(getFoldersInternal(accessCallBackHolder));
		allFolders.addAll(virtualFolders.values());
		return allFolders;
	}
	
	@Override
	public List<MailBoxFolder> getRealFolders(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
		return getFoldersInternal(accessCallBackHolder);
	}
	
	/**
	 * On an empty cache this starts a FolderSyncCommand and still returns the empty list at once;
	 * callers see the folders on a later call after the sync fills the cache.
	 */
	private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
		List<MailBoxFolder> list = getCache().getFoldersCache().getAll();
		final MailboxContext mailboxContext = getMailboxContext();
		if(list.size() == 0) {
			submitRequest(new FolderSyncCommand(getApplicationContext(), getMailboxContext()), 0, new OnAuthorizedCommandCompleted(accessCallBackHolder, mailboxContext.getProfile().getLogin(), this));
		}
		return list;
	}
	
	@Override
	public MailBoxFolder getFolder(AccessCallBackHolder accessCallBackHolder, long id) {
		MailBoxFolder folder = null;
		if(virtualFolders.containsKey(id)) {
			folder = virtualFolders.get(id);
		} else {
			folder = getCache().getFoldersCache().get(id);
			final MailboxContext mailboxContext = getMailboxContext();
			if(folder == null && mailboxContext.getProfile() != null) {
				submitRequest(new FolderSyncCommand(getApplicationContext(), getMailboxContext()), 1, new OnAuthorizedCommandCompleted(accessCallBackHolder, mailboxContext.getProfile().getLogin(), this));
			} 
		}
		
		return folder;
	}
	
	@Override
	public List<MailMessage> getMailHeaders(AccessCallBackHolder accessCallBackHolder, long folderId) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(accessCallBackHolder, folderId));
		return getCache().getMailHeadersCache().getAll(folderId);
	}
	
	@Override
	public MailMessage getMailHeader(AccessCallBackHolder accessCallBackHolder, final long folderId, int offset, DataManager.CacheEmptyObserver observer, CommandCallback listener) throws AccessibilityException{
		return getMailHeader(accessCallBackHolder, folderId, offset, observer, listener, RequestInitiator.STANDARD);
	}

	@Override
	public MailMessage getMailHeader(AccessCallBackHolder accessCallBackHolder, final long folderId, int offset,
									 DataManager.CacheEmptyObserver observer, CommandCallback listener, final RequestInitiator initiator) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(accessCallBackHolder, folderId));
		final MailboxContext context = getMailboxContext();
		if (needLoadMore(folderId, offset)) {
			submitRequest(new LoadMailHeadersCommand(getApplicationContext(), getMailboxContext(), observer,
					offset, 60, initiator), 1,
					new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(),
							this, listener) {
						@Override
						public void onCommandComplete(MailCommand mailCommand) {
							super.onCommandComplete(mailCommand);
							if (!mailCommand.isCancelled()) {
								notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
							}
						}
					});
		}
		return null;
	}

	@Override
	public List<Filter> getFilters(String account) {
		FiltersCache filtersCache = getCache().getFiltersCache();
		filtersCache.setAccountName(account);
		return filtersCache.getAll();
	}

	@Override
	public void refreshFilters(final AccessCallBackHolder accessCallBackHolder, final String account, final CommandCallback listener) throws AccessibilityException {
		final MailboxContext context = getMailboxContextAndCheckAccess(account);
		submitRequest(new RefreshFiltersCommand(getApplicationContext(), context), 1,
				new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(),
						this, listener) {
					@Override
					public void onCommandComplete(MailCommand mailCommand) {
						super.onCommandComplete(mailCommand);
						if (!mailCommand.isCancelled()) {
							notifyResourceChanged(Filter.getContentUri(context.getProfile().getLogin()));
						}
					}
				});
	}

	@Override
	public void deleteFilter(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String account, String...filterNames) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		CommandGroup<DeleteFilter> deleteCommandGroup = new CommandGroup<DeleteFilter>(getApplicationContext(), context) {};
		DeleteFilter.Params params = new DeleteFilter.Params(context, filterNames);
		deleteCommandGroup.addCommand(new DeleteFilter(getApplicationContext(), params));
		deleteCommandGroup.addCommand(new RefreshFiltersCommand(getApplicationContext(), context));
		submitRequest(deleteCommandGroup, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(),
				this, listener));
	}

	/**
	 * Loads only when the offset is at or beyond the cached count and either the server count says
	 * more exist or both are zero at offset 0. Example: 60 cached, folder reports 100, offset 60
	 * gives true; offset 30 gives false; an uncached folder counts as 0 messages, so only offset 0
	 * on an empty cache loads.
	 */
	private boolean needLoadMore(long folderId, int offset) {
		boolean needLoadMore= false;
		int count = getCache().getMailHeadersCache().sizeInFolder(folderId);
		MailBoxFolder folder = getCache().getFoldersCache().get(folderId);
		int messagesCount = folder == null ? 0 : folder.getMessagesCount();
		needLoadMore = offset >= count && (offset < messagesCount || (offset == 0 && messagesCount == 0));
		return needLoadMore;
	}
	
	@Override
	public void cleanFolder(AccessCallBackHolder accessCallBackHolder, long folderId, CommandCallback listener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(accessCallBackHolder, folderId));
		BaseMailboxContext context = (BaseMailboxContext) getMailboxContext();
		context.setFolder(folderId);
		submitRequest(new CleanFolderCommand(getApplicationContext(), context, folderId),
				1,
				new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(),
						this, listener));
	}
	
	@Override
	public void updateFolder(final AccessCallBackHolder accessCallBackHolder, final MailBoxFolder folder, final CommandCallback listener) throws AccessibilityException {
		MailboxProfile profile = getAccount(folder.getAccountName());
		MailboxContext context = new BaseMailboxContext(profile);
		MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
		checker.checkAuthorizedAccess();
		checker.checkFolderAccess(folder);
		
		CommandGroup<UpdateFolder> cmdGroup = new CommandGroup<UpdateFolder>(getApplicationContext(), context) {};
		UpdateFolder.Params params = new UpdateFolder.Params(context, folder.getId(), folder.getName());
		cmdGroup.addCommand(new UpdateFolder(getApplicationContext(), params));
		SyncMessagesCommand.Params syncDefaultParams = new SyncMessagesCommand.Params(context, 0L, 0, 0);
		cmdGroup.addCommand(new SyncMessagesCommand(getApplicationContext(), syncDefaultParams));
		submitRequest(cmdGroup, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}
	
	@Override
	public void deleteFolder(final AccessCallBackHolder accessCallBackHolder, final MailBoxFolder folder, final CommandCallback listener) throws AccessibilityException {
		// Same shape as updateFolder, but the context's folder is set to the folder being deleted
		// before the access check, so checks and commands see that folder as current.
		MailboxProfile profile = getAccount(folder.getAccountName());
		BaseMailboxContext context = new BaseMailboxContext(profile);
		context.setFolder(folder.getId());
		MailboxAccessChecker checker = new MailboxAccessChecker(getApplicationContext(), context);
		checker.checkAuthorizedAccess();
		checker.checkFolderAccess(folder);
		
		CommandGroup<DeleteFolder> cmdGroup = new CommandGroup<DeleteFolder>(getApplicationContext(), context) {};
		DeleteFolder.Params params = new DeleteFolder.Params(context, folder.getId());
		cmdGroup.addCommand(new DeleteFolder(getApplicationContext(), params));
		SyncMessagesCommand.Params syncDefaultParams = new SyncMessagesCommand.Params(context, 0L, 0, 0);
		cmdGroup.addCommand(new SyncMessagesCommand(getApplicationContext(), syncDefaultParams));
		submitRequest(cmdGroup, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}
	
	@Override
	public void markMail(final AccessCallBackHolder accessCallBackHolder, final CommandCallback listener,
			MarkMessageCommand.MARK_OPERATION operation, final String... ids) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(accessCallBackHolder, getCurrentFolderId()));
		markMailInternal(accessCallBackHolder, listener, getMailboxContext(), operation, ids);
	}

	@Override
	public void markMail(final AccessCallBackHolder accessCallBackHolder, final CommandCallback listener,
						 final String account, MarkMessageCommand.MARK_OPERATION operation, final String... ids) throws AccessibilityException {
		markMailInternal(accessCallBackHolder, listener, getMailboxContextAndCheckAccess(account), operation, ids);
	}

	/**
	 * Unlike most handlers here, the notification and the offline sync run even when the command
	 * was cancelled, because neither call sits behind an isCancelled check.
	 */
	private void markMailInternal(final AccessCallBackHolder accessCallBackHolder, final CommandCallback listener,
								  final MailboxContext context, MarkMessageCommand.MARK_OPERATION operation, final String[] ids) {
		submitRequest(new MarkMessageFlagCommand(getApplicationContext(), context, operation, ids),
				1, new OnAuthCommandCompletedWithListener(accessCallBackHolder,
						context.getProfile().getLogin(),
						this, listener) {
					@Override
					public void onCommandComplete(MailCommand mailCommand) {
						super.onCommandComplete(mailCommand);
						notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
						requestSyncOfflineData(context.getProfile().getLogin());
					}
				});
	}
	
	@Override
	public void moveMail(final AccessCallBackHolder accessCallBackHolder, final long toFolderId, final CommandCallback listener, String... ids) throws AccessibilityException {
        getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(accessCallBackHolder, getCurrentFolderId())
				, getFolder(accessCallBackHolder, toFolderId));
		moveMailInternal(accessCallBackHolder, listener, getMailboxContext(), toFolderId, ids);
	}

	@Override
	public void moveMail(final AccessCallBackHolder accessCallBackHolder, final String account,
						 final long toFolderId, final CommandCallback listener, String... ids) throws AccessibilityException {
		moveMailInternal(accessCallBackHolder, listener, getMailboxContextAndCheckAccess(account), toFolderId, ids);
	}

	/**
	 * MoveMessagesCommand gets 4 as its fourth argument here, while the spam moves below pass 2.
	 * After completion, cancelled or not, an expedited offline sync is requested for the account.
	 */
	private void moveMailInternal(final AccessCallBackHolder accessCallBackHolder, final CommandCallback listener,
								  final MailboxContext context, final long toFolderId, final String[] ids) {
		submitRequest(new MoveMessagesCommand(getApplicationContext(), context, toFolderId, 4, ids),
				1, new OnAuthCommandCompletedWithListener(accessCallBackHolder,
						context.getProfile().getLogin(), this, listener) {

					@Override
					public void onCommandComplete(MailCommand mailCommand) {
						super.onCommandComplete(mailCommand);
						requestSyncOfflineData(context.getProfile().getLogin());
					}
				});
	}


	@Override
	public void refreshMailHeaders(AccessCallBackHolder accessCallBackHolder, long folderId, CommandCallback listener)
			throws AccessibilityException {
		refreshMailHeaders(accessCallBackHolder, folderId, listener, RequestInitiator.STANDARD);
	}

	@Override
	public void refreshMailHeaders(AccessCallBackHolder accessCallBackHolder, final long folderId, final CommandCallback listener,
								   final RequestInitiator initiator) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(accessCallBackHolder, folderId));
		final MailboxContext context = getMailboxContext();
		SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(context, folderId, 0, 60);
		MailCommand cmd = CompositeCommand.createRequest(getApplicationContext(), context,
				new SyncMessagesCommand(getApplicationContext(), params, initiator));
		submitRequest(cmd, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(), this, listener) {
			@Override
			public void onCommandComplete(MailCommand mailCommand) {
				super.onCommandComplete(mailCommand);
				if(!mailCommand.isCancelled()){
					onCheckNewMailsCompeted(folderId);
					notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
				}
			}

			;
		});
	}
	
	@Override
	public void checkSpamSenderInAddressbook(AccessCallBackHolder accessCallBackHolder, CommandCallback listener,
			ProgressCallback<GetEmailsInAddressbookCmd.ProgressData> callback, String... addresses) throws AccessibilityException {
		GetEmailsInAddressbookCmd cmd = new GetEmailsInAddressbookCmd(getApplicationContext(), getMailboxContext(), callback, addresses);
		submitRequest(cmd, 1, listener);
	}

	@Override
	public void markAsSpam(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String... ids) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(accessCallBackHolder, getCurrentFolderId()), getFolder(accessCallBackHolder, 950L));
		markAsSpamInternal(accessCallBackHolder, listener, getMailboxContext(), ids);
	}

	@Override
	public void markAsSpam(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String account, String... ids) throws AccessibilityException {
		markAsSpamInternal(accessCallBackHolder, listener, getMailboxContextAndCheckAccess(account), ids);
	}

	/**
	 * Moves to folder 950 with 2 as the fourth argument and requests an offline sync after
	 * completion, even on cancel.
	 */
	private void markAsSpamInternal(final AccessCallBackHolder accessCallBackHolder, CommandCallback listener, final MailboxContext context, String[] ids) {
		submitRequest(
				new MoveMessagesCommand(getApplicationContext(), context, 950L, 2, ids),
				1, new OnAuthCommandCompletedWithListener(accessCallBackHolder, context
						.getProfile().getLogin(), this, listener) {
					@Override
					public void onCommandComplete(MailCommand mailCommand) {
						super.onCommandComplete(mailCommand);
						requestSyncOfflineData(context.getProfile().getLogin());
					}
				});
	}
	
	@Override
	public void searchMailMessages(AccessCallBackHolder accessCallBackHolder, final MailboxSearch query, final int offset, final int limit,
			CommandResultListener commandResultListener, final CommandCallback listener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
		final MailboxContext context = getMailboxContext();
		final SearchLocalCommand searchFromCacheCommand = new SearchLocalCommand(getApplicationContext(),
				new SearchLocalCommand.Params(context, query, offset, limit));
		final SearchMailsCommand searchCommand = new SearchMailsCommand(getApplicationContext(), context, offset, limit,
				query);
		final MailCommand compositeCommand = new SimultaneousCommandGroup(searchFromCacheCommand, searchCommand);
		submitRequest(compositeCommand, 1, new OnAuthorizedCommandCompleted(
				accessCallBackHolder, context.getProfile().getLogin(), this) {
			@Override
			public void onCommandComplete(MailCommand mailCommand) {
				super.onCommandComplete(mailCommand);
				if (!mailCommand.isCancelled()) {
					listener.onCommandComplete(searchCommand);
					cacheSearchResult(query, searchCommand.getMessages(), getLogin());
				}
			}
		}, commandResultListener);
	}

	@Override
	public void markNoSpam(AccessCallBackHolder accessCallBackHolder, CommandCallback listener, String... ids) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess().checkFolderAccess(getFolder(accessCallBackHolder, getCurrentFolderId()), getFolder(accessCallBackHolder, 0L));
		final MailboxContext context = getMailboxContext();
		submitRequest(new MoveMessagesCommand(getApplicationContext(), context, 0L, 2, ids),
				1, new OnAuthCommandCompletedWithListener(accessCallBackHolder, context
						.getProfile().getLogin(), this, listener) {
					@Override
					public void onCommandComplete(MailCommand mailCommand) {
						super.onCommandComplete(mailCommand);
						requestSyncOfflineData(context.getProfile().getLogin());
					}
				});
	}

	@Override
	public void refreshUserDataWithoutAuth() {
		MailboxContext mailboxContext = getMailboxContext();
		UpdateUserDataCommand cmd = new UpdateUserDataCommand(getApplicationContext(), new MailboxContextHolder(
				mailboxContext));
		final MailCommand compositeCommand = CompositeCommand.createRequest(getApplicationContext(), mailboxContext, cmd);
		submitRequest(compositeCommand, 1);
	}

	@Override
	public void refreshUserData(final MailboxContext mailboxContext, final CommandCallback completeListener) {
		final CompositeCommand compositeCommand = CompositeCommand.createRequest(getApplicationContext(), getMailboxContext());
		UpdateUserDataCommand cmd = new UpdateUserDataCommand(getApplicationContext(), new MailboxContextHolder(mailboxContext));
		compositeCommand.addCommand(cmd);
		CommandCallback completeCallback = new CommandCallback() {
			@Override
			public void onCommandComplete(MailCommand result) {
				// Access-denied and auth results both mark the account as needing login again; the
				// caller's listener is called afterwards in every case.
				if (result.getResult() instanceof CommandResult.AccessDeniedResult
						|| result.getResult() instanceof CommandResult.AuthResult) {
					setUnauthorizedData(new Account(mailboxContext.getProfile().getLogin(),
							"com.my.mail"), getApplicationContext());
				}
				completeListener.onCommandComplete(result);
			}

			// Clearing the password and setting the unauthorized flag on the AccountManager entry
			// are the two changes the app reads to treat the account as logged out.
			private void setUnauthorizedData(Account account, Context context) {
				AccountManager manager = AccountManager.get(context);
				manager.setPassword(account, null);
				manager.setUserData(account, "key_unauthorized", "value_unauthorized");
			}
		};
		submitRequest(compositeCommand, 1, completeCallback);
	}

	@Override
	public void changeName(final String account, AccessCallBackHolder accessCallBackHolder, String firstName, String lastName,
			CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		CommandGroup<ChangeNameCommand> cmdGroup = new CommandGroup<ChangeNameCommand>(getApplicationContext(),
				context) {
		};
		ChangeNameCommand.Params params = new ChangeNameCommand.Params(context, firstName, lastName);
		cmdGroup.addCommand(new ChangeNameCommand(getApplicationContext(), params));
		cmdGroup.addCommand(new AccountLoginCommand(getApplicationContext(), new AccountLoginCommand.AvatarCacheParams(
				context.getProfile().getLogin())));
		submitRequest(cmdGroup, 1, new OnAuthCommandCompletedWithListenerUnchecked(
				accessCallBackHolder, context.getProfile().getLogin(), this, listener) {
			@Override
			public void onCommandComplete(MailCommand mailCommand) {
				super.onCommandComplete(mailCommand);
				notifyResourceChanged(MailboxProfile.getContentUri(account));
			}
		});
	}

	@Override
	public Cancellable startSendingAvatarImage(String account, AccessCallBackHolder accessCallBackHolder,
			String imagePath, ProgressCallback<ChangeAvatarCommand.AvatarChangeResult> callback, CommandCallback listener)
			throws AccessibilityException {
		MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
		AvatarChangeCommand cmd = new AvatarChangeCommand(getApplicationContext(), mailboxContext, imagePath,
				callback);
		submitRequest(cmd, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder,
				mailboxContext.getProfile().getLogin(), this, listener));
		return cmd;
	}

	@Override
	public Cancellable addAvatar(final MailboxContext mailboxContext, String imagePath, ProgressCallback<ChangeAvatarCommand.AvatarChangeResult> callback, CommandCallback listener) {
		CommandGroup<ChangeAvatarCommand> cmdGroup = new CommandGroup<ChangeAvatarCommand>(getApplicationContext(), mailboxContext) {};
		ChangeAvatarCommand.Params params = new ChangeAvatarCommand.Params(mailboxContext, imagePath);
		cmdGroup.addCommand(new ChangeAvatarCommand(getApplicationContext(), params, callback));
		cmdGroup.addCommand(new RemoveAvatarCommand(imagePath));
		submitRequest(cmdGroup, 1, listener);
		return cmdGroup;
	}

	@Override
	public void deleteProfile(MailboxProfile profile, DataManager.LogoutLastAccountListener listener) {
		logout(new BaseMailboxContext(profile), null, listener);
	}

	@Override
	public void requestLogout(DataManager.LogoutLastAccountListener listener) {
		logout(getMailboxContext(), new LogoutServerCommand(getApplicationContext(), getMailboxContextOrigin().getProfile()), listener);
	}

	/**
	 * Pending commands are cancelled before the account is dropped so none finish against removed
	 * data. The next profile is found by skipping the removed one, not by relying on the cache
	 * already lacking it.
	 */
	private void logout(MailboxContext context, final MailCommand logoutCommand, final DataManager.LogoutLastAccountListener listener) {
		final MailboxProfile profile = context.getProfile();
		ShowNotificationTask.clearActionErrorNotification(getApplicationContext(), profile.getLogin());
		ShowNotificationTask.clearNotification(getApplicationContext(), profile.getLogin());
		((MailApplication) getApplicationContext()).getImageLoader().clearCache();
		AsyncCommandRunner.getInstance().cancelAll();
		removeAccountFromCache(profile);
		MailboxNotifier.clearAccount(context.getProfile().getLogin());
		MailboxProfile mailboxProfileAfterDelete = getNextMailboxProfile(profile);
		// When no profile remains the next profile is null, equals(null) is false, and
		// setAccount(null) runs.
		if(!getMailboxContextOrigin().getProfile().equals(mailboxProfileAfterDelete)) {
			setAccount(mailboxProfileAfterDelete);
		}
		// The steps in this block run only when the last account is gone: widget counter, push
		// registration, saved current login and the banner flag are reset.
		if(mailboxProfileAfterDelete == null) {
			if(listener != null) {
				listener.onLogout(profile);
			}
			AppWidgetHelper.hideWidgetCounter(getApplicationContext());
			((MailApplication) getApplicationContext()).getPushTransport().unregister();
			unregisterAll();
			deleteSavedProfile();
			clearFirstLaunchBannersDownloadFlag();
		}
		BaseSettingsActivity.clearAccountSettings(getApplicationContext(), profile.getLogin());

		// The batch runs off the caller's thread through AsyncTaskCommand; the local logout
		// command is always first and the server logout, if any, follows.
		new AsyncTaskCommand(new CommandBatch() {
			{
				addCommand(new LogoutAccountCommand(getApplicationContext(), profile));
				if(logoutCommand != null) {
					addCommand(logoutCommand);
				}

			}
		}){
			@Override
			protected void onAsyncCommandCompleted() {
				// The shared runner is stopped only if no accounts remain when the batch
				// completes, so a second account added meanwhile keeps it running.
				if(getAccounts().size() == 0) {
					AsyncCommandRunner.getInstance().setStopped(true);
				}
			};
		}.execute();
		clearSearchCache();
	}

	@Override
	public void terminateSession(final String login, final CommandCallback listener) {
		AsyncCommandRunner.getInstance().cancelAll();
		MailboxProfile profile = getAccount(login);
		MailboxContext context = new BaseMailboxContext(profile);
		final Context applicationContext = getApplicationContext();
		final CommandGroup<TerminateSessionServerCommand> command = new CommandGroup<TerminateSessionServerCommand>(applicationContext, context, new MailCommand[] {
				new TerminateSessionServerCommand(applicationContext, new MailboxContextHolder(context)),
				new TerminateSessionParams(applicationContext, context.getProfile())
		}){};
		MailCommand cmd = command;
		submitRequest(cmd, 1, new CommandCallback() {

			@Override
			public void onCommandComplete(MailCommand result) {
				if (ServerCommandBase.statusOK(command.getResult())) {
					clearSessionInAccountManager();
				}
				listener.onCommandComplete(result);
			}

			private void clearSessionInAccountManager() {
				AccountManager am = AccountManager.get(applicationContext);
				Account account = new Account(login, "com.my.mail");
				// Each listed token type is reset to null on the account, then the password is
				// cleared and the unauthorized flag set, matching the state refreshUserData leaves
				// on an auth failure.
				String[] types = {"ru.pelraro", "security_tokens_extra",
						"ru.pelraro.mpop.token", "ru.pelraro.oauth2.access",
						"ru.pelraro.oauth2.refresh"};

				for(String type : types) {
					am.setAuthToken(account, type, null);
				}
				am.setPassword(account, null);
				am.setUserData(account, "key_unauthorized", "value_unauthorized");
			}
		});

	}

	@Override
	public void requestSync(Account account, String authority, Bundle extras) {
		final RequestSyncCommand requestSyncCommand = new RequestSyncCommand(new RequestSyncCommand.SyncParameters(account, authority, extras));
		new AsyncTaskCommand(requestSyncCommand).execute();
	}

	/**
	 * Removes the stored current-account login; commit writes synchronously, so the key is gone
	 * before logout continues.
	 */
	private void deleteSavedProfile() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor e = p.edit();
		e.remove("cur_account_login");
		e.commit();
	}

	/**
	 * Despite the method name, this stores true for banners_download, synchronously via commit.
	 */
	private void clearFirstLaunchBannersDownloadFlag() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor e = p.edit();
		e.putBoolean("banners_download", true);
		e.commit();
	}
	
	/**
	 * The account entry in AccountManager is kept and only flagged as deleted in its user data;
	 * the profile is then removed from the original cache by login.
	 */
	private void removeAccountFromCache(MailboxProfile profile) {
		Account account = new Account(profile.getLogin(), "com.my.mail");
		AccountManager.get(getApplicationContext()).setUserData(account, "account_key_deleted", "account_value_deleted");
		getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
	}

	/**
	 * Finds another profile than the origin context's one, or null when it is the only account.
	 */
	public MailboxProfile getNextMailboxProfile() {
		return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
	}

	/**
	 * Returns the first account in getAccounts order that is not equal to the given profile; null
	 * when no other exists.
	 */
	public MailboxProfile getNextMailboxProfile(MailboxProfile profile) {
		for (MailboxProfile mailboxProfile : getAccounts()) {
			if(!mailboxProfile.equals(profile)) {
				return mailboxProfile;
			}
		}
		return null;
	}

	@Override
	public Cancellable startSendingMailMessage(String account, AccessCallBackHolder accessCallBackHolder,
			SendMailParameters.Builder params, CommandCallback listener) throws AccessibilityException {
		return startSendMessage(accessCallBackHolder, getMailboxContextAndCheckAccess(account), params, listener);
	}

	/**
	 * The builder turns the parameters into a SendMessageCommand bound to the given context. The
	 * Unchecked handler tells the listener even on cancel, while the message URI is notified only
	 * for a finished send.
	 */
	private Cancellable startSendMessage(AccessCallBackHolder callBackHolder, final MailboxContext context,
			SendMailParameters.Builder params, CommandCallback listener) throws AccessibilityException {
		SendMessageCommand cmd = params.build(getApplicationContext(), context).getCommand();
			submitRequest(cmd, 0, new OnAuthCommandCompletedWithListenerUnchecked(
					callBackHolder,context.getProfile().getLogin(), this, listener) {
				@Override
				public void onCommandComplete(MailCommand mailCommand) {
					super.onCommandComplete(mailCommand);
					if (!mailCommand.isCancelled()){
						notifyResourceChanged(MailMessage.getContentUri(context.getProfile().getLogin()));
					}
				};
			});
		return cmd;
	}

	@Override
	public Cancellable loadAttach(AccessCallBackHolder accessCallBackHolder, final AttachInformation attach, String folderId,
			String messageId, final String filepath, ProgressCallback<AttachRequestCommand.Progress> callback, CommandCallback listener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
        final MailboxContext mailboxContext = getMailboxContext();
		final File cacheFile = AttachmentHelper.getAttachPrefetchedFile(getApplicationContext(), mailboxContext.getProfile().getLogin(), messageId, folderId, attach.getFullName(), attach.hashCode());
		CommandGroup<AttachRequestCommand> commands;
		if(attach instanceof AttachCloud) {
			commands = new AttachCloudRequestCommand(getApplicationContext(),
                    mailboxContext, (AttachCloud) attach, folderId, messageId, callback, filepath, cacheFile);
		} else {
        	// For non-cloud attachments the download step is appended to the chain only after the
        	// request step returns an OK status, so a failed request never starts a download.
        	commands = new AttachRequestChainCommand(getApplicationContext(), new AttachRequestCommand.Params(mailboxContext, attach, folderId, messageId), callback) {
        		@Override
        		protected <ResultType> ResultType onExecuteCommand(MailCommand<?, ResultType> command) {
        			ResultType res = super.onExecuteCommand(command);
        			if(command instanceof AttachRequestCommand && ServerCommandBase.statusOK(res)) {
						addCommand(new AttachDownloadCommand(new AttachDownloadCommand.AttachDownloadParams(attach
								.getFullName(), filepath, cacheFile)));
					}
        			return res;
        		};
        	};
		}
        submitRequest(commands, 1,listener);
		return commands;
	}

	@Override
	public void createFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder folder,
			final CommandCallback listener) throws AccessibilityException {
		final MailboxContext context = getMailboxContextAndCheckAccess(folder.getAccountName());
		CommandGroup<CreateFolder> cmdGroup = new CommandGroup<CreateFolder>(getApplicationContext(), context) {
		};
		CreateFolder.Params params = new CreateFolder.Params(context, folder.getName());
		cmdGroup.addCommand(new CreateFolder(getApplicationContext(), params));
		SyncMessagesCommand.Params syncDefaultParams = new SyncMessagesCommand.Params(context, 0L, 0, 0);
		cmdGroup.addCommand(new SyncMessagesCommand(getApplicationContext(), syncDefaultParams));
		submitRequest(cmdGroup, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder,
				context.getProfile().getLogin(), this, listener));
	}

	@Override
	public MailCommand shareApp(AccessCallBackHolder accessCallBackHolder, MailCommand cmd, CommandCallback listener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
		MailCommand compositeCommand = CompositeCommand.createRequest(getApplicationContext(), getMailboxContext(), cmd);
		submitRequest(compositeCommand, 1, new OnAuthCommandCompletedWithListenerUnchecked(accessCallBackHolder, getMailboxContext().getProfile().getLogin(),
				this, listener));
		return compositeCommand;
	}

	@Override
	public void loginInFolder(AccessCallBackHolder accessCallBackHolder, final MailboxContext context, ru.pelraro.mailbox.FolderLoginCommand cmd, CommandCallback listener) throws AccessibilityException {
		getAccessChecker().checkAuthorizedAccess();
		CommandGroup<FolderLoginCommand> cmdGroup = new CommandGroup<FolderLoginCommand>(getApplicationContext(), context,
				new MailCommand[] {new FolderLoginCommand(getApplicationContext(), new FolderLoginCommand.Params(context, cmd))}) {
		};
		submitRequest(cmdGroup, 1, listener);
	}

	@Override
	public void createFilter(String account, AccessCallBackHolder accessCallBackHolder, FilterParameters params,
			CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		submitRequest(new AddFilterSequence(getApplicationContext(), context, params), 1,
				new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void updateFilter(String account, AccessCallBackHolder accessCallBackHolder, FilterParameters params,
							   String idToUpdate, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		submitRequest(new FilterUpdateCommand(getApplicationContext(), context, params, idToUpdate), 1,
				new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void checkFilterExisting(FilterParameters params, CommandCallback listener) {
		MailboxContext context = getMailboxContext();
		submitRequest(new CheckFilterExistingCommand(getApplicationContext(), context, params), 1, listener);
	}

	@Override
	public void deleteAccount(AccessCallBackHolder accessCallBackHolder, String account, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		DeleteAccountServerCommand serverCmd = new DeleteAccountServerCommand(getApplicationContext(), new MailboxContextHolder(context));
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, serverCmd);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder,
				context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void callForDeleteAccount(AccessCallBackHolder accessCallBackHolder, final String account, String phone, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		final String userName = AccountPhoneSettingsActivity.getUserName(getApplicationContext(), account);
		TokensSendCommand tSendcommand = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(context, phone, TokensSendCommand.Target.DELETE_ACCOUNT, userName));
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, tSendcommand);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder,
				context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void callForCheckPhone(AccessCallBackHolder accessCallBackHolder, final String account, String phone, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		final String userName = AccountPhoneSettingsActivity.getUserName(getApplicationContext(), account);
		TokensSendCommand tSendcommand = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(context, phone, TokensSendCommand.Target.CHECK_PHONE, userName));
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, tSendcommand);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder,
				context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void callForChangePhone(AccessCallBackHolder accessCallBackHolder, final String account, String oldPhone, String newPhone, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		TokensSendCommand tSendcommand = new TokensSendCommand(getApplicationContext(), new TokensSendCommand.Params(context, oldPhone, TokensSendCommand.Target.CHANGE_PHONE, newPhone));
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, tSendcommand);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void checkPhone(AccessCallBackHolder accessCallBackHolder, String account, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		ConfirmCurrentPhoneCommand serverCmd = new ConfirmCurrentPhoneCommand(getApplicationContext(), new MailboxContextHolder(context));
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, serverCmd);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(
				accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void checkPhoneConfirm(AccessCallBackHolder accessCallBackHolder, String account, String code, String defaultPhone, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		CheckRegTokenCommand serverCmd = new CheckRegTokenCommand(getApplicationContext(), new DeleteAccountConfirmCommand.Params(context, code, defaultPhone));
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, serverCmd);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(
				accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void changePhone(AccessCallBackHolder accessCallBackHolder, String account, String code, String newPhone, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		ChangePhoneCommand serverCmd = new ChangePhoneCommand(getApplicationContext(), new ChangePhoneCommand.Params(context, code, newPhone));
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, serverCmd);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(
				accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void changePhoneConfirm(AccessCallBackHolder accessCallBackHolder, String account, String code, String newPhone, CommandCallback listener) throws AccessibilityException {
		MailboxContext context = getMailboxContextAndCheckAccess(account);
		ChangePhoneConfirmCommand serverCmd = new ChangePhoneConfirmCommand(getApplicationContext(), new DeleteAccountConfirmCommand.Params(context, code, newPhone));
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, serverCmd);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(
				accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void deleteAccountConfirm(AccessCallBackHolder accessCallBackHolder, String account, String code, String defaultPhone, CommandCallback listener) throws AccessibilityException {
		final MailboxContext context = getMailboxContextAndCheckAccess(account);
		// The anonymous subclass returns a fresh empty CommandResult and ignores the response
		// body, so the listener sees the server command's status but none of its returned data.
		MailCommand serverCmd = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CommandResult>(getApplicationContext(),
				new DeleteAccountConfirmCommand.Params(context, code, defaultPhone)) {
			@Override
			protected CommandResult onPostExecuteRequest(ServerCommandBase.Response loginResult) throws ServerCommandBase.PostExecuteException {
				return new CommandResult();
			}
		};
		MailCommand command = CompositeCommand.createRequest(getApplicationContext(), context, serverCmd);
		submitRequest(command, 1, new OnAuthCommandCompletedWithListener(
				accessCallBackHolder, context.getProfile().getLogin(), this, listener));
	}

	@Override
	public void requestNewAdvertisingChunk(CommandCallback listener) {
		submitRequest(new GetNewAdvertisingChunkCommand(getApplicationContext()), 1, listener);
	}

	@Override
	public void peekAdvertisingContent(CommandCallback listener) {
		submitRequest(new PeekAdvertisingCommand(getApplicationContext()), 1, listener);
	}

	@Override
	public void insertAdvertisingStatistic(Collection<AdvertisingUrl> urls) {
		submitRequest(new InsertAdvertisingStatCommand(getApplicationContext(), urls), 1);
	}

	@Override
	public void markBannersInvisible(AdvertisingBanner... banners) {
		for (AdvertisingBanner banner : banners) {
			banner.setCloseTimestamp(System.currentTimeMillis());
		}
		submitRequest(new MarkBannersInvisibleCommand(getApplicationContext(), banners), 1);
	}

	@Override
	public AdvertisingSettings getAdsSettings() {
		return mAdsSettings;
	}

	@Override
	public void setAdsSettings(AdvertisingSettings adsSettings) {
		mAdsSettings = adsSettings;
	}

	@Override
	public AdvertisingStatistic getAdsStatistic() {
		return mAdsStat;
	}

	@Override
	public void setAdsStatistic(AdvertisingStatistic adsStat) {
		mAdsStat = adsStat;
	}

	@Override
	public boolean isCurrentFolderAdsAllowed() {
		// With no settings loaded every folder counts as allowed; otherwise the settings decide
		// for the current folder id.
		return mAdsSettings == null || mAdsSettings.isFolderAllowed(getCurrentFolderId());
	}

	/**
	 * Builds a new context for the named account and leaves the current context untouched. It
	 * throws if that account is not authorized, before any command is built.
	 */
	private MailboxContext getMailboxContextAndCheckAccess(String account) throws AccessibilityException {
		BaseMailboxContext context = new BaseMailboxContext(getAccount(account));
		new MailboxAccessChecker(getApplicationContext(), context).checkAuthorizedAccess();
		return context;
	}

	/**
	 * Manual and expedited extras ask the system to run the offline sync now instead of waiting
	 * for its schedule.
	 */
	private void requestSyncOfflineData(String login) {
		Account account = new Account(login, "com.my.mail");
		Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		requestSync(account, "com.my.mailbox.offline", bundle);
	}

	/**
	 * Wraps a listener so each completion first runs the authorization handling of
	 * OnAuthorizedCommandCompleted, then forwards to the listener when isAllowed agrees. A null
	 * listener is allowed.
	 */
	@Log.LogConfig(logLevel = Log.Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
	public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted{

		private static final Log LOG = Log.getLog(OnAuthCommandCompletedWithListenerUnchecked.class);

		private CommandCallback listener;

		public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder callBackHolder, String accountName,
				CommonDataManager manager, CommandCallback listener) {
			super(callBackHolder, accountName, manager);
			this.listener = listener;
		}
		
		@Override
		public void onCommandComplete(MailCommand mailCommand) {
			super.onCommandComplete(mailCommand);
			if(isAllowed(mailCommand) && listener != null) {
				listener.onCommandComplete(mailCommand);
			}
		}

		/**
		 * Hook for subclasses; here every result is forwarded, cancelled or not.
		 */
		protected boolean isAllowed(MailCommand mailCommand) {
			return true;
		}
		
	}
	
	/**
	 * Forwards only commands that were not cancelled, so listeners never see a cancelled result.
	 */
	public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {
		public OnAuthCommandCompletedWithListener(AccessCallBackHolder callBackHolder, String accoutName, CommonDataManager manager,
				CommandCallback listener) {
			super(callBackHolder, accoutName, manager, listener);
		}
		
		@Override
		protected boolean isAllowed(MailCommand mailCommand) {
			return !mailCommand.isCancelled();
		}
	}

	@Override
	public List<MailMessage> getSearchResultFromCache(MailboxSearch searchParams) {
		try {
			getAccessChecker().checkAuthorizedAccess();
			if (searchParams.equals(mSearchParams)
					&& getMailboxContext().getProfile().getLogin().equals(mSearchAccount)) {
				return mSearchResult;
			}
		} catch (AccessibilityException e) {
			e.printStackTrace();
			clearSearchCache();
		}
		return null;
	}

	@Override
	public void cacheSearchResult(MailboxSearch searchParams, List<MailMessage> searchResult, String accountName) {
		mSearchResult = searchResult;
		mSearchAccount = accountName;
		mSearchParams = searchParams;
	}

	private void clearSearchCache() {
		mSearchResult = null;
		mSearchAccount = null;
		mSearchParams = null;
	}

	@Override
	public void setAccount(MailboxProfile account) {
		super.setAccount(account);
		clearSearchCache();
	}

}
