/*
 * Keeps the app's JSON configuration files current. init applies a root-CA name list from
 * cer_trust_list.json to CertTrustManager, then requests lastVersion.json from baseUrl with
 * bundleId and appUUID as query parameters, handing the reply to VersionCheckCallback.
 * checkFileWithMD5 and checkFileWithVersion compare a local copy against a server checksum or
 * version: on a match they post a TYPE_SKIP ConfigEvent, otherwise they call downloadFile. Local
 * copies are looked up in a config_cache directory first and in the APK assets second, and
 * loadConfig reads them the same way. The singleton's fields are set only by init, so init must
 * run before any check or download.
 */
package app.config;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import app.config.event.ConfigEvent;
import app.config.trust.CertTrustManager;

import app.util.ScreenUtils;

import com.zhy.http.okhttp.request.GetRequest;
import com.zhy.http.okhttp.request.RequestCall;

import org.greenrobot.eventbus.EventBus;

import log.Log2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置管理, 优先使用服务器下发的配置, 若无, 则加载assets下的配置
 */
public final class ConfigManager {
    /**
     * Prefix for loadConfig's log lines.
     */
    public static final String TAG = "h";
    /**
     * Set only by init; context is also read by CertTrustManager for its analytics event, and a
     * non-empty baseUrl must end with '/' because relative paths are appended to it directly.
     */
    public Context context;
    public String baseUrl;
    public String bundleId;
    public String appUuid;
    public ConfigNotifier notifier = new ConfigNotifier();

    public boolean updating;

