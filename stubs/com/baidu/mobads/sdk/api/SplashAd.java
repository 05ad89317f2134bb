// Stand-in for the Baidu mobads SDK, which is not rebuilt here. A load serves an ad only when the
// system property baidu.ecpm is set, and that value is its eCPM; baidu.delay (ms) delays the answer.
// The shown ad is a plain clickable placeholder that dismisses itself after 5 s, or when clicked.
package com.baidu.mobads.sdk.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class SplashAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final SplashAdListener listener;
    private int ecpm = -1;

    public interface SplashAdListener {
        void onAdLoaded();

        void onAdFailed(String reason);

        void onAdPresent();

        void onAdExposed();

        void onAdClick();

        void onAdDismissed();
    }

    /**
     * placeId is ignored in this stub; the real SDK requests ads for that placement.
     */
    public SplashAd(Context context, String placeId, SplashAdListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        String served = System.getProperty("baidu.ecpm");
        handler.postDelayed(() -> {
            if (served == null) {
                listener.onAdFailed("no ad");
                return;
            }
            ecpm = Integer.parseInt(served);
            listener.onAdLoaded();
        }, Long.getLong("baidu.delay", 0));
    }

    public int getECPM() {
        return ecpm;
    }

    public void show(ViewGroup container) {
        TextView view = new TextView(context);
        view.setText("Baidu ad, eCPM " + ecpm);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF6A1B9A);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> {
            // The ad's page opens, which ends the splash ad.
            handler.removeCallbacksAndMessages(null);
            listener.onAdClick();
            listener.onAdDismissed();
        });
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listener.onAdPresent();
        listener.onAdExposed();
        handler.postDelayed(listener::onAdDismissed, 5000);
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
