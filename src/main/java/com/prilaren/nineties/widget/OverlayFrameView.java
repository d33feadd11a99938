/*
 * Draws a rectangular frame outline over the view and lets the user drag that frame, kept inside a
 * movable area. setFrame stores the frame, derives an integer drawing rectangle inset by half the
 * stroke width, and redraws. The touch handler changes the x and y of the same Rect4f object and
 * passes it back through setFrame, so the caller's object moves too. Both frame and moveFrame must
 * be set before the first touch.
 */
package com.prilaren.nineties.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.util.ScreenUtils;

import app.render.util.Rect4f;

public class OverlayFrameView extends View implements View.OnTouchListener {

    public Paint strokePaint;
    public Paint fillPaint;
    public Path framePath;

    public Rect4f frame;
    public Rect frameRect = new Rect();
    public Rect4f moveFrame;

    /**
     * Half the stroke width: a stroke is centred on the rectangle edge, so insetting by half keeps
     * the whole line inside the frame. Integer division means a 3 px stroke gives an inset of 1.
     */
    public int frameInset = ScreenUtils.dpToPx(1.0F) / 2;

    public float downX;
    public float downY;

    public OverlayFrameView(Context context) {
        super(context);
        initPaints();
    }

    public OverlayFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public final void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);

        framePath = new Path();

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(ScreenUtils.dpToPx(1.0F));
        strokePaint.setColor(Color.WHITE);

        setOnTouchListener(this);
    }

    public Rect4f getFrame() {
        return frame;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (frame == null) return;
        framePath.reset();
        // The outer rectangle winds clockwise and the inner one counter-clockwise, so under the
        // default non-zero fill rule the inner area has winding 0. fillPaint therefore covers only
        // the region outside the frame.
        framePath.addRect(
                0, 0,
                getWidth(), getHeight(),
                Path.Direction.CW);
        framePath.addRect(
                frameRect.left, frameRect.top,
                frameRect.right, frameRect.bottom,
                Path.Direction.CCW);
        canvas.drawPath(framePath, fillPaint);
        canvas.drawRect(frameRect, strokePaint);
    }

    @Override
    @Deprecated
    public boolean onTouch(View view, MotionEvent motionEvent) {
        float x = motionEvent.getX();
        float y = motionEvent.getY();
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
            // A down outside the frame returns false, so this view gets no further events for that
            // gesture and only drags that start inside the frame move it.
            return x >= frame.x && x <= frame.x + frame.width
                    && y >= frame.y && y <= frame.y + frame.height;
        } else {
            // The delta is taken from the previous event, not from the first down, because downX
            // and downY are updated on every move.
            float dx = x - downX;
            float dy = y - downY;
            downX = x;
            downY = y;
            // keep the frame inside the movable area
            frame.x = (int) Math.max(moveFrame.x,
                    Math.min(moveFrame.x + moveFrame.width - frame.width,
                            frame.x + dx));
            frame.y = (int) Math.max(moveFrame.y,
                    Math.min(moveFrame.y + moveFrame.height - frame.height,
                            frame.y + dy));
            setFrame(frame);
            return true;
        }
    }

    public void setFrame(Rect4f frame) {
        this.frame = frame;
        frameRect.set(
                (int) frame.x + frameInset,
                (int) frame.y + frameInset,
                (int) (frame.x + frame.width) - frameInset,
                (int) (frame.y + frame.height) - frameInset
        );
        // postInvalidate lets this be called from any thread.
        postInvalidate();
    }

    public void setMoveFrame(Rect4f moveFrame) {
        this.moveFrame = moveFrame;
    }
}
