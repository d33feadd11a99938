/*
 * Lazily created shared holder for storage path strings; ensureDirectory creates the directory
 * named by directory if it is missing and returns that same string whether or not creation
 * succeeded.
 */
package app.effect.manager;

import java.io.File;

public class StoragePathHolder {
    public String directory;
    public String tempDirectory;
    public String cacheName;

    public static StoragePathHolder instance;

    public static StoragePathHolder getInstance() {
        if (instance == null) {
            synchronized (StoragePathHolder.class) {
                if (instance == null) {
                    instance = new StoragePathHolder();
                }
            }
        }
        return instance;
    }

    /**
     * directory must be set first, since new File(null) throws before the try block is reached.
     */
    public String ensureDirectory() {
        File dir = new File(directory);
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return directory;
    }
}
