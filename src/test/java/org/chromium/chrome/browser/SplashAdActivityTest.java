/*
 * Robolectric tests of SplashAdActivity's launch flow, driven through SplashLauncher's helpers.
 * Each test sets the process name, the preferences, the locale and the stub SDKs' system
 * properties, then starts the activity. It then advances the main looper's clock with run and
 * checks the next started activity, the on-screen ad text, the localstore preferences and whether
 * the process was killed. reset must run before each case: the ready flags are static on
 * SplashAdActivity and the stub settings are JVM-wide system properties, so both would otherwise
 * carry over. The stubs post their answers to the main looper, so nothing arrives until the clock
 * moves.
 */
package org.chromium.chrome.browser;

import static org.chromium.chrome.browser.SplashLauncher.PACKAGE;
import static org.chromium.chrome.browser.SplashLauncher.adView;
import static org.chromium.chrome.browser.SplashLauncher.start;
import static org.chromium.chrome.browser.SplashLauncher.writePrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.chromium.chrome.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import unnamed.AppContext;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashLauncher.LaunchedFrom.class)
public class SplashAdActivityTest {
    /**
     * The splash runs only in this process; the first test shows that any other process name sends
     * it straight to the browser.
     */
    private static final String AD = PACKAGE + ":ad";
    private static final String MAIN = "com.google.android.apps.chrome.Main";
    private static final String FIRST_RUN = "org.chromium.chrome.browser.firstrun.FirstRunActivity";

