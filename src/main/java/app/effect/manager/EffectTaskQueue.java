/*
 * Shared holder for a copy-on-write list of StickerPath tasks plus an output width and height;
 * getTasks returns the live list, and clearTasks empties it under the instance lock.
 */
package app.effect.manager;

import app.sticker.StickerPath;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EffectTaskQueue {
    public static EffectTaskQueue instance = new EffectTaskQueue();

    public CopyOnWriteArrayList<StickerPath> tasks;

    public int outputWidth;
    public int outputHeight;

    public EffectTaskQueue() {
        tasks = new CopyOnWriteArrayList<>();
    }

    public synchronized void clearTasks() {
        tasks.clear();
    }

    public synchronized List<StickerPath> getTasks() {
        return tasks;
    }
}
