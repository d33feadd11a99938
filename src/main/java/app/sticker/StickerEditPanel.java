/*
 * Drives the sticker editing panel: the constructor inflates a hidden layout into the parent,
 * wires cancel, OK, undo and redo, and sets up a sticker-type seek bar offset by the
 * EditActivity's start time. The buttons work on the activity's sticker layer, which holds
 * stickerPaths (applied), undoPaths (undone, popped by redo) and addedPaths (added in this
 * session), and they keep EffectTaskQueue's task list in step with stickerPaths. OK keeps the
 * session's stickers, cancel discards them, and seek bar touches are forwarded as seek times. The
 * listener must be an EditActivityCallback; while it is null the buttons only hide the panel or do
 * nothing.
 */
package app.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import com.prilaren.nineties.widget.VideoSeekBar;

import app.effect.manager.EffectTaskQueue;
import app.item.sticker.ItemView;

import media.edit.core.model.EffectType;

import nice.mob.soft.ui.EditActivity;
import nice.mob.soft.ui.EditActivity.EditActivityCallback;

import java.util.List;

public class StickerEditPanel implements VideoSeekBar.OperationListener, View.OnClickListener {
    public View rootView;
    public VideoSeekBar seekBar;
    public View okButton;
    public View cancelButton;
    public View undoButton;
    public View redoButton;

    public Listener listener;

