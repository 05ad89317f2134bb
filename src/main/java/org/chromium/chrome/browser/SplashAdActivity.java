/*
 * Runs a launch splash in the app's ":ad" process and leaves it for the first-run flow, a Baidu or
 * GDT splash ad, or the browser's main activity. onCreate reads flags from the "localstore"
 * preferences, builds a white ad area above a logo strip, and loads the providers that the
 * "bdads"/"txads" flags enable. Each provider reports an eCPM, and tryShowAd posts one display
 * task once both are known. After an ad ends, or when no provider is enabled, scheduleLaunch and
 * checkAndLaunch wait for a resumed, focused activity before setting launched and posting
 * launchTask.
 */
package org.chromium.chrome.browser;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.baidu.mobads.sdk.api.SplashAd;
import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppContext;
import unnamed.AppDrawables;
import unnamed.WindowUtils;
import unnamed.ActivityTask;
import unnamed.RestartTask;
import unnamed.AdListener;
import unnamed.BaiduAdListener;
import unnamed.ProcessUtils;

/**
 * GDT load, exposure, click and dismiss callbacks reach this object because loadGdtAd passes the
 * activity itself as the SplashADListener.
 */
public class SplashAdActivity extends Activity implements SplashADListener {
    private static final String LOCAL_STORE = "localstore";
    /**
     * Set to 1 by launchFirstRun before the first-run activity starts and reset to 0 by
     * clearFreFlags, so a value of 1 on a later launch means the first run never reached a normal
     * exit.
     */
    private static final String FRE_IN_PROGRESS = "fre_in_progress";

    /**
     * Only ever written as 0 in this class; onCreate reads it, and a 1 found together with
     * accepted privacy clears both first-run flags.
     */
    private static final String SKIP_AD_ON_NEXT_LAUNCH = "skip_ad_on_next_launch";
    /**
     * Every timer is posted on this handler, which lets releaseAds and the launch paths cancel
     * them with removeCallbacks.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SplashAD gdtSplashAd;
    public SplashAd baiduSplashAd;

    public FrameLayout adContainer;
    public FrameLayout logoContainer;
    public LinearLayout rootLayout;

    /**
     * Set once by launchBrowser, launchFirstRun or checkAndLaunch; many methods return early once
     * it is true, so the splash leaves at most one way.
     */
    public boolean launched = false;

    /**
     * checkAndLaunch needs both resumed and windowFocused to be true before it will launch.
     */
    public volatile boolean resumed = false;
    public volatile boolean windowFocused = false;
    /**
     * Set by scheduleLaunch; while it is true, onResume and a regained window focus call
     * checkAndLaunch again.
     */
    public volatile boolean launchPending = false;
    /**
     * Blocks checkAndLaunch until a focus gain clears it, or until scheduleLaunch clears it
     * because the activity is already resumed and focused.
     */
    public volatile boolean jumpPending = false;
    /**
     * Uptime in milliseconds before which checkAndLaunch will not launch; it is only ever raised
     * through Math.max, e.g. focus at uptime 10,000 sets it to at least 10,300.
     */
    public volatile long minJumpTime = 0;

    // Provider eCPM: -1 = undecided, >= 0 = result known (0 when no ad is available)
    public volatile int gdtEcpm = -1;
    public volatile int baiduEcpm = -1;
    // -1 until onCreate has set up the providers
    public volatile int initDone = -1;

    /**
     * compareAndSet in tryShowAd lets only the first caller post the display task, even when both
     * providers report at almost the same moment.
     */
    public final AtomicBoolean showGuard = new AtomicBoolean(false);

    /**
     * Set by onAdClickedFrom, not by showing the ad; onAdFinished uses it to tell a dismiss after
     * a click from a plain dismiss.
     */
    public volatile boolean adShowing = false;
    public volatile long adShowStartTime = 0;
    /**
     * Set in onPause while adShowing is true, meaning the activity was paused after the click.
     */
    public volatile boolean pausedDuringAd = false;
    public volatile boolean clickInProgress = false;