    /**
     * volatile so the double-checked locking in getInstance never publishes a partly constructed
     * instance to another thread.
     */
    public static volatile ConfigManager instance = null;

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating a manager.
     */
    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }

        return instance;
    }

    /**
     * Observers are cleared and the trust list applied before the baseUrl check, so a baseUrl
     * without a trailing '/' throws RuntimeException only after those take effect. An empty
     * baseUrl skips the server check entirely.
     */
    public void init(Context context, String baseUrl, String bundleId, String appUuid) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.bundleId = bundleId;
        this.appUuid = appUuid;
        notifier.deleteObservers();

        // 析出信任列表
        JSONObject trustListJsonObj = loadConfig(context, "cer_trust_list.json");
        if (trustListJsonObj != null) {
            JSONArray trustListJsonArray = null;
            try {
                final Iterator<String> iterator = trustListJsonObj.keys();
                // Only the array under the first key is used: {"roots":["A","B"]} replaces the
                // list with ["A","B"], while an empty object keeps CertTrustManager's current
                // list.
                if (iterator.hasNext()) {
                    trustListJsonArray = trustListJsonObj.getJSONArray(iterator.next());
                    String[] trustedRootCaNames = new String[trustListJsonArray.length()];
                    for (int i = 0; i < trustedRootCaNames.length; i++) {
                        trustedRootCaNames[i] = trustListJsonArray.getString(i);
                    }
                    // Assigned only after every element is read, so a JSONException midway leaves
                    // the previous list in place.
                    CertTrustManager.trustedRootCaNames = trustedRootCaNames;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(this.baseUrl)) {
            if (!baseUrl.endsWith("/")) {
                throw new RuntimeException("Version Control Server url error! (url needs ends with '/')");
            }

            // Plain concatenation, which is why init rejects a baseUrl without the trailing '/'.
            String url = this.baseUrl + "lastVersion.json";
            checkFileUpdate(url);
        }
    }


    /**
     * Lets names with or without the suffix map to the same file: "menu" becomes "menu.json", and
     * "menu.json" stays as is.
     */
    public static String getFullJsonName(String assetName) {
        if (assetName.endsWith(".json")) {
            return assetName;
        } else {
            return assetName + ".json";
        }
    }

    /**
     * Adds whichever of bundleId and appUuid is non-empty, in that order because the map is a
     * LinkedHashMap. With both empty, params stays null and the URL is sent unchanged.
     */
    private void checkFileUpdate(String url) {

        Map<String, String> params = null;
        if (!TextUtils.isEmpty(bundleId)) {
            params = new LinkedHashMap<>();
            params.put("bundleId", bundleId);
        }
        if (!TextUtils.isEmpty(appUuid)) {
            if (params == null) {
                params = new LinkedHashMap<>();
            }
            params.put("appUUID", appUuid);
        }
        Log2.error("checkFileUpdate!");

        // 请求地址附加 bundleId / appUUID 参数
        if (params != null && url != null && !params.isEmpty()) {
            // Uri.Builder encodes each value; bundleId "b" and appUuid "u" turn
            // "…lastVersion.json" into "…lastVersion.json?bundleId=b&appUUID=u".
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (String key : params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }
            url = builder.build().toString();
        }

        // The same params map is also handed to GetRequest, and the reply goes to
        // VersionCheckCallback, which is given this manager.
        GetRequest req = new GetRequest(url, null, params, null, 0);
        new RequestCall(req).execute(new VersionCheckCallback(this));
    }

    /**
     * Skips the download only when a local copy exists and its checksum equals fileMD5. A missing
     * file, an unopenable stream or a digest failure leaves oMd5 empty or unmatched and falls
     * through to downloadFile. fileMD5 must be non-null because equals is called on it.
     */
    public final void checkFileWithMD5(String fileName, String fileMD5, String url) {
        String filePath = getConfigPath(context, fileName, false);
        if (!TextUtils.isEmpty(filePath)) {
            InputStream inputStream = null;
            boolean isFromAssets = false;
            // getConfigPath marks asset copies with a "file:" prefix, while cache copies come back
            // as absolute file paths.
            if (filePath.startsWith("file:")) {
                isFromAssets = true;
                try {
                    inputStream = context.getAssets().open(getFullJsonName(fileName));
                } catch (Exception e) {
                }
            } else {
                try {
                    inputStream = new FileInputStream(filePath);
                } catch (Exception e) {
                }
            }

            String oMd5 = "";
            if (inputStream != null) {
                try {
                    // Only asset copies are hashed here; cache copies get their checksum from
                    // FileUtils or from stored preferences below.
                    if (isFromAssets) {
                        MessageDigest md5 = MessageDigest.getInstance("MD5");
                        byte[] buff = new byte[1024 * 1024 * 10];
                        int read;
                        while ((read = inputStream.read(buff)) > 0) {
                            md5.update(buff, 0, read);
                        }
                        // Signum 1 keeps the digest positive, and toString(16) drops leading
                        // zeros. A digest whose first byte is 0x0a therefore prints 31 hex digits,
                        // and the loop below pads it back to 32.
                        BigInteger bi = new BigInteger(1, md5.digest());
                        oMd5 = bi.toString(16);
                        // 补足前导 0
                        while (oMd5.length() < 32) {
                            oMd5 = "0" + oMd5;
                        }
                    } else {
                        // For these names the checksum is read, not computed, from the
                        // "default_main" preferences under the file's own name, such as
                        // "menu.json". A missing entry yields "" and forces a download.
                        if (KeywordFilter.containsKeyword(fileName)) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                String fileFullName = file.getName();
                                oMd5 = context.getSharedPreferences("default_main", Context.MODE_PRIVATE)
                                        .getString(fileFullName, "");
                            }
                        } else {
                            oMd5 = FileUtils.md5Hex(new File(filePath));
                        }
                    }
                } catch (NoSuchAlgorithmException e) {
                } catch (IOException e) {
                } finally {
                    // Closes the stream from either branch, including after a caught exception.
                    ScreenUtils.closeQuietly(inputStream);
                }
                Log2.error("Local MD5:" + oMd5 + ", Server MD5:" + fileMD5);
                // 存在下载文件, 则比对 MD5, 若一致, 则使用该配置
                if (fileMD5.equals(oMd5)) {
                    // 与服务器一致, 无需下载
                    EventBus.getDefault().post(new ConfigEvent(fileName, ConfigEvent.TYPE_SKIP));
                    return;
                }
            }
        }

        // 不存在下载文件或需要更新, 则启动下载服务
        downloadFile(fileName, url);
    }


    // 根据版本号检查
    public final void checkFileWithVersion(String fileName, String version, String url) {
        // Same flow as checkFileWithMD5, but compares the local copy's "version" field. A missing
        // file, unparsable JSON or an absent "version" key all fall through to downloadFile.
        String filePath = getConfigPath(context, fileName, false);

        Log2.error("h[checkFileWithVersion]" + fileName + "[" + version + "]");

        if (!TextUtils.isEmpty(filePath)) {
            JSONObject oJSONObject = null;
            if (filePath.startsWith("file:")) {
                String jsonFileName = getFullJsonName(fileName);
                InputStream inputStream = null;
                try {
                    inputStream = context.getAssets().open(jsonFileName);
                    // These names are read through FileUtils.readJsonStream rather than parsed as
                    // plain text; the same split applies to cached files below.
                    if (KeywordFilter.containsKeyword(fileName)) {
                        oJSONObject = FileUtils.readJsonStream(inputStream);
                    } else {
                        try {
                            String raw = FileUtils.readText(inputStream);
                            oJSONObject = new JSONObject(raw);
                        } catch (JSONException e) {
                        } finally {
                            ScreenUtils.closeQuietly(inputStream);
                        }
                    }
                } catch (IOException e) {
                }
            } else if (KeywordFilter.containsKeyword(fileName)) {
                oJSONObject = FileUtils.readJsonFile(filePath);
            } else {
                try {
                    String raw = FileUtils.readTextFile(filePath);
                    oJSONObject = new JSONObject(raw);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (oJSONObject != null) {
                try {
                    // getString throws when "version" is absent, and the catch turns that into a
                    // download. TYPE_SKIP is posted only when FileUtils.isNewerVersion(version,
                    // oVersion, false) returns false.
                    String oVersion = oJSONObject.getString("version");
                    Log2.warn("h[O]" + oVersion + " [N]" + version);
                    // 存在下载文件, 则比对版本, 若一致, 则使用该配置
                    if (!FileUtils.isNewerVersion(version, oVersion, false)) {
                        // 无需更新
                        EventBus.getDefault().post(new ConfigEvent(fileName, ConfigEvent.TYPE_SKIP));
                        return;
                    }
                } catch (Exception e) {
                }
            }
        }

        // 不存在下载文件或需要更新, 则启动下载服务
        downloadFile(fileName, url);
    }

    /**
     * An empty url returns without downloading and without posting any ConfigEvent.
     */
    public final void downloadFile(final String fileName, final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String dFileName;
        // The saved name gets ".json" only when the url ends with it. fileName "menu" saves as
        // "menu.json" for url "cfg/menu.json" and as "menu" for url "cfg/menu".
        if (url.endsWith(".json")) {
            dFileName = fileName + ".json";
        } else {
            dFileName = fileName;
        }

        String dUrl;
        // Any url beginning with "http", which includes "https", is used as is. Other urls are
        // resolved against baseUrl with one leading '/' dropped, so "/cfg/menu.json" and
        // "cfg/menu.json" give the same address.
        if (url.startsWith("http")) {
            dUrl = url;
        } else {
            // baseUrl already ends with "/" (init checks it)
            if (url.startsWith("/")) {
                dUrl = baseUrl + url.substring(1);
            } else {
                dUrl = baseUrl + url;
            }
        }

        // syncRemote is true here, so names matching KeywordFilter go under the "private_dir" app
        // directory and all other names go to the general cache directory.
        final String directory = getCacheDirPath(context, true, KeywordFilter.containsKeyword(fileName));

        Log2.warn("下载目录:" + directory);

        // The same KeywordFilter test that picked the directory; it is passed to the callback as
        // its last argument.
        final boolean encrypt = KeywordFilter.containsKeyword(fileName);

        Map<String, String> params = null;
        if (!TextUtils.isEmpty(bundleId)) {
            params = new LinkedHashMap<>();
            params.put("bundleId", bundleId);
        }
        if (!TextUtils.isEmpty(appUuid)) {
            if (params == null) {
                params = new LinkedHashMap<>();
            }
            params.put("appUUID", appUuid);
        }

        // 请求地址附加 bundleId / appUUID 参数
        String requestUrl = dUrl;
        // Query parameters are built exactly as in checkFileUpdate; the callback receives dUrl
        // without them.
        if (params != null && requestUrl != null && !params.isEmpty()) {
            Uri.Builder builder = Uri.parse(requestUrl).buildUpon();
            for (String key : params.keySet()) {
                builder.appendQueryParameter(key, params.get(key));
            }
            requestUrl = builder.build().toString();
        }
        GetRequest reqDownloadFile = new GetRequest(requestUrl, null, params, null, 0);
        new RequestCall(reqDownloadFile)
                .execute(new FileDownloadCallback(this, directory, dFileName, dUrl, dFileName, directory, encrypt));
    }

    /**
     * Returns a config_cache subdirectory, creating it if needed; mkdirs failures are ignored, so
     * the path may not exist. With privacy set, the parent is an app-private directory chosen by
     * syncRemote ("private_dir" when true, "encrypt_dir" when false); otherwise syncRemote has no
     * effect.
     */
    public static String getCacheDirPath(Context context, boolean syncRemote, boolean privacy) {
        if (privacy) {
            // 存放云端数据，本地缓存
            if (syncRemote) {
                File rootDir = context.getDir("private_dir", Context.MODE_PRIVATE);
                File cacheDir = new File(rootDir, "config_cache");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                return cacheDir.getAbsolutePath();
            } else {
                File rootDir = context.getDir("encrypt_dir", Context.MODE_PRIVATE);
                File cacheDir = new File(rootDir, "config_cache");
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                return cacheDir.getAbsolutePath();
            }
        }

        String directory;
        String state = Environment.getExternalStorageState();
        // External cache is used only when storage is mounted and getExternalCacheDir returns a
        // directory that exists or can be created; otherwise the internal cache is the fallback.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File path = context.getExternalCacheDir();
            if (path != null && (path.exists() || path.mkdirs())) {
                directory = path.getAbsolutePath();
            } else {
                directory = context.getCacheDir().getAbsolutePath();
            }
        } else {
            directory = context.getCacheDir().getAbsolutePath();
        }
        File cacheDir = new File(directory, "config_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return cacheDir.getAbsolutePath();
    }

    public static String getConfigPath(Context context, String name, boolean syncRemote) {
        String configPath = null;
        String fileName = getFullJsonName(name);
        String path = getCacheDirPath(context, syncRemote, KeywordFilter.containsKeyword(name)) + File.separator + fileName;
        if (FileUtils.fileExists(path)) {
            configPath = path;
        }
        if (configPath == null) {
            try {
                // Opening and closing the asset only tests that it exists; an IOException means no
                // asset, and null is returned.
                context.getResources().getAssets().open(fileName).close();
                return "file:///android_asset/" + fileName;
            } catch (IOException e) {
            }
        }
        return configPath;
    }

    /**
     * Always reads the syncRemote=false directory, then falls back to the asset of the same name
     * when the cached file is missing or unparsable. Read failures are logged or printed and yield
     * null, not an exception.
     */
    public static JSONObject loadConfig(Context context, String name) {
        JSONObject oJSONObject = null;
        String fileName = getFullJsonName(name);
        String dir = getCacheDirPath(context, false, KeywordFilter.containsKeyword(name));
        String path = dir + File.separator + fileName;
        if (FileUtils.fileExists(path)) {
            if (KeywordFilter.containsKeyword(fileName)) {
                oJSONObject = FileUtils.readJsonFile(path);
            } else {
                try {
                    String raw = FileUtils.readTextFile(path);
                    oJSONObject = new JSONObject(raw);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        Log2.info(TAG + "[newModel] " + dir + "/" + fileName);
        Log2.info(TAG + "[newModel] " + oJSONObject);
        if (oJSONObject == null) {
            try {
                if (!KeywordFilter.containsKeyword(fileName)) {
                    String raw = FileUtils.readText(context.getAssets().open(fileName));
                    oJSONObject = new JSONObject(raw);
                } else {
                    oJSONObject = FileUtils.readJsonStream(context.getAssets().open(fileName));
                }
            } catch (Exception exception) {
                Log2.warn(exception.toString());
            }
        }
        if (oJSONObject != null) {
            // A top-level "body" object replaces the whole document, so {"body":{"a":1}} gives
            // {"a":1}. A "body" that isn't an object returns null, and JSON without "body" is
            // returned whole.
            if (oJSONObject.has("body")) {
                try {
                    return oJSONObject.getJSONObject("body");
                } catch (JSONException e) {
                    return null;
                }
            } else {
                return oJSONObject;
            }
        } else {
            return null;
        }
    }

    /**
     * setChangedName notifies observers synchronously, so they run before the ConfigEvent reaches
     * EventBus.
     */
    public static void notifyChanged(ConfigManager manager, String fileName) {
        manager.notifier.setChangedName(fileName);
        EventBus.getDefault().post(new ConfigEvent(fileName, ConfigEvent.TYPE_CHANGED));
    }

    /**
     * Register only after init, since init removes every existing observer.
     */
    public void addObserver(ConfigObserver observer) {
        notifier.addObserver(observer);
    }
}
