/*
 * Holds one recorded sticker motion: the sticker frame it moves, its visible time range, a
 * timeline bar colour, the raw touch points and the animation points used during playback. The
 * original start and end times keep the recorded range, while startTime and endTime can be widened
 * when paths are merged. copyScaled produces a detached copy with every point mapped to another
 * frame size.
 */
package app.sticker;

import app.effect.manager.EffectTaskQueue;

import java.util.ArrayList;
import java.util.List;

public class StickerPath {
    public String name;
    public int barColor;
    public int pathId;
    public sticker.StickerView stickerLayout;
    public long startTime; //start time
    public long endTime; //end time
    public List<PathPoint> points; //move points
    /**
     * Tracks whether the sticker is currently shown for this path, so leaving the time range hides
     * it only once.
     */
    public boolean needShow;
    public long originalEndTime;
    public long originalStartTime;
    public List<PathPoint> animPoints; //filtered animation points

    public StickerPath() {
        points = new ArrayList<>();
        animPoints = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "StickerPath{" +
                "name='" + name + '\'' +
                ", barColor=" + barColor +
                ", pathId=" + pathId +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", needShow=" + needShow +
                ", originalEndTime=" + originalEndTime +
                ", originalStartTime=" + originalStartTime +
                ", points=" + points.size() +
                '}';
    }

    /**
     * Builds a new path with the same metadata and fresh point objects, mapping coordinates from
     * the queue's output size to w by h; with output 1280x720 and w,h of 640x360, a point at (100,
     * 50) becomes (50, 25). stickerLayout is not copied, so it stays null in the copy.
     */
    public StickerPath copyScaled(int w, int h) {
        StickerPath path = new StickerPath();
        path.barColor = barColor;
        path.endTime = endTime;
        path.name = name;
        path.needShow = needShow;
        path.originalEndTime = originalEndTime;
        path.originalStartTime = originalStartTime;
        path.pathId = pathId;
        path.startTime = startTime;
        EffectTaskQueue queue = EffectTaskQueue.instance;
        int ow = queue.outputWidth;
        int oh = queue.outputHeight;
        for (PathPoint o : this.points) {
            PathPoint copy = new PathPoint();
            copy.time = o.time;
            // o.x * w is a float, so the division is floating point and keeps fractions.
            copy.x = o.x * w / ow;
            copy.y = o.y * h / oh;
            path.points.add(copy);
        }
        for (PathPoint o : this.animPoints) {
            PathPoint copy = new PathPoint();
            copy.time = o.time;
            copy.x = o.x * w / ow;
            copy.y = o.y * h / oh;
            path.animPoints.add(copy);
        }
        return path;
    }
}