    /**
     * True from a dismiss after a click until a GDT focus return or resumeAfterClick ends the
     * wait; checkAndLaunch keeps rescheduling while it is set.
     */
    public volatile boolean awaitingFocusReturn = false;
    /**
     * Only the value "GDT" is tested, in onWindowFocusChanged; clicks from any other source end
     * only through resumeAfterClick or onAdFinished.
     */
    public volatile String clickSource = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash only runs in the ":ad" process; anywhere else go straight to the browser.
        if (!isAdProcess()) {
            launchBrowser();
            return;
        }

        // Only a MAIN intent that is the root of its task gets the splash; any other intent falls
        // through to launchBrowser at the end.
        String action = getIntent().getAction();
        if (Intent.ACTION_MAIN.equals(action) && isTaskRoot()) {
            // Only this app's own restart (its uid, known from Android 14) may record consent.
            // commit writes synchronously, so the reads below already see privacy accepted and
            // both first-run flags cleared.
            if (getIntent().getBooleanExtra("from_cdp_restart", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getLaunchedFromUid() == Process.myUid()) {
                try {
                    getSharedPreferences(LOCAL_STORE, MODE_PRIVATE).edit().putInt("showprivacydialog", 1).putInt(FRE_IN_PROGRESS, 0).putInt(SKIP_AD_ON_NEXT_LAUNCH, 0).commit();
                } catch (Throwable ignored) {
                }
            }
            // getIntPref also accepts flags stored as booleans or strings, so a type mismatch does
            // not throw here.
            boolean freInProgress = getIntPref(getLocalStore(this), FRE_IN_PROGRESS, 0) == 1;
            boolean skipAdAfterFreCommitFailed = getIntPref(getLocalStore(this), SKIP_AD_ON_NEXT_LAUNCH, 0) == 1;
            boolean privacyDialogAccepted = getIntPref(getLocalStore(this), "showprivacydialog", 0) == 1;

            // Locale.SIMPLIFIED_CHINESE prints as "zh_CN", so the prefix test matches "zh_CN" and
            // longer variants of it but not "zh_TW" or "en_US".
            Locale zhLocale = Locale.SIMPLIFIED_CHINESE;
            // Simplified Chinese users who have not accepted the privacy dialog go to the first run flow.
            if (!privacyDialogAccepted) {
                Locale currentLocale = getResources().getConfiguration().locale;
                if (currentLocale != null) {
                    String localeStr = currentLocale.toString();
                    String zhStr = zhLocale.toString();
                    if (localeStr.startsWith(zhStr)) {
                        boolean freshPrivacy = getIntPref(getLocalStore(this), "showprivacydialog", 0) == 1;
                        if (!freshPrivacy) {
                            launchFirstRun();
                            return;
                        }
                    }
                }
            }
            // With privacy accepted, a leftover first-run flag is treated as a finished first run:
            // both flags are cleared and the splash continues.
            if (privacyDialogAccepted && (freInProgress || skipAdAfterFreCommitFailed)) {
                clearFreFlags(this);
                freInProgress = false;
            }
            // Only a non-Chinese or null locale reaches this line with privacy not accepted,
            // because the Chinese case returned above; an unfinished first run is resumed.
            if (!privacyDialogAccepted && freInProgress) {
                launchFirstRun();
                return;
            }

            // ---- Enter splash UI ----
            rootLayout = new LinearLayout(this);
            rootLayout.setOrientation(LinearLayout.VERTICAL);
            rootLayout.setBackgroundColor(Color.WHITE);
            rootLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            adContainer = new FrameLayout(this);
            // A height of 0 with weight 1 gives the ad area all of the height that the fixed logo
            // strip leaves over.
            LinearLayout.LayoutParams adContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            adContainer.setLayoutParams(adContainerParams);
            adContainer.setBackgroundColor(Color.WHITE);
            // ---- Bottom logo container, 100dp high ----
            logoContainer = new FrameLayout(this);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // The strip is 100dp, converted to pixels and rounded; for example, a density of 2.75
            // gives 275 px.
            int logoHeightPx = Math.round(100 * metrics.density);
            LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, logoHeightPx);
            logoContainer.setLayoutParams(logoParams);
            logoContainer.setBackgroundColor(Color.WHITE);
            ImageView logoImage = new ImageView(this);
            Locale deviceLocale = getResources().getConfiguration().locale;
            // The same "zh_CN" prefix test chooses between the Chinese logo and the English logo.
            if (deviceLocale != null && deviceLocale.toString().startsWith(zhLocale.toString())) {
                logoImage.setImageResource(AppDrawables.splash_logo);
            } else {
                logoImage.setImageResource(AppDrawables.splash_logo_en);
            }
            FrameLayout.LayoutParams logoImageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            logoImage.setLayoutParams(logoImageParams);
            logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoImage.setAdjustViewBounds(true);
            logoContainer.addView(logoImage);
            rootLayout.addView(adContainer);
            rootLayout.addView(logoContainer);
            setContentView(rootLayout);
            ActivityTask fullscreenTask = new ActivityTask(3);
            fullscreenTask.activity = this;
            // Posting the task on rootLayout delays it until the view is attached;
            // onWindowFocusChanged posts the same kind of task again on each focus gain.
            rootLayout.post(fullscreenTask);

            // ---- Ad SDK init: only the providers enabled by the "bdads"/"txads" flags are loaded ----
            int bdads = 0;
            try {
                // Any value other than the int 1, including a stored value of another type that
                // makes getInt throw, leaves the provider disabled.
                bdads = getLocalStore(this).getInt("bdads", 0) == 1 ? 1 : 0;
            } catch (Throwable ignored) {
            }
            int txads = 0;
            try {
                txads = getLocalStore(this).getInt("txads", 0) == 1 ? 1 : 0;
            } catch (Throwable ignored) {
            }
            // A disabled provider counts as decided with eCPM 0, so tryShowAd never waits for it;
            // setting initDone to 0 clears the last gate in tryShowAd.
            if (bdads == 0) baiduEcpm = 0;
            if (txads == 0) gdtEcpm = 0;
            initDone = 0;

            if (bdads != 0 || txads != 0) {
                if (bdads != 0) initBaiduAd();
                if (txads != 0) {
                    try {
                        GDTAdSdk.initWithoutStart(getApplicationContext(), "YOUR_GDT_APP_ID");
                        // gdtInitialized is static, so a flag already set in this process loads at
                        // once; otherwise GDTAdSdk.start is given an AdListener bound to this
                        // activity.
                        if (gdtInitialized.get()) {
                            loadGdtAd();
                        } else {
                            AdListener startListener = new AdListener();
                            startListener.activity = this;
                            GDTAdSdk.start(startListener);
                        }
                    } catch (Throwable error) {
                        // GDT init failed, set ecpm=0 so the other provider can still be chosen
                        gdtEcpm = 0;
                        tryShowAd();
                    }
                }
                // This call returns at once unless both eCPMs are already known, for example when
                // every enabled provider failed synchronously above.
                tryShowAd();
            } else {
                // With no provider enabled, the ad step is skipped and the launch wait starts
                // right away; no timeout task is posted.
                scheduleLaunch();
                return;
            }
            // The 5000 ms timeoutTask is cancelled by markAdExposed, onAdClickedFrom, releaseAds
            // and checkAndLaunch's launch branch.
            mainHandler.removeCallbacks(timeoutTask);
            mainHandler.postDelayed(timeoutTask, 5000);
            return;
        }
        launchBrowser();
    }

    /**
     * These flags are static, so they outlive the activity and hold across later splash launches
     * in the same process.
     */
    public static final AtomicBoolean gdtInitialized = new AtomicBoolean(false);
    public static final AtomicBoolean baiduReady = new AtomicBoolean(false);
    public static final AtomicBoolean baiduInitStarted = new AtomicBoolean(false);

    public static SharedPreferences getLocalStore(SplashAdActivity ctx) {
        return ctx.getSharedPreferences(LOCAL_STORE, MODE_PRIVATE);
    }

    /** Draws the splash edge to edge and hides the system bars. */
    public static void applyFullscreen(SplashAdActivity activity) {
        Window window = activity.getWindow();
        View decorView = window.getDecorView();
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.WHITE);
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Short-edges mode lets the window draw into a display cutout on the short edges of the
        // screen.
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(attributes);
        // From Android 11 the insets controller hides only the status bars, and the method returns
        // so the older flags below are never set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowUtils.configureWindow(window);
            WindowInsetsController controller = decorView.getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars());
                WindowUtils.configureBehavior(controller);
                WindowUtils.configureAppearance(controller);
            }
            return;
        }
        // Before Android 11 the deprecated fullscreen window flag and system UI visibility flags
        // give the immersive layout.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Application.getProcessName exists only from API 28, so older devices throw, the Throwable is
     * caught, and the name is read from /proc/<pid>/cmdline instead.
     */
    public static String currentProcessName() {
        try {
            return Application.getProcessName();
        } catch (Throwable ignored) {
        }
        int pid = Process.myPid();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String line;
            try {
                line = reader.readLine();
            } catch (Throwable readError) {
                // Closing the reader before rethrowing lets the outer catch return null without
                // leaving the file open.
                safeClose(reader);
                throw readError;
            }
            reader.close();
            // cmdline holds NUL-terminated arguments and no newline, so readLine returns the whole
            // content and trim strips the trailing NUL characters.
            return line == null ? null : line.trim();
        } catch (Throwable ignored) {
            // A null name never equals the ":ad" name in isAdProcess, so a read failure sends the
            // user straight to the browser.
            return null;
        }
    }

    /** Reads an int preference that may also have been stored as a boolean or a string.
     *  Falls back from int to boolean to string ("1"/"true" and "0"/"false"). */
    public static int getIntPref(SharedPreferences prefs, String key, int defaultVal) {
        try {
            return prefs.getInt(key, defaultVal);
        } catch (ClassCastException e) {
            // For example, a default of 0 becomes false, and a stored boolean true returns 1.
            boolean defB = defaultVal != 0;
            try {
                return prefs.getBoolean(key, defB) ? 1 : 0;
            } catch (Throwable ignored) {
            }
            try {
                String s = prefs.getString(key, null);
                if (s != null) {
                    // The strings "1" and "TRUE" give 1, while an unrecognized string such as
                    // "yes" falls through to defaultVal.
                    if ("1".equals(s) || "true".equalsIgnoreCase(s)) return 1;
                    if ("0".equals(s) || "false".equalsIgnoreCase(s)) return 0;
                }
            } catch (Throwable ignored) {
            }
            return defaultVal;
        } catch (Throwable ignored) {
            return defaultVal;
        }
    }

    public final void startIntent(Intent intent, String logTag) {
        try {
            // A failed start is swallowed, and the splash still finishes below.
            startActivity(intent);
        } catch (Throwable throwable) {
        }
        try {
            // finishAndRemoveTask also drops the splash task; finishAffinity and then finish run
            // only if it throws.
            finishAndRemoveTask();
        } catch (Throwable throwable) {
            try {
                finishAffinity();
            } catch (Throwable ignored) {
            }
            try {
                finish();
            } catch (Throwable ignored) {
            }
        }
        // RestartTask is posted 120 ms later, only in the process that isAdProcess accepts.
        if (isAdProcess()) {
            RestartTask restartTask = new RestartTask();
            mainHandler.postDelayed(restartTask, 120);
        }
    }

    public final void launchBrowser() {
        // The guard makes the browser start at most once; first-run flags are cleared and ads
        // released before it leaves.
        if (!launched) {
            launched = true;
            clearFreFlags(this);
            releaseAds();
            try {
                Intent intent = new Intent();
                intent.setClassName(getPackageName(), "com.google.android.apps.chrome.Main");
                // NEW_TASK with CLEAR_TASK replaces any existing task of the target, and the extra
                // marks that the launch came from this splash.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("from_splash_ad", true);
                startIntent(intent, "launch_browser_direct");
            } catch (Throwable e) {
            }
        }
    }

    private static void safeClose(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (Throwable ignored) {
        }
    }

    public final boolean isAdProcess() {
        String adProcessName = ProcessUtils.join(getPackageName(), ":ad");
        String currentProcess = currentProcessName();
        // TextUtils.equals returns false when currentProcessName returned null.
        return TextUtils.equals(adProcessName, currentProcess);
    }

    public static void clearFreFlags(SplashAdActivity ctx) {
        // commit writes synchronously, so the cleared flags are stored before this method returns.
        getLocalStore(ctx).edit().putInt(FRE_IN_PROGRESS, 0).putInt(SKIP_AD_ON_NEXT_LAUNCH, 0).commit();
    }

    public final void launchFirstRun() {
        if (launched) return;
        launched = true;
        mainHandler.removeCallbacks(timeoutTask);
        releaseAds();
        // FRE_IN_PROGRESS is stored before the first-run activity starts, so if the process dies
        // mid-flow, the next onCreate resumes the first run when privacy is still not accepted, or
        // clears the flag when it is.
        getLocalStore(this).edit().putInt(FRE_IN_PROGRESS, 1).commit();
        getLocalStore(this).edit().putInt(SKIP_AD_ON_NEXT_LAUNCH, 0).commit();
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName(getPackageName(), "org.chromium.chrome.browser.firstrun.FirstRunActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startIntent(intent, "goto_first_run");
        } catch (Throwable e) {
            clearFreFlags(this);
            launchBrowser();
        }
    }

    public final void releaseAds() {
        // Cancel every pending task and reset the ad state (minJumpTime is kept).
        mainHandler.removeCallbacks(timeoutTask);
        mainHandler.removeCallbacks(checkTask);
        mainHandler.removeCallbacks(jumpTask);
        mainHandler.removeCallbacks(clickTimeoutTask);
        mainHandler.removeCallbacks(resumeTask);
        mainHandler.removeCallbacks(launchTask);
        launchPending = false;
        jumpPending = false;
        awaitingFocusReturn = false;
        clickInProgress = false;
        adShowing = false;
        adShowStartTime = 0;
        pausedDuringAd = false;
        clickSource = "";
        try {
            // The Baidu ad is destroyed before the reference is dropped; the GDT reference is only
            // set to null.
            if (baiduSplashAd != null) baiduSplashAd.destroy();
        } catch (Throwable ignored) {
        }
        baiduSplashAd = null;
        try {
            if (adContainer != null) adContainer.removeAllViews();
        } catch (Throwable ignored) {
        }
        try {
            if (logoContainer != null) logoContainer.removeAllViews();
        } catch (Throwable ignored) {
        }
        try {
            if (rootLayout != null) rootLayout.removeAllViews();
        } catch (Throwable ignored) {
        }
        gdtSplashAd = null;
    }

    /**
     * These final instances are created once in the constructor, so each removeCallbacks call
     * matches the object that was posted earlier.
     */
    public final ActivityTask timeoutTask;
    public final ActivityTask checkTask;
    public final ActivityTask jumpTask;
    public final ActivityTask clickTimeoutTask;
    public final ActivityTask resumeTask;
    public final ActivityTask launchTask;

    // The int given to an ActivityTask selects what it runs on this activity.
    public SplashAdActivity() {
        timeoutTask = new ActivityTask(4);
        timeoutTask.activity = this;
        checkTask = new ActivityTask(5);
        checkTask.activity = this;
        jumpTask = new ActivityTask(6);
        jumpTask.activity = this;
        clickTimeoutTask = new ActivityTask(7);
        clickTimeoutTask.activity = this;
        resumeTask = new ActivityTask(8);
        resumeTask.activity = this;
        launchTask = new ActivityTask(9);
        launchTask.activity = this;
    }

    // ---- After both providers return, decide on the main thread ----
    public final void tryShowAd() {
        if (launched) return;
        if (gdtEcpm < 0 || baiduEcpm < 0) return; // still loading
        // Provider callbacks that arrive before onCreate sets initDone to 0 cannot post the
        // display task.
        if (initDone < 0) return;
        if (!showGuard.compareAndSet(false, true)) return;
        ActivityTask showTask = new ActivityTask(1);
        showTask.activity = this;
        mainHandler.post(showTask);
    }

    public final void initBaiduAd() {
        try {
            // When called off the main thread it reposts itself as ActivityTask(0) on mainHandler
            // and returns.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                ActivityTask initTask = new ActivityTask(0);
                initTask.activity = this;
                mainHandler.post(initTask);
                return;
            }
            if (baiduReady.get()) {
                loadBaiduAd();
                return;
            }
            // Only the first caller initializes the Baidu SDK
            if (!baiduInitStarted.compareAndSet(false, true)) return;
            Context ctx = AppContext.context;
            AdListener initListener = new AdListener();
            initListener.activity = this;
            new BDAdConfig.Builder().setAppName("示例应用").setAppsid("YOUR_BAIDU_APP_SID").setDebug(true).setBDAdInitListener(initListener).build(ctx).init();
        } catch (Throwable error) {
            // Resetting the start flag lets a later call try the SDK init again, and an eCPM of 0
            // unblocks the decision in tryShowAd.
            baiduInitStarted.set(false);
            baiduEcpm = 0;
            tryShowAd();
        }
    }

    public final void loadGdtAd() {
        if (launched) return;
        try {
            gdtSplashAd = new SplashAD(this, "YOUR_GDT_SPLASH_POS_ID", this, 4000);
            // The ad is only fetched here; the result comes back through onADLoaded or onNoAD, and
            // showGdtAd displays it later.
            gdtSplashAd.fetchAdOnly();
        } catch (Throwable error) {
            gdtEcpm = 0;
            tryShowAd();
        }
    }

    public final void loadBaiduAd() {
        if (launched) return;
        try {
            // When called off the main thread it reposts itself as ActivityTask(2) and returns.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                ActivityTask loadTask = new ActivityTask(2);
                loadTask.activity = this;
                mainHandler.post(loadTask);
                return;
            }
            BaiduAdListener adListener = new BaiduAdListener();
            adListener.activity = this;
            baiduSplashAd = new SplashAd(this, "YOUR_BAIDU_SPLASH_PLACEMENT_ID", adListener);
            baiduSplashAd.load();
        } catch (Throwable error) {
            baiduEcpm = 0;
            tryShowAd();
        }
    }

    public final boolean showGdtAd() {
        // Returning true after a launch tells the caller there is nothing left to show.
        if (launched) return true;
        // Ads below an eCPM of 50 are not shown; 49, or the 0 recorded after a failure, returns
        // false.
        if (gdtEcpm < 50 || gdtSplashAd == null) return false;
        try {
            // Marking the ad as exposed first cancels the 5 s timeout even if showAd then throws
            // and the method returns false.
            markAdExposed();
            gdtSplashAd.showAd(adContainer);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    public final boolean showBaiduAd() {
        if (launched) return true;
        // Uses the same launch guard and eCPM threshold of 50 as showGdtAd.
        if (baiduEcpm < 50 || baiduSplashAd == null) return false;
        try {
            markAdExposed();
            baiduSplashAd.show(adContainer);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    public volatile boolean adExposed = false;
    public final void markAdExposed() {
        adExposed = true;
        // Exposure cancels the 5000 ms timeout posted in onCreate.
        mainHandler.removeCallbacks(timeoutTask);
    }

    // ---- GDT SplashADListener ----
    @Override
    public final void onADLoaded(long expireTimestamp) {
        int ecpm = 0;
        try {
            LiteAbstractAD ad = gdtSplashAd;
            ecpm = ad != null ? ad.getECPM() : 0;
        } catch (Throwable ignored) {
        }
        // A negative eCPM, or a failure reading it, is stored as 0, which still counts as decided
        // but falls below the display threshold.
        gdtEcpm = ecpm >= 0 ? ecpm : 0;
        tryShowAd();
    }

    @Override
    public final void onADExposure() {
        mainHandler.removeCallbacks(clickTimeoutTask);
        markAdExposed();
    }

    @Override
    public final void onADPresent() {
        mainHandler.removeCallbacks(clickTimeoutTask);
        markAdExposed();
    }

    @Override
    public final void onADClicked() {
        onAdClickedFrom("GDT");
    }

    @Override
    public final void onADTick(long millisUntilFinished) {
    }

    @Override
    public final void onADDismissed() {
        onAdFinished("GDT");
    }

    @Override
    public final void onNoAD(AdError error) {
        // A missing ad counts as eCPM 0, so the decision can go ahead with the other provider.
        gdtEcpm = 0;
        tryShowAd();
    }

    // ---- Shared click / dismiss handling ----
    public final void onAdClickedFrom(String source) {
        // Marks the user as inside the ad's target and cancels both timeouts, so the splash does
        // not leave while the user is away.
        adShowing = true;
        adShowStartTime = SystemClock.uptimeMillis();
        pausedDuringAd = false;
        clickInProgress = true;
        awaitingFocusReturn = false;
        clickSource = source;
        mainHandler.removeCallbacks(clickTimeoutTask);
        mainHandler.removeCallbacks(timeoutTask);
    }

    public final void onAdFinished(String source) {
        if (adShowing && pausedDuringAd) {
            // The activity was paused after the click: continue straight away
            clickInProgress = false;
            try {
                if (adContainer != null) adContainer.removeAllViews();
            } catch (Throwable ignored) {
            }
            adShowing = false;
            adShowStartTime = 0;
            pausedDuringAd = false;
            awaitingFocusReturn = false;
            mainHandler.removeCallbacks(resumeTask);
            scheduleLaunch();
            return;
        }
        if (adShowing) {
            // Dismissed after a click: wait for the window focus to come back, at most 1.5s
            try {
                if (adContainer != null) adContainer.removeAllViews();
            } catch (Throwable ignored) {
            }
            clickInProgress = false;
            if (!launched) {
                launchPending = false;
                jumpPending = false;
                awaitingFocusReturn = true;
                mainHandler.removeCallbacks(clickTimeoutTask);
                mainHandler.removeCallbacks(resumeTask);
                long current = SystemClock.uptimeMillis();
                // For example, a dismiss at uptime 20,000 sets minJumpTime to at least 20,300 and
                // posts resumeTask for 21,500.
                minJumpTime = Math.max(minJumpTime, current + 300);
                mainHandler.postDelayed(resumeTask, 1500);
            }
            return;
        }
        // A dismiss with no click before it resets the ad state and starts the launch wait at
        // once.
        try {
            if (adContainer != null) adContainer.removeAllViews();
        } catch (Throwable ignored) {
        }
        adShowing = false;
        adShowStartTime = 0;
        pausedDuringAd = false;
        clickInProgress = false;
        awaitingFocusReturn = false;
        mainHandler.removeCallbacks(resumeTask);
        scheduleLaunch();
    }

    /** Ends the click state; if still waiting for the user to come back, moves on to the browser. */
    public final void resumeAfterClick() {
        if (!launched) {
            clickInProgress = false;
            // When no focus return is pending, the method only clears clickInProgress.
            if (awaitingFocusReturn) {
                awaitingFocusReturn = false;
                adShowing = false;
                adShowStartTime = 0;
                pausedDuringAd = false;
                mainHandler.removeCallbacks(resumeTask);
                scheduleLaunch();
                return;
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (adShowing) {
            // Recording the pause lets onAdFinished continue straight away once the user has left
            // for the ad's target.
            pausedDuringAd = true;
        }
        resumed = false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        // A launch that was deferred because the activity was paused is retried as soon as it
        // resumes.
        if (launchPending) checkAndLaunch();
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-apply fullscreen whenever the window gains focus
        if (hasFocus && rootLayout != null) {
            ActivityTask fullscreenTask = new ActivityTask(3);
            fullscreenTask.activity = this;
            rootLayout.post(fullscreenTask);
        }
        windowFocused = hasFocus;

        // Regaining focus ends the jumpPending wait but adds a 300 ms settle delay and cancels the
        // pending jumpTask.
        if (hasFocus && jumpPending) {
            jumpPending = false;
            long now = SystemClock.uptimeMillis();
            minJumpTime = Math.max(minJumpTime, now + 300);
            mainHandler.removeCallbacks(jumpTask);
        }

        // User came back after clicking a GDT ad
        if (hasFocus && awaitingFocusReturn && "GDT".equals(clickSource)) {
            clickInProgress = false;
            awaitingFocusReturn = false;
            adShowing = false;
            adShowStartTime = 0;
            pausedDuringAd = false;
            mainHandler.removeCallbacks(resumeTask);
            long now = SystemClock.uptimeMillis();
            minJumpTime = Math.max(minJumpTime, now + 300);
            scheduleLaunch();
            return;
        }

        // Otherwise a deferred launch is retried whenever the window regains focus.
        if (hasFocus && launchPending) {
            checkAndLaunch();
        }
    }

    // ---- Leaving the splash: wait until the activity is resumed and focused ----
    public final void scheduleLaunch() {
        // Cancels the click timeout and raises both pending flags; when the activity is already
        // resumed and focused, jumpPending is cleared at once and a 300 ms settle delay is added.
        if (launched) return;
        mainHandler.removeCallbacks(clickTimeoutTask);
        launchPending = true;
        jumpPending = true;
        if (resumed && windowFocused) {
            jumpPending = false;
            long now = SystemClock.uptimeMillis();
            minJumpTime = Math.max(minJumpTime, now + 300);
        }
        mainHandler.removeCallbacks(jumpTask);
        // jumpTask is re-posted for 2000 ms on each call, replacing any earlier one.
        mainHandler.postDelayed(jumpTask, 2000);
        checkAndLaunch();
    }

    /**
     * Only one checkTask is ever pending, and the delay has a floor of 200 ms; for example, 50
     * becomes 200 and 700 stays 700.
     */
    public final void scheduleCheck(long delay) {
        if (launched) return;
        mainHandler.removeCallbacks(checkTask);
        long ms = Math.max(200, delay);
        mainHandler.postDelayed(checkTask, ms);
    }

    public final void checkAndLaunch() {
        // The gates run in order: click handling, resumed and focused, jumpPending, then
        // minJumpTime; each failed gate polls again through scheduleCheck.
        if (launched || !launchPending) return;
        // Still handling an ad click: check again later
        if (awaitingFocusReturn || clickInProgress) {
            scheduleCheck(200);
            return;
        }
        if (!resumed || !windowFocused) {
            scheduleCheck(200);
            return;
        }
        if (jumpPending) {
            scheduleCheck(200);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now < minJumpTime) {
            // For example, at uptime 10,100 with minJumpTime 10,300 the next check runs 200 ms
            // later.
            scheduleCheck(minJumpTime - now);
            return;
        }
        if (launched) return;
        if (awaitingFocusReturn || clickInProgress) {
            launchPending = true;
            scheduleCheck(200);
            return;
        }
        if (resumed && windowFocused) {
            // launched is set here, before the launch itself runs, so no other path can start a
            // second launch.
            launched = true;
            clearFreFlags(this);
            mainHandler.removeCallbacks(timeoutTask);
            mainHandler.removeCallbacks(checkTask);
            mainHandler.removeCallbacks(jumpTask);
            mainHandler.removeCallbacks(clickTimeoutTask);
            mainHandler.removeCallbacks(resumeTask);
            // Posting with a 0 delay runs the launch in a later main-thread message, after the
            // current callback has returned.
            mainHandler.postDelayed(launchTask, 0);
            return;
        }
        launchPending = true;
        scheduleCheck(200);
    }

    @Override
    public final void onDestroy() {
        // releaseAds runs before the containers are set to null, so it can still clear their views
        // and cancel every task.
        releaseAds();
        adContainer = null;
        logoContainer = null;
        rootLayout = null;
        super.onDestroy();
    }

}
