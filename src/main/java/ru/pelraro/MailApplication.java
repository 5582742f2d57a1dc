/*
 * Sets up app-wide services at process start and hands them out through getters. onCreate runs a
 * fixed order: it preloads classes, sets up the install tracker with account names, checks for an
 * upgrade, and starts crash reporting. It then creates the data manager and lifecycle counters,
 * cleans up preferences, opens ad storage, and sets the snippet limit. Flurry, AppsFlyer, push and
 * a WebView follow, with the lifecycle listener last. The upgrade flag is true only during the try
 * block, because the finally clears it. The data manager, image loader and crash listener are
 * created on first use and cached.
 */
package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.webkit.WebView;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.my.mail.R;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

import ru.pelraro.adman.AdmanTrackerInitializer;
import ru.pelraro.adman.BaseAdmanService;
import ru.pelraro.adman.storage.AdStorage;
import ru.pelraro.android.mytracker.e_2;
import ru.pelraro.callbacks.LifecycleListener;
import ru.pelraro.ctrl.dialogs.RateDialog;
import ru.pelraro.deviceinfo.DeviceInfoProvider;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.MailAppConfig;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.mailbox.content.impl.PrefetcherPushListener;
import ru.pelraro.ui.ReadActivity;
import ru.pelraro.util.AnalyticsManager;
import ru.pelraro.util.LicenceInfo;
import ru.pelraro.util.bitmapfun.upgrade.ImageCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.push.FlurryStateReporter;
import ru.pelraro.util.push.ProcessPushMessageInServiceListener;
import ru.pelraro.util.push.PushFactory;
import ru.pelraro.util.push.PushMessagesTransport;
import ru.pelraro.util.push.PushTokenChecker;
import ru.pelraro.util.push.PushUpdater;
import ru.pelraro.util.push.SendSettingsIfRegisteredListener;

@Log.LogConfig(logLevel = Log.Level.V)
public class MailApplication extends MultiDexApplication {

	public static final Log LOG = Log.getLog(MailApplication.class);

	/**
     *  Tracks last profile changing.
     */
	public static final String PREF_KEY_CURRENT_ACCOUNT = "cur_account_login";

    public final static String PREF_KEY_SHOW_TUTORIAL_EDIT_MODE = "tutorial_edit_menu_key";

	/**
	 * Field containing application version
	 */
	public final static String KEY_PREF_APP_VERSION = "app_version";

    public final static String EXTRA_LOGIN = "account_login";

    /**
     * Compile-time false; the static block uses it to turn off Flurry logging and app logging.
     */
    public final static boolean DEBUG = false;

    private boolean mAppUpgraded = false;

    static {
        // Runs when the class loads, before onCreate, so logging settings apply before any
        // instance code.
        FlurryAgent.setCaptureUncaughtExceptions(false);
        FlurryAgent.setLogEnabled(DEBUG);
        Log.setEnabled(DEBUG);
    }

	private AdStorage mAdmanDataBaseHelper;
	private ImageLoader mImageLoader;
	private boolean mIsActivityVisibleNow;
	private CommonDataManager mDataManager;
    private List<LicenceInfo> mLicences = new ArrayList<LicenceInfo>();
	private boolean mIsFolderLoginAlreadyRequested;
	private LifecycleHandler mLifecycleHandler;

	@TargetApi(14)
	@Override
	public void onCreate() {

		// Class.forName initializes both AsyncTask classes on the main thread, so their static
		// state is created here first; a missing class is ignored.
		try {
			Class.forName("android.os.AsyncTask");
			Class.forName("ru.pelraro.util.bitmapfun.upgrade.AsyncTask");
		} catch (ClassNotFoundException e) {
			//do nothing here
		}
		super.onCreate();
        // Runs outside the try block, so an exception here skips the whole startup sequence,
        // including clearAppUpgraded.
        new AdmanTrackerInitializer(this, getTrackerId(), createTrackerParams());

		try {
			checkAppUpgrade();
			checkForCrashes();

			getDataManager(); // Do not remove, it initializes data manager in the main thread
			mLifecycleHandler = new LifecycleHandler();

			removeOldPreference();
			mAdmanDataBaseHelper = new AdStorage(this);
			BaseAdmanService.requestSectionsLoad(this);
			setSnippetLimit();
			FlurryAgent.init(this, AnalyticsManager.currentBuild.flurryApiKey);
			initAppsFlyer();
			initPush();
			// warm up the WebView
			new WebView(this);
		} finally {
			// Clears the flag even when a step throws, so getAppUpgraded is true only for code
			// called inside the try block.
			clearAppUpgraded();
		}

		// Created after the try block, so if a step above throws, mComScore stays null and
		// getComScoreTracker returns null.
		mComScore = new LifecycleListener();
		mComScore.onAttach(this);
	}

