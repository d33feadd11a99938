/*
 * Runs on a worker thread to write an encrypted copy of a downloaded plain-text file into a cache
 * directory chosen by KeywordFilter. It also stores the source file's MD5 in main preferences.
 * Deleting the source and notifying ConfigManager happen in finally, so they run even when reading
 * or encrypting fails.
 */
package app.config;

import app.util.ScreenUtils;

import java.io.File;
import java.io.IOException;

import log.Log2;

public class EncryptTask implements Runnable {
    public final File file;
    public final String fileName;
    public final ConfigManager owner;

    public EncryptTask(ConfigManager owner, File file, String targetFileName) {
        this.owner = owner;
        this.file = file;
        this.fileName = targetFileName;
    }

    @Override
    public void run() {
        try {
            String plainStr = FileUtils.readTextFile(file.getAbsolutePath());
            String cacheDir = ConfigManager.getCacheDirPath(owner.context, false, KeywordFilter.containsKeyword(file.getName()));
            String encryptOutPath = cacheDir + File.separator + fileName;
            // A fileName whose canonical path falls outside cacheDir ends the task without writing
            // anything. The finally block still deletes the source and notifies.
            if (!isInside(new File(cacheDir), new File(encryptOutPath))) {
                return;
            }
            Log2.error("encrypt Out:" + encryptOutPath);
            FileUtils.writeEncrypted(plainStr, encryptOutPath);
            // The hash comes from the plain downloaded file, before finally deletes it.
            String md5 = FileUtils.md5Hex(file);
            ScreenUtils.putMainPref(owner.context, file.getName(), md5);
        } catch (Exception err) {
        } finally {
            file.delete();
            ConfigManager.notifyChanged(owner, fileName);
        }
    }

    private static boolean isInside(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        // Appending the separator stops a sibling directory such as /cache/ab from matching the
        // base /cache/a.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.getCanonicalPath().startsWith(prefix);
    }
}
