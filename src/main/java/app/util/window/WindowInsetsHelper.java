package app.util.window;

import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Tells how far a window's content must stay below the top edge: the display cutout's (notch's)
 * safe top inset, or 0 on screens without one.
 */
public class WindowInsetsHelper {

    /**
     * One shared helper; it holds no state, so the same instance serves every window.
     */
    private static final WindowInsetsHelper instance = new WindowInsetsHelper();

    public static WindowInsetsHelper getInstance() {
        return instance;
    }

    public boolean hasTopInset(Window window) {
        return getTopInset(window) > 0;
    }

    /** The top inset in px; the window must be attached for it to be known. */
    public int getTopInset(Window window) {
        // Display cutouts exist only from API 28 (P). Older releases always report 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            // getRootWindowInsets() is null until the decor view is attached, so an unattached
            // window reports 0.
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null) {
                return cutout.getSafeInsetTop();
            }
        }
        return 0;
    }
}