    /**
     * The context must be an EditActivity, since its startTime is read below; a null inflate root
     * leaves the layout's root params unapplied, and addView then gives it the parent's default
     * params.
     */
    public StickerEditPanel(Context context, ViewGroup parent) {
        rootView = LayoutInflater.from(context).inflate(
                R.layout.layout_sticker_edit, null, false);
        rootView.setVisibility(View.INVISIBLE);
        parent.addView(rootView);

        cancelButton = rootView.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        okButton = rootView.findViewById(R.id.btn_ok);
        okButton.setOnClickListener(this);
        undoButton = rootView.findViewById(R.id.btn_undo);
        undoButton.setOnClickListener(this);
        redoButton = rootView.findViewById(R.id.btn_redo);
        redoButton.setOnClickListener(this);
        seekBar = rootView.findViewById(R.id.seek_bar_sticker);

        // The size is written straight into seek bar fields: screen width less 20 dp, 50 dp tall.
        int width = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20.0F);
        int height = ScreenUtils.dpToPx(50.0F);
        seekBar.viewWidth = width;
        seekBar.viewHeight = height;
        seekBar.setProgressLine(true);
        seekBar.setProgressBG(true);
        seekBar.setOperationListener(this);
        seekBar.setSeekBarType(EffectType.FX_STICKER);
        seekBar.timeOffset = ((EditActivity) context).startTime;
        seekBar.setProgressBarColor(context.getResources().getColor(R.color.colorEffectCategoryIndicator));

    }

    /**
     * Cancel path: hides the panel and discards every sticker added in this session. It removes
     * their views, removes them from both undo and redo stacks and from the sticker data, and
     * rewinds the seek bar to 0.
     */
    public void hide() {
        rootView.setVisibility(View.INVISIBLE);
        if (listener != null) {
            ((EditActivityCallback) listener).activity.toolbar.setVisibility(View.VISIBLE);
            EditActivityCallback callback = (EditActivityCallback) listener;
            callback.activity.stickerLayer.clearSelection();
            StickerView layer = callback.activity.stickerLayer;
            // discard every sticker added during this editing session
            for (StickerPath item : layer.addedPaths) {
                ((ItemView) item.stickerLayout.getContentView()).release();
                layer.removeView(item.stickerLayout);
            }
            // These removals read addedPaths, so it is cleared only after them.
            layer.stickerPaths.removeAll(layer.addedPaths);
            layer.undoPaths.removeAll(layer.addedPaths);
            layer.addedPaths.clear();
            // the export's paths follow the layer's: earlier sessions' stickers stay
            EffectTaskQueue.instance.getTasks().retainAll(layer.stickerPaths);
            // a sticker added but never moved goes too
            layer.removeCurrentSticker();
            layer.currentPath = null;
            layer.currentSticker = null;
            layer.refresh();
            callback.activity.stickerLayer.setPreview(false);
            callback.activity.stickerLayer.setStartMode(false);
            callback.activity.getBottomToolPanel().setSeekProgress(0L);
            callback.activity.stickerEditing = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Starts at 0, so an undo or redo whose path time is negative seeks to the clip start.
        long time = 0L;
        switch (v.getId()) {
            case R.id.btn_cancel:
                hide();
                break;
            case R.id.btn_ok: {
                rootView.setVisibility(View.INVISIBLE);
                if (listener != null) {
                    ((EditActivityCallback) listener).activity.toolbar.setVisibility(View.VISIBLE);
                    EditActivityCallback callback = (EditActivityCallback) listener;
                    StickerView layer = callback.activity.stickerLayer;
                    // Only when this session added no path is the current sticker's view released
                    // and removed; otherwise it is left in place.
                    if (layer.addedPaths.isEmpty()) {
                        sticker.StickerView currentView = layer.currentSticker;
                        if (currentView != null) {
                            ((ItemView) currentView.getContentView()).release();
                            layer.removeView(layer.currentSticker);
                        }
                    }
                    // Clearing addedPaths keeps this session's stickers, so a later cancel no
                    // longer removes them.
                    layer.addedPaths.clear();
                    layer.currentPath = null;
                    layer.currentSticker = null;
                    callback.activity.stickerLayer.setStartMode(false);
                    EditActivity activity = callback.activity;
                    activity.stickerEditing = false;
                    activity.stickerLayer.setPreview(false);
                }
                break;
            }
            case R.id.btn_undo: {
                if (listener != null) {
                    EditActivityCallback callback = (EditActivityCallback) listener;
                    StickerView layer = callback.activity.stickerLayer;
                    if (layer.stickerPaths.size() > 0) {
                        List<StickerPath> undoStack = layer.stickerPaths;
                        // Pops the most recently applied path; an empty list skips all of this but
                        // still refreshes the undo buttons.
                        StickerPath item = undoStack.remove(undoStack.size() - 1);
                        // Dropping it from the task queue keeps it out of the export while it is
                        // undone.
                        EffectTaskQueue.instance.getTasks().remove(item);
                        StickerView.Callback layerCallback = layer.callback;
                        if (layerCallback != null) {
                            long endTime = item.endTime;
                            EditActivity activity = (EditActivity) layerCallback;
                            // Path times are video times; a negative end time falls back to the
                            // clip start. The seek bar gets the time from the clip start.
                            if (endTime >= 0L) {
                                time = endTime - activity.startTime;
                            }
                            // Worked example: startTime 2000000 and endTime 7000000 give time
                            // 5000000, so the player seeks to 7000000 and the seek bar shows
                            // 5000000.
                            activity.seekTo(activity.startTime + time);
                            activity.getBottomToolPanel().setSeekProgress(time);
                        }
                        // It is only hidden, not removed, so redo can show the same view again.
                        item.stickerLayout.setVisibility(View.INVISIBLE);
                        // Pushed onto undoPaths, which redo pops from its end, so redo restores
                        // the newest undo first.
                        layer.undoPaths.add(item);
                        layer.refresh();
                    }
                    callback.activity.updateStickerUndoButtons();
                }
                break;
            }
            case R.id.btn_redo: {
                if (listener != null) {
                    EditActivityCallback callback = (EditActivityCallback) listener;
                    StickerView layer = callback.activity.stickerLayer;
                    if (layer.undoPaths.size() > 0) {
                        List<StickerPath> redoStack = layer.undoPaths;
                        StickerPath item = redoStack.remove(redoStack.size() - 1);
                        // Appended at the end of the task queue, which can differ from its place
                        // before the undo.
                        EffectTaskQueue.instance.getTasks().add(item);
                        StickerView.Callback layerCallback = layer.callback;
                        if (layerCallback != null) {
                            // Redo seeks to the path's start time, where undo used its end time.
                            long startTime = item.startTime;
                            EditActivity activity = (EditActivity) layerCallback;
                            if (startTime >= 0L) {
                                time = startTime - activity.startTime;
                            }
                            activity.seekTo(activity.startTime + time);
                            activity.getBottomToolPanel().setSeekProgress(time);
                        }
                        item.stickerLayout.setVisibility(View.VISIBLE);
                        // Back at the end of stickerPaths, so the next undo pops this same path.
                        layer.stickerPaths.add(item);
                        layer.refresh();
                    }
                    callback.activity.updateStickerUndoButtons();
                }
                break;
            }
        }
    }

    /**
     * Down, move and up all forward the same seek, so the listener sees no difference between drag
     * phases.
     */
    @Override
    public void onMove(long timeUs) {
        if (listener != null) {
            ((EditActivityCallback) listener).onSeek(timeUs);
        }
    }

    @Override
    public void onDown(long timeUs) {
        if (listener != null) {
            ((EditActivityCallback) listener).onSeek(timeUs);
        }
    }

    @Override
    public void onUp(long timeUs) {
        if (listener != null) {
            ((EditActivityCallback) listener).onSeek(timeUs);
        }
    }

    /**
     * Invalidates so the seek bar redraws with the new progress.
     */
    public void setSeekProgress(long timeUs) {
        seekBar.setProgress(timeUs);
        seekBar.invalidate();
    }

    /**
     * Only EditActivityCallback works as this listener, since every use in this class casts to it.
     */
    public interface Listener {
        void onSeek(long timeUs);
    }
}
