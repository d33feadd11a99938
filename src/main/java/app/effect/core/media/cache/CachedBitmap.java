package app.effect.core.media.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A decoded sticker frame shared by every sticker that shows it; each user is held by its id, and
 * the last release recycles the bitmap and puts this holder back in the pool.
 */
public class CachedBitmap {

    public static final List<CachedBitmap> pool = new ArrayList<>();

    public Bitmap bitmap;
    public final Set<Integer> references = new HashSet<>();

    public synchronized void release(int id) {
        references.remove(id);
        if (references.isEmpty()) {
            recycle();
            synchronized (pool) {
                pool.add(this);
            }
        }
    }

    public synchronized void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
        references.clear();
    }
}
