/*
 * Feeds Baidu splash events into SplashAdActivity. Load results become baiduEcpm before tryShowAd
 * weighs the bids. Display, click and dismissal events go to the activity's shared handlers,
 * tagged "Baidu". The activity field must be set first.
 */
package unnamed;

import com.baidu.mobads.sdk.api.SplashAd;

import org.chromium.chrome.browser.SplashAdActivity;

/** The Baidu splash ad's listener, mirroring the GDT callbacks of SplashAdActivity. */
public class BaiduAdListener implements SplashAd.SplashAdListener {
    public SplashAdActivity activity;

    @Override
    public void onAdLoaded() {
        int ecpm = 0;
        // A throw from getECPM leaves the bid at 0, and so does a negative value: -5 becomes
        // max(-5, 0) = 0.
        try {
            ecpm = activity.baiduSplashAd.getECPM();
        } catch (Throwable ignored) {
        }
        activity.baiduEcpm = Math.max(ecpm, 0);
        activity.tryShowAd();
    }

    @Override
    public void onAdFailed(String reason) {
        activity.baiduEcpm = 0;
        activity.tryShowAd();
    }

    @Override
    public void onAdPresent() {
        activity.mainHandler.removeCallbacks(activity.clickTimeoutTask);
        activity.markAdExposed();
    }

    @Override
    public void onAdExposed() {
        onAdPresent();
    }

    @Override
    public void onAdClick() {
        activity.onAdClickedFrom("Baidu");
    }

    @Override
    public void onAdDismissed() {
        activity.onAdFinished("Baidu");
    }
}
