/*
 * Shared helpers for the tests, plus a manual runner. start builds a launcher intent in a chosen
 * process, resumes the activity and grants focus. LaunchedFrom fakes the platform's record of the
 * launching uid. writePrefs seeds localstore. The launch test reads its scenario from system
 * properties and steps the looper 10 ms at a time. It records the first ad view and the first
 * started activity with their times.
 */
package org.chromium.chrome.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.TreeMap;

/**
 * The start: does the host's part for SplashAdActivity (the launcher and the window manager) and
 * lets the main thread's clock run for about 10 s, then prints what happened. Run it with
 * mvn -q test -Dtest=SplashLauncher [-Dprocess=NAME] [-Dlocale=QUALIFIER] [-Dprefs=key=value,...]
 * [-Daction=ACTION] [-Drestart=true] [-Dclick=true] [-Dgdt.ecpm=N] [-Dbaidu.ecpm=N] [-Dgdt.delay=MS] ...
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SplashLauncher.LaunchedFrom.class)
public class SplashLauncher {
    static final String PACKAGE = "org.chromium.chrome";

    /** The host's record of the uid that launched an activity; -1 (unknown) unless set. */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class LaunchedFrom {
        /**
         * Static so a test can set it before starting; SplashAdActivityTest's reset returns it to
         * -1.
         */
        static int uid = -1;

        /**
         * Every token gets the same uid, whichever activity asks.
         */
        @Implementation
        protected int getLaunchedFromUid(IBinder token) {
            return uid;
        }
    }

    /** Writes "key=value,..." into the "localstore" preferences: integers as ints, the rest as strings. */
    static void writePrefs(String spec) {
        SharedPreferences.Editor editor = RuntimeEnvironment.getApplication().getSharedPreferences("localstore", 0).edit();
        for (String pair : spec.split(",")) {
            // Empty items are skipped, so the default "" prefs property and trailing commas write
            // nothing.
            if (pair.isEmpty()) continue;
            // The split is at the first '=' only, so a value may contain '='; every item must
            // contain one.
            String[] kv = pair.split("=", 2);
            try {
                // "showprivacydialog=1" is stored as the int 1, while "showprivacydialog=true"
                // stays the string "true".
                editor.putInt(kv[0], Integer.parseInt(kv[1]));
            } catch (NumberFormatException notInt) {
                editor.putString(kv[0], kv[1]);
            }
        }
        // commit writes synchronously, so the file is complete before the activity reads it.
        editor.commit();
    }

    /** Starts the splash in the given process as the launcher does, resumed and with window focus. */
    static ActivityController<SplashAdActivity> start(String process, String action, boolean restart) {
        // Set before the activity is built, because the process name decides the splash's path.
        ShadowApplication.setProcessName(process);
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(PACKAGE, SplashAdActivity.class.getName());
        if (restart) intent.putExtra("from_cdp_restart", true);
        // setup takes the activity through create, start, resume and visible; window focus is
        // granted separately, as the window manager would.
        return Robolectric.buildActivity(SplashAdActivity.class, intent).setup().windowFocusChanged(true);
    }

    /** The user leaves for the ad's page for a second and comes back. */
    static void leaveAndReturn(ActivityController<SplashAdActivity> controller) {
        // The order follows a real departure: pause, focus loss, stop, one second away, then
        // restart, resume and focus.
        controller.pause().windowFocusChanged(false).stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.restart().resume().windowFocusChanged(true);
    }

    /** The ad view that is on screen, or null. */
    static View adView(SplashAdActivity activity) {
        // Only the first child counts; adContainer is null until the splash layout exists.
        return activity.adContainer != null && activity.adContainer.getChildCount() > 0 ? activity.adContainer.getChildAt(0) : null;
    }

    @Test
    public void launch() {
        writePrefs(System.getProperty("prefs", ""));
        RuntimeEnvironment.setQualifiers(System.getProperty("locale", "en-rUS"));
        // restart=true is the app's own restart, so the launch comes from the app's uid.
        LaunchedFrom.uid = Boolean.getBoolean("restart") ? Process.myUid() : -1;
        long t0 = SystemClock.uptimeMillis();
        ActivityController<SplashAdActivity> controller = start(System.getProperty("process", PACKAGE + ":ad"),
                System.getProperty("action", Intent.ACTION_MAIN), Boolean.getBoolean("restart"));
        SplashAdActivity activity = controller.get();
        String ad = null;
        Intent started = null;
        long startedAt = 0;
        // Polls every 10 ms of looper time up to 10 s, so the reported times are accurate to 10
        // ms.
        while (SystemClock.uptimeMillis() - t0 <= 10_000) {
            View view = adView(activity);
            // Only the first ad is recorded, and any click follows at once, before the stub's 5 s
            // dismiss.
            if (ad == null && view != null) {
                ad = ((TextView) view).getText() + " (on screen at +" + (SystemClock.uptimeMillis() - t0) + " ms)";
                if (Boolean.getBoolean("click")) {
                    view.performClick();
                    leaveAndReturn(controller);
                }
            }
            // Only the first start is read; later ones stay unread in the queue.
            if (started == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                startedAt = SystemClock.uptimeMillis() - t0;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        System.out.println("ad: " + (ad == null ? "none" : ad));
        System.out.println(started == null ? "started: nothing" : "started: " + started.getComponent().getClassName()
                + " flags=0x" + Integer.toHexString(started.getFlags()) + " extras=" + started.getExtras()
                + " at +" + startedAt + " ms");
        System.out.println("splash finished: " + activity.isFinishing());
        System.out.println("process killed: " + ShadowProcess.wasKilled(Process.myPid()));
        // The TreeMap sorts the preferences by key, so the output order is stable.
        System.out.println("localstore: " + new TreeMap<>(activity.getSharedPreferences("localstore", 0).getAll()));
    }
}
