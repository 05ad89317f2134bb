// Stand-in for the Tencent GDT ads SDK, which is not rebuilt here: why no ad was served.
package com.qq.e.comm.util;

/**
 * Unlike the SDK's AdError, this stub has no getErrorCode or getErrorMsg, so callers cannot read
 * either field.
 */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
