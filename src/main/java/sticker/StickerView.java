/*
 * Shows one content view inside a frame that the user can drag, rotate and resize by touch, with a
 * border and three corner icons: delete at bottom-left, ok at top-right and scale at bottom-right.
 * The frame's layout width and height are the content size plus handleSize, so a margin of
 * handleRadius surrounds the content and each icon is centred on a content corner. Touch points
 * are mapped through the view's own transform, so drag, rotate and pinch all work in the space the
 * frame moves in. Every move ends in updateLayout, which places the icons, border and content
 * again from the new layout size. A tap on the delete or ok icon reaches the editing screen
 * through the operation listener, which must be an OperationHandler.
 */
package sticker;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.ScreenUtils;

import co.musjoy.vidomix.pro.R;

import app.sticker.StickerEditPanel;

import nice.mob.soft.ui.EditActivity;

import app.sticker.StickerView.OperationHandler;

public class StickerView extends FrameLayout {

    /**
     * Side of each corner icon in pixels, from 30 dp. It is also the total margin added to the
     * content size in each direction, split as handleRadius on either side.
     */
    public static final int handleSize = ScreenUtils.dpToPx(30.0F);
    public static final int handleRadius = handleSize / 2;

    /**
     * The gesture kinds kept in interactionMode. A mode is set on ACTION_DOWN or
     * ACTION_POINTER_DOWN, acted on in ACTION_MOVE, and reset to NONE when a finger lifts; ICON
     * only marks a tap for the rest of ACTION_UP.
     */
    public static final int ACTION_MODE_NONE = 0;
    public static final int ACTION_MODE_DRAG = 1;
    public static final int ACTION_MODE_ZOOM = 2;
    public static final int ACTION_MODE_ROTATE = 3;
    public static final int ACTION_MODE_ICON = 4;

    public int lastActionMode;
    public int interactionMode = ACTION_MODE_NONE;

    public View borderView;
    public Context context;
    public View contentView;
    /**
     * Content width over content height, taken in setContent. scaleBy derives the new height from
     * the new width with it, so resizing keeps the content's shape.
     */
    public float aspectRatio;

    /**
     * When false, onTouchEvent returns false so touches pass to views below. setShowBorderAndIcon
     * keeps it equal to whether the decorations show.
     */
    public boolean editable=true;
    /**
     * Rotation accumulated over the current rotate or pinch gesture before snapping, so small
     * steps near a right angle are not lost to setRotation's rounding.
     */
    public float startRotation;

    public interface TouchCallback{
    }



    /**
     * Top-left of the content area: the frame's position plus the handleRadius margin that
     * resizeContent puts before the content.
     */
    public PointF getOriginalPoint(){
        return new PointF(getX()+handleRadius,getY()+handleRadius);
    }

    public void setTouchCallback(TouchCallback touchCallback){

    }


    /**
     * Equals the width resizeContent gives the content view: the layout width minus both
     * half-handle margins.
     */
    public float getContentW() {
        return getLayoutParams().width - handleSize;
    }

    public float getContentH() {
        return getLayoutParams().height - handleSize;

    }

    public View getContentView() {
        return contentView;
    }

    public interface OperationListener {

    }

    public OperationListener operationListener;

    public ImageView scaleIcon;
    public ImageView deleteIcon;
    public ImageView okIcon;
    /**
     * Largest finger travel, in pixels, that still lets a down-up count as a tap rather than a
     * drag.
     */
    public final int touchSlop;
    public long lastTapTime = 0;
    /**
     * Milliseconds between two ACTION_UPs below which a tap counts as a second tap.
     */
    public int doubleTapInterval = 200;