    /**
     * Clears every piece of state that outlives one Robolectric test. The loops in the bid and
     * click tests also call it between cases.
     */
    @Before
    public void reset() {
        SplashAdActivity.gdtInitialized.set(false);
        SplashAdActivity.baiduReady.set(false);
        SplashAdActivity.baiduInitStarted.set(false);
        for (String key : new String[] {"gdt.ecpm", "gdt.delay", "baidu.ecpm", "baidu.delay"}) System.clearProperty(key);
        ShadowProcess.clearKilledProcesses();
        // -1 matches LaunchedFrom's default, so a test sees an unknown launcher unless it sets
        // one.
        SplashLauncher.LaunchedFrom.uid = -1;
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due, including the
     * stubs' delayed ad answers and the activity's timers.
     */
    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Each call removes the intent it returns, so a later check in the same test sees only starts
     * made since then.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String startedClass() {
        Intent intent = started();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * A fresh launcher start in the ad process with ACTION_MAIN and no restart extra; each call
     * builds a new activity.
     */
    private static SplashAdActivity splash() {
        return start(AD, Intent.ACTION_MAIN, false).get();
    }

    /**
     * The same "localstore" file that writePrefs fills and the activity updates.
     */
    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("localstore", 0);
    }

    /**
     * The placeholder ad's text, which the stubs set to the provider and its eCPM, or null when
     * the container holds no ad view.
     */
    private static String ad(SplashAdActivity activity) {
        return adView(activity) == null ? null : ((TextView) adView(activity)).getText().toString();
    }

    /**
     * Two routes skip the splash: the plain package process, and ACTION_VIEW in the ad process.
     * Both start Main at once and never build rootLayout.
     */
    @Test
    public void handsStraightToTheBrowserOutsideTheAdProcessOrWithoutMain() {
        SplashAdActivity outside = start(PACKAGE, Intent.ACTION_MAIN, false).get();
        Intent intent = started();
        assertEquals(MAIN, intent.getComponent().getClassName());
        // Exactly these three flags: the browser opens in a new task, without animation, and its
        // task is cleared first.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(intent.getBooleanExtra("from_splash_ad", false));
        assertNull(outside.rootLayout);
        assertTrue(outside.isFinishing());

        SplashAdActivity view = start(AD, Intent.ACTION_VIEW, false).get();
        assertEquals(MAIN, startedClass());
        assertNull(view.rootLayout);
    }

    /**
     * With no showprivacydialog preference, the splash hands off to first run in either locale and
     * sets fre_in_progress to 1. Once the value is "true", stored as a string because writePrefs
     * keeps non-integers as strings, the splash stays and fre_in_progress is 0.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void sendsUsersWithoutPrivacyToFirstRun() {
        splash();
        assertEquals(FIRST_RUN, startedClass());
        assertEquals(1, store().getInt("fre_in_progress", 0));

        RuntimeEnvironment.setQualifiers("en-rUS");
        splash();
        assertEquals(FIRST_RUN, startedClass());

        writePrefs("showprivacydialog=true");
        SplashAdActivity accepted = splash();
        assertNull(started());
        assertNotNull(accepted.rootLayout);
        assertEquals(0, store().getInt("fre_in_progress", 1));
    }

    /**
     * With the restart extra, only a launch whose recorded caller uid is this app's own counts.
     * That launch sets showprivacydialog to 1 and clears fre_in_progress and
     * skip_ad_on_next_launch.
     */
    @Test
    @Config(qualifiers = "zh-rCN")
    public void restartAfterPrivacyFlowAcceptsItAndGoesOn() {
        writePrefs("showprivacydialog=0,fre_in_progress=1,skip_ad_on_next_launch=1");
        // Another app's launch with the extra records nothing and leads to first run.
        SplashLauncher.LaunchedFrom.uid = Process.myUid() + 1;
        start(AD, Intent.ACTION_MAIN, true);
        assertEquals(FIRST_RUN, startedClass());
        // Still 0, so the other app's launch was not taken as acceptance.
        assertEquals(0, store().getInt("showprivacydialog", 0));

        SplashLauncher.LaunchedFrom.uid = Process.myUid();
        SplashAdActivity activity = start(AD, Intent.ACTION_MAIN, true).get();
        assertNull(started());
        assertNotNull(activity.rootLayout);
        assertEquals(1, store().getInt("showprivacydialog", 0));
        assertEquals(0, store().getInt("fre_in_progress", 1));
        assertEquals(0, store().getInt("skip_ad_on_next_launch", 1));
    }

    /**
     * Checks the layout order (the ad container, then the logo strip 100 dp tall) and the window
     * settings made by applyFullscreen and WindowUtils.
     */
    @Test
    public void showsTheSplashScreenFullscreen() {
        writePrefs("showprivacydialog=1");
        SplashAdActivity activity = splash();
        // Lets the tasks posted during start run before the layout and window are inspected.
        run(10);
        assertEquals(Color.WHITE, ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
        assertEquals(activity.adContainer, activity.rootLayout.getChildAt(0));
        assertEquals(activity.logoContainer, activity.rootLayout.getChildAt(1));
        float density = activity.getResources().getDisplayMetrics().density;
        // Layout heights are pixels: at density 2.0, 100 dp is round(200.0) = 200.
        assertEquals(Math.round(100 * density), activity.logoContainer.getLayoutParams().height);
        ImageView logo = (ImageView) activity.logoContainer.getChildAt(0);
        // With no zh-rCN qualifier, the English logo is chosen.
        assertEquals(R.drawable.splash_logo_en, shadowOf(logo.getDrawable()).getCreatedFromResId());

        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, attributes.layoutInDisplayCutoutMode);
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        WindowInsetsController controller = activity.getWindow().getDecorView().getWindowInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                controller.getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);

        RuntimeEnvironment.setQualifiers("zh-rCN");
        logo = (ImageView) splash().logoContainer.getChildAt(0);
        assertEquals(R.drawable.splash_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    /**
     * With neither txads nor bdads set, the splash waits only for its focus settle delay. It then
     * starts Main, finishes and writes both flags as 0. Its process is killed within the next 100
     * ms: not at 350 ms, but by 450 ms.
     */
    @Test
    public void withNoProviderGoesToTheBrowserAfterTheSettleDelay() {
        writePrefs("showprivacydialog=1,fre_in_progress=1,skip_ad_on_next_launch=1");
        SplashAdActivity activity = splash();
        // The host moves the clock a little while it gives focus, so the 300 ms settle ends in (250, 300].
        run(250);
        assertNull(started());
        run(100);
        Intent intent = started();
        assertEquals(MAIN, intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("from_splash_ad", false));
        assertTrue(activity.isFinishing());
        // Each default is 1, so the sum is 0 only if both keys were written as 0.
        assertEquals(0, store().getInt("fre_in_progress", 1) + store().getInt("skip_ad_on_next_launch", 1));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        run(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    /**
     * The higher bid wins and a tie goes to GDT. A missing or negative bid counts as none, so the
     * other bid stands alone. A lone bid of 40 shows nothing, and Main starts after the settle
     * delay.
     */
    @Test
    public void showsTheHigherBidOfFiftyOrMore() {
        writePrefs("showprivacydialog=1,txads=1,bdads=1");
        String[][] cases = {
            {"80", "60", "GDT ad, eCPM 80"}, {"60", "80", "Baidu ad, eCPM 80"}, {"70", "70", "GDT ad, eCPM 70"},
            {null, "60", "Baidu ad, eCPM 60"}, {"-5", "60", "Baidu ad, eCPM 60"}, {"40", null, null},
        };
        for (String[] c : cases) {
            reset();
            if (c[0] != null) System.setProperty("gdt.ecpm", c[0]);
            if (c[1] != null) System.setProperty("baidu.ecpm", c[1]);
            SplashAdActivity activity = splash();
            run(10);
            // The message names the pair, for example "40/null", so a failing case can be told
            // apart.
            assertEquals(c[0] + "/" + c[1], c[2], ad(activity));
            run(300);
            // A shown stub ad stays up for 5 s, so nothing starts by 310 ms. With no ad, Main has
            // started by then.
            assertEquals(c[2] == null ? MAIN : null, startedClass());
        }
        // A Baidu SDK that fails to start does not block GDT.
        reset();
        System.setProperty("gdt.ecpm", "55");
        // With AppContext.context null the Baidu start fails, since the stub's init needs a
        // Context, and baiduInitStarted ends false while GDT still shows its bid of 55.
        AppContext.context = null;
        SplashAdActivity activity = splash();
        run(10);
        assertEquals("GDT ad, eCPM 55", ad(activity));
        assertFalse(SplashAdActivity.baiduInitStarted.get());
    }

    /**
     * The stub ad dismisses itself 5 s after it shows, so at 4.9 s it is still up and by 5.4 s
     * Main has started.
     */
    @Test
    public void goesToTheBrowserWhenTheAdIsDismissed() {
        writePrefs("showprivacydialog=1,txads=1");
        System.setProperty("gdt.ecpm", "80");
        SplashAdActivity activity = splash();
        run(4900);
        assertNotNull(ad(activity));
        assertNull(started());
        run(500);
        assertEquals(MAIN, startedClass());
    }

    /**
     * A click dismisses the stub ad and the user leaves for a second. On return, the GDT path
     * reaches Main within 310 ms. The Baidu path starts nothing by 400 ms and has started Main by
     * 900 ms.
     */
    @Test
    public void goesToTheBrowserAfterAClickedAdWhenTheUserComesBack() {
        writePrefs("showprivacydialog=1,txads=1,bdads=1");
        System.setProperty("gdt.ecpm", "80");
        ActivityController<SplashAdActivity> gdt = start(AD, Intent.ACTION_MAIN, false);
        run(10);
        adView(gdt.get()).performClick();
        SplashLauncher.leaveAndReturn(gdt);
        run(310);
        assertEquals(MAIN, startedClass());

        reset();
        System.setProperty("baidu.ecpm", "80");
        ActivityController<SplashAdActivity> baidu = start(AD, Intent.ACTION_MAIN, false);
        run(10);
        adView(baidu.get()).performClick();
        SplashLauncher.leaveAndReturn(baidu);
        run(400);
        assertNull(started());
        run(500);
        assertEquals(MAIN, startedClass());
    }

    /**
     * Baidu's answer is delayed to 6 s, past the 5 s timeout. Main starts between 4.99 s and 5.39
     * s, and the late ad is never shown.
     */
    @Test
    public void goesToTheBrowserWhenNoAdArrivesInFiveSeconds() {
        writePrefs("showprivacydialog=1,bdads=1");
        System.setProperty("baidu.ecpm", "80");
        System.setProperty("baidu.delay", "6000");
        SplashAdActivity activity = splash();
        run(4990);
        assertNull(started());
        run(400);
        assertEquals(MAIN, startedClass());
        run(1000);
        assertNull(ad(activity));
    }

    /**
     * Setup without window focus starts nothing for 3 s, and focus then starts Main at once. A
     * paused splash likewise waits until it is resumed.
     */
    @Test
    public void leavesOnlyWhenResumedFocusedAndSettled() {
        writePrefs("showprivacydialog=1");
        // Built directly rather than with start, which would grant window focus.
        ActivityController<SplashAdActivity> controller = Robolectric.buildActivity(SplashAdActivity.class, new Intent(Intent.ACTION_MAIN));
        ShadowApplication.setProcessName(AD);
        controller.setup();
        run(3000);
        assertNull(started());
        // jumpTask has given up waiting for focus to settle, so focus leads straight on.
        controller.windowFocusChanged(true);
        run(1);
        assertEquals(MAIN, startedClass());

        ActivityController<SplashAdActivity> paused = start(AD, Intent.ACTION_MAIN, false);
        paused.pause();
        run(1000);
        assertNull(started());
        paused.resume();
        run(1);
        assertEquals(MAIN, startedClass());
    }

    /**
     * getIntPref maps a boolean true, the string "1" and "true" in any letter case to 1, and
     * "false" to 0. An unparsable string or a missing key gives the default.
     */
    @Test
    public void readsIntPreferencesStoredAsBooleansOrStrings() {
        store().edit().putBoolean("b", true).putString("one", "1").putString("yes", "TRUE").putString("no", "false")
                .putString("word", "x").commit();
        assertEquals(1, SplashAdActivity.getIntPref(store(), "b", 0));
        assertEquals(1, SplashAdActivity.getIntPref(store(), "one", 0));
        assertEquals(1, SplashAdActivity.getIntPref(store(), "yes", 0));
        assertEquals(0, SplashAdActivity.getIntPref(store(), "no", 1));
        // "x" is neither a number nor a boolean word, so the default -1 comes back.
        assertEquals(-1, SplashAdActivity.getIntPref(store(), "word", -1));
        assertEquals(-1, SplashAdActivity.getIntPref(store(), "missing", -1));
    }

    /**
     * initBaiduAd and loadBaiduAd called from another thread have no effect on that thread: the
     * flag stays false and the ad stays null. They take effect once the main looper runs, and then
     * the stub's bid of 60 arrives.
     */
    @Test
    public void handsBaiduWorkFromOtherThreadsToTheMainThread() throws InterruptedException {
        writePrefs("showprivacydialog=1");
        System.setProperty("baidu.ecpm", "60");
        ShadowApplication.setProcessName(AD);
        SplashAdActivity activity = Robolectric.buildActivity(SplashAdActivity.class, new Intent(Intent.ACTION_MAIN)).create().get();
        // -1 marks that no answer has come yet, so a later 60 proves that a load completed.
        activity.baiduEcpm = -1;
        Thread init = new Thread(activity::initBaiduAd);
        init.start();
        init.join();
        assertFalse(SplashAdActivity.baiduInitStarted.get());
        run(10);
        assertEquals(60, activity.baiduEcpm);

        activity.baiduEcpm = -1;
        activity.baiduSplashAd = null;
        Thread load = new Thread(activity::loadBaiduAd);
        load.start();
        load.join();
        assertNull(activity.baiduSplashAd);
        run(10);
        assertEquals(60, activity.baiduEcpm);
    }
}
