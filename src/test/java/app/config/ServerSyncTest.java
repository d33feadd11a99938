package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.cache.StickerManager;
import app.cache.VipFilterManager;
import app.init.App;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.ConfigServer;

/**
 * The config sync against the stand-in config server, started here on a free port over a
 * folder the test writes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final VipFilterManager vip = VipFilterManager.getInstance();
    private final File cache = new File(ConfigManager.getCacheDirPath(app, false, false));
    private File folder;
    private ConfigServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("server").toFile();
        server = ConfigServer.start(folder, 0);
        url = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void syncDownloadsTheConfigWhoseMd5ChangedAndItsObserverReloads() throws Exception {
        write("sticker_dat.json", asset("sticker_dat.json"));
        write("vip_filter_config.json", "{\"lock_list\":[{\"id\":\"Spooky\",\"lockType\":1},{\"id\":\"Blur\",\"lockType\":1}]}");
        await(() -> vip.isVipLocked("Spooky"));
        assertFalse(vip.isVipLocked("Blur"));

        App.instance.syncConfigs(url);
        await(() -> vip.isVipLocked("Blur") && idle());
        assertTrue(new File(cache, "vip_filter_config.json").exists());
        // the same md5 as the shipped file: not downloaded
        assertFalse(new File(cache, "sticker_dat.json").exists());
    }

    @Test
    public void onlyAVersionNewerThanTheFileInHandIsDownloaded() throws Exception {
        write("feature_product.json", asset("feature_product.json"));
        write("music_dat.json", asset("music_dat.json").replace("\"1.0\"", "\"1.0.1\""));
        ConfigManager config = ConfigManager.getInstance();
        config.checkFileWithVersion("feature_product", "0.9.9", url + "feature_product.json");
        config.checkFileWithVersion("music_dat", "1.0.1", url + "music_dat.json");
        await(() -> new File(cache, "music_dat.json").exists() && idle());
        assertFalse(new File(cache, "feature_product.json").exists());
    }

    @Test
    public void withTheServerDownTheShippedConfigsStayInUse() throws Exception {
        write("vip_filter_config.json", "{\"lock_list\":[]}");
        server.stop();
        App.instance.syncConfigs(url);
        await(this::idle);

        assertEquals(0, cache.list().length);
        await(() -> vip.isVipLocked("Spooky") && StickerManager.getInstance().stickers.containsKey("comic"));
    }

    /** No request is queued or running, and the main looper has run what they posted. */
    private boolean idle() {
        Dispatcher dispatcher = OkHttpUtils.getOkHttpClient().dispatcher();
        return dispatcher.runningCallsCount() == 0 && dispatcher.queuedCallsCount() == 0;
    }

    private void write(String name, String text) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private String asset(String name) throws Exception {
        InputStream in = app.getAssets().open(name);
        try {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }

    /** Runs the main looper, its clock too, until the condition holds. */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                if (condition.call()) {
                    return;
                }
            } catch (RuntimeException changing) {
                // a list read while its loader refills it
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