    /**
     * Adds the border first and the three icons after it. The content view is added later by
     * setContent, so updateLayout brings the icons forward again to keep them above it.
     */
    public StickerView(Context context) {
        super(context, null,0);
        this.context = context;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        borderView = new View(context);
        borderView.setBackground(getResources().getDrawable(R.drawable.sticker_rect));
        addView(borderView);

        deleteIcon = new ImageView(this.context);
        okIcon = new ImageView(this.context);
        scaleIcon = new ImageView(this.context);


        // All three icons share one fixed handleSize square params object; updateLayout only moves
        // them with setX and setY and never resizes them.
        LayoutParams layoutParams = new LayoutParams(handleSize, handleSize);
        deleteIcon.setLayoutParams(layoutParams);
        okIcon.setLayoutParams(layoutParams);
        scaleIcon.setLayoutParams(layoutParams);

        scaleIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sticker_scale));
        okIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sticker_ok));
        deleteIcon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_sticker_del));
        addView(okIcon);
        addView(deleteIcon);
        addView(scaleIcon);

    }

    public void setOperationListener(OperationListener operationListener) {
        this.operationListener = operationListener;
    }


    @Override
    public void bringToFront() {
        super.bringToFront();
        getParent().bringChildToFront(null);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Posted to run after the current attach pass. Both steps read the layout params, which
        // the caller must have set by then.
        post(new Runnable() {
            @Override
            public void run() {
                updateCenter();
                updateLayout();
            }
        });
    }

    /**
     * Takes the middle of the layout box in local coordinates and maps it through the view's
     * transform, into the same space as the mapped touch points. A 200 by 100 box starts from
     * (100, 50), then gets rotation, scale and translation applied. Integer division drops a half
     * pixel on odd sizes.
     */
    public void updateCenter() {

        centerPoint[0] = getLayoutParams().width / 2;
        centerPoint[1] = getLayoutParams().height / 2;
        getMatrix().mapPoints(centerPoint);
    }

    @Override
    public void setX(float x) {
        super.setX(x);
    }

    @Override
    public void setY(float y) {
        super.setY(y);
    }

    /**
     * Places the children from the layout size. With a handleSize of 30 px and a 230 by 130 frame,
     * delete goes to (0, 100), ok to (200, 0) and scale to (200, 100); the border is 210 by 110 at
     * (10, 10) and the content 200 by 100 at (15, 15).
     */
    public void updateLayout() {
        int w = getLayoutParams().width;
        int h = getLayoutParams().height;

        deleteIcon.setX(0);
        deleteIcon.setY(h - handleSize);
        okIcon.setX(w - handleSize);
        okIcon.setY(0);
        scaleIcon.setX(w - handleSize);
        scaleIcon.setY(h - handleSize);

        // The content view is added after the icons, so without this it would cover them. okIcon,
        // brought forward last, is drawn on top.
        bringChildToFront(deleteIcon);
        bringChildToFront(scaleIcon);
        bringChildToFront(okIcon);

        LayoutParams lp = (LayoutParams) borderView.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(0, 0);
        }
        // The border is 10 px wider and taller than the content and starts 5 px before it, so it
        // shows 5 px outside the content on every side.
        lp.width = w - handleSize+10;
        lp.height = h - handleSize+10;
        borderView.setLayoutParams(lp);
        borderView.setX(handleRadius-5);
        borderView.setY(handleRadius-5);

        resizeContent(w, h);
    }


    /**
     * Rotation snaps to a multiple of PER_DEG degrees when it lies within ERROR_RANGE of one such
     * step, which is 0.08 times 90, or 7.2 degrees.
     */
    private static final int PER_DEG = 90;
    private static final float ERROR_RANGE = 0.08f;

    /**
     * Example: 88 gives 88 / 90 = 0.978, which rounds to 1 and is 0.022 away, under 0.08, so 90 is
     * set. 80 gives 0.889, which is 0.111 away, so 80 stays. Negative angles snap the same way
     * around -90 and its multiples.
     */
    @Override
    public void setRotation(float rotation) {
        float frameValue = rotation / PER_DEG;
        int roundNumber = Math.round(frameValue);
        if (Math.abs(frameValue - roundNumber) < ERROR_RANGE) {
            rotation = roundNumber * PER_DEG;
        }
        super.setRotation(rotation);
    }

    /**
     * Uses INVISIBLE so the children keep their place, and turns touch handling off through
     * editable. Alpha is only raised back to full when showing, never lowered when hiding.
     */
    public void setShowBorderAndIcon(boolean isShow) {
        if (isShow){
            setAlpha(1.0f);
        }
        editable = isShow;
        int visibility = isShow ? View.VISIBLE : View.INVISIBLE;

        deleteIcon.setVisibility(visibility);
        scaleIcon.setVisibility(visibility);
        okIcon.setVisibility(visibility);
        borderView.setVisibility(visibility);
    }

    /**
     * Reused for every event to avoid allocating. centerPoint is also read by scaleBy, so
     * updateCenter must run before any scale.
     */
    public float[] centerPoint = new float[2];
    public float[] touchPoint1 = new float[2];
    public float[] touchPoint2 = new float[2];


    /**
     * Compares the first pointer's unmapped coordinates, which are in this view's own space, with
     * the child's position and layout size there; edges count as inside.
     */
    public final boolean isTouchInside(MotionEvent event, View view) {
        if (event.getX(0) >= view.getX()
                && event.getX(0) <= view.getX() + view.getLayoutParams().width
                && event.getY(0) >= view.getY()
                && event.getY(0) <= view.getY() + view.getLayoutParams().height) {
            return true;
        }
        return false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (!editable){
            return false;
        }

        touchPoint1[0] = event.getX();
        touchPoint1[1] = event.getY();
        // The transform includes this view's translation, so mapping through it keeps consecutive
        // points comparable even though the view moves between events. A drag delta is therefore
        // the finger's real movement.
        getMatrix().mapPoints(touchPoint1);
        // Only filled while two or more pointers are down; otherwise touchPoint2 keeps its last
        // value.
        if (event.getPointerCount() >= 2) {
            touchPoint2[0] = event.getX(1);
            touchPoint2[1] = event.getY(1);
            getMatrix().mapPoints(touchPoint2);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A finger going down on the scale icon starts rotate-and-resize around the
                // centre, keeping its distance and angle from the centre as the baseline. Anywhere
                // else starts a drag, with downPoint kept for the tap test on ACTION_UP.
                if (isTouchInside(event, scaleIcon)) {
                    interactionMode = ACTION_MODE_ROTATE;
                    updateCenter();
                    startDistance = distance(centerPoint, touchPoint1);
                    startAngle = angle(centerPoint, touchPoint1);
                    startRotation = getRotation();
                } else {
                    interactionMode = ACTION_MODE_DRAG;
                    downPoint[0] = touchPoint1[0];
                    downPoint[1] = touchPoint1[1];
                }
                break;
            case MotionEvent.ACTION_MOVE:
                updateCenter();
                float scale = 1f;

                switch (interactionMode) {
                    case ACTION_MODE_NONE:
                        break;
                    case ACTION_MODE_DRAG:
                        // Moves by the difference from the previous event's point, which is saved
                        // in lastTouchPoint at the end of each event.
                        setX(getX() + touchPoint1[0] - lastTouchPoint[0]);
                        setY(getY() + touchPoint1[1] - lastTouchPoint[1]);
                        updateLayout();
                        break;
                    case ACTION_MODE_ZOOM:
                        // Scale and angle change are taken against the previous move, not the
                        // gesture start, and the baseline moves on after each step, so the factors
                        // compound. Fingers going from 100 to 110 to 121 px apart give two factors
                        // of 1.1.
                        float curDistance = distance(touchPoint1, touchPoint2);
                        float curAngle = angle(touchPoint1, touchPoint2);
                        scale = curDistance / startDistance;
                        startRotation += curAngle - startAngle;
                        setRotation(startRotation);

                        scaleBy(scale);
                        updateLayout();
                        startAngle = curAngle;
                        startDistance = curDistance;

                        break;
                    case ACTION_MODE_ROTATE:
                        // Same stepwise scheme with the centre as the fixed point. Pulling the
                        // scale icon from 100 to 120 px from the centre grows the content by a
                        // factor of 1.2, and circling it turns the frame by the angle swept.
                        float curRotation = angle(centerPoint, touchPoint1);
                        scale = distance(centerPoint, touchPoint1) / startDistance;

                        startRotation += curRotation - startAngle;
                        setRotation(startRotation);
                        scaleBy(scale);
                        updateLayout();
                        startAngle = curRotation;
                        startDistance = distance(centerPoint, touchPoint1);

                        break;


                }

                invalidate();
                break;

            case MotionEvent.ACTION_UP:
                // 检测点击
                long currentTime = System.currentTimeMillis();
                // A drag that ended within touch slop of its down point counts as a tap on an icon
                // or the body.
                if (interactionMode == ACTION_MODE_DRAG && Math.abs(touchPoint1[0] - downPoint[0]) < touchSlop
                        && Math.abs(touchPoint1[1] - downPoint[1]) < touchSlop) {
                    // The mode is changed so this up is handled as a tap; it is reset to NONE
                    // below either way.
                    interactionMode = ACTION_MODE_ICON;
                    // A tap on delete removes the sticker through the listener's sticker view,
                    // then shows the activity's toolbar again if a callback is set.
                    if (isTouchInside(event, deleteIcon)) {
                        if (operationListener != null) {
                            ((OperationHandler)operationListener).stickerView.removeCurrentSticker();
                            if (((OperationHandler)operationListener).stickerView.callback != null) {
                                ((EditActivity) (((OperationHandler)operationListener).stickerView.callback)).toolbar.setVisibility(VISIBLE);
                            }
                        }
                    } else if (isTouchInside(event, okIcon)) {
                        // A tap on ok seeks playback to the edit start time and opens the bottom
                        // panel. Its seek bar gets the clip duration and a progress of
                        // playPosition minus startTime, so it counts from the clip start. The
                        // toolbar is then hidden, the sticker layer enters start mode and the undo
                        // buttons are refreshed.
                        if (operationListener != null) {
                            if(((OperationHandler)operationListener).stickerView.callback != null){
                                ((EditActivity) ((OperationHandler)operationListener).stickerView.callback).seekTo(((EditActivity) ((OperationHandler)operationListener).stickerView.callback).startTime);
                                StickerEditPanel panel = ((EditActivity) (((OperationHandler)operationListener).stickerView.callback)).getBottomToolPanel();
                                panel.seekBar.setVideoDuration(((EditActivity) ((OperationHandler)operationListener).stickerView.callback).clipDuration);
                                panel.seekBar.setProgress(((EditActivity) ((OperationHandler)operationListener).stickerView.callback).playPosition - ((EditActivity) ((OperationHandler)operationListener).stickerView.callback).startTime);
                                panel.rootView.setVisibility(VISIBLE);
                                ((EditActivity) (((OperationHandler)operationListener).stickerView.callback)).toolbar.setVisibility(INVISIBLE);
                                ((EditActivity) (((OperationHandler)operationListener).stickerView.callback)).stickerLayer.setStartMode(true);
                                ((EditActivity) (((OperationHandler)operationListener).stickerView.callback)).updateStickerUndoButtons();
                            }
                        }
                    }else{
                        if (currentTime - lastTapTime <doubleTapInterval){
                            if (operationListener!= null){
                                OperationHandler handler = ((OperationHandler) operationListener);
                            }
                        }else{
                            if (operationListener!= null){
                                OperationHandler handler = ((OperationHandler) operationListener);
                            }
                        }
                    }

                }
                // lastTapTime is stamped on every ACTION_UP, drag or tap, so the next tap's
                // interval counts from the last lift of any kind.
                interactionMode = ACTION_MODE_NONE;
                lastTapTime = currentTime;
                break;
            case MotionEvent.ACTION_POINTER_UP:     // 多点触控结束
                // Lifting one of two fingers ends the pinch. The remaining finger does nothing
                // until a new ACTION_DOWN, since a move in NONE mode is ignored.
                interactionMode = ACTION_MODE_NONE;

                break;
            case MotionEvent.ACTION_POINTER_DOWN:       //多点触控
                // Sets the pinch baseline from the two pointers just mapped; this replaces any
                // drag or rotate already running.
                interactionMode = ACTION_MODE_ZOOM;
                startDistance = distance(touchPoint1, touchPoint2);
                startAngle = angle(touchPoint1, touchPoint2);
                break;

        }
        // Saved after every event, whatever its kind, so the first drag move after a down measures
        // from the down point.
        lastTouchPoint[0] = touchPoint1[0];
        lastTouchPoint[1] = touchPoint1[1];
        // Always claims the event while editable, so the whole gesture stays with this view.
        return true;
    }

    public void setContent(View view) {
        // Taken from the current layout params, so they must already hold the frame size. For a
        // 230 by 130 frame with a 30 px handle it is 200 / 100 = 2.
        aspectRatio=(float) (getLayoutParams().width-handleSize)/(getLayoutParams().height-handleSize);
        contentView = view;
        resizeContent(getLayoutParams().width, getLayoutParams().height);
        // The view is added only if it has no parent yet; a view that already has a parent is
        // resized but not added.
        if (view.getParent() == null)
            addView(view);
    }


    /**
     * Gives the content the frame size minus handleSize and offsets it by handleRadius, which
     * centres it inside the margin. It does nothing before setContent.
     */
    public final void resizeContent(int w, int h) {
        if (contentView != null) {
            LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
            if (lp == null) {
                lp = new LayoutParams(0, 0);
            }

            lp.width = w - handleSize;
            lp.height = h - handleSize;
            contentView.setLayoutParams(lp);
            contentView.setX(handleRadius);
            contentView.setY(handleRadius);
        }
    }

    /**
     * The mapped first-pointer point of the previous event; drag deltas are taken from it.
     */
    public float[] lastTouchPoint = new float[2];
    /** Where a drag went down, in the parent's coordinates. */
    public float[] downPoint = new float[2];
    /** Given by the sticker layer; the paths recorded with this frame carry it. */
    public int id;

    public final float distance(float[] p1, float[] p2) {
        double deltaX = p1[0] - p2[0];
        double deltaY = p1[1] - p2[1];

        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Direction from p2 to p1 in degrees, from -180 to 180, measured with atan2 in the mapped
     * space.
     */
    public final float angle(float[] p1, float[] p2) {
        double radian = Math.atan2(p1[1] - p2[1], p1[0] - p2[0]);
        return (float) Math.toDegrees(radian);
    }

    //上一次计算的触点之间距离
    public float startDistance = 0f;
    //上一次计算的触点之间角度
    public float startAngle = 0f;
    /** The part of the content width that the last scale's int size left out. */
    public float sizeFraction;

    /**
     * Scales the content width by factor, then derives the height from aspectRatio and re-centres
     * the frame on centerPoint. Example with a 30 px handle and no carried fraction: width 200
     * times 1.004 gives 200.8, so size 200 and a fraction of 0.8. The next 1.004 takes 200.8 to
     * 201.6, giving size 201, and an aspect of 2 makes the height (int)(201 / 2 + 30) = 130.
     */
    public final void scaleBy(float factor) {
        LayoutParams lp = (LayoutParams) getLayoutParams();
        // The int size drops the fraction, which is carried to the next move, so a slow pull of
        // many factors just above one still grows the sticker.
        float exact = (lp.width - handleSize + sizeFraction) * factor;
        int size = (int) exact;
        sizeFraction = exact - size;
        lp.width = size + handleSize;
        lp.height = (int) (size / aspectRatio + handleSize);
        // Keeps the centre found by updateCenter fixed while the size changes; integer division
        // halves the width and height.
        setX(centerPoint[0] - lp.width / 2);
        setY(centerPoint[1] - lp.height / 2);
    }
}
