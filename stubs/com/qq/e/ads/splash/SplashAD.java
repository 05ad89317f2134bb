// Stand-in for the Tencent GDT ads SDK, which is not rebuilt here. A load serves an ad only when the
// system property gdt.ecpm is set, and that value is its eCPM; gdt.delay (ms) delays the answer.
// The shown ad is a plain clickable placeholder that dismisses itself after 5 s, or when clicked.
package com.qq.e.ads.splash;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.ads.LiteAbstractAD;
import com.qq.e.comm.util.AdError;

public class SplashAD extends LiteAbstractAD {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final SplashADListener listener;

    /**
     * posId and fetchDelay are ignored in this stub; the real SDK uses both.
     */
    public SplashAD(Context context, String posId, SplashADListener listener, int fetchDelay) {
        this.context = context;
        this.listener = listener;
    }

    public void fetchAdOnly() {
        String served = System.getProperty("gdt.ecpm");
        handler.postDelayed(() -> {
            if (served == null) {
                listener.onNoAD(new AdError(5004, "no ad"));
                return;
            }
            ecpm = Integer.parseInt(served);
            listener.onADLoaded(SystemClock.elapsedRealtime() + 30 * 60 * 1000);
        }, Long.getLong("gdt.delay", 0));
    }

    /**
     * This stub never calls onADTick, which the real SDK calls during the countdown.
     */
    public void showAd(ViewGroup container) {
        Runnable dismiss = listener::onADDismissed;
        TextView view = new TextView(context);
        view.setText("GDT ad, eCPM " + ecpm);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xFF2E7D32);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> {
            // The ad's page opens, which ends the splash ad.
            handler.removeCallbacks(dismiss);
            listener.onADClicked();
            listener.onADDismissed();
        });
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listener.onADPresent();
        listener.onADExposure();
        handler.postDelayed(dismiss, 5000);
    }
}
