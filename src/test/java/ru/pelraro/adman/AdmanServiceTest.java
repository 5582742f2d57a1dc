/*
 * Tests the adman service against a local promo server. The server answers with a fixed section
 * tree and records the statistic URLs it receives. setUp points the adman host preferences at that
 * server before creating the service, and each test then drives the service through actions:
 * loading sections, banner show or click, main icon click. Results are checked in AdStorage and in
 * the server's recorded calls.
 */
package ru.pelraro.adman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.my.mail.R;

import ru.pelraro.AppRun;
import ru.pelraro.adman.entities.Banner;
import ru.pelraro.adman.entities.Section;
import ru.pelraro.adman.entities.Statistic;
import ru.pelraro.adman.storage.AdStorage;
import ru.pelraro.ui.AllAppsPromoActivity;
import server.PromoServer;

@RunWith(RobolectricTestRunner.class)
public class AdmanServiceTest {

    /**
     * Two top-level sections: Apps, with banners 1 and 2 and a Games subsection holding banner 3,
     * and Empty, with no banners, which the load is expected to drop.
     */
    private static final String SECTIONS = "{\"sections\": ["
            + "{\"title\": \"Apps\", \"banners\": [" + banner("1") + "," + banner("2") + "],"
            + " \"sections\": [{\"title\": \"Games\", \"banners\": [" + banner("3") + "]}]},"
            + "{\"title\": \"Empty\", \"banners\": []}]}";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private PromoServer mServer;
    private AdmanService mService;

    private static String banner(String id) {
        return "{\"id\": \"" + id + "\", \"title\": \"App " + id + "\", \"app_package\": \"com.example.app" + id + "\","
                + " \"is_new\": true, \"badge\": true, \"click_url\": \"{base}/click?to=market%3A%2F%2Fapp" + id + "\","
                + " \"show_stat_url\": \"{base}/stat/show/" + id + "\", \"click_stat_url\": \"{base}/stat/click/" + id + "\"}";
    }

    @Before
    public void setUp() throws Exception {
        // The real port is read back with getPort, both for the preferences and for the expected
        // URLs.
        mServer = new PromoServer(0, SECTIONS);
        mServer.start();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("ru.pelraro.preference_scheme_adman", "http")
                .putString("ru.pelraro.preference_host_adman", "127.0.0.1:" + mServer.getPort())
                .commit();
        // Created after the preferences are committed, so the service sees the local host.
        mService = Robolectric.buildService(AdmanService.class).create().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Calls onHandleIntent directly, so the action completes synchronously on the test thread.
     */
    private void handle(String action) {
        mService.onHandleIntent(new Intent("ru.pelraro.adman." + action));
    }

    /**
     * The sections the app asks for at its start are stored; the apps screen opened with one lists its banners, and
     * a tap on a banner sends its click statistic.
     */
    @Test
    public void theAppsScreenListsAStoredSectionAndATapSendsTheClickStatistic() throws Exception {
        // Runs the services the app started on launch; idleUntil then waits until their section
        // load has stored something.
        AppRun.runStartedServices();
        assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new AdStorage(mContext).getSections().isEmpty();
            }
        }));
        Section section = new AdStorage(mContext).getSections().get(0);
        Activity apps = AppRun.open(new Intent(mContext, AllAppsPromoActivity.class).putExtra("adman_section", section));
        assertTrue(AppRun.dump(apps), AppRun.dump(apps).contains("- App 1\n- App 2\n"));

        ListView list = (ListView) apps.findViewById(R.id.listView);
        // Position 1 is App 2, so the click statistic expected below is /stat/click/2.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        AppRun.runStartedServices();
        assertTrue(AppRun.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mServer.getStatisticCalls().contains("/stat/click/2");
            }
        }));
    }

    @Test
    public void sectionsFromThePromoServerAreStoredWithoutEmptyOnes() {
        handle("LOAD_SECTIONS_FROM_SERVER");

        List<Section> sections = new AdStorage(mContext).getSections();
        assertEquals(1, sections.size());
        assertEquals("Apps", sections.get(0).getTitle());
        List<Banner> banners = sections.get(0).getBanners();
        assertEquals(2, banners.size());
        assertEquals("App 2", banners.get(1).getTitle());
        assertEquals("com.example.app2", banners.get(1).getAppPackage());
        assertEquals("http://127.0.0.1:" + mServer.getPort() + "/stat/show/2", banners.get(1).getShowStatUrl());
        assertTrue(banners.get(1).isNew());
        assertEquals("Games", sections.get(0).getSubsections().get(0).getTitle());
        assertEquals("3", sections.get(0).getSubsections().get(0).getBanners().get(0).getId());
    }

    /**
     * Banner 1 is clicked, and the main icon click is expected to hide the badges. After a second
     * load from the server, banner 1 is still not new, banner 2 is still new but without its
     * badge, so both marks outlive the refresh.
     */
    @Test
    public void clickedAndSeenMarksOutliveTheNextLoad() {
        handle("LOAD_SECTIONS_FROM_SERVER");
        Banner clicked = new AdStorage(mContext).getSections().get(0).getBanners().get(0);
        mService.onHandleIntent(new Intent("ru.pelraro.adman.BANNER_ON_CLICK").putExtra("banner", clicked));
        handle("MAIN_ICON_ON_CLICK");
        // Clearing the stored load time lets the second LOAD_SECTIONS_FROM_SERVER fetch the
        // sections again.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().remove("adman_sections_loaded_at").commit();
        handle("LOAD_SECTIONS_FROM_SERVER");

        List<Banner> banners = new AdStorage(mContext).getSections().get(0).getBanners();
        assertFalse(banners.get(0).isNew());
        assertTrue(banners.get(1).isNew());
        assertFalse(banners.get(1).isBadgeVisible());
    }

    /**
     * Trace: the stored /missing statistic fails on the load (attempt 1) and again on the banner
     * show (attempt 2), while the show statistic succeeds. The next load makes attempt 3, and the
     * load after that leaves no statistics stored.
     */
    @Test
    public void statisticsAreSentAndAFailingOneIsDroppedAfterThreeAttempts() {
        AdStorage storage = new AdStorage(mContext);
        storage.saveStatistic(new Statistic("http://127.0.0.1:" + mServer.getPort() + "/missing"));
        handle("LOAD_SECTIONS_FROM_SERVER");
        Banner shown = storage.getSections().get(0).getBanners().get(0);
        mService.onHandleIntent(new Intent("ru.pelraro.adman.BANNER_ON_SHOW").putExtra("banner", shown));

        // The server's list holds only /stat/show/1; the failing /missing request is not among the
        // recorded calls.
        assertEquals(1, mServer.getStatisticCalls().size());
        assertEquals("/stat/show/1", mServer.getStatisticCalls().get(0));
        assertEquals(1, storage.getStatistics().size());
        assertEquals(2, storage.getStatistics().get(0).getAttempts());
        handle("LOAD_SECTIONS_FROM_SERVER");
        assertEquals(3, storage.getStatistics().get(0).getAttempts());
        handle("LOAD_SECTIONS_FROM_SERVER");
        assertTrue(storage.getStatistics().isEmpty());
    }
}
