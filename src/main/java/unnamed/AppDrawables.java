/*
 * Exposes the two splash logo resource ids; the tests expect splash_logo under zh-rCN and
 * splash_logo_en under en-rUS.
 */
package unnamed;

import org.chromium.chrome.R;

/** The splash logos: the Simplified Chinese one and the one for every other locale. */
public final class AppDrawables {
    public static final int splash_logo = R.drawable.splash_logo;
    public static final int splash_logo_en = R.drawable.splash_logo_en;
}
