package com.prilaren.nineties.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.ScreenUtils;

import com.prilaren.nineties.model.EffectProgressInfo;

import media.edit.core.model.EffectType;
import app.effect.manager.EffectProgressTracker;
import app.effect.manager.EffectTaskQueue;
import app.sticker.StickerPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Timeline strip that draws video thumbnails side by side, colored spans for the effects or
 * stickers in a shared queue, and a span from the marker time to the current time. It also draws a
 * progress handle at the current time. Times map to x through timeScale, which is duration divided
 * by viewWidth and is worked out lazily once both are known. A touch turns x back into a time,
 * passes it to the OperationListener, and moves the progress to it. Drawing uses the viewWidth and
 * viewHeight fields rather than the measured size, so no span or handle is drawn while either is
 * zero.
 */
public class VideoSeekBar extends View {

    public Paint bitmapPaint;
    public Paint progressLinePaint;
    public Paint bgPaint;
    /**
     * Each bitmap is drawn at its own width, and bitmap i starts at x = i times that width.
     */
    public List<Bitmap> thumbnails;
    public Rect srcRect;
    public Rect dstRect;
    public int viewWidth;
    public int viewHeight;
    public int lineWidth;

    public EffectType seekBarType;

    public long videoDuration;
    /**
     * Current time, shown by the progress handle and used as the right end of the touch span.
     */
    public long curTime;
    /**
     * Left end of the span drawn while drawBgOnTouch is true.
     */
    public long markerTime;

    public boolean drawBgOnTouch;

    public OperationListener operationListener;
    public boolean clearMemory = true; //为true时不绘制缩略图
    public boolean showProgressLine;

    //progress line
    public int progressBarColor = Color.WHITE; //进度条颜色

    //progress background
    public boolean showProgressBG; //进度条背景
    public int markerColor;

    public int thumbCount = 10; //暂时没用到

    /**
     * -1 means not yet worked out. Once it is positive it is kept, even if the width or duration
     * changes later. For example, a duration of 10000000 over 1000 px gives 10000 per px.
     */
    public float timeScale = -1; // 时间基准, time / view px width

    /**
     * Overwritten for each bar drawn, so after a draw it holds only the last bar's left edge.
     */
    public float barLeft; //进度条的左上角x坐标

    /** Where the clip starts in the video: sticker path times are video times. */
    public long timeOffset;

    public VideoSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        lineWidth = ScreenUtils.dpToPx(1.0F);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setAlpha(255);

        progressLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressLinePaint.setColor(Color.rgb(255, 255, 255));
        bgPaint.setColor(Color.BLACK);
        // Every bar in onDraw sets a new color on bgPaint, which replaces this black and its
        // alpha.
        bgPaint.setAlpha(200);

