/*
 * Builds the panel's views in code: a centred seek bar, a sorted row of category items, and a
 * scrolling strip of coloured effect buttons for the chosen category. A button press calls
 * applyEffect without end, which checks the store lock, fetches or creates the effect's cached
 * filter and opens a range. Its release pauses the preview and, if a range is open, calls
 * applyEffect with end. segmentOpen and segmentStart carry the range between those two calls. Each
 * recorded range then goes through resolveOverlaps, so the newest cuts into older ones.
 */
package app.effect.panel;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cache.VipFilterManager;
import app.effect.core.shader.EffectFilter;
import app.effect.manager.EffectProgressTracker;
import app.effect.manager.EffectRepository;
import app.effect.manager.FilterFactory;
import app.render.util.ColorPalette;

import app.util.ScreenUtils;

import billing.Billing;

import co.musjoy.vidomix.pro.R;

import com.prilaren.nineties.model.EffectInfo;
import com.prilaren.nineties.model.EffectProgressInfo;
import com.prilaren.nineties.widget.CategoryItemView;
import com.prilaren.nineties.widget.VideoSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import media.edit.core.model.EffectType;
import nice.mob.soft.ui.EditActivity;

/**
 * The editor's effect panel: the timeline with the effect ranges, the effect categories and their
 * effects. Holding an effect plays the video through it and records the range it covers, relative
 * to the clip start, into EffectProgressTracker's list; undo and redo move ranges between that
 * list and redoInfos. A pro-locked effect asks for the store unless it is bought.
 */
public class EffectPanel implements VideoSeekBar.OperationListener, CategoryItemView.SelectionListener {

    /** What the editor is told of; it is the editor itself. */
    public interface PanelListener {
    }

    /** The effect being held, or last held. */
    public static EffectInfo selectedEffect;

    public final EditActivity activity;
    public final PanelListener listener;
    public View panelView;
    public View seekBarContainer;
    public VideoSeekBar seekBar;
    public LinearLayout categoryBar;
    public LinearLayout effectList;

    /** The recorded ranges, newest last: the tracker's own list. */
    public List<EffectProgressInfo> progressInfos = EffectProgressTracker.instance.pendingProgress;
    /**
     * Recording a new range clears this list, so redo cannot bring back a range undone before it.
     */
    public List<EffectProgressInfo> redoInfos = new ArrayList<>();
    /** One filter per effect for this editor's GL context. */
    public final Map<String, EffectFilter> filters = new HashMap<>();

    /**
     * True only between a press that opened a range and its release. A press stopped at the store
     * check leaves it false, so that release records nothing.
     */
    public boolean segmentOpen;
    /**
     * This is an offset from the clip start, taken as playPosition - startTime at the press.
     */
    public long segmentStart;
    /**
     * The key passed to getEffects when the effect strip is rebuilt.
     */
    public String currentCategory;

    public EffectPanel(EditActivity activity, RelativeLayout container, PanelListener listener) {
        this.activity = activity;
        this.listener = listener;

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        // The panel starts invisible; nothing in this class makes it visible.
        panel.setVisibility(View.INVISIBLE);
        container.addView(panel, new RelativeLayout.LayoutParams(-1, -1));
        panelView = panel;

        FrameLayout seekBarFrame = new FrameLayout(activity);
        seekBar = new VideoSeekBar(activity, null);
        // Screen width less 20 dp, centred in a full-width frame, leaves a 10 dp margin on each
        // side.
        seekBar.viewWidth = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20.0F);
        seekBar.viewHeight = ScreenUtils.dpToPx(50.0F);
        seekBar.setProgressLine(true);
        seekBar.setProgressBG(true);
        seekBar.setOperationListener(this);
        seekBar.setSeekBarType(EffectType.EFFECT);
        seekBar.setProgressBarColor(activity.getResources().getColor(R.color.colorEffectCategoryIndicator));
        FrameLayout.LayoutParams seekBarParams = new FrameLayout.LayoutParams(seekBar.viewWidth, seekBar.viewHeight);
        seekBarParams.gravity = Gravity.CENTER;
        seekBarFrame.addView(seekBar, seekBarParams);
        // The frame is 60 dp tall around the 50 dp bar, which leaves 5 dp above and below.
        panel.addView(seekBarFrame, new LinearLayout.LayoutParams(-1, ScreenUtils.dpToPx(60.0F)));
        seekBarContainer = seekBarFrame;

