/*
 * Holds a shared pair of copy-on-write lists of EffectProgressInfo: addProgress appends to the
 * pending list, and getActiveProgress hands back the active list itself, not a copy, so callers
 * see and can change its live contents.
 */
package app.effect.manager;

import com.prilaren.nineties.model.EffectProgressInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EffectProgressTracker {
    public static EffectProgressTracker instance = new EffectProgressTracker();

    public CopyOnWriteArrayList<EffectProgressInfo> pendingProgress;
    public CopyOnWriteArrayList<EffectProgressInfo> activeProgress;

    public EffectProgressTracker() {
        pendingProgress = new CopyOnWriteArrayList<>();
        activeProgress = new CopyOnWriteArrayList<>();
    }

    public synchronized void addProgress(EffectProgressInfo progress) {
        pendingProgress.add(progress);
    }

    public synchronized List<EffectProgressInfo> getActiveProgress() {
        return activeProgress;
    }
}