	/**
	 * Attaches all five listeners before building the updater from the transport. update runs
	 * last, after listeners and licence info are in place.
	 */
	private void initPush() {
		final PushFactory factory = MailAppConfig.pushFactory;
		mPushTransport = factory.createTransport(this);
		mPushTransport.addListener(new PrefetcherPushListener(this));
		mPushTransport.addListener(new ProcessPushMessageInServiceListener(this));
		mPushTransport.addListener(new SendSettingsIfRegisteredListener(this));
		mPushTransport.addListener(new FlurryStateReporter());
		mPushTransport.addListener(new PushTokenChecker.RegistrationListener(this, mPushTransport));
        mPushUpdater = factory.createUpdater(this, mPushTransport);
        LicenceInfo licenceInfo = factory.createLicenceInfo(this);
        if (licenceInfo != null) {
            mLicences.add(licenceInfo);
        }
		updatePushTransport();
	}

	/**
	 * Needs initPush to have run; before that mPushUpdater is null.
	 */
	public void updatePushTransport() {
		mPushUpdater.update();
	}

	private PushMessagesTransport mPushTransport;
	private PushUpdater mPushUpdater;
    private LifecycleListener mComScore;

    public PushMessagesTransport getPushTransport() {
		return mPushTransport;
	}
    
    public LifecycleListener getComScoreTracker() {
    	return mComScore;
    }

    public List<LicenceInfo> getComponentLicences() {
        // Read-only view over the live list, which gets at most the one non-null licence from the
        // push factory.
        return Collections.unmodifiableList(mLicences);
    }

	private void initAppsFlyer() {
		AppsFlyerLib.c(getString(R.string.flyer_id));
		AppsFlyerLib.b(true);
		AppsFlyerLib.b(new DeviceInfoProvider().getDeviceInfo(this));
		AppsFlyerLib.a(this);
		AppsFlyerLib.a(DEBUG);
	}

	@Override
	public void onLowMemory() {
		// Clears only the in-memory image cache; if no loader exists yet, this call creates one
		// first.
		getImageLoader().getCache().clearMemory();
		super.onLowMemory();
	}

	private void setSnippetLimit() {
		BaseSettingsActivity.setSnippetLimit(this, getSnippetLimit());
	}

	/**
	 * Treats each character as the text size divided by 2.4 and counts how many fit twice along
	 * the longer screen side. E.g. a 24px size gives 10px; on 1080x1920, 2 × 1920 / 10 = 384.
	 */
	int getSnippetLimit() {
		Resources resources = getResources();
		float snippetCharHeight = resources.getDimension(R.dimen.snippet_text_size) / 2.4f;
		int maxScreenDimention = Math.max(resources.getDisplayMetrics().heightPixels, resources.getDisplayMetrics().widthPixels);
		return Math.round(2 * (maxScreenDimention / snippetCharHeight));
	}
    private void removeOldPreference() {
        /*
         * Delete the old preferences.
         */
        SharedPreferences.Editor editOld = PreferenceManager.getDefaultSharedPreferences(this)
                .edit();
        // Runs on every start; removing a key that is already gone changes nothing.
        editOld.remove("tutorial_edit_menu");
        editOld.commit();
    }

    public void checkForCrashes() {
        CrashManager.a(this, AnalyticsManager.currentBuild.hockeyAppId, getCrashManager());
    }

	/**
	 * Creates the listener on the first call and returns the same instance after that.
	 */
	public CrashManagerListener getCrashManager() {
		if (mCrashListener == null) {
			mCrashListener = new CrashListener(this);
		}
		return mCrashListener;
	}

    private static final class CrashListener extends CrashManagerListener {
        /**
         * Holds the context weakly, so the listener does not keep it reachable; once it is
         * collected, d reports "Leaked crashListener".
         */
        private final WeakReference<Context> contextRef;

        public CrashListener(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        public String d() {
            Context context = contextRef.get();
            // Reports the last active login, or "Unknown" when no profile change has been
            // recorded.
            return context != null
                    ? PreferenceManager.getDefaultSharedPreferences(context).getString(
                    MailApplication.PREF_KEY_CURRENT_ACCOUNT, "Unknown")
                    : "Leaked crashListener";
        }

        @Override
        public boolean h() {
            return true;
        }
    }
	CrashManagerListener mCrashListener;

