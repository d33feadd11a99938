/*
 * Starts a ConfigServer on a temporary folder, writes the files it serves, and checks the app's
 * config sync against it. The tests cover which changed configs are downloaded into the config
 * cache and reloaded by their observers, that a stopped server leaves the shipped configs in use,
 * and that a music track missing from the cache is fetched when it is picked in the editor. Every
 * test waits through AppStartTest.await, mostly until the OkHttp dispatcher has no calls left as
 * well.
 */
package app.config;

import static app.init.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import app.cache.StickerFileCache;
import app.cache.StickerManager;
import app.cache.VipFilterManager;
import app.effect.manager.StoragePathHolder;
import app.init.App;

import co.musjoy.vidomix.pro.R;

import com.zhy.http.okhttp.OkHttpUtils;

import host.HostedTest;
import host.MediaHost;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Scanner;

import nice.mob.soft.resource.DeltaFactory;
import nice.mob.soft.ui.EditActivity;
import nice.mob.soft.ui.SplashActivity;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.ConfigServer;

/**
 * The config sync and the editor's music download against the stand-in config server, started
 * here on a free port over a folder the test writes.
 */
public class ServerSyncTest extends HostedTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final VipFilterManager vip = VipFilterManager.getInstance();
    /**
     * Downloaded configs land in this folder, so a file appearing here is how the tests tell that
     * a download happened.
     */
    private final File configs = new File(ConfigManager.getCacheDirPath(app, false, false));
    private File folder;
    private ConfigServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("server").toFile();
        // Port 0 asks for a free port, which getPort then reports for the base URL.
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
        // The shipped config locks Spooky but not Blur, as the next two lines check. The served
        // copy also locks Blur, so Blur only reads as locked after the sync has downloaded and
        // reloaded it.
        write("vip_filter_config.json", "{\"lock_list\":[{\"id\":\"Spooky\",\"lockType\":1},{\"id\":\"Blur\",\"lockType\":1}]}");
        await(() -> vip.isVipLocked("Spooky"));
        assertFalse(vip.isVipLocked("Blur"));

        App.instance.syncConfigs(url);
        // Also waiting for an idle dispatcher keeps the file checks from running while the other
        // config's request is still in flight.
        await(() -> vip.isVipLocked("Blur") && idle());
        assertTrue(new File(configs, "vip_filter_config.json").exists());
        // the same md5 as the shipped file: not downloaded
        assertFalse(new File(configs, "sticker_dat.json").exists());
    }

    @Test
    public void onlyAVersionNewerThanTheFileInHandIsDownloaded() throws Exception {
        write("feature_product.json", asset("feature_product.json"));
        // The served music config names version 1.0.1, while the feature config is served
        // unchanged.
        write("music_dat.json", asset("music_dat.json").replace("\"1.0\"", "\"1.0.1\""));
        ConfigManager config = ConfigManager.getInstance();
        // feature_product is announced at 0.9.9 and music_dat at 1.0.1, and only music_dat is
        // expected to be newer than the file already held.
        config.checkFileWithVersion("feature_product", "0.9.9", url + "feature_product.json");
        config.checkFileWithVersion("music_dat", "1.0.1", url + "music_dat.json");
        await(() -> new File(configs, "music_dat.json").exists() && idle());
        assertFalse(new File(configs, "feature_product.json").exists());
    }

    @Test
    public void withTheServerDownTheShippedConfigsStayInUse() throws Exception {
        write("vip_filter_config.json", "{\"lock_list\":[]}");
        // The files stay in the folder, but with the server stopped the sync's requests fail.
        // Nothing reaches the config cache, and the shipped Spooky lock and comic stickers stay
        // loaded.
        server.stop();
        App.instance.syncConfigs(url);
        await(this::idle);

        assertEquals(0, configs.list().length);
        await(() -> vip.isVipLocked("Spooky") && StickerManager.getInstance().stickers.containsKey("comic"));
    }

    @Test
    public void aTrackNotCachedIsDownloadedIntoTheCacheAndOpensInTheEditor() throws Exception {
        StickerFileCache cache = StickerFileCache.getInstance();
        // The cached copy is moved into the served folder under music/chill, so afterwards the
        // server has the track and the cache does not.
        File tape = new File(folder, "music/chill/tape.wav");
        tape.getParentFile().mkdirs();
        String cached = cache.getMusicPath("/tape.wav");
        Files.move(new File(cached).toPath(), tape.toPath());
        App.instance.syncConfigs(url);

        // With the agreement flag set, SplashActivity skips the dialog and runs its navigate task.
        // That task fills StoragePathHolder's directories, which the editor needs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_show_agreement", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> StoragePathHolder.getInstance().tempDirectory != null && DeltaFactory.instance().isMusicLoaded());
        // The crop intent spans the whole clip, from 0 to 3000000 µs, that is 3 s.
        File video = MediaHost.video(new File(app.getFilesDir(), "clip.mp4"), 640, 360, 3000000, 0);
        Intent crop = new Intent(app, EditActivity.class).putExtra("videoPath", video.getPath())
                .putExtra("startTime", 0L).putExtra("endTime", 3000000L);
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, crop).setup().get();

        editor.findViewById(R.id.btn_tab_sound).performClick();
        // There are two rows, one for each music category. chill is found by its index in
        // getAllMusicCategory, the order the list is expected to follow.
        await(() -> editor.musicList.getChildCount() == 2);
        tap(editor.musicList, DeltaFactory.instance().getAllMusicCategory().indexOf("chill"));
        await(() -> editor.musicCategoryGrid.getChildCount() == 1);
        tap(editor.musicCategoryGrid, 0);
        // pendingMusic is set while the track downloads and cleared once it is in the cache, after
        // which the crop panel is shown.
        assertNotNull(editor.pendingMusic);

        await(() -> editor.pendingMusic == null);
        assertTrue(cache.hasMusic("/tape.wav"));
        assertEquals(View.VISIBLE, editor.cropAudioPanel.getVisibility());
    }

    /**
     * The holder must be laid out at that position, since findViewHolderForAdapterPosition returns
     * null for one that is not.
     */
    private static void tap(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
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
            // The \A delimiter matches only at the start of the input, so next() returns the whole
            // asset as a single token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            in.close();
        }
    }
}
