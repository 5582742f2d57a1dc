/*
 * Turns incoming push payloads into status-bar notifications for each mail account, and clears
 * them again when mail is handled or the counters drop to zero. onHandleIntent runs on the
 * IntentService worker thread and dispatches on the intent action. New-mail pushes are stored as
 * NewMailPush rows plus placeholder MailMessage rows, and every path ends in
 * updateNotificationsBar. That method re-reads the account's stored pushes, builds a summary
 * notification and, when there are several pushes, one grouped notification per message, then
 * hands them to the main looper through UpdateNotificationBarMsg, which cancels and posts them.
 * The static realNotify flag and myTimer allow at most one sounding alert per five seconds, across
 * instances.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.Html;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.my.mail.R;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelraro.MailApplication;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.server.CommandResult;
import ru.pelraro.mailbox.cmd.server.CompositeCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SyncMessagesCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailPriority;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.folders.MailBoxFolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.Flurry;
import ru.pelraro.util.NetworkUtils;
import ru.pelraro.util.email.ContactItem;
import ru.pelraro.util.email.EmailAddressParser;
import ru.pelraro.util.log.Log;

/**
 * IntentService that handles the show, update and delete actions below, one intent at a time. Its
 * static helpers let other components start it, or post an account error notification, without an
 * instance.
 */
@Log.LogConfig(logLevel = Log.Level.V, logTag = "ShowNotificationTask")
public class ShowNotificationTask extends IntentService
{
	private static final Log LOG = Log.getLog(ShowNotificationTask.class);
	/**
	 * Bit 29, ORed into an account id's hash to form that account's error notification id. For
	 * example, hash 0x5 gives 0x20000005. Error notifications are posted without a tag.
	 */
	public final static int NOTIFICATION_MAIL_ACTION_ERROR_MASK = 0x20000000;
	/**
	 * Intent actions read in onHandleIntent. SHOW carries a NewMailPush in EXTRA_PUSH_MESSAGE,
	 * UPDATE a CountPush and DELETE_MESSAGE a DeleteNotificationPush, while DELETE_NOTIFICATIONS
	 * uses the account, folder and message id extras.
	 */
	public static final String ACTION_SHOW_NOTIFICATIONS = "ru.pelraro.service.ShowNotificationTask";
	public static final String ACTION_UPDATE_NOTIFICATIONS = "ru.pelraro.service.UpdateNotificationTask";
	public static final String ACTION_DELETE_NOTIFICATIONS = "ru.pelraro.service.DeleteNotificationsTask";
	public static final String ACTION_DELETE_MESSAGE_NOTIFICATION = "ru.pelraro.service.DeleteMessageNotificationTask";
	public static final String EXTRA_ACCOUNT_ID = "account_id";
	public static final String EXTRA_FOLDER_ID = "folder_id";
	public static final String EXTRA_MESSAGE_ID = "message_id";
	public static final String EXTRA_PUSH_MESSAGE = "pushMessage";
	public static final String EXTRA_VOICE_REPLY = "extra_voice_reply";
	/**
	 * On and off durations, in milliseconds, of the LED blink set in setSummaryNotificationInfo.
	 */
	private static int LED_BLINK_TIME_ON = 1000;
	private static int LED_BLINK_TIME_OFF = 1000;
	/**
	 * Id of the per-account summary notification, 0x40000000. It is posted with the account name
	 * as its tag, so each account has its own summary, while per-message notifications under the
	 * same tag use the message id's hash.
	 */
	public static final int SUMMARY_NOTIFICATION_ID = 1 << 30;
	/**
	 * Cap on the inbox-style lines that list single messages in a multi-message summary; the
	 * remaining messages fold into one "and more" line.
	 */
	public static final int MAX_MESSAGES_IN_NOTIFICATION = 5;
	public static final String EXTRA_FROM_PUSH = "from_push";
	/**
	 * Stored new-mail pushes, keyed by a String id; every rebuild of the notification bar reads
	 * its content back from these rows.
	 */
	private Dao<NewMailPush, String> mNotificationDao;
	private AsyncDbHandler mDbHandler;
	private Dao<MailboxProfile, String> mProfileDao;
	private Dao<MailBoxFolder, Integer> mFolderDao;
	private Dao<MailMessage, Integer> mMessageDao;
	/**
	 * Main-looper handler. Notifications are posted and retried on the main thread, while database
	 * and network work stays on the worker thread.
	 */
	private Handler mHandler;
	/**
	 * True when the next new-mail summary may play sound and vibrate. It is cleared on use and set
	 * back by WaitingTask five seconds later, and it is static, so the throttle spans service
	 * instances.
	 */
	private static final AtomicBoolean realNotify = new AtomicBoolean(true);
	/**
	 * A single shared timer thread that runs WaitingTask.
	 */
	private static final Timer myTimer = new Timer();

