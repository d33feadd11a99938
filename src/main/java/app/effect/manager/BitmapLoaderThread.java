/*
 * Keeps one decoded, downsampled bitmap per sticker path, shared by callers that each hold a
 * reference by integer id. It also runs a background loop that keeps a sliding window of a path
 * list loaded. A task is only processed if setKeepList has registered that same list object for
 * the task's id. When the queue is empty, run waits on it, so adding a BitmapTask needs a notify
 * on queue. run then walks the task's paths, calling loadBitmap or releaseBitmap by index, and
 * stops early when running is false or the registered list is replaced.
 */
package app.effect.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.cache.StickerFileCache;

import app.effect.core.media.cache.BitmapTask;
import app.effect.core.media.cache.CachedBitmap;

import log.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitmapLoaderThread implements Runnable {
    public static BitmapLoaderThread instance = new BitmapLoaderThread();

    /**
     * Cache keyed by the path as passed in, not the resolved file path; guarded by its own
     * monitor.
     */
    public final Map<String, CachedBitmap> bitmapCache = new HashMap<>();
    /**
     * Latest path list per task id, written by setKeepList; run compares against it by reference,
     * not by content, to tell that a task is stale.
     */
    public final Map<Integer, List> pendingLists = new HashMap<>();
    /**
     * FIFO of pending tasks; producers and run synchronize on this list, and run waits on it when
     * it is empty.
     */
    public final List<BitmapTask> queue = new ArrayList<>();
    /**
     * Volatile so that a change made on another thread is seen by both loops in run; false ends
     * the loop after the current path.
     */
    public volatile boolean running = false;

    /**
     * Returns the shared bitmap for thisPath with thisId added to its references, decoding it on a
     * cache miss; returns null if the file cannot be decoded, and nothing is cached then.
     */
    public CachedBitmap loadBitmap(int thisId, String thisPath) {
        CachedBitmap cb;
        synchronized (bitmapCache) {
            cb = bitmapCache.get(thisPath);
            if (cb != null) {
                synchronized (cb) {
                    cb.references.add(thisId);
                }
                return cb;
            }
        }

        // The cache key is the short path; the file itself is read from the location
        // StickerFileCache resolves it to.
        String imageFullPath = StickerFileCache.getInstance().getStickerImagePath(thisPath);

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // This first decode only fills outWidth and outHeight, so the sample size can be chosen
        // before any pixels are allocated.
        options.inJustDecodeBounds = true;
        Bitmap bmp = BitmapFactory.decodeFile(imageFullPath, options);

        options.inJustDecodeBounds = false;
        // Downsample so the shorter side lands near 480: a 1080x1920 image gives round(1080/480) =
        // round(2.25) = 2 and decodes at 540x960. A shorter side under 720 rounds to at most 1, so
        // the image is decoded at full size.
        options.inSampleSize = Math.max(1, Math.round(Math.min(options.outWidth, options.outHeight) / 480f));

        bmp = BitmapFactory.decodeFile(imageFullPath, options);

        if (bmp != null) {
            // Reuses the last CachedBitmap from the shared pool when there is one, otherwise
            // allocates a new one; the pool lock covers both the take and the bitmap assignment.
            synchronized (CachedBitmap.pool) {
                if (CachedBitmap.pool.size() > 0) {
                    cb = CachedBitmap.pool.get(CachedBitmap.pool.size() - 1);
                    CachedBitmap.pool.remove(CachedBitmap.pool.size() - 1);
                } else {
                    cb = new CachedBitmap();
                }
                cb.bitmap = bmp;
            }
            cb.references.add(thisId);
        } else {
            return null;
        }

        // Decoding happens outside any lock, so other callers are not blocked by file I/O; the
        // result is stored under a second hold of the cache lock.
        synchronized (bitmapCache) {
            bitmapCache.put(thisPath, cb);
        }
        return cb;
    }

    /**
     * Drops thisId's reference and evicts the entry once release leaves the CachedBitmap with no
     * bitmap; an unknown path is ignored.
     */
    public void releaseBitmap(int thisId, String thisPath) {
        CachedBitmap cb;
        synchronized (bitmapCache) {
            cb = bitmapCache.get(thisPath);
            if (cb == null) {
                return;
            }
            synchronized (cb) {
                cb.release(thisId);
                if (cb.bitmap == null) {
                    bitmapCache.remove(thisPath);
                }
            }
        }
    }

    /**
     * Applies the same per-path release as releaseBitmap to a whole list under one hold of the
     * cache lock, then requests a garbage collection; a null or empty list returns before either.
     */
    public void releaseAll(Integer thisId, List<String> thisPaths) {
        if(thisPaths == null || thisPaths.size() == 0) return;

        synchronized (bitmapCache) {
            for (String s: thisPaths) {
                CachedBitmap cb = bitmapCache.get(s);
                if (cb != null) {
                    cb.release(thisId);
                    if (cb.bitmap == null) {
                        bitmapCache.remove(s);
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * Registers thisPaths as the current list for thisId, or unregisters it when null. A running
     * task for that id stops at its next path because the stored reference no longer matches. This
     * call blocks while run is loading or releasing a path, since that work holds the same lock.
     */
    public void setKeepList(Integer thisId, List<String> thisPaths) {
        synchronized (pendingLists) {
            if(thisPaths == null) {
                try {
                    pendingLists.remove(thisId);
                } catch (Throwable t) {
                }
            }
            else {
                pendingLists.put(thisId, thisPaths);
            }
        }
    }

    @Override
    public void run() {
        // The outer loop sleeps on queue while it is empty; the inner loop then drains tasks one
        // at a time until the queue is empty again.
        while (running) {
            synchronized (queue) {
                if (queue.size() == 0) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            while (running) {
                BitmapTask task = null;
                synchronized (queue) {
                    if (queue.size() > 0) {
                        task = queue.get(0);
                        queue.remove(0);
                    }
                }
                if (task == null) break;

                List<String> paths = task.paths;
                int position;
                // Position is copied once under the task's lock, so the window stays fixed for the
                // whole pass over the paths.
                synchronized (task) {
                    position = task.position;
                }

                int i = 0;
                // With 20 paths at position 0: keepFrom = 19, keepTo = 2, trimFrom = 15, trimTo = 0.
                // All indices are taken modulo the list size, and an empty path list would divide
                // by zero.
                int keepFrom = (position - 1 + paths.size()) % paths.size();
                int keepTo = (position + 2) % paths.size();
                // The trim range reaches back 5 entries for lists longer than 10, otherwise 4.
                // With 8 paths at position 3: keepFrom=2, keepTo=5, trimFrom=7, trimTo=3. Indices
                // 7, 0 and 1 are released, 2 and 3 are loaded inside the trim range, and 4 to 6
                // are loaded outside it.
                int trimFrom = (paths.size() + (position - ((paths.size() > 10 ? 5 : 4)))) % paths.size();
                int trimTo = position % paths.size();

                for (String s : paths) {
                    if (!running) break;
                    // The whole load or release for a path runs under this lock, so setKeepList
                    // cannot swap the list halfway through a path.
                    synchronized (pendingLists) {
                        // stop once a newer path list has replaced this task's list
                        if (pendingLists.get(task.id) != paths) {
                            break;
                        }
                        Log2.info(position + "- i:" + i + "- trimFrom:" + trimFrom + "- trimTo:" + trimTo + "- keepFrom:" + keepFrom + "- keepTo:" + keepTo);
                        // [keepFrom, keepTo] is the window to load, and it wraps when keepFrom >
                        // keepTo. Inside the [trimFrom, trimTo] range, paths outside that window
                        // are released. Everything else is loaded.
                        if (trimFrom > trimTo && (i >= trimFrom || i <= trimTo)) {
                            // In the 20-path case, indices 15 to 18 fall in the trim range but
                            // outside the keep window and are released, 19 and 0 are loaded here,
                            // and 1 to 14 are loaded through the final else.
                            if (i >= trimFrom) {
                                if (keepFrom > keepTo && (i >= keepFrom || i <= keepTo)) {
                                    loadBitmap(task.id, s);
                                }
                                else if (keepFrom < keepTo && (i >= keepFrom && i <= keepTo)) {
                                    loadBitmap(task.id, s);
                                }
                                else {
                                    releaseBitmap(task.id, s);
                                }
                            } else {
                                if (keepFrom > keepTo && (i >= keepFrom || i <= keepTo)) {
                                    loadBitmap(task.id, s);
                                }
                                else if (keepFrom < keepTo && (i >= keepFrom && i <= keepTo)) {
                                    loadBitmap(task.id, s);
                                }
                                else {
                                    releaseBitmap(task.id, s);
                                }
                            }
                        } else if (trimFrom < trimTo && (i >= trimFrom && i <= trimTo)) {
                            if (keepFrom > keepTo && (i >= keepFrom || i <= keepTo)) {
                                loadBitmap(task.id, s);
                            }
                            else if (keepFrom < keepTo && (i >= keepFrom && i <= keepTo)) {
                                loadBitmap(task.id, s);
                            }
                            else {
                                releaseBitmap(task.id, s);
                            }
                        }
                        else {
                            // loadBitmap returns the cached entry when one exists, so only paths
                            // not yet cached are decoded.
                            loadBitmap(task.id, s);
                        }
                        // i matches the index in paths, because the loop stops instead of skipping
                        // entries.
                        i++;
                    }
                }
            }
        }
    }
}
