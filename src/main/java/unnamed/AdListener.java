/*
 * Passes the two SDKs' start-up results on to SplashAdActivity. A successful start sets that SDK's
 * static ready flag and begins loading an ad. A failure records an eCPM of 0 and lets tryShowAd
 * decide with whatever bids it has. The activity field must be set before either SDK reports.
 */
package unnamed;

import com.baidu.mobads.sdk.api.BDAdConfig;
import com.qq.e.comm.managers.GDTAdSdk;

import org.chromium.chrome.browser.SplashAdActivity;

/** Listens for the GDT SDK's start and the Baidu SDK's init. */
public class AdListener implements GDTAdSdk.OnStartListener, BDAdConfig.BDAdInitListener {
    public SplashAdActivity activity;

    @Override
    public void onStartSuccess() {
        SplashAdActivity.gdtInitialized.set(true);
        activity.loadGdtAd();
    }

    @Override
    public void onStartFailed(Exception error) {
        activity.gdtEcpm = 0;
        activity.tryShowAd();
    }

    @Override
    public void success() {
        SplashAdActivity.baiduReady.set(true);
        activity.loadBaiduAd();
    }

    @Override
    public void fail() {
        SplashAdActivity.baiduInitStarted.set(false);
        activity.baiduEcpm = 0;
        activity.tryShowAd();
    }
}
