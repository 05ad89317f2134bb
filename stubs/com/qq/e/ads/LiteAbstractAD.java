// Stand-in for the Tencent GDT ads SDK, which is not rebuilt here: the eCPM of a loaded ad.
package com.qq.e.ads;

public abstract class LiteAbstractAD {
    protected int ecpm = -1;

    public int getECPM() {
        return ecpm;
    }
}
