package app.init;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.util.ScreenUtils;

import java.util.ArrayList;

/**
 * The settings the screens read from the app's preferences (written through ScreenUtils.putPref), and the three
 * shared lists that the editor empties when it opens.
 */
public class AppPrefs {

    public static final ArrayList<Object> primaryList = new ArrayList<>();
    public static final ArrayList<Object> secondaryList = new ArrayList<>();
    public static final ArrayList<Object> tertiaryList = new ArrayList<>();

    /** The camera's countdown in seconds, -1 when none was chosen. */
    public static int getCameraDelay() {
        return prefs().getInt("KEY_CAMERA_DELAY", -1);
    }

    public static void setCameraDelay(int seconds) {
        ScreenUtils.putPref("KEY_CAMERA_DELAY", seconds);
    }

    /** True once a video has been saved (the preview sets it after its first-save hint). */
    public static boolean isNotFirstSave() {
        return prefs().getBoolean("KEY_NOT_FIRST_SAVE", false);
    }

    /** Nothing in this build sets it (there is no purchase), so the watermark stays on. */
    public static boolean isWatermarkOff() {
        return prefs().getBoolean("KEY_WATERMARK_OFF", false);
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(App.instance.application);
    }
}
