package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import co.musjoy.vidomix.pro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import server.ConfigServer;

/**
 * The start: the host starts the manifest's LAUNCHER activity under Robolectric as a phone would,
 * lets it run and writes a PNG of the screen (the windows on it, dialogs included). It does the
 * host's part only: it starts the config server stand-in, registers the videos and pictures of a
 * folder (-Dmedia), grants the runtime permissions the manifest asks for (the user's answer), opens
 * each activity the app starts, and with -Dagree=true taps Agree on the consent dialog as the user
 * would. Not a *Test class, so surefire skips it; run with
 *   mvn -q test-compile exec:exec@launch -Dmedia=FOLDER -Dscreenshot=out.png [-Dagree=true] [-Dserver=FOLDER]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher extends HostedTest {

    /**
     * The controller of the activity now on screen. open replaces it.
     */
    private ActivityController<? extends Activity> top;

    public static void main(String[] args) throws IOException {
        // the config server stand-in serves a folder (-Dserver, the shipped configs by default)
        // beside the app, at the address of the app's setting for it
        String setting = new String(Files.readAllBytes(Paths.get("src/main/res/values/config.xml")), "UTF-8");
        // Group 1 is the text of the config_base_url resource. If there is no match, group(1)
        // throws.
        Matcher url = Pattern.compile("\"config_base_url\"[^>]*>([^<]+)<").matcher(setting);
        url.find();
        ConfigServer.start(new File(System.getProperty("server", "src/main/assets")), URI.create(url.group(1)).getPort());
        // Runs launch() through JUnit rather than calling it directly, so it runs under the
        // class's test runner.
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted before the start, so runtime checks
        // pass as if the user had allowed them.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        String media = System.getProperty("media", "");
        // Without -Dmedia, no media is registered.
        if (!media.isEmpty()) {
            MediaHost.folder(new File(media));
        }
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run();
        if (Boolean.getBoolean("agree")) {
            // Assumes the latest dialog is the consent dialog, with an R.id.agree view. The second
            // run opens whatever the tap starts.
            ShadowDialog.getLatestDialog().findViewById(R.id.agree).performClick();
            run();
        }

        File out = new File(System.getProperty("screenshot", "target/screenshots/launch.png"));
        // getAbsoluteFile comes first because a bare file name has no parent, and mkdirs would
        // then fail on null.
        out.getAbsoluteFile().getParentFile().mkdirs();
        Bitmap screen = screenshot();
        try (OutputStream os = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The top activity may be a later one than the launcher.
        System.out.println("On screen: " + top.get().getClass().getName() + "; screenshot "
                + out.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
    }

    /** Starts the activity the intent names on top of the current one, which stops. */
    private void open(Intent intent) throws ClassNotFoundException {
        // The previous top is paused and stopped as it goes behind. It is destroyed only if it is
        // finishing.
        if (top != null) {
            top.pause().stop();
            if (top.get().isFinishing()) {
                top.destroy();
            }
        }
        // Only explicit intents work here: an intent without a component has nothing to resolve to
        // a class.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        top = Robolectric.buildActivity(type, intent).setup();
    }

    /** Lets the app run three seconds, opening the activities it starts. */
    private void run() throws Exception {
        // Counts three seconds of wall-clock time. Each step sleeps 20 ms of real time so other
        // threads move on, then advances the main looper by the same 20 ms.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            // Started activities are taken one per step and opened in the order they were started.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                open(next);
            }
        }
    }

    /** The top activity's window with its dialogs over it, laid out as the compositor would. */
    private Bitmap screenshot() {
        View decor = top.get().getWindow().getDecorView();
        // The screen size is taken from the decor view, which setup has already laid out.
        Rect screen = new Rect(0, 0, decor.getWidth(), decor.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // WindowManagerGlobal keeps these two private lists in step: the same index is the same
        // window.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        List<WindowManager.LayoutParams> params = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mParams");
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            WindowManager.LayoutParams lp = params.get(i);
            // Skips the decor, which is already drawn, any window of another token, and hidden
            // windows.
            if (root == decor || lp.token != top.get().getWindow().getAttributes().token
                    || root.getVisibility() != View.VISIBLE) {
                continue;
            }
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // The dim goes over everything drawn so far, before the window itself. A dimAmount
                // of 0.6 gives alpha 153.
                canvas.drawColor(Color.argb((int) (255 * lp.dimAmount), 0, 0, 0));
            }
            Rect frame = new Rect();
            // Places the window at its own size within the screen by its gravity; a centred
            // dialog, for example, lands in the middle.
            Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
