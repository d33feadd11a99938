/*
 * Overlay layer on which the user drags a sticker over the video to record its motion as paths. A
 * touch-down starts a new StickerPath with the next palette colour, moves reposition the sticker
 * and extend a smoothed finger trail, and touch-up commits the path, merges it with earlier paths
 * of the same sticker frame and queues it on EffectTaskQueue. During playback updateAtTime shows,
 * hides and positions each path's sticker from its animation points. Touch handling depends on the
 * startMode, previewMode and playToEnd flags and on currentSticker, and it casts the callback to
 * EditActivity.
 */
package app.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import es.dmoral.toasty.Toasty;

import app.cache.StickerManager;
import app.effect.manager.EffectTaskQueue;
import app.item.sticker.ItemView;
import app.item.sticker.StickerData;
import app.media.task.EditActivityRefresher;
import app.render.util.ColorPalette;
import log.Log2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nice.mob.soft.bean.StickerBean;
import nice.mob.soft.ui.EditActivity;

public class StickerView
        extends FrameLayout {
    /**
     * The interface has no methods; onTouchEvent casts the callback to EditActivity, so
     * setCallback has to receive one.
     */
    public interface Callback {}

    /**
     * The single frame being placed and recorded; addSticker reuses it, so several paths can share
     * one stickerLayout id.
     */
    public sticker.StickerView currentSticker;
    /**
     * Committed paths in touch-up order; mergePaths treats the last entry as the newest.
     */
    public List<StickerPath> stickerPaths; //所有
    public float lastX;
    public float lastY;
    public boolean hasMoved; //当前动作的有效移动
    public volatile boolean playToEnd; //播放到达结尾
    public boolean previewMode; //预览模式
    public boolean startMode;
    public StickerPath currentPath; //当前轨迹
    public String stickerName; //当前贴纸名，选定后赋值
    /**
     * Shared by path ids and sticker ids; it is pre-incremented, so the first id handed out is 1.
     */
    public int stickerIdCounter = 0;
    /**
     * Nothing in this class assigns it; touch-up copies it into the new path's originalEndTime.
     */
    public long currentEndTime;
    /**
     * True from touch-down to touch-up; while set, updateAtTime leaves the sticker being drawn
     * where the finger put it.
     */
    public boolean drawing;
    /**
     * Receives every committed path alongside stickerPaths, but nothing in this class removes
     * entries from it.
     */
    public List<StickerPath> addedPaths;
    /**
     * Finger trail painted by onDraw; it is reset at each touch-down and touch-up.
     */
    public final Path drawPath;
    public final Paint paint;
    /**
     * Cleared whenever a new path is committed; setScale scales these paths along with
     * stickerPaths.
     */
    public List<StickerPath> undoPaths;
    public StickerView.Callback callback;
    public sticker.StickerView.OperationListener operationListener = new OperationHandler(this);

    /** The listener of this layer's sticker frames: their handles act on this layer. */
    public static class OperationHandler implements sticker.StickerView.OperationListener {
        public final StickerView stickerView;

        public OperationHandler(StickerView stickerView) {
            this.stickerView = stickerView;
        }
    }

    public StickerView(Context context) {
        super(context);
        stickerPaths = new ArrayList<>();
        hasMoved = false;
        playToEnd = false;
        previewMode = false;
        startMode = false;
        drawing = false;
        addedPaths = new ArrayList<>();
        drawPath = new Path();
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ScreenUtils.dpToPx(3f));
        paint.setColor(Color.parseColor("#EFFFFFFF"));
        undoPaths = new ArrayList<>();
        // FrameLayout skips onDraw by default, and onDraw is what paints the finger trail.
        setWillNotDraw(false);
    }

    /**
     * For each path, searches the StickerManager catalogue language by language for a sticker with
     * the same name; the first match decides, and a lock type of 1 stops the path's animation,
     * detaches its frame and drops the path. Paths with no matching name are kept. Removal goes
     * through removeAll afterwards so the list is not changed while it is iterated.
     */
    public void removeLockedPaths() {
        List<StickerPath> toBeRemoved = new ArrayList<>();
        for (StickerPath path : stickerPaths) {
            boolean locked = false;
            boolean found = false;
            StickerManager cm = StickerManager.getInstance();
            for (String lang : cm.stickers.keySet()) {
                List<StickerBean> stickers = cm.stickers.get(lang);
                for (StickerBean sticker : stickers) {
                    if (sticker.getName().equals(path.name)) {
                        found = true;
                        if (sticker.getLockType() == 1) {
                            locked = true;
                        }
                        break;
                    }
                }
                // only the first sticker with this name decides
                if (found) {
                    break;
                }
            }
            if (locked) {
                toBeRemoved.add(path);
                ItemView itemView = (ItemView) path.stickerLayout.getContentView();
                itemView.stopAnimation();
                removeView(path.stickerLayout);
            }
        }
        stickerPaths.removeAll(toBeRemoved);
    }

    /**
     * Each path whose range [startTime, endTime] contains timeMs is shown and positioned, and a
     * shown path outside its range is hidden. Merged-away paths have both times at -1, so they
     * never match a non-negative time.
     */
    public void updateAtTime(long timeMs, boolean isPlaying) {
        for (StickerPath path : stickerPaths) {
            if (currentSticker != null && drawing && path.stickerLayout.id == currentSticker.id) {
                // the sticker being drawn follows the finger
            } else if (path.startTime <= timeMs && path.endTime >= timeMs) {
                if (!path.needShow) {
                    path.needShow = true;
                }
                if (path.stickerLayout.getVisibility() != VISIBLE) {
                    path.stickerLayout.setVisibility(VISIBLE);
                }
                // The time is passed to the content view only during playback.
                if (isPlaying) {
                    ((ItemView) path.stickerLayout.getContentView()).setCurrentTime(timeMs);
                }
                PathPoint startPoint = null;
                // Finds the segment whose interval (point.time, point2.time] holds timeMs and
                // places the sticker at its first point, with no interpolation; with points at 0,
                // 40 and 80 ms and timeMs 50, the sticker sits at the 40 ms point. If timeMs
                // equals the first point's time or lies outside every segment, the position stays
                // unchanged. The points are expected in ascending time order.
                for (int i = 0; i < path.animPoints.size() - 1; ++i) {
                    PathPoint point = path.animPoints.get(i);
                    PathPoint point2 = path.animPoints.get(i + 1);
                    if (timeMs > point.time && timeMs <= point2.time) {
                        startPoint = point;
                        break;
                    }
                }
                if (startPoint != null) {
                    path.stickerLayout.setX(startPoint.x);
                    path.stickerLayout.setY(startPoint.y);
                }
            } else if (path.needShow) {
                path.needShow = false;
                path.stickerLayout.setVisibility(INVISIBLE);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets the touch pass through; input is taken only in start mode, outside
        // preview and with a sticker selected.
        if (!startMode)
            return false;
        if (previewMode) { //失去交互
            return false;
        }
        if (currentSticker == null)
            return false;
        int action = ev.getActionMasked();
        float x = ev.getX();
        float y = ev.getY();
        // Centres the sticker under the finger; getWidth() / 2 is integer division.
        x -= currentSticker.getWidth() / 2;
        y -= currentSticker.getHeight() / 2;

        if (action == MotionEvent.ACTION_DOWN) {
            // At the end of the video a touch-down only shows a hint and records nothing.
            if (playToEnd && callback != null) {
                EditActivity activity = (EditActivity) callback;
                String hint = activity.getString(R.string.hint_reach_end_video);
                Toasty.info(activity.getApplicationContext(), hint, Toast.LENGTH_SHORT, true).show();
                return true;
            }
            drawing = true;
            StickerPath path = new StickerPath();
            path.name = stickerName;
            path.pathId = getNextStickerId();
            currentSticker.setVisibility(VISIBLE); //show when draw begin
            path.stickerLayout = currentSticker;
            // Advances the palette index cyclically, wrapping to 0 after the last colour, so
            // consecutive paths get different bar colours; with four colours, index 3 becomes 0.
            ColorPalette.index = ColorPalette.index < ColorPalette.colors.length - 1 ? ColorPalette.index + 1 : 0;
            int color = ColorPalette.colors[ColorPalette.index];
            path.barColor = color;
            currentPath = path;
            // Puts the activity into recording mode, saves the playback position for touch-up to
            // return to, and marks the seek bar at the current time in this path's colour.
            if (callback != null) {
                EditActivity activity = (EditActivity) callback;
                activity.isRecording = true;
                activity.isPlayingRange = false;
                activity.lastPreviewTime = activity.playPosition;
                StickerEditPanel bottomToolPanel = activity.getBottomToolPanel();
                bottomToolPanel.seekBar.setTouchDownDrawProgressBG(true);
                bottomToolPanel.seekBar.markerTime = bottomToolPanel.seekBar.getCurTime();
                bottomToolPanel.seekBar.markerColor = color;
                bottomToolPanel.seekBar.invalidate();
                activity.updateStickerUndoButtons();
            }
            currentSticker.setX(x);
            currentSticker.setY(y);
            // The trail uses raw finger coordinates, not the centred sticker position.
            drawPath.reset();
            lastX = ev.getX();
            lastY = ev.getY();
            drawPath.moveTo(lastX, lastY);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (playToEnd) {
                return true;
            }
            hasMoved = true;
            currentSticker.setX(x);
            currentSticker.setY(y);

            float cx = ev.getX();
            float cy = ev.getY();

            float dx = Math.abs(cx - lastX);
            float dy = Math.abs(cy - lastY);
            // Movements under 3 px on both axes are ignored; otherwise a quadratic curve runs to
            // the midpoint, using the previous point as control, which smooths the trail. From
            // (10, 10) to (20, 14), the curve ends at (15, 12).
            if (dx >= 3 || dy >= 3) {
                drawPath.quadTo(lastX, lastY, (cx + lastX) / 2, (cy + lastY) / 2);
                lastX = cx;
                lastY = cy;
            }
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            drawing = false;
            // A touch that reached the end without moving is discarded; if it moved, the path
            // recorded so far is still committed.
            if (playToEnd && !hasMoved) {
                return true;
            }
            // Commits the path: it joins both lists, is merged with earlier paths of the same
            // frame, clears the undo list, and is queued on EffectTaskQueue while holding the
            // queue's monitor.
            if (currentPath != null) {
                currentPath.originalEndTime = currentEndTime;
                stickerPaths.add(currentPath);
                addedPaths.add(currentPath);
                mergePaths();
                undoPaths.clear();
                EffectTaskQueue queue = EffectTaskQueue.instance;
                synchronized (queue) {
                    queue.tasks.add(currentPath);
                }
            }
            // Returns playback to the position saved at touch-down and switches to range playback.
            // Preview mode makes later touches return false until it is turned off. A refresher is
            // posted after 500 ms when the cancel button exists.
            if (callback != null) {
                EditActivity activity = (EditActivity) callback;
                StickerEditPanel bottomToolPanel = activity.getBottomToolPanel();
                bottomToolPanel.seekBar.setTouchDownDrawProgressBG(false);
                activity.rangeEndTime = activity.playPosition;
                activity.seekTo(activity.lastPreviewTime);
                activity.isRecording = false;
                activity.isPlayingRange = true;
                activity.stickerLayer.setPreview(true);
                activity.updateStickerUndoButtons();
                if (activity.cancelButton != null) {
                    activity.cancelButton.postDelayed(new EditActivityRefresher(activity), 500);
                }
            }
            hasMoved = false;
            drawPath.reset();
        }
        invalidate();
        return true;
    }

    private int getNextStickerId() {
        return ++stickerIdCounter;
    }

    /**
     * If a current sticker exists, only its content data is replaced and the frame is re-added
     * when detached, so its id stays and new paths reuse it. Otherwise data.id and the new frame's
     * id take two successive counter values. The frame becomes a square half the layer's width,
     * centred horizontally and vertically; a 1080x1920 layer gives a 540 px square at (270, 690).
     */
    public sticker.StickerView addSticker(StickerData data, String name) {
        stickerName = name;
        if (currentSticker != null) {
            View view = currentSticker.getContentView();
            if (view != null && view instanceof ItemView) {
                ItemView iv = (ItemView) view;
                iv.setData(data,true);
                if (currentSticker.getParent() == null) {
                    addView(currentSticker);
                }
            }
        } else {
            data.id = getNextStickerId();
            sticker.StickerView stickerView = new sticker.StickerView(getContext());
            addView(stickerView);
            currentSticker = stickerView;
            currentSticker.id = getNextStickerId();

            currentSticker.getLayoutParams().width = getWidth() / 2;
            currentSticker.getLayoutParams().height = getWidth() / 2;

            currentSticker.setX(getWidth() / 4);
            currentSticker.setY((getHeight() - getWidth() / 2) / 2);

            currentSticker.setShowBorderAndIcon(true);
            ItemView itemView = new ItemView(getContext());
            currentSticker.setContent(itemView);
            currentSticker.setOperationListener(operationListener);
            itemView.setData(data, true);
            currentSticker.getContentView().setEnabled(false);
        }
        return currentSticker;
    }

    /**
     * Keeps the currentSticker reference, so a later addSticker re-adds the same frame.
     */
    public void removeCurrentSticker() {
        if (currentSticker != null && currentSticker.getParent() != null) {
            View view = currentSticker.getContentView();
            if (view != null && view instanceof ItemView) {
                ItemView iv = (ItemView) view;
                iv.stopAnimation();
            }
            removeView(currentSticker);
        }
    }

    /**
     * Rebuilds the newest path's range and animPoints from its original times and raw points, then
     * compares it with each older path of the same frame. An overlapping older path that sticks
     * out past one end gives its points in that outer part to the new path, which widens to cover
     * them. An older path inside the new range gives nothing. In both cases the older path's times
     * become -1. Older paths wholly before, wholly after or covering the new one on both sides are
     * left alone. Each match widens lastPath, so later comparisons use the widened range.
     */
    public final void mergePaths() {
        if (stickerPaths.isEmpty()) return;
        StickerPath lastPath = stickerPaths.get(stickerPaths.size() - 1);
        lastPath.startTime = lastPath.originalStartTime;
        lastPath.endTime = lastPath.originalEndTime;
        lastPath.animPoints.clear();
        lastPath.animPoints.addAll(lastPath.points);

        for (int i = 0; i < stickerPaths.size() - 1; ++i) {
            StickerPath path = stickerPaths.get(i);
            if (lastPath.stickerLayout.id == path.stickerLayout.id) {
                // New 1000–3000 with older 2000–5000: the older points timed 3000 to 5000 are
                // appended, and the new path becomes 1000–5000.
                if (path.originalStartTime > lastPath.startTime && path.originalStartTime < lastPath.endTime && path.originalEndTime >= lastPath.endTime) {
                    Log2.error("111");
                    lastPath.animPoints.addAll(filterPoints(lastPath.endTime, path.originalEndTime, path.points));
                    lastPath.startTime = lastPath.startTime;
                    lastPath.endTime = path.originalEndTime;
                } else if (lastPath.startTime >= path.originalStartTime && lastPath.endTime > path.originalEndTime && path.originalEndTime > lastPath.startTime) {
                    Log2.error("222");
                    lastPath.animPoints.addAll(0, filterPoints(path.originalStartTime, lastPath.startTime, path.points));
                    lastPath.startTime = path.originalStartTime;
                    lastPath.endTime = lastPath.endTime;
                } else if (lastPath.startTime <= path.originalStartTime && lastPath.endTime >= path.originalEndTime && lastPath.startTime <= path.originalEndTime) {
                    Log2.error("333");
                } else if (path.originalStartTime > lastPath.startTime && path.originalStartTime < lastPath.endTime && path.originalEndTime > lastPath.endTime) {
                    Log2.error("444");
                    lastPath.animPoints.clear();
                    lastPath.animPoints.addAll(path.points);
                    lastPath.startTime = path.originalStartTime;
                    lastPath.endTime = path.originalEndTime;
                } else if (lastPath.startTime >= path.originalEndTime) {
                    Log2.error("555");
                    continue;
                } else {
                    if (path.originalStartTime >= lastPath.endTime) {
                        Log2.error("666");
                    }
                    continue;
                }
                path.startTime = -1;
                path.endTime = -1;
            }
        }
    }

    /**
     * Multiplies the layout sizes of the frame and its content view by scale, truncating to int,
     * so 540 px at 0.5 becomes 270; positions are left to the caller.
     */
    public final void scaleSticker(sticker.StickerView stickerView, float scale) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) stickerView.getLayoutParams();
        layoutParams.width = (int) (layoutParams.width * scale);
        layoutParams.height = (int) (layoutParams.height * scale);
        stickerView.setLayoutParams(layoutParams);
        View view = stickerView.getContentView();
        if (view != null) {
            layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = (int) (layoutParams.width * scale);
            layoutParams.height = (int) (layoutParams.height * scale);
            view.setLayoutParams(layoutParams);
        }
    }

    /**
     * Each path's content view is expected to be an ItemView; a frame shared by several paths is
     * started once per path.
     */
    public void startAllAnimation() {
        for (StickerPath path : stickerPaths) {
            View contentView = path.stickerLayout.getContentView();
            ItemView itemView = (ItemView) contentView;
            itemView.startAnimation();
        }
        Log2.error("startAllAnimation.");
    }

    public void stopAllAnimation() {
        for (StickerPath path : stickerPaths) {
            View contentView = path.stickerLayout.getContentView();
            ItemView itemView = (ItemView) contentView;
            itemView.stopAnimation();
        }
        Log2.error("stopAllAnimation.");
    }

    /**
     * Returns the live list of all paths, not a copy.
     */
    public List<StickerPath> getCurrentPath() {
        return stickerPaths;
    }

    /**
     * Counts distinct sticker frames, since several paths can share one.
     */
    public int getCurrentStickerCount() {
        HashSet<Integer> ids = new HashSet<>();
        for (StickerPath path : stickerPaths) {
            ids.add(path.stickerLayout.id);
        }
        return ids.size();
    }

    public List<StickerPath> getUndoPath() {
        return undoPaths;
    }

    /**
     * Both ends are inclusive, so a point timed exactly at start or end is kept.
     */
    public final List<PathPoint> filterPoints(long start, long end, List<PathPoint> source) {
        List<PathPoint> points = new ArrayList<>();
        for (PathPoint point : source) {
            if (point.time >= start && point.time <= end) {
                points.add(point);
            }
        }
        return points;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(drawPath, paint);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setPlayToEnd(boolean playToEnd) {
        this.playToEnd = playToEnd;
    }

    public void setPreview(boolean preview) {
        this.previewMode = preview;
    }

    /**
     * Scales the current sticker's position and size, then each other distinct frame in
     * stickerPaths and undoPaths once, tracked by id. The current frame is skipped there because
     * it was already scaled. Raw points of every path are scaled; other frames' positions come
     * from those points in updateAtTime.
     */
    public void setScale(float scale) {
        if (currentSticker != null) {
            currentSticker.setX(currentSticker.getX() * scale);
            currentSticker.setY(currentSticker.getY() * scale);
            scaleSticker(currentSticker, scale);
        }
        HashSet<Integer> scaledStickers = new HashSet<>();
        for (StickerPath path : stickerPaths) {
            if (!scaledStickers.contains(path.stickerLayout.id)) {
                scaledStickers.add(path.stickerLayout.id);
                if (currentSticker == null) {
                    scaleSticker(path.stickerLayout, scale);
                } else {
                    if (path.stickerLayout.id != currentSticker.id) {
                        scaleSticker(path.stickerLayout, scale);
                    }
                }
            }
            // Every path's points are scaled; animPoints holds the same point objects.
            for (PathPoint point : path.points) {
                point.x *= scale;
                point.y *= scale;
            }
        }
        for (StickerPath path : undoPaths) {
            if (!scaledStickers.contains(path.stickerLayout.id)) {
                scaledStickers.add(path.stickerLayout.id);
                if (currentSticker == null) {
                    scaleSticker(path.stickerLayout, scale);
                } else {
                    if (path.stickerLayout.id != currentSticker.id) {
                        scaleSticker(path.stickerLayout, scale);
                    }
                }
            }
            for (PathPoint point : path.points) {
                point.x *= scale;
                point.y *= scale;
            }
        }
    }

    /**
     * Entering start mode hides the current sticker's border and handles; leaving it changes
     * nothing else.
     */
    public void setStartMode(boolean startMode) {
        this.startMode = startMode;
        if (startMode) {
            if (currentSticker != null) {
                currentSticker.setShowBorderAndIcon(false);
            }
        }
    }

    /** Hides the current sticker's border and handles. */
    public void clearSelection() {
        if (currentSticker != null) {
            currentSticker.setShowBorderAndIcon(false);
        }
    }

    /** Merges the paths again after the lists changed, and redraws. */
    public void refresh() {
        mergePaths();
        invalidate();
    }

    public void setStickerPath(List<StickerPath> paths) {
        // Appends to the existing paths rather than replacing them; a null list is ignored and no
        // merge runs.
        if (paths != null) {
            stickerPaths.addAll(paths);
        }
    }
}
