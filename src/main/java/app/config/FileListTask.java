/*
 * Parses the downloaded manifest JSON on a worker thread. It picks the file array to use: a
 * version-specific "files-<version>" list if one qualifies, otherwise "files". For each entry it
 * handles an optional reset, which deletes the cached copy and posts a ConfigEvent with code 3. It
 * then asks ConfigManager to check the file by MD5 or, failing that, by version. Any exception
 * stops processing of the remaining entries.
 */
package app.config;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.event.ConfigEvent;

import org.greenrobot.eventbus.EventBus;

import log.Log2;

public class FileListTask implements Runnable {

    public final String json;
    public final ConfigManager owner;

    public FileListTask(ConfigManager owner, String json) {
        this.owner = owner;
        this.json = json;
    }

    @Override
    public void run() {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // Stays null when "usableVersions" is absent, which skips the version search and uses
            // "files".
            String[] usableVersions = null;
            if (jsonObject.has("usableVersions")) {
                JSONArray array = jsonObject.getJSONArray("usableVersions");
                int length = array.length();
                usableVersions = new String[length];
                for (int i = 0; i < length; i++) {
                    usableVersions[i] = array.getString(i);
                }
            }

            JSONArray filesJSONArray = null;
            if (usableVersions != null && owner.context != null) {
                String appVersion = owner.context.getPackageManager().getPackageInfo(owner.context.getPackageName(), 0).versionName;
                int index = usableVersions.length;
                // Walks from the last entry toward the first and stops at the first version that
                // is not newer than the app. Each newer version with a list overwrites the choice.
                // Example: versions [1.0, 2.0, 3.0] with app 1.5 take files-3.0, then files-2.0,
                // then stop at 1.0, so files-2.0 is used. A version equal to the app's also stops
                // the walk.
                while (--index >= 0) {
                    String usableVersion = usableVersions[index];
                    boolean newerVersion = FileUtils.isNewerVersion(usableVersion, appVersion, false);
                    if (!newerVersion) {
                        break;
                    }
                    String fileList = "files-" + usableVersion;
                    if (jsonObject.has(fileList)) {
                        filesJSONArray = jsonObject.getJSONArray(fileList);
                    }
                }
            }
            // getJSONArray throws when "files" is missing. The catch below logs that, and no entry
            // is handled.
            if (filesJSONArray == null) {
                filesJSONArray = jsonObject.getJSONArray("files");
            }
            for (int index = 0; index < filesJSONArray.length(); index++) {
                JSONObject element = filesJSONArray.getJSONObject(index);
                // Missing keys become empty strings rather than skipping the entry.
                String fileName = "";
                if (element.has("fileName")) {
                    fileName = element.getString("fileName");
                }
                String fileUrl = "";
                if (element.has("fileUrl")) {
                    fileUrl = element.getString("fileUrl");
                }
                // reset: drop the cached copy and announce it
                if (element.has("reset")) {
                    // The cached file is deleted only when reset is true, the path stays inside
                    // the cache directory, and the file exists. Event code 3 is posted whenever
                    // the key is present, even when reset is false.
                    if (element.getBoolean("reset")) {
                        String targetFileName = ConfigManager.getFullJsonName(fileName);
                        String cacheDirPath = ConfigManager.getCacheDirPath(owner.context, false, KeywordFilter.containsKeyword(fileName));
                        String cachePath = cacheDirPath + "/" + targetFileName;
                        File targetFile = new File(cachePath);
                        if (isInside(new File(cacheDirPath), targetFile) && targetFile.exists()) {
                            targetFile.delete();
                        }
                    }
                    EventBus.getDefault().post(new ConfigEvent(fileName, 3));
                }
                // md5 takes precedence over version. An entry with neither key gets only its reset
                // handling.
                if (element.has("md5")) {
                    String md5 = element.getString("md5");
                    owner.checkFileWithMD5(fileName, md5, fileUrl);
                } else if (element.has("version")) {
                    String remoteVersion = element.getString("version");
                    owner.checkFileWithVersion(fileName, remoteVersion, fileUrl);
                }
            }
        } catch (Exception err) {
            Log2.error("h handle " + err.toString());
        }
    }

    private static boolean isInside(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator keeps a sibling directory that shares the name prefix from
        // counting as inside.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }
}