	/**
	 * Fills the object from AdmanTrackerInitializer.createTracker with every account name of type
	 * "com.my.mail" and the host flag from useMyComHost.
	 */
	public e_2 createTrackerParams() {
        e_2 trackerParams = AdmanTrackerInitializer.createTracker();
        ru.pelraro.android.mytracker.d.g params = new ru.pelraro.android.mytracker.d.g();
        String[] accounts = getAccounts(this);
        params.a(accounts);
        trackerParams.a(params);
        trackerParams.b(useMyComHost());
		return trackerParams;
	}

    /**
     * True for the MY_COM and ITALIA_ONLINE account types, false for any other.
     */
    private boolean useMyComHost() {
        switch(MailAppConfig.accountType) {
            case MY_COM:
                return true;
            case ITALIA_ONLINE:
				return true;
            default:
                return false;
        }
	}

	public String getTrackerId() {
		return getResources().getString(R.string.adman_install_tracker_app_id);
	}

	public LifecycleHandler getLifecycleHandler() {
		return mLifecycleHandler;
	}

	private void initImageLoader() {
		ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this, "images");
		// Memory cache fraction 0.25 for the "images" cache; R.drawable.avatar is set as the
		// default image.
		cacheParams.setMemoryCacheFraction(0.25f);
		mImageLoader = new ImageLoader(getApplicationContext());
		mImageLoader.setCacheParams(cacheParams);
		mImageLoader.setDefaultImage(R.drawable.avatar);
	}

    /**
     * Called first from onCreate so the instance is built on the main thread. On SQLException the
     * trace is printed, null is returned, and the next call tries again.
     */
    public CommonDataManager getDataManager() {
        if (mDataManager == null) {
            try {
				// The login may be null when no profile change has ever been saved.
				mDataManager = new DefaultDataManagerImpl(this, getLastActiveProfileLogin());
			} catch (SQLException e) {
				e.printStackTrace();
			}
        }
        return mDataManager;
    }

    private String getLastActiveProfileLogin() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString(
                PREF_KEY_CURRENT_ACCOUNT, null);
    }

	public MailboxContext getMailboxContext() {
		return getDataManager().getMailboxContext();
	}
	
	public boolean isFolderLoginAlreadyRequested() {
		return mIsFolderLoginAlreadyRequested;
	}
	
	public void setFolderLoginRequested(boolean folderLoginRequested) {
		mIsFolderLoginAlreadyRequested = folderLoginRequested;
	}

	public ImageLoader getImageLoader() {
		if (mImageLoader == null) {
			initImageLoader();
		}
		return mImageLoader;
	}
	
	public boolean isActivityVisibleNow(){
		return mIsActivityVisibleNow;
	}
	public void setActivityVisibleNow(boolean isVisibleNow){
		mIsActivityVisibleNow = isVisibleNow;
	}

	public AdStorage getAdmanDataBaseHelper() {
		return mAdmanDataBaseHelper;
	}

    private String[] getAccounts(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        // Only accounts of this exact type are included; with none, the result is an empty array.
        Account[] accounts = accountManager.getAccountsByType("com.my.mail");
        String[] result = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            result[i] = accounts[i].name;
        }
        return result;
    }

    public boolean getAppUpgraded() {
		return mAppUpgraded;
	}

    private void checkAppUpgrade() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 0 when the key is missing, as on first run.
        long prevVersion = prefs.getLong(KEY_PREF_APP_VERSION, 0);
        long currentVersion = getAppVersionCode(this);
        // Stored 120 with installed 121 counts as an upgrade, and so does a stored 0. A downgrade,
        // such as stored 121 with installed 120, does not.
        if ((prevVersion == 0 || prevVersion < currentVersion)) {
            mAppUpgraded = true;
            // Runs before the new version is saved, so if a reset throws, the version is not
            // stored and the resets run again next start.
            onAppUpgrade();
            prefs.edit().putLong(KEY_PREF_APP_VERSION, currentVersion).commit();
        }
    }

    private void clearAppUpgraded() {
        mAppUpgraded = false;
    }

    private void onAppUpgrade() {
        RateDialog.resetRateCounter(this);
        ReadActivity.resetTutorialCount(this);
    }

    private long getAppVersionCode(Context app) {
        long currentVersion = 0;
        try {
            // Stays 0 when the package cannot be found, which then counts as an upgrade whenever
            // the stored value is also 0.
            currentVersion = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return currentVersion;
    }
}
