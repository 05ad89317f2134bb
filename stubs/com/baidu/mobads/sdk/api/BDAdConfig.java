// Stand-in for the Baidu mobads SDK, which is not rebuilt here: its set-up. init() fails without a Context.
package com.baidu.mobads.sdk.api;

import android.content.Context;

public final class BDAdConfig {
    private final Context context;
    private final BDAdInitListener listener;

    public interface BDAdInitListener {
        void success();

        void fail();
    }

    private BDAdConfig(Context context, BDAdInitListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void init() {
        if (listener == null) return;
        if (context == null) {
            listener.fail();
        } else {
            listener.success();
        }
    }

    public static final class Builder {
        private BDAdInitListener listener;

        /**
         * setAppName, setAppsid and setDebug ignore their values in this stub, while the real
         * Builder configures the SDK with them.
         */
        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setAppsid(String appsid) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setBDAdInitListener(BDAdInitListener initListener) {
            listener = initListener;
            return this;
        }

        public BDAdConfig build(Context context) {
            return new BDAdConfig(context, listener);
        }
    }
}
