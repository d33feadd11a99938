package app.effect.core.media.cache;

import java.util.List;

/**
 * A request to BitmapLoaderThread: keep the frames of one sticker (id) decoded around position.
 */
public class BitmapTask {

    public int id;
    public List<String> paths;
    public int position;

    public BitmapTask(int id, List<String> paths, int position) {
        this.id = id;
        this.paths = paths;
        this.position = position;
    }
}