        categoryBar = new LinearLayout(activity);
        categoryBar.setGravity(Gravity.CENTER);
        panel.addView(categoryBar, new LinearLayout.LayoutParams(-1, -2));

        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        effectList = new LinearLayout(activity);
        scrollView.addView(effectList);
        // Height 0 with weight 1 gives the effect strip whatever height is left after the seek bar
        // and the category row.
        panel.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));

        EffectRepository repository = EffectRepository.getInstance();
        // The repository gets its context and config file name before the first getEffects call.
        // That call comes before effectsByCategory is read below.
        repository.context = activity.getApplicationContext();
        repository.configFileName = "effects.json";
        repository.getEffects("");
        List<String> categories = new ArrayList<>(repository.effectsByCategory.keySet());
        // Sorting fixes the bar to the categories' string order, whatever order the map's keys
        // come in.
        Collections.sort(categories);
        for (String category : categories) {
            CategoryItemView item = new CategoryItemView(activity, null);
            item.setCategoryName(category);
            item.setDisplayName(category);
            item.setCallback(this);
            categoryBar.addView(item);
        }
        // With no categories nothing is selected and the effect strip stays empty; otherwise the
        // first category after sorting is shown.
        if (!categories.isEmpty()) {
            onSelected((CategoryItemView) categoryBar.getChildAt(0));
        }
    }

    @Override
    public void onSelected(CategoryItemView item) {
        // Only the tapped item ends up selected; every other item is cleared.
        for (int i = 0; i < categoryBar.getChildCount(); i++) {
            categoryBar.getChildAt(i).setSelected(categoryBar.getChildAt(i) == item);
        }
        currentCategory = item.getCategoryName();
        refreshList();
    }

    /** Shows the current category's effects, none of them held. */
    @SuppressLint("ClickableViewAccessibility")
    public void refreshList() {
        effectList.removeAllViews();
        List<EffectInfo> effects = EffectRepository.getInstance().getEffects(currentCategory);
        for (int i = 0; i < effects.size(); i++) {
            final EffectInfo info = effects.get(i);
            // Colours cycle by position. With a five-colour palette, the sixth effect gets the
            // first colour again. applyEffect uses the same position-based choice for the range it
            // records.
            final int color = ColorPalette.colors[i % ColorPalette.colors.length];
            TextView button = new TextView(activity);
            button.setText(info.dn);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(0xFFFFFFFF);
            button.setBackgroundColor(color);
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        v.setSelected(true);
                        applyEffect(info, false);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        v.setSelected(false);
                        // pausing commits the open range
                        activity.pausePreview();
                        // The press stopped at the store check never opened a range, so there is
                        // nothing to close here.
                        if (segmentOpen) {
                            applyEffect(info, true);
                        }
                    }
                    // Returning true claims the gesture, so this listener also receives the
                    // matching UP or CANCEL.
                    return true;
                }
            });
            // Each button is 64 dp wide and as tall as the strip, with 4 dp margins on each side.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ScreenUtils.dpToPx(64.0F), -1);
            params.setMargins(ScreenUtils.dpToPx(4.0F), ScreenUtils.dpToPx(4.0F), ScreenUtils.dpToPx(4.0F), ScreenUtils.dpToPx(4.0F));
            effectList.addView(button, params);
        }
        seekBar.invalidate();
    }

    /**
     * Without end, starts a range of the effect at the play position and plays the video through
     * it; with end, closes the range there and records it when it is not empty.
     */
    public void applyEffect(EffectInfo info, boolean end) {
        if (!end) {
            if (VipFilterManager.getInstance().isProLocked(info.fn) && !Billing.isVip()) {
                activity.showStoreDialog(EffectPanel.class.getSimpleName());
                return;
            }
            selectedEffect = info;
            // Filters are cached by fn, so pressing the same effect again reuses one filter, and
            // every range recorded for it points at that same object.
            EffectFilter filter = filters.get(info.fn);
            if (filter == null) {
                filter = FilterFactory.createFilter(info.fn);
                filters.put(info.fn, filter);
            }
            // For example, playPosition 12000 with startTime 2000 gives segmentStart 10000.
            segmentStart = activity.playPosition - activity.startTime;
            segmentOpen = true;
            activity.isFrozen = true;
            // Without a player the range still opens and the preview still resumes; only the
            // filter is not set.
            if (activity.videoPlayer != null) {
                activity.videoPlayer.setFilter(filter);
            }
            activity.resumePreview();
            return;
        }
        segmentOpen = false;
        activity.isFrozen = false;
        long segmentEnd = activity.playPosition - activity.startTime;
        // An end equal to the start (released before the position moved) or earlier records
        // nothing.
        if (segmentEnd > segmentStart) {
            // indexOf gives -1 when the effect is not in its category's list. Math.max then clamps
            // that to the first palette colour.
            int index = EffectRepository.getInstance().getEffects(info.category).indexOf(info);
            int color = ColorPalette.colors[Math.max(index, 0) % ColorPalette.colors.length];
            progressInfos.add(new EffectProgressInfo(segmentStart, segmentEnd, color, 0,
                    info.fn, filters.get(info.fn), info.dn));
            redoInfos.clear();
            // The new range is last in the list, so it cuts back every older range it overlaps.
            resolveOverlaps();
        }
        // This runs whether or not a range was recorded.
        activity.updateEffectUndoButtons();
        seekBar.invalidate();
    }

    /**
     * A later range wins over the earlier ones it overlaps: they are cut back to what lies outside
     * it, split in two when it falls inside them, and dropped when it covers them.
     */
    public void resolveOverlaps() {
        // Each range is cut by every range after it in the list. Cutting only shrinks or removes
        // earlier ranges, so later passes never make a checked pair overlap again.
        for (int later = 1; later < progressInfos.size(); later++) {
            EffectProgressInfo top = progressInfos.get(later);
            for (int i = 0; i < later; i++) {
                EffectProgressInfo below = progressInfos.get(i);
                // Ranges that only touch, where one's end equals the other's start, are left
                // alone.
                if (below.endTime <= top.startTime || below.startTime >= top.endTime) {
                    continue;
                }
                // Example: below is 0–10 and top is 4–6. Below keeps 0–4, and a copy covering
                // 6–10, with the same colour, name and filter, is inserted right after it.
                if (below.startTime < top.startTime && below.endTime > top.endTime) {
                    progressInfos.add(i + 1, new EffectProgressInfo(top.endTime, below.endTime,
                            below.barColor, below.filterState, below.filterName, below.filter,
                            below.displayName));
                    below.endTime = top.startTime;
                    // The insert shifts top up by one and puts the copy at i + 1. Both counters
                    // step past it, so top is read at the right index and the copy, already
                    // outside top, is not checked again.
                    later++;
                    i++;
                } else if (below.startTime < top.startTime) {
                    // Example: below 0–5 and top 3–8 leave below as 0–3.
                    below.endTime = top.startTime;
                } else if (below.endTime > top.endTime) {
                    // Example: below 5–10 and top 3–8 leave below as 8–10.
                    below.startTime = top.endTime;
                } else {
                    // Below lies wholly inside top, so it is removed. later-- keeps top's index,
                    // and i-- revisits the range that slid into slot i.
                    progressInfos.remove(i);
                    later--;
                    i--;
                }
            }
        }
    }

    /**
     * Down, move and up all seek the editor to the offset under the finger, so dragging scrubs the
     * preview.
     */
    @Override
    public void onDown(long time) {
        activity.seekToOffset(time);
    }

    @Override
    public void onMove(long time) {
        activity.seekToOffset(time);
    }

    @Override
    public void onUp(long time) {
        activity.seekToOffset(time);
    }
}
