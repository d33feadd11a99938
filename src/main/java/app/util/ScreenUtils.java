package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Locale;

import app.init.App;
import app.render.util.Rect4f;

/**
 * The app's own static helpers: screen sizes and rectangles, window flags, preferences, files.
 */
public class ScreenUtils {

    /** dp to px with the system density, so it works before any Context exists. */
    public static int dpToPx(float dp) {
        // Adding 0.5 rounds to the nearest pixel for positive values. Example: 20dp at density
        // 2.625 is 52.5, which becomes 53.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    /** Screen width in px. */
    public static int getScreenWidth() {
        return App.instance.application.getResources().getDisplayMetrics().widthPixels;
    }

    /** Screen height in px. */
    public static int getScreenHeight() {
        return App.instance.application.getResources().getDisplayMetrics().heightPixels;
    }

    /** The largest rectangle of the given aspect (width / height) centred inside width x height. */
    public static Rect4f fitSize(float width, float height, float aspect) {
        float w = width;
        // Tries the full width first and fits by height if that overflows. Example: a 1920x1080
        // box with aspect 1 gives h = 1920 > 1080, so the result is 1080x1080 at x 420, y 0.
        float h = width / aspect;
        if (h > height) {
            h = height;
            w = height * aspect;
        }
        return new Rect4f((width - w) / 2, (height - h) / 2, w, h);
    }

    /** The largest rectangle of the given aspect centred inside the given one, in the same space. */
    public static Rect4f toRect(Rect4f rect, float aspect) {
        Rect4f fit = fitSize(rect.width, rect.height, aspect);
        // fitSize returns offsets relative to the box, so adding the box origin puts the result in
        // the box's own space.
        fit.x += rect.x;
        fit.y += rect.y;
        return fit;
    }

    /** Full screen: no status bar, content laid out behind the navigation. */
    public static void setFullScreen(Activity activity) {
        fullScreen(activity.getWindow());
    }

    /** The same window flags on a dialog. */
    public static void setFullScreen(Dialog dialog) {
        // A dialog's window can be null, and then this does nothing.
        if (dialog != null && dialog.getWindow() != null) {
            fullScreen(dialog.getWindow());
        }
    }

    private static void fullScreen(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This replaces every system UI flag set earlier on the decor view instead of adding to
        // them.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /** Seconds as "mm:ss". */
    public static String formatTime(int seconds) {
        // Example: 125 gives "02:05". Minutes are not capped, so 6000 gives "100:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** Loads an image file into the view off the main thread. */
    public static void loadImage(Context context, ImageView view, File file) {
        Glide.with(context).load(file).into(view);
    }

    /** Puts a value into the app's preferences. */
    public static void putPref(String key, Object value) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(App.instance.application).edit();
        // Any other type is stored as a string, including null, which becomes "null".
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes in the background and reports no failure.
        editor.apply();
    }

    /** Puts a string into the "default_main" preferences. */
    public static void putMainPref(Context context, String key, String value) {
        context.getSharedPreferences("default_main", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /** Closes quietly; null is allowed. */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** MD5 of the text's UTF-8 bytes, 32 lowercase hex digits. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // Signum 1 keeps the digest positive, and %032x restores the leading zeros that
            // BigInteger drops.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Any failure, including null text, returns an empty string instead of throwing.
            return "";
        }
    }

    /** Shares a video file. */
    public static void shareVideo(Activity activity, String path) {
        File file = new File(path);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this grant the receiving app cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
