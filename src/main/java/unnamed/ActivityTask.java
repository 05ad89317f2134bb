/*
 * A Runnable that carries out one of ten numbered SplashAdActivity actions, so a single class can
 * serve every task the activity posts or delays. The activity field must be set before run,
 * because every case uses it. A step outside 0 to 9 does nothing.
 */
package unnamed;

import org.chromium.chrome.browser.SplashAdActivity;

/** Runs on {@link #activity} the step that its number selects. */
public class ActivityTask implements Runnable {
    public SplashAdActivity activity;
    private final int step;

    public ActivityTask(int step) {
        this.step = step;
    }

    @Override
    public void run() {
        switch (step) {
            case 0:
                activity.initBaiduAd();
                break;
            case 1:
                // Both eCPMs are known: the higher bidder is shown, GDT on a tie.
                boolean shown = activity.gdtEcpm >= activity.baiduEcpm ? activity.showGdtAd() : activity.showBaiduAd();
                // When the chosen show call returns false, the code falls back to scheduleLaunch
                // and does not try the other provider.
                if (!shown) activity.scheduleLaunch();
                break;
            case 2:
                activity.loadBaiduAd();
                break;
            case 3:
                SplashAdActivity.applyFullscreen(activity);
                break;
            case 4: // timeoutTask: no ad reached the screen in time
                activity.scheduleLaunch();
                break;
            case 5: // checkTask
                activity.checkAndLaunch();
                break;
            case 6: // jumpTask: focus did not settle in time
                // jumpPending is cleared before checkAndLaunch runs, so that check sees the wait
                // as already over.
                activity.jumpPending = false;
                activity.checkAndLaunch();
                break;
            case 7: // clickTimeoutTask
            // The click timeout and the resume after a click lead to the same action.
            case 8: // resumeTask
                activity.resumeAfterClick();
                break;
            case 9: // launchTask: checkAndLaunch has set launched, which launchBrowser checks first
                activity.launched = false;
                activity.launchBrowser();
                break;
        }
    }
}