        progressLinePaint.setStrokeWidth(lineWidth);
        progressLinePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Thumbnails are drawn only after clearMemory has been turned off, for example by the
        // first addThumbnail.
        if (!clearMemory && thumbnails != null) {
            for (int i = 0; i < thumbnails.size(); i++) {
                Bitmap bm = thumbnails.get(i);
                if (bm != null) {
                    try {
                        // srcRect comes from the first drawable bitmap and is reused for every
                        // thumbnail, cropping a band from its middle. With a bitmap height of 200,
                        // viewHeight 100 and 5 dp = 15 px, the source rows are 42 to 127 and the
                        // destination rows are 15 to 85.
                        if (srcRect == null) {
                            int top = (bm.getHeight() - viewHeight - ScreenUtils.dpToPx(5.0F)) / 2;
                            srcRect = new Rect(0, top, bm.getWidth(), viewHeight + top - ScreenUtils.dpToPx(5.0F));
                        }
                        if (dstRect == null) {
                            dstRect = new Rect(0, ScreenUtils.dpToPx(5.0F), bm.getWidth(), viewHeight - ScreenUtils.dpToPx(5.0F));
                        }
                        // Only the horizontal bounds move per bitmap, and the vertical bounds stay
                        // as first set.
                        dstRect.left = bm.getWidth() * i;
                        dstRect.right = dstRect.left + bm.getWidth();
                        canvas.drawBitmap(bm, srcRect, dstRect, bitmapPaint);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        //需要绘制进度条背景, 且时间基准数据可用, view 高度已知
        if (showProgressBG && getViewWidthConvertTime() != -1 && viewHeight != 0) {

            //绘制不同类型的进度条
            if (seekBarType == EffectType.EFFECT) {
                List<EffectProgressInfo> list;
                EffectProgressTracker tracker = EffectProgressTracker.instance;
                // The tracker's lock is held only while reading the list reference; the loop below
                // runs after it is released.
                synchronized (tracker) {
                    list = tracker.pendingProgress;
                }
                for (EffectProgressInfo info : list) {
                    // A bar is drawn up to endTime + lineWidth, so an end at or past the right
                    // edge is pulled back. With viewWidth 1000 and lineWidth 2, an end at x 999
                    // becomes 997 and the bar stops at 999.
                    float endTime = info.endTime / timeScale;
                    if (endTime + lineWidth >= viewWidth) {
                        endTime = viewWidth - (int) (lineWidth * 1.5);
                    }
                    barLeft = info.startTime / timeScale;
                    // Subtracting from the alpha byte makes the bar translucent, so 0xFF336699
                    // becomes 0x77336699.
                    bgPaint.setColor(info.barColor - 0x88000000);
                    // The 5 dp inset at top and bottom matches the thumbnails' destination rows.
                    canvas.drawRect(
                            barLeft,
                            ScreenUtils.dpToPx(5.0F),
                            endTime + lineWidth,
                            viewHeight - ScreenUtils.dpToPx(5.0F),
                            bgPaint);
                }
            } else if (seekBarType == EffectType.FX_STICKER) {
                for (StickerPath path : EffectTaskQueue.instance.getTasks()) {
                    // Sticker times are video times, so the clip start is taken off first. A start
                    // of 3000000 with timeOffset 1000000 and a scale of 10000 lands at x 200.
                    float endTime = (path.originalEndTime - timeOffset) / timeScale;
                    if (endTime + lineWidth >= viewWidth) {
                        endTime = viewWidth - (int) (lineWidth * 1.5);
                    }
                    barLeft = (path.originalStartTime - timeOffset) / timeScale;
                    bgPaint.setColor(path.barColor - 0x88000000);
                    canvas.drawRect(
                            barLeft,
                            ScreenUtils.dpToPx(5.0F),
                            endTime + lineWidth,
                            viewHeight - ScreenUtils.dpToPx(5.0F),
                            bgPaint);
                }
            }

            //绘制点上的 milestone bar
            if (drawBgOnTouch) {
                // The same right-edge clamp as the effect bars is used, but kept as a float rather
                // than cut to an int.
                float endTime = curTime / timeScale;
                if (endTime + lineWidth >= viewWidth) {
                    endTime = (float) (viewWidth - lineWidth * 1.5);
                }
                barLeft = markerTime / timeScale;
                bgPaint.setColor(markerColor - 0x88000000);
                canvas.drawRect(
                        barLeft,
                        ScreenUtils.dpToPx(5.0F),
                        endTime + lineWidth,
                        viewHeight - ScreenUtils.dpToPx(5.0F),
                        bgPaint);
            }

        }

        if (showProgressLine && getViewWidthConvertTime() != -1 && viewHeight != 0) {
            float position = curTime / timeScale;
            // The handle is 5 lineWidths wide. Near the right edge it is moved to viewWidth - 4.5
            // lineWidths, so with viewWidth 1000 and lineWidth 2, 995 becomes 991.
            if (position + lineWidth * 5 >= viewWidth) {
                position = viewWidth - lineWidth * 5 * 0.9f;
            }
            if (position < 0) {
                position = 0;
            }

            progressLinePaint.setColor(progressBarColor);

            // The float drawRoundRect overload needs API 21. Older devices get a plain bar only
            // one lineWidth wide.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int radius = ScreenUtils.dpToPx(5.0F);
                canvas.drawRoundRect(position, 0,
                        position + lineWidth * 5, viewHeight,
                        radius, radius, progressLinePaint);
            } else {
                canvas.drawRect(position, 0,
                        position + lineWidth, viewHeight,
                        progressLinePaint);
            }
        }

    }

    /**
     * Works out timeScale only while it is not positive and both viewWidth and videoDuration are
     * non-zero. Otherwise it returns the current value, which is -1 until then.
     */
    private float getViewWidthConvertTime() {
        if (timeScale <= 0 && viewWidth != 0 && videoDuration != 0) {
            timeScale = 1.0f * videoDuration / viewWidth;
        }
        return timeScale;
    }

    /**
     * The first call creates the list and enables thumbnail drawing. If setThumbnails already gave
     * a list, bitmaps are added to that list and clearMemory is left as it was.
     */
    public void addThumbnail(Bitmap bm) {
        if (thumbnails == null) {
            clearMemory = false;
            thumbnails = new ArrayList<>();
        }
        thumbnails.add(bm);
        postInvalidate();
    }

    public long getCurTime() {
        return curTime;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are turned into times with timeScale, worked out here if width and duration
        // are known; a touch before that is ignored.
        super.onTouchEvent(event);
        // Until timeScale is known, touches are consumed so the gesture stays with this view, but
        // they do nothing.
        if (getViewWidthConvertTime() <= 0) return true;
        float x = event.getX();
        // Only negative x is clamped here; x past the width gives a time past the duration, and
        // onDraw pulls the handle back to the edge.
        if (x < 0) x = 0;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (operationListener != null) {
                    // x times timeScale gives the time, so x 250 at 10000 per px reports 2500000.
                    operationListener.onDown((long) (x * timeScale));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (operationListener != null) {
                    operationListener.onMove((long) (x * timeScale));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (operationListener != null) {
                    operationListener.onUp((long) (x * timeScale));
                }
                break;
        }
        // This runs for every action, including ones the switch ignores, so the handle follows the
        // finger after the listener is told.
        setProgress((long) (x * timeScale));
        return true;
    }

    public void setClearMemory(boolean clearMemory) {
        this.clearMemory = clearMemory;
    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }

    public void setProgress(long time) {
        curTime = time;
        // invalidate must be called on the UI thread, unlike the postInvalidate used by the
        // thumbnail setters.
        invalidate();
    }

    public void setProgressBG(boolean show) {
        showProgressBG = show;
    }

    public void setProgressBarColor(int color) {
        progressBarColor = color;
    }

    public void setProgressLine(boolean show) {
        showProgressLine = show;
    }

    public void setSeekBarType(EffectType type) {
        seekBarType = type;
    }

    /**
     * This does not touch clearMemory, so the list is not drawn while clearMemory is still true,
     * and the srcRect cached from earlier bitmaps is kept.
     */
    public void setThumbnails(List<Bitmap> bitmaps) {
        thumbnails = bitmaps;
        postInvalidate();
    }

    public void setTouchDownDrawProgressBG(boolean b) {
        drawBgOnTouch = b;
    }

    public void setVideoDuration(long duration) {
        videoDuration = duration;
        // This works out the scale only if none is set yet and viewWidth is known, so a later
        // change of duration keeps the old scale.
        getViewWidthConvertTime();
    }

    /**
     * Times are in the same units as videoDuration, each one x times timeScale for the touch.
     */
    public interface OperationListener {
        void onDown(long time);
        void onMove(long time);
        void onUp(long time);
    }

}