	public ShowNotificationTask()
	{
		super("ShowNotificationTask");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Bound to the main looper whichever thread runs onCreate, so UpdateNotificationBarMsg and
		// the notify retries run there.
		mHandler = new Handler(Looper.getMainLooper());
		mDbHandler = new AsyncDbHandler();
		mProfileDao = MailContentProvider.getAccountDao(this);
		mFolderDao = MailContentProvider.getFoldersDao(this);
		mNotificationDao = MailContentProvider.getNotificationsDao(this);
		mMessageDao = MailContentProvider.getMailsDao(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent, or one without an action, is ignored.
		String action = intent == null ? null : intent.getAction();
		if(action == null)
		{
			return;
		}

		switch (action)
		{
			case ACTION_SHOW_NOTIFICATIONS:
				// Without the push extra this action does nothing.
				if (intent.hasExtra(EXTRA_PUSH_MESSAGE))
				{
					NewMailPush push = (NewMailPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
					handleNewMessagePush(push);
				}
				break;
			case ACTION_UPDATE_NOTIFICATIONS:
				if (intent.hasExtra(EXTRA_PUSH_MESSAGE))
				{
					CountPush push = (CountPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
					handleCounter(push);
				}
				break;
			case ACTION_DELETE_NOTIFICATIONS:
				String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
				String messageId = intent.getStringExtra(EXTRA_MESSAGE_ID);
				// The most specific extra wins: a message id clears one message, else a folder id
				// clears that folder, else the whole account is cleared. Without an account id
				// nothing happens.
				if(accountId != null && messageId != null)
				{
					handleDeleteNotification(accountId, messageId);
				}
				else if(accountId != null && intent.hasExtra(EXTRA_FOLDER_ID))
				{
					// Read from the extras bundle as a long, matching the long that
					// clearNotification puts.
					long folderId = intent.getExtras().getLong(EXTRA_FOLDER_ID);
					handleDeleteNotification(accountId, folderId);
				}
				else if(accountId != null)
				{
					handleDeleteNotification(accountId);
				}
				break;
			case ACTION_DELETE_MESSAGE_NOTIFICATION:
				if (intent.hasExtra(EXTRA_PUSH_MESSAGE))
				{
					DeleteNotificationPush push = (DeleteNotificationPush) intent.getSerializableExtra(EXTRA_PUSH_MESSAGE);
					handleDeleteNotification(push.getProfileId(), push.getMessageId());
				}
				break;
			default:
		}
	}

	/**
	 * Applies an unread-count push. A total of zero clears notifications for every account of the
	 * app's account type, and an account count of zero clears only that profile. Otherwise the
	 * profile's unread count is stored and, if push is enabled, the bar is rebuilt with
	 * ignoreNewPushes true, so no sound plays. In every branch the launcher badge is then set to
	 * the total count.
	 */
	private void handleCounter(CountPush push)
	{
		AccountManager am = AccountManager.get(this);
		if(push.getCounter() == 0)
		{
			Account[] accounts = am.getAccountsByType("com.my.mail");
			for (Account account : accounts)
			{
				handleDeleteNotification(account.name);
			}
		} else if (push.getCounterAccount() == 0)
		{
			handleDeleteNotification(push.getProfileId());
		} else
		{
			Account[] accounts = am.getAccountsByType("com.my.mail");
			for (Account account : accounts)
			{
				// Only the account whose name equals the push's profile id gets the new count.
				if(account.name.equals(push.getProfileId()))
				{
					CommonDataManager.setUnreadCount(this, account.name, push.getCounterAccount());
				}
			}
			if( BaseSettingsActivity.isPushEnabled(this))
			{
				updateOnPush(push, true);
			}
		}

		AppWidgetHelper.setBadgeCount(this, push.getCounter());
	}

	private void handleNewMessagePush(NewMailPush push)
	{
		// A missing push extra yields null and is dropped.
		if (push != null)
		{
			updateOnPush(push);
		}
	}

	private void updateOnPush(PushMessage push)
	{
		updateOnPush(push, false);
	}

	/**
	 * Shared path for new-mail and counter pushes. An unknown profile id triggers unregistering
	 * that id from push. Otherwise the push is handled inside the allowed time window, for an
	 * authorized, not deleted account with push enabled: a new-mail push is stored before the bar
	 * is rebuilt from storage. ignoreNewPushes true suppresses sound and vibration.
	 */
	private void updateOnPush(PushMessage push, boolean ignoreNewPushes)
	{
		String profileId = push.getProfileId();
		MailboxProfile mailboxProfile = getPushProfile(profileId);
		if (mailboxProfile == null)
		{
			tryUnregisterFromPush(profileId);
		} else
		{
			AccountManager am = AccountManager.get(getApplicationContext());
			// The conditions short-circuit, so the AccountManager checks run only inside the
			// allowed time window.
			if (checkPushShowTime() && !MailboxProfile.isUnauthorized(mailboxProfile.getLogin(), am) && !MailboxProfile.isAccountDeleted(am, mailboxProfile.getLogin()))
			{
				if(BaseSettingsActivity.isPushEnabled(this))
				{
					if(push instanceof NewMailPush)
					{
						// The push row is written before the bar reads the push list back, so the
						// new push is part of the rebuilt notifications.
						insertPushIdDB((NewMailPush) push);
						insertMailInDB((NewMailPush) push);
					}
					updateNotificationsBar(profileId, ignoreNewPushes, new ArrayList<NewMailPush>());
				}
			}
			// Runs even when nothing was shown. It resends the push setting for all accounts when
			// an earlier send failed or when push is disabled.
			if (didSettingsSendFail() || !BaseSettingsActivity.isPushEnabled(this))
			{
				SettingsUtil.sendSettingsAllAccounts(this, BaseSettingsActivity.isPushEnabled(this), null);
			}
		}
	}

	/**
	 * Compares the time of day only. Start and end are moved onto current's calendar date in the
	 * default time zone, keeping their hours, minutes, seconds and milliseconds. If end falls
	 * before start, the window wraps past midnight: 22:00 to 07:00 gives true at 23:30 and false
	 * at 12:00. A normal window of 09:00 to 18:00 gives true at 12:00 and false at 08:00. Normal
	 * bounds are exclusive, so 09:00 exactly is false; wrapped bounds are inclusive, so 07:00 is
	 * true. Equal start and end always give false.
	 */
	public static boolean isCurrentTimeInRange(long start, long end, long current)
	{
		boolean res = false;
		Calendar startCalendar = new GregorianCalendar();
		startCalendar.setTimeInMillis(start);
		Calendar endCalendar = new GregorianCalendar();
		endCalendar.setTimeInMillis(end);
		Calendar currentCalendar = new GregorianCalendar();
		currentCalendar.setTimeInMillis(current);

		startCalendar.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));
		endCalendar.set(currentCalendar.get(Calendar.YEAR), currentCalendar.get(Calendar.MONTH), currentCalendar.get(Calendar.DAY_OF_MONTH));

		if (endCalendar.before(startCalendar))
		{
			res = !((currentCalendar.after(endCalendar) && currentCalendar.before(startCalendar)));
		} else
		{
			res = (currentCalendar.after(startCalendar) && currentCalendar.before(endCalendar));
		}

		return res;
	}

	/**
	 * Notifications may appear when the all-day setting is on, or when the current time lies
	 * inside the window read from the quiet start and end settings.
	 */
	private boolean checkPushShowTime()
	{
		return BaseSettingsActivity.isAllDayPush(this) || isCurrentTimeInRange(BaseSettingsActivity.getQuietStart(this), BaseSettingsActivity.getQuietEnd(this), System.currentTimeMillis());
	}

	/**
	 * A flag in the default shared preferences; it reads false when never written.
	 */
	private boolean didSettingsSendFail()
	{
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("send_push_settings_fail", false);
	}

	/**
	 * Builds a profile that carries only the id, with an empty second argument, and passes it to
	 * SettingsUtil.unregisterAccount.
	 */
	private void tryUnregisterFromPush(String profileId)
	{
		MailboxProfile profile = new MailboxProfile(profileId, "");
		SettingsUtil.unregisterAccount(getApplicationContext(), profile);
	}

	/**
	 * Looks up the profile by primary key with a blocking query. It returns null when the profile
	 * is absent or the query fails, and updateOnPush treats that as an unknown account.
	 */
	private MailboxProfile getPushProfile(String profileId)
	{
		try
		{
			QueryBuilder<MailboxProfile, String> queryBuilder = mProfileDao.queryBuilder();
			queryBuilder.where().eq("_id", profileId);
			List<MailboxProfile> mailboxProfiles = mDbHandler.queryBlocking(mProfileDao, queryBuilder);
			if (mailboxProfiles.size() > 0)
			{
				return mailboxProfiles.get(0);
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Id of the account's first folder whose access_type is 0, used by doCheckNew as a fallback
	 * sync target. It returns 0 when there is none or the query fails.
	 */
	private long getAnyOpenFolderId(String profileId)
	{
		try
		{
			QueryBuilder<MailBoxFolder, Integer> queryBuilder = mFolderDao.queryBuilder();
			queryBuilder.where().eq("access_type", 0).and().eq("account", profileId);
			AsyncDbHandler handler = new AsyncDbHandler();
			List<MailBoxFolder> folders = handler.queryBlocking(mFolderDao, queryBuilder);
			if (folders.size() > 0)
			{
				return folders.get(0).getId();
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The folder with this id in this account, or null when it is absent or the query fails.
	 */
	private MailBoxFolder getPushFolder(String profileId, long folderId)
	{
		try
		{
			QueryBuilder<MailBoxFolder, Integer> queryBuilder = mFolderDao.queryBuilder();
			queryBuilder.where().eq("_id", folderId).and().eq("account", profileId);
			AsyncDbHandler handler = new AsyncDbHandler();
			List<MailBoxFolder> folders = handler.queryBlocking(mFolderDao, queryBuilder);
			if (folders.size() > 0)
			{
				return folders.get(0);
			}
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Notification title, picked in this order. Folders that are not ordinal get a fixed lock
	 * title, and the sender-privacy setting gives a placeholder. A blank sender gives a fixed
	 * text. Otherwise the title is the first parsed contact's display name, or the raw sender
	 * string when that name is empty or nothing parses.
	 */
	private String getTitle(NewMailPush pushMessage)
	{
		String title = null;
		if(!isOrdinalFolder(pushMessage))
		{
			title = getString(R.string.push_lockf_title);
		}
		else if (BaseSettingsActivity.isPrivateSender(this))
		{
			title = getString(R.string.push_private_sender);
		} else if (pushMessage.getSender() == null || pushMessage.getSender().trim().length() == 0)
		{
			title = getString(R.string.from_is_empty);
		} else
		{
			ContactItem[] parsedString = EmailAddressParser.parse(pushMessage.getSender());

			if (parsedString.length > 0 && !TextUtils.isEmpty(parsedString[0].getName()))
			{
				title = parsedString[0].getName();
			} else
			{
				title = pushMessage.getSender();
			}
		}
		return title;
	}

	/**
	 * A push counts as ordinal when its folder has access type 0. When the folder is not stored
	 * locally, doCheckNew syncs and looks again, and a folder that is still missing is treated as
	 * ordinal. Every call repeats the lookup, and possibly the sync.
	 */
	private boolean isOrdinalFolder(NewMailPush pushMessage)
	{
		MailBoxFolder folder = getPushFolder(pushMessage.getProfileId(), pushMessage.getFolderId());
		if(folder == null)
		{
			folder = doCheckNew(pushMessage);
		}
		return folder == null || folder.getAccessType() == 0;
	}

	/**
	 * Body text, picked in the same order as getTitle: a lock message naming the folder for
	 * non-ordinal folders, then the text-privacy placeholder, a fixed text for a blank subject,
	 * and otherwise the subject.
	 */
	private String getSubjectText(NewMailPush pushMessage)
	{
		String text = null;
		if(!isOrdinalFolder(pushMessage))
		{
			text = getString(R.string.push_lockf_mess, getPushFolder(pushMessage.getProfileId(),pushMessage.getFolderId()).getName(this));
		}
		else if (BaseSettingsActivity.isPrivateText(this))
		{
			text = getString(R.string.push_private_text);
		} else if (pushMessage.getSubject() == null || pushMessage.getSubject().trim().length() == 0)
		{
			text = getString(R.string.mailbox_mailmessage_empty_subject);
		} else
		{
			text = pushMessage.getSubject();
		}
		return text;
	}

	/**
	 * The same account string always gives the same id, so showErrorNotification replaces and
	 * clearActionErrorNotification cancels that one notification.
	 */
	public static int getErrorNotificationId(String accountId)
	{
		return NOTIFICATION_MAIL_ACTION_ERROR_MASK | accountId.hashCode();
	}

	/**
	 * True while AccountManager reports the account as neither unauthorized nor deleted. It is
	 * checked again on the main thread right before posting, and before each notify retry.
	 */
	private boolean needShowNotification(String profileId)
	{
		AccountManager am = AccountManager.get(this);
		return !MailboxProfile.isUnauthorized(profileId, am) && !MailboxProfile.isAccountDeleted(am, profileId);
	}

	/**
	 * Runs a background sync of the push's folder through a composite command, then reads the
	 * folder again. If that sync returns an error result, a second sync runs on any open folder of
	 * the account. The push's folder is still looked up afterwards, which can yield null. Each
	 * execute call returns its result directly, so the worker thread waits for it.
	 */
	private MailBoxFolder doCheckNew(NewMailPush pushMessage)
	{
		CommonDataManager manager = getDataManager();
		SyncMessagesCommand.Params params = new SyncMessagesCommand.Params(manager.getMailboxContext(), pushMessage.getFolderId(), 0, 60);
		CompositeCommand composite = CompositeCommand.createRequest(getApplicationContext(), manager.getMailboxContext(), new SyncMessagesCommand(getApplicationContext(), params, RequestInitiator.BACKGROUND));
		CommandResult result = (CommandResult) composite.execute();
		if(result instanceof CommandResult.ErrorResult)
		{
			params = new SyncMessagesCommand.Params(manager.getMailboxContext(), getAnyOpenFolderId(pushMessage.getProfileId()), 0, 0);
			composite = CompositeCommand.createRequest(getApplicationContext(), manager.getMailboxContext(), new SyncMessagesCommand(getApplicationContext(), params, RequestInitiator.BACKGROUND));
			composite.execute();
		}

		return getPushFolder(pushMessage.getProfileId(), pushMessage.getFolderId());
	}

	private CommonDataManager getDataManager()
	{
		return ((MailApplication) getApplicationContext()).getDataManager();
	}

	/**
	 * Clears all stored pushes of one account. The list is read before the delete so
	 * UpdateNotificationBarMsg knows which per-message notifications to cancel. The rebuild passes
	 * ignoreNewPushes true, so no sound plays.
	 */
	private void handleDeleteNotification(String profileId)
	{
		List<NewMailPush> deletedPushes = getPushList(profileId);
		try
		{
			DeleteBuilder<NewMailPush, String> queryBuilder = mNotificationDao.deleteBuilder();
			queryBuilder.where().eq("profile_id", profileId);
			mDbHandler.deleteBlocking(mNotificationDao, queryBuilder);
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		updateNotificationsBar(profileId, true, deletedPushes);
	}

	/**
	 * Like the account variant but limited to one folder. Pushes from the account's other folders
	 * remain and are rebuilt into fresh notifications.
	 */
	private void handleDeleteNotification(String profileId, long folderId)
	{
		List<NewMailPush> deletedPushes = getPushList(profileId, folderId);
		try
		{
			DeleteBuilder<NewMailPush, String> queryBuilder = mNotificationDao.deleteBuilder();
			queryBuilder.where().eq("profile_id", profileId).and().eq("folder_id", folderId);
			mDbHandler.deleteBlocking(mNotificationDao, queryBuilder);
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		updateNotificationsBar(profileId, true, deletedPushes);
	}

	/**
	 * Removes a single message's push. A message with no stored push gives an empty deleted list,
	 * and the bar is only rebuilt.
	 */
	private void handleDeleteNotification(String profileId, String messageId)
	{
		List<NewMailPush> deletedPushes = getPushList(profileId, messageId);
		try
		{
			DeleteBuilder<NewMailPush, String> queryBuilder = mNotificationDao.deleteBuilder();
			queryBuilder.where().eq("profile_id", profileId).and().eq("message_id", messageId);
			mDbHandler.deleteBlocking(mNotificationDao, queryBuilder);
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		updateNotificationsBar(profileId, true, deletedPushes);
	}

	/**
	 * Builds every notification on the worker thread from the stored pushes, newest first, then
	 * posts them to the main thread. With no pushes left, the summary and the stacking map stay
	 * null and the runnable only cancels. updateOnPush passes an empty deleted list here.
	 */
	private void updateNotificationsBar(String profileId, boolean ignoreNewPushes, List<NewMailPush> deletedPushes)
	{
		final List<NewMailPush> pushList = getPushList(profileId);
		final Map<String, Notification> stackingPushes = pushList.isEmpty() ? null : getStackingNotifications(pushList);
		final Notification summary = pushList.isEmpty() ? null : getSummaryNotification(pushList, ignoreNewPushes);
		boolean hasOrdinalFolders = hasOrdinalFolder(pushList);

		mHandler.post(new UpdateNotificationBarMsg(pushList, deletedPushes, stackingPushes, profileId, hasOrdinalFolders, summary));
	}

	/**
	 * One push gives a single-message builder with the sender's avatar and a click intent that
	 * opens that message. Several pushes give a summary builder titled with the count that opens
	 * the folder; the shared fields come from the latest push. When neither privacy setting is on
	 * and a push is in an ordinal folder, one push becomes a big-text notification with car,
	 * wearable and reply actions, and several become an inbox-style group summary. Otherwise the
	 * builder is built as is. An empty list throws IllegalArgumentException.
	 */
	private Notification getSummaryNotification(List<NewMailPush> pushList, boolean ignoreNewPushes)
	{
		Notification notification = null;
		NotificationCompat.Builder builder = null;

		if (pushList.size() == 1)
		{
			NewMailPush pushMessage = getLatestPush(pushList);
			builder = createOneMessageBuilder(pushMessage);
			Bitmap avatar = getAvatar(pushMessage);
			if (avatar != null)
			{
				builder.setLargeIcon(avatar);
			}
			builder.setContentIntent(getMailNotificationClickIntent(pushMessage, true));
		} else if (pushList.size() > 1)
		{
			builder = createSummaryNotificationBuilder(pushList);
		} else
		{
			throw new IllegalArgumentException("pushList is empty");
		}

		setSummaryNotificationInfo(builder, getLatestPush(pushList), ignoreNewPushes);

		if (needExtendNotification(pushList) && hasOrdinalFolder(pushList))
		{
			if (pushList.size() == 1)
			{
				notification = createOneMessageNotificationWithCar(getLatestPush(pushList), builder);
			} else
			{
				notification = createSummaryNotification(pushList, builder);
			}
		} else
		{
			notification = builder.build();
		}
		return notification;
	}

	/**
	 * Posts through NotificationManager under the account tag. On any exception the failure goes
	 * to Flurry.pushNotifyFailed, and another attempt is scheduled on the main handler after 2000
	 * ms, if the account still passes needShowNotification. Starting at retry 0, the calls with
	 * retry 0 through 5 reschedule, so there are at most seven attempts in total.
	 */
	private void notifyWithLog(final String accountName, final int id, final Notification notification, final int retry)
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		try
		{
			notificationManager.notify(accountName, id, notification);
		} catch (final Exception e)
		{
			e.printStackTrace();
			Flurry.pushNotifyFailed(accountName, notification, e.getMessage(), retry);
			if(retry <= 5)
			{
				mHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if(needShowNotification(accountName))
						{
							notifyWithLog(accountName, id, notification, retry + 1);
						}
					}
				}, 2000);
			}
		}
	}

	/**
	 * Per-message notifications keyed by message id, built only when there are at least two
	 * pushes; with one push the summary itself shows the message. Pushes in non-ordinal folders
	 * are skipped. Each notification joins the group named by the profile id, so it stacks under
	 * the summary.
	 */
	private Map<String, Notification> getStackingNotifications(List<NewMailPush> pushList)
	{
		Map<String, Notification> stackingPushes = new HashMap<>();
		if (pushList.size() > 1)
		{
			for (NewMailPush pushMessage : pushList)
			{
				if (isOrdinalFolder(pushMessage))
				{
					NotificationCompat.Builder builder = createOneMessageBuilder(pushMessage);
					builder.setGroup(pushMessage.getProfileId());
					stackingPushes.put(pushMessage.getMessageId(), createOneMessageNotification(pushMessage, builder));
				}
			}
		}
		return stackingPushes;
	}
	/**
	 * Extended layouts are used only when neither the sender nor the text is hidden by the privacy
	 * settings.
	 */
	private boolean needExtendNotification(List<NewMailPush> pushList)
	{
		return !BaseSettingsActivity.isPrivateText(this)
		       && !BaseSettingsActivity.isPrivateSender(this);
	}

	/**
	 * True as soon as one push is in an ordinal folder; an empty list gives false.
	 */
	private boolean hasOrdinalFolder(List<NewMailPush> pushList)
	{
		for(NewMailPush push : pushList)
		{
			if(isOrdinalFolder(push))
			{
				return true;
			}

		}
		return false;
	}

	/**
	 * Sets the fields shared by the single and summary layouts, taken from the latest push. The
	 * badge number is the account's stored unread count and stays unset when that count is 0.
	 * Dismissing the notification fires the profile's clear broadcast.
	 */
	private NotificationCompat.Builder setSummaryNotificationInfo(NotificationCompat.Builder builder, NewMailPush lastPush, boolean ignoreNewPushes)
	{
		int counter = getLastCounter(lastPush.getProfileId());
		if (counter != 0)
		{
			builder.setNumber(counter);
		}
		builder.setSubText(lastPush.getProfileId())
				.setSmallIcon(R.drawable.ic_status_bar)
				.setWhen(lastPush.getTimestamp())
				.setDeleteIntent(getMailNotificationDeleteIntent(lastPush.getProfileId()))
				.setAutoCancel(true)
				.setLights(getResources().getColor(R.color.contrast_primary), LED_BLINK_TIME_ON, LED_BLINK_TIME_OFF);
		// Sound and vibration are added only for a real new push while the throttle is open. The
		// flag then closes and WaitingTask reopens it after 5000 ms, so a second new push within
		// five seconds appears silently.
		if(!ignoreNewPushes && realNotify.get())
		{
			realNotify.compareAndSet(true, false);
			myTimer.schedule(new WaitingTask(), 5000);
			addSoundAndVibrate(builder);
		}
		return builder;
	}

	/**
	 * Reads the matching account's "unread_count" user data. Missing or empty data counts as 0,
	 * and so does an account that is not found.
	 */
	private int getLastCounter(String profileId)
	{
		int counter = 0;
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType("com.my.mail");
		for (Account account : accounts)
		{
			if (account.name.equals(profileId))
			{
				String count = am.getUserData(account, "unread_count");
				counter = TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
			}
		}
		return counter;
	}

	/**
	 * Returns the newest push by timestamp. On ties the earlier position wins, because the
	 * comparison is strict: for timestamps 5, 9, 9 the push at index 1 is returned. An empty list
	 * throws.
	 */
	private static NewMailPush getLatestPush(List<NewMailPush> pushList)
	{
		NewMailPush result = null;
		if (pushList.isEmpty())
		{
			throw new IllegalArgumentException("pushList is empty");
		} else if (pushList.size() == 1)
		{
			result = pushList.get(0);
		} else
		{
			result = pushList.get(0);
			for (int i = 0; i < pushList.size(); i++)
			{
				if (pushList.get(i).getTimestamp() > result.getTimestamp())
				{
					result = pushList.get(i);
				}
			}
		}
		return result;
	}

	/**
	 * Title and text come from getTitle and getSubjectText. Visibility follows the lock-screen
	 * setting, and a generic public version is used when content is hidden.
	 */
	private NotificationCompat.Builder createOneMessageBuilder(NewMailPush pushMessage)
	{
		return new NotificationCompat.Builder(this)
				       .setContentTitle(getTitle(pushMessage))
				       .setContentText(getSubjectText(pushMessage))
				       .setColor(getResources().getColor(R.color.contrast_primary))
				       .setVisibility(getPushVisibility(getApplicationContext()))
				       .setPublicVersion(getNotificationPublicVersion(getApplicationContext()));
	}

	/**
	 * Adds the actions to a single-message builder and wraps it in big-text style. Wearables get
	 * voice reply, archive or delete, and mark read, flag and spam; the phone gets reply plus
	 * archive or delete. Archive replaces delete when SettingsActivity.shouldShowArchive allows it
	 * for this account and folder. The expanded text joins the subject text and the snippet.
	 */
	private Notification createOneMessageNotification(NewMailPush pushMessage, NotificationCompat.Builder currentBuilder)
	{

		String[] ids = new String[]{pushMessage.getMessageId()};
		List<NotificationCompat.Action> wearableActions = new ArrayList<>();
		wearableActions.add(getReplyActionForWearable(pushMessage));
		if(SettingsActivity.shouldShowArchive(this, pushMessage.getProfileId(), pushMessage.getFolderId(), hasArchiveFolder(pushMessage.getProfileId()), false))
		{
			wearableActions.add(getArchiveAction(pushMessage, R.drawable.wear_ic_action_archive));
		}
		else
		{
			wearableActions.add(getDeleteAction(pushMessage, R.drawable.wear_ic_action_delete));
		}
		wearableActions.add(getMarkAction(pushMessage.getProfileId(), "ru.pelraro.mailapp.service.MARK_READ_MAIL", R.string.notification_action_mark_read, R.drawable.wear_ic_action_read, ids));
		wearableActions.add(getMarkAction(pushMessage.getProfileId(), "ru.pelraro.mailapp.service.MARK_FLAG_MAIL", R.string.notification_action_mark_flag, R.drawable.wear_ic_action_flag, ids));
		wearableActions.add(getMarkAction(pushMessage.getProfileId(), "ru.pelraro.mailapp.service.MARK_SPAM_MAIL", R.string.notification_action_mark_spam, R.drawable.wear_ic_action_spam, ids));
		currentBuilder.extend(getWearableExtender().addActions(wearableActions));

		currentBuilder.addAction(getReplyAction(pushMessage));
		if(SettingsActivity.shouldShowArchive(this, pushMessage.getProfileId(), pushMessage.getFolderId(), hasArchiveFolder(pushMessage.getProfileId()), false))
		{
			currentBuilder.addAction(getArchiveAction(pushMessage, R.drawable.ic_notification_archive));
		}
		else
		{
			currentBuilder.addAction(getDeleteAction(pushMessage, R.drawable.ic_notification_delete));
		}
		return new NotificationCompat.BigTextStyle(currentBuilder)
				       .bigText(getNotificationSingleText(getSubjectText(pushMessage), pushMessage.getSnippet()))
				       .setSummaryText(pushMessage.getProfileId())
				       .setBigContentTitle(getTitle(pushMessage))
				       .build();
	}

	private Notification createOneMessageNotificationWithCar(NewMailPush pushMessage, NotificationCompat.Builder currentBuilder)
	{
		// Adds the car unread-conversation extension before the shared actions and style are
		// applied.
		currentBuilder.extend(getOneMessageCarExtender(pushMessage));
		return createOneMessageNotification(pushMessage, currentBuilder);
	}

	private NotificationCompat.Action getDeleteAction(NewMailPush pushMessage, int iconRes)
	{
		return getDeleteOrArchiveAction(pushMessage, iconRes, R.string.notification_action_delete, "ru.pelraro.mailapp.service.REMOVE_MAIL");
	}

	private NotificationCompat.Action getArchiveAction(NewMailPush pushMessage, int iconRes)
	{
		return getDeleteOrArchiveAction(pushMessage, iconRes, R.string.notification_action_archive, "ru.pelraro.mailapp.service.ARCHIVE_MAIL");
	}

	/**
	 * Builds an intent to this app's service carrying the account and a one-element mail id array.
	 * Delete and archive differ only in action name, title and icon.
	 */
	private NotificationCompat.Action getDeleteOrArchiveAction(NewMailPush pushMessage, int iconRes, int titleRes, String actionName)
	{
		Intent deleteMailIntent = new Intent(actionName)
				                          .putExtra("account", pushMessage.getProfileId())
				                          .putExtra("mails", new String[]{pushMessage.getMessageId()})
				                          .setPackage(getPackageName());
		// The request code is the hash of the profile and message ids, so each message's action is
		// its own PendingIntent; FLAG_UPDATE_CURRENT refreshes it when the message's notification is
		// rebuilt. FLAG_ONE_SHOT lets it fire only once.
		PendingIntent deletePendingIntent = PendingIntent.getService(
				this,
				getMessageRequestCode(pushMessage),
				deleteMailIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		return new NotificationCompat.Action.Builder(iconRes, getString(titleRes), deletePendingIntent).build();
	}

	/**
	 * Wraps getMarkPendingIntent in an action; the phone's mark-all-read action passes iconRes 0.
	 */
	private NotificationCompat.Action getMarkAction(String profileId, String intentName, int titleRes, int iconRes, String[] ids)
	{
		NotificationCompat.Action.Builder wearBuilder;
		PendingIntent flagPendingIntent = getMarkPendingIntent(profileId, intentName, ids);
		wearBuilder = new NotificationCompat.Action.Builder(iconRes, getString(titleRes), flagPendingIntent);
		return wearBuilder.build();
	}

	/**
	 * The request code is the hash of the profile id joined with Arrays.toString of the ids. For
	 * profile p and ids {1, 2} it hashes the string p[1, 2], so the same set of messages reuses
	 * one PendingIntent while different sets get their own.
	 */
	private PendingIntent getMarkPendingIntent(String profileId, String intentName, String[] ids)
	{
		Intent mailIntent = new Intent(intentName)
				                    .putExtra("account", profileId)
				                    .putExtra("mails", ids)
				                    .setPackage(getPackageName());
		return PendingIntent.getService(this, (profileId + Arrays.toString(ids)).hashCode(), mailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * Opens the compose screen as a reply-all to this message, passing header info both directly
	 * and inside the new-mail parameters. It is an activity PendingIntent, so sharing its request
	 * code with the service actions does not merge them.
	 */
	private NotificationCompat.Action getReplyAction(NewMailPush pushMessage)
	{
		Intent replyIntent = new Intent(getString(R.string.action_reply))
			.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.setPackage(getPackageName());
		replyIntent.putExtra("flurry_on_create", "Push_Reply");
		replyIntent.putExtra(ShowNotificationTask.EXTRA_FROM_PUSH, true);
		replyIntent.putExtra("reply_all", true);
		replyIntent.putExtra("extra_mail_header_info", new MailViewFragment.PushMessageHeaderInfo(pushMessage));
		replyIntent.putExtra("extra_new_mail_params",
				new NewMailParameters.NewMailParametersBuilder()
						.setMessageId(pushMessage.getMessageId())
						.setHeaderInfo(new MailViewFragment.PushMessageHeaderInfo(pushMessage)).build());
		PendingIntent replyPendingIntent = PendingIntent.getActivity(this,
				getMessageRequestCode(pushMessage),
				replyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		return new NotificationCompat.Action.Builder(R.drawable.ic_notification_reply, getString(R.string.notification_action_reply), replyPendingIntent).build();
	}

	/**
	 * The wearable reply sends its text through a remote input to the reply service, instead of
	 * opening an activity.
	 */
	private NotificationCompat.Action getReplyActionForWearable(NewMailPush pushMessage)
	{

		PendingIntent replyPendingIntent = getReplyPendingIntent(pushMessage);
		String title = getString(R.string.notification_action_reply);
		NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(R.drawable.wear_ic_action_reply, title, replyPendingIntent)
				                                                  .addRemoteInput(getRemoteInput());

		return actionBuilder.build();
	}

	/**
	 * Reply text lands in the result bundle under EXTRA_VOICE_REPLY, with preset choices from a
	 * string-array resource.
	 */
	private RemoteInput getRemoteInput()
	{
		String replyLabel = getString(R.string.notification_action_reply);
		String[] replyChoices = getResources().getStringArray(R.array.wearable_reply_templates);
		return new RemoteInput.Builder(EXTRA_VOICE_REPLY)
				       .setLabel(replyLabel)
				       .setChoices(replyChoices)
				       .build();
	}

	/**
	 * Used by both the wearable action and the car conversation. Its action name differs from
	 * delete and archive, so the shared request code still yields a distinct PendingIntent.
	 */
	private PendingIntent getReplyPendingIntent(NewMailPush pushMessage)
	{
		Intent wearReplyIntent = new Intent("ru.pelraro.mailapp.service.REPLY_MAIL")
				                         .setPackage(getPackageName())
				                         .putExtra("account", pushMessage.getProfileId())
				                         .putExtra("mails", new String[]{pushMessage.getMessageId()});
		return PendingIntent.getService(this, getMessageRequestCode(pushMessage), wearReplyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * Multi-message builder: the title is a plural of the count, and a tap opens the latest push's
	 * folder.
	 */
	private NotificationCompat.Builder createSummaryNotificationBuilder(List<NewMailPush> pushList)
	{
		return new NotificationCompat.Builder(this)
				       .setContentTitle(getMultipleMessagesTitle(pushList.size()))
				       .setColor(getResources().getColor(R.color.contrast_primary))
				       .setContentIntent(getMailNotificationClickIntent(getLatestPush(pushList), false))
				       .setVisibility(getPushVisibility(getApplicationContext()))
				       .setPublicVersion(getNotificationPublicVersion(getApplicationContext()));
	}

	/**
	 * Decodes the wearable background without density scaling, so it keeps its pixel size.
	 */
	private Bitmap getWearableBg()
	{
		BitmapFactory.Options ops = new BitmapFactory.Options();
		ops.inScaled = false;
		ops.inPurgeable = true;
		ops.inInputShareable = true;
		InputStream is = getResources().openRawResource(R.drawable.wear_bg_notification);
		return BitmapFactory.decodeStream(is, null, ops);
	}

	private NotificationCompat.WearableExtender getWearableExtender()
	{
		return new NotificationCompat.WearableExtender()
				       .setBackground(getWearableBg());
	}

	/**
	 * Car unread conversation for one message: titled with getTitle and holding the snippet, with
	 * reply through the same service PendingIntent and remote input as the wearable action.
	 */
	private NotificationCompat.CarExtender getOneMessageCarExtender(NewMailPush pushMessage)
	{
		NotificationCompat.CarExtender.UnreadConversation.Builder unreadConversationBuilder =
				new NotificationCompat.CarExtender.UnreadConversation.Builder(getTitle(pushMessage));
		unreadConversationBuilder.setReplyAction(getReplyPendingIntent(pushMessage), getRemoteInput())
				.setLatestTimestamp(pushMessage.getTimestamp())
				.addMessage(pushMessage.getSnippet());
		return new NotificationCompat.CarExtender()
				       .setUnreadConversation(unreadConversationBuilder.build());

	}

	/**
	 * Car conversation for several messages, labelled with a fixed several-contacts text, whose
	 * only message is the count title.
	 */
	private NotificationCompat.CarExtender getSummaryCarExtender(NewMailPush pushMessage, String title)
	{
		NotificationCompat.CarExtender.UnreadConversation.Builder unreadConversationBuilder =
				new NotificationCompat.CarExtender.UnreadConversation.Builder(getString(R.string.several_contacts));
		unreadConversationBuilder
				.setLatestTimestamp(pushMessage.getTimestamp())
				.addMessage(title);
		return new NotificationCompat.CarExtender()
				       .setUnreadConversation(unreadConversationBuilder.build())
				       .setLargeIcon(getWearableBg());

	}

	/**
	 * Inbox-style group summary. Up to five lines come from ordinal-folder pushes in list order,
	 * newest first, since getPushList sorts by time descending. When fewer lines than pushes were
	 * added, a last line counts the rest. Eight ordinal pushes give five lines plus "and more"
	 * with 3; three pushes with one locked give two lines plus 1. The builder becomes the
	 * profile's group summary, with a mark-all-read action over every push's message id on phone
	 * and wearable.
	 */
	private Notification createSummaryNotification(List<NewMailPush> pushList, NotificationCompat.Builder builder)
	{
		NewMailPush push = getLatestPush(pushList);

		String profileId = push.getProfileId();
		String[] messageIds = getMailIds(pushList);
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
		int lineCounter = 0;
		for (int i = 0; i < pushList.size() && lineCounter < MAX_MESSAGES_IN_NOTIFICATION; i++)
		{
			NewMailPush pushMessage = pushList.get(i);
			if (isOrdinalFolder(pushMessage))
			{
				inboxStyle.addLine(getNotificationMultipleLine(getTitle(pushMessage), getSubjectText(pushMessage)));
				lineCounter++;
			}
		}
		if (lineCounter < pushList.size())
		{
			inboxStyle.addLine(getNotificationMultipleLine(getString(R.string.and_more, pushList.size() - lineCounter), ""));
		}

		inboxStyle.setSummaryText(pushList.get(0).getProfileId());
		String messagesTitle = getMultipleMessagesTitle(pushList.size());
		inboxStyle.setBigContentTitle(messagesTitle);
		builder.setGroup(profileId);
		builder.setGroupSummary(true);
		builder.setVisibility(getPushVisibility(getApplicationContext()));
		builder.setPublicVersion(getNotificationPublicVersion(getApplicationContext()));
		builder.addAction(getMarkAction(profileId, "ru.pelraro.mailapp.service.MARK_READ_MAIL", R.string.notification_action_mark_all_read, 0, messageIds));
		builder.extend(getWearableExtender()
				               .addAction(getMarkAction(profileId, "ru.pelraro.mailapp.service.MARK_READ_MAIL", R.string.notification_action_mark_all_read, R.drawable.wear_ic_action_read, messageIds)));
		builder.extend(getSummaryCarExtender(push, messagesTitle));
		return inboxStyle.build();
	}

	private String getMultipleMessagesTitle(int messagesCount)
	{
		return getResources().getQuantityString(R.plurals.stat_messages_title, messagesCount, messagesCount);
	}
	/**
	 * Loads every folder of the account and passes the list to NetworkUtils.containsCode with the
	 * given code. A failed query passes null.
	 */
	private boolean hasArchiveFolder(String accountName)
	{
		List<MailBoxFolder> folders = null;
		try
		{
			QueryBuilder<MailBoxFolder, Integer> queryBuilder = mFolderDao.queryBuilder();
			queryBuilder.where().eq("account", accountName);
			AsyncDbHandler handler = new AsyncDbHandler();
			folders = handler.queryBlocking(mFolderDao, queryBuilder);
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		} catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
		return NetworkUtils.containsCode(folders, 500009L) ;
	}
	/**
	 * Message ids in list order, one per push, including pushes in non-ordinal folders.
	 */
	private static String[] getMailIds(List<NewMailPush> pushList)
	{
		String[] messageIds = new String[pushList.size()];
		for (int i = 0; i < pushList.size(); i++)
		{
			messageIds[i] = pushList.get(i).getMessageId();
		}
		return messageIds;
	}

	/**
	 * Stores the push with createOrUpdate inside a blocking custom request, so a repeated push
	 * with the same key overwrites its row instead of adding one. It returns true only when the
	 * inner write reported 1; an SQL error or an interruption gives false.
	 */
	private boolean insertPushIdDB(final NewMailPush push) {
		boolean newPush = true;
		try {
			AsyncDbHandler.CommonResponse<NewMailPush, String> operationResult = mDbHandler.customRequestBlocking(mNotificationDao, new AsyncDbHandler.CustomRequest<NewMailPush, String>() {
				@Override
				public AsyncDbHandler.CommonResponse<NewMailPush, String> request(Dao<NewMailPush, String> dao) {
					int result;
					try {
						mNotificationDao.createOrUpdate(push);
						result = 1;
					} catch (SQLException e) {
						e.printStackTrace();
						result = 0;
					}
					return new AsyncDbHandler.CommonResponse<NewMailPush, String>(result);
				}
			});
			if (operationResult.getCount() != 1) {
				newPush = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			newPush = false;
		}
		return newPush;
	}

	/**
	 * Writes a placeholder MailMessage built only from push data: empty recipients, normal
	 * priority and the new flag set. createIfNotExists leaves a message that is already stored
	 * untouched. The result follows the same 1-means-success rule as insertPushIdDB.
	 */
	private boolean insertMailInDB(final NewMailPush push) {
		boolean mailInsert = true;
		try {
			AsyncDbHandler.CommonResponse<MailMessage, Integer> operationResult = mDbHandler.customRequestBlocking(mMessageDao, new AsyncDbHandler.CustomRequest<MailMessage, Integer>() {
				@Override
				public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
					int result;
					try {
						MailMessage message = new MailMessage();
						message.setId(push.getMessageId());
						message.setFolder(push.getFolderId());
						message.setAccountName(push.getProfileId());
						message.setDate(new Date(push.getTimestamp()));
						message.setFromFull(push.getSender());
						message.setToFull("");
						message.setSubject(push.getSubject());
						message.setSnippet(push.getSnippet());
						message.setPriority(MailPriority.NORMAL);
						message.setIsNew(true);
						mMessageDao.createIfNotExists(message);
						result = 1;
					} catch (SQLException e) {
						e.printStackTrace();
						result = 0;
					}
					return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(result);
				}
			});
			if (operationResult.getCount() != 1) {
				mailInsert = false;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			mailInsert = false;
		}
		return mailInsert;
	}

	/**
	 * Stored pushes of one account, newest first by the time column. A failed query yields an
	 * empty list, and the bar update then cancels the summary.
	 */
	private List<NewMailPush> getPushList(String profileId)
	{
		try
		{
			QueryBuilder<NewMailPush, String> queryBuilder = mNotificationDao.queryBuilder();
			queryBuilder.where().eq("profile_id", profileId);
			queryBuilder.orderBy("time", false);
			queryBuilder.prepare();
			return mDbHandler.queryBlocking(mNotificationDao, queryBuilder);
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Like the account query, but restricted to one folder.
	 */
	private List<NewMailPush> getPushList(String profileId, long folderId)
	{
		try
		{
			QueryBuilder<NewMailPush, String> queryBuilder = mNotificationDao.queryBuilder();
			queryBuilder.where().eq("profile_id", profileId).and().eq("folder_id", folderId);
			queryBuilder.orderBy("time", false);
			queryBuilder.prepare();
			return mDbHandler.queryBlocking(mNotificationDao, queryBuilder);
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/**
	 * Pushes filtered by both account and message id, newest first.
	 */
	private List<NewMailPush> getPushList(String profileId, String messageId)
	{
		try
		{
			QueryBuilder<NewMailPush, String> queryBuilder = mNotificationDao.queryBuilder();
			queryBuilder.where().eq("profile_id", profileId).and().eq("message_id", messageId);
			queryBuilder.orderBy("time", false);
			queryBuilder.prepare();
			return mDbHandler.queryBlocking(mNotificationDao, queryBuilder);
		} catch (SQLException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		return new ArrayList<>();
	}

	/** The request code of a message's own action PendingIntents: one per profile and message. */
	private static int getMessageRequestCode(NewMailPush pushMessage)
	{
		return (pushMessage.getProfileId() + pushMessage.getMessageId()).hashCode();
	}

	/**
	 * Broadcast fired when the user dismisses the summary. The request code is the profile's hash,
	 * so each account keeps one delete intent.
	 */
	private PendingIntent getMailNotificationDeleteIntent(String profileId)
	{
		Intent intent = new Intent(getString(R.string.action_clear_notification));
		intent.setPackage(getPackageName());
		intent.putExtra(EXTRA_ACCOUNT_ID, profileId);
		return PendingIntent.getBroadcast(this, profileId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * Tap target: a single message opens that message, while several open the latest push's
	 * folder. Both share the profile-hash request code but use different actions, so they stay
	 * distinct, and FLAG_UPDATE_CURRENT puts in the newest header info on each rebuild.
	 */
	private PendingIntent getMailNotificationClickIntent(NewMailPush pushMessage, boolean singleMessage)
	{
		int actionRes = singleMessage ? R.string.action_show_push_message : R.string.action_show_push_message_in_folder;
		String action = getString(actionRes);
		Intent clickIntent = new Intent(action);
		clickIntent.putExtra("flurry_on_create", singleMessage ? "Push_Single" : "Push_Multiple ");
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickIntent.putExtra("extra_mail_header_info", new MailViewFragment.PushMessageHeaderInfo(pushMessage));
		return PendingIntent.getActivity(this,
				pushMessage.getProfileId().hashCode(),
				clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * Tap target of the error notification: the folder action with the error_push, profile_id and
	 * folder_id extras, under the account hash as request code.
	 */
	private static PendingIntent getErrorNotificationClickIntent(Context context, String accountId, long folderId)
	{
		Intent clickIntent = new Intent(context.getString(R.string.action_show_push_message_in_folder));
		clickIntent.setPackage(context.getPackageName());
		clickIntent.putExtra("flurry_on_create", "Push_TapOnError");
		clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		clickIntent.putExtra("error_push", true);
		clickIntent.putExtra("profile_id", accountId);
		clickIntent.putExtra("folder_id", folderId);
		return PendingIntent.getActivity(context,
				accountId.hashCode(),
				clickIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

	}

	/**
	 * Both values are HTML-escaped before they go into the HTML template, so a subject such as a<b
	 * shows literally instead of being parsed as a tag.
	 */
	private CharSequence getNotificationMultipleLine(String from, String subject)
	{
		return Html.fromHtml(getString(R.string.notification_multiple_line, TextUtils.htmlEncode(from), TextUtils.htmlEncode(subject)));
	}

	/**
	 * Same escaping for the expanded single-message text; callers pass the subject text and the
	 * snippet.
	 */
	private CharSequence getNotificationSingleText(String from, String subject)
	{
		return Html.fromHtml(getString(R.string.notification_single_text, TextUtils.htmlEncode(from), TextUtils.htmlEncode(subject)));
	}

	/**
	 * Large icon of a single-message notification. It is the app icon when the sender is hidden,
	 * otherwise the image loader's picture for the first parsed address, falling back to the
	 * default avatar drawable. The result is scaled to a square of the smaller large-icon
	 * dimension, then cropped to a circle.
	 */
	private Bitmap getAvatar(NewMailPush push)
	{
		Bitmap result = null;
		int iconSize = Math.min(
				(int) getResources().getDimension(android.R.dimen.notification_large_icon_height),
				(int) getResources().getDimension(android.R.dimen.notification_large_icon_width));
		if (BaseSettingsActivity.isPrivateSender(getApplicationContext()))
		{
			result = BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_app);
		} else
		{
			ContactItem[] parsedString = EmailAddressParser.parse(push.getSender());
			if (parsedString != null && parsedString.length > 0)
			{
				BitmapDrawable avatar = ((MailApplication) getApplicationContext()).getImageLoader().load(parsedString[0].getEmail(), parsedString[0].getName(), iconSize, getApplicationContext(), null);
				if (avatar != null)
				{
					result = avatar.getBitmap();
				}
			}
		}
		if (result == null)
		{
			result = BitmapFactory.decodeResource(this.getResources(), R.drawable.avatar);
		}
		return getCroppedBitmap(Bitmap.createScaledBitmap(result, iconSize, iconSize, true));

	}

	/**
	 * On Lollipop and later, a black circle is drawn first and the bitmap is drawn over it with
	 * SRC_IN, so only pixels inside the circle remain. Older versions get an unmasked copy. The
	 * radius is half the width.
	 */
	public Bitmap getCroppedBitmap(Bitmap bitmap)
	{
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, bitmap.getWidth() / 2f, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	private static int getPushVisibility(Context context)
	{
		return BaseSettingsActivity.getNotificationVisibility(context).getValue();
	}

	/**
	 * Redacted copy shown when visibility hides content: a generic title with no sender or
	 * subject.
	 */
	private static Notification getNotificationPublicVersion(Context context)
	{
		return new NotificationCompat.Builder(context)
				.setContentTitle(context.getResources().getString(R.string.push_private_text))
				.setColor(context.getResources().getColor(R.color.contrast_primary))
				.setSmallIcon(R.drawable.ic_status_bar)
				.build();
	}

	/**
	 * The sound is a raw resource of this package, named by the sound setting. With vibration on,
	 * the pattern waits 0 ms, vibrates 200, pauses 50 and vibrates 500; an empty pattern means no
	 * vibration.
	 */
	private void addSoundAndVibrate(NotificationCompat.Builder builder)
	{
		builder.setDefaults(Notification.DEFAULT_LIGHTS)
				.setSound(Uri.parse("android.resource://" + getPackageName() + "/raw/" + BaseSettingsActivity.getSoundName(this)));

		if (BaseSettingsActivity.isVibrateEnabled(this))
		{
			builder.setVibrate(new long[]{0, 200, 50, 500});
		} else
		{
			builder.setVibrate(new long[]{});
		}
	}

	/**
	 * Asks this service to clear one folder's notifications for an account. The folder extra is a
	 * long, read back with getLong.
	 */
	public static void clearNotification(Context context, String profileId, long folderId)
	{
		Intent deleteIntent = new Intent();
		deleteIntent.setAction(ACTION_DELETE_NOTIFICATIONS);
		deleteIntent.putExtra(EXTRA_ACCOUNT_ID, profileId);
		deleteIntent.putExtra(EXTRA_FOLDER_ID, folderId);
		deleteIntent.setPackage(context.getPackageName());
		context.startService(deleteIntent);
	}


	/**
	 * Clears one message's notification; onHandleIntent prefers the message id when several extras
	 * are present.
	 */
	public static void clearNotification(Context context, String profileId, String messageId)
	{
		Intent deleteIntent = new Intent();
		deleteIntent.setAction(ACTION_DELETE_NOTIFICATIONS);
		deleteIntent.putExtra(EXTRA_ACCOUNT_ID, profileId);
		deleteIntent.putExtra(EXTRA_MESSAGE_ID, messageId);
		deleteIntent.setPackage(context.getPackageName());
		context.startService(deleteIntent);
	}

	/**
	 * Clears every notification of the account.
	 */
	public static void clearNotification(Context context, String profileId)
	{
		Intent deleteIntent = new Intent();
		deleteIntent.setAction(ACTION_DELETE_NOTIFICATIONS);
		deleteIntent.putExtra(EXTRA_ACCOUNT_ID, profileId);
		deleteIntent.setPackage(context.getPackageName());
		context.startService(deleteIntent);
	}

	/**
	 * Reopens the sound throttle; it is scheduled 5000 ms after a sounding notification.
	 */
	private static class WaitingTask extends TimerTask
	{
		@Override
		public void run()
		{
			realNotify.compareAndSet(false, true);
		}
	}

	/**
	 * Cancels with no tag, matching how showErrorNotification posts the notification.
	 */
	public static void clearActionErrorNotification(Context context, String accountId)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(getErrorNotificationId(accountId));
	}

	/**
	 * Replaces any earlier error for the account by cancelling it first. It then posts a tagless
	 * notification under the masked id that opens the failing folder and auto-cancels on tap.
	 */
	public static void showErrorNotification(Context context, String title, String text, String profileId, long folderId)
	{
		clearActionErrorNotification(context, profileId);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_app);
		builder
				.setContentTitle(title)
				.setContentText(text)
				.setContentIntent(getErrorNotificationClickIntent(context, profileId, folderId))
				.setSmallIcon(R.drawable.ic_status_bar)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setLights(0, 0, 0)
				.setVisibility(getPushVisibility(context))
				.setPublicVersion(getNotificationPublicVersion(context));
		if (appIcon != null)
		{
			builder.setLargeIcon(appIcon);
		}
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(getErrorNotificationId(profileId), builder.build());
	}

	/**
	 * Main-thread step of updateNotificationsBar, holding notifications already built on the
	 * worker thread. It cancels the summary when no pushes remain and cancels each deleted push's
	 * per-message notification. If the account is still valid, a push is in an ordinal folder and
	 * pushes remain, it posts the summary with retry, then each stacked message notification.
	 */
	private final class UpdateNotificationBarMsg implements Runnable{
		private final List<NewMailPush> mPushes;
		private final List<NewMailPush> mDeletedPushes;
		private final Map<String, Notification> mStackingPushes;
		private final String mProfile;
		private final boolean mHasOrdinalFolder;
		private final Notification mSummary;

		private UpdateNotificationBarMsg(List<NewMailPush> pushes, List<NewMailPush> deletedPushes, Map<String, Notification> stackingPushes, String profile, boolean hasOrdinalFolder, Notification summary){

			mPushes = pushes;
			mDeletedPushes = deletedPushes;
			mStackingPushes = stackingPushes;
			mProfile = profile;
			mHasOrdinalFolder = hasOrdinalFolder;
			mSummary = summary;
		}

		@Override
		public void run()
		{
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if(mPushes.isEmpty())
			{
				// Tag plus id, so only this account's summary is removed.
				notificationManager.cancel(getProfile(), SUMMARY_NOTIFICATION_ID);
			}
			for (NewMailPush pushMessage : mDeletedPushes)
			{
				NotificationManagerCompat.from(getApplicationContext()).cancel(getProfile(), pushMessage.getMessageId().hashCode());
			}
			// Rechecked on the main thread, after the notifications were built on the worker
			// thread. The non-empty check also means the summary and mStackingPushes are non-null
			// here.
			if(needShowNotification(getProfile()) && hasOrdinalFolder() && !mPushes.isEmpty())
			{
				notifyWithLog(getProfile(), SUMMARY_NOTIFICATION_ID, getSummary(), 0);
				NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
				for (String messageId : mStackingPushes.keySet())
				{
					// These ids match the cancel above, so a later delete of this message finds
					// the same notification.
					notificationManagerCompat.notify(getProfile(), messageId.hashCode(), mStackingPushes.get(messageId));
				}
			}
		}

		private boolean hasOrdinalFolder()
		{
			return mHasOrdinalFolder;
		}

		private String getProfile()
		{
			return mProfile;
		}

		private Notification getSummary()
		{
			return mSummary;
		}
	}

}
