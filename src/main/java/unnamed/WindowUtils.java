/*
 * Applies the API 30 window-inset settings the splash uses. Each method stands alone and takes
 * either the window or its insets controller.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/** The R-and-later counterpart of the system UI flags in SplashAdActivity.applyFullscreen. */
public final class WindowUtils {
    /** Content draws behind the system bars (LAYOUT_FULLSCREEN, LAYOUT_STABLE). */
    public static void configureWindow(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    /** Hidden bars show for a moment when the user swipes (IMMERSIVE_STICKY). */
    public static void configureBehavior(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    /** A light navigation bar (LIGHT_NAVIGATION_BAR). */
    public static void configureAppearance(WindowInsetsController controller) {
        int light = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // Passing the flag as both value and mask changes only that bit and leaves the other
        // appearance flags as they were.
        controller.setSystemBarsAppearance(light, light);
    }
}
