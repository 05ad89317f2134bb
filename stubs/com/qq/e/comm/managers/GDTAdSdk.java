// Stand-in for the Tencent GDT ads SDK, which is not rebuilt here: its set-up and start.
package com.qq.e.comm.managers;

import android.content.Context;

public final class GDTAdSdk {
    private static Context context;

    public interface OnStartListener {
        void onStartSuccess();

        void onStartFailed(Exception error);
    }

    /**
     * appId is ignored in this stub, unlike the real SDK.
     */
    public static void initWithoutStart(Context appContext, String appId) {
        context = appContext;
    }

    public static void start(OnStartListener listener) {
        if (context == null) {
            listener.onStartFailed(new IllegalStateException("initWithoutStart has not run"));
        } else {
            listener.onStartSuccess();
        }
    }
}
