package app.init;

import android.app.Application;
import android.preference.PreferenceManager;

import app.cache.CopyAssetsTask;
import app.cache.StickerFileCache;
import app.cache.StickerManager;
import app.cache.VipFilterManager;
import app.config.ConfigManager;
import app.config.trust.CertTrustManager;
import app.crash.ActivityTracker;
import app.crash.CrashHandler;
import app.crash.CrashUtils;
import app.feature.FeatureProductManager;

import co.musjoy.vidomix.pro.R;

import com.liulishuo.filedownloader.FileDownloader;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import log.Log2;

import nice.mob.soft.resource.DeltaFactory;

import okhttp3.OkHttpClient;

import org.litepal.LitePal;

/**
 * Keeps the Application for the parts that have no Context of their own, and sets those parts
 * going when the app starts: downloads, the catalogue database, the crash screen, the asset
 * copy, the config sync and the catalogues loaded from the configs.
 */
public class App {

    public static App instance;

    public final Application application;

    private App(Application application) {
        this.application = application;
    }

    /** A process has one Application; a new one (as each test makes) starts the parts again. */
    public static App getInstance(Application application) {
        // Keyed to the Application object, so asking again with the same one never restarts the
        // parts.
        if (instance == null || instance.application != application) {
            instance = new App(application);
            instance.start();
        }
        return instance;
    }

    private void start() {
        // The downloader and the database are set up before anything below can download or query.
        FileDownloader.setup(application);
        LitePal.initialize(application);

        CrashUtils.application = application;
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        // The previous default handler is passed in, which lets crashes go on to it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));

        // config requests are checked against the trusted root CAs
        CertTrustManager trustManager = new CertTrustManager();
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            OkHttpUtils.initClient(new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager).build());
        } catch (GeneralSecurityException e) {
            // If TLS setup fails, only the error is logged and startup goes on.
            Log2.error(e.toString());
        }

        // downloaded music, sounds and sticker frames, first filled from the assets
        StickerFileCache cache = StickerFileCache.getInstance();
        cache.musicDir = folder("MUSIC");
        cache.soundDir = folder("SOUND");
        cache.stickerImageDir = folder("STICKER");
        if (!PreferenceManager.getDefaultSharedPreferences(application).getBoolean("copied", false)) {
            // The copy runs on the calling thread, so startup waits until the cache folders are
            // filled.
            new CopyAssetsTask(cache).run();
        }

        // Each manager has its context and switch set before syncConfigs registers it, so none can
        // be told of a config first.
        StickerManager stickerManager = StickerManager.getInstance();
        stickerManager.context = application;
        stickerManager.enabled = true;
        VipFilterManager vipFilterManager = VipFilterManager.getInstance();
        vipFilterManager.context = application;
        vipFilterManager.enabled = true;
        FeatureProductManager productManager = FeatureProductManager.getInstance();
        productManager.context = application;
        productManager.active = true;
        syncConfigs(application.getString(R.string.config_base_url));
        // the configs in hand (last download, else the shipped ones) until the server sends others
        stickerManager.onChanged("sticker_dat.json");
        vipFilterManager.onChanged("vip_filter_config.json");
        productManager.onChanged(productManager.configFileName);

        DeltaFactory.instance().init(application);
    }

    /**
     * Checks the config server at baseUrl for newer configs; each one downloaded reloads the
     * sticker catalogue, the VIP locks or the store products.
     */
    public void syncConfigs(String baseUrl) {
        ConfigManager configManager = ConfigManager.getInstance();
        configManager.init(application, baseUrl, application.getPackageName(), null);
        configManager.addObserver(StickerManager.getInstance());
        configManager.addObserver(VipFilterManager.getInstance());
        configManager.addObserver(FeatureProductManager.getInstance());
    }

    /**
     * A folder of that name under the app's files directory, created when missing. The absolute
     * path is returned.
     */
    private String folder(String name) {
        File dir = new File(application.getFilesDir(), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
