/*
 * Holds the range as values between min and max and maps them to pixels only when drawing or
 * touching, through xOf and valueOf over a track inset by the thumb radius. onDraw paints the grey
 * full track, the coloured part between the thumbs, then the thumbs. A touch down picks one thumb
 * into dragging, moves feed moveThumb, and up or cancel ends the gesture. setValue and moveThumb
 * both keep leftValue no greater than rightValue.
 */
package com.lorrato.mgbottle.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.utils.ScreenUtil;

/**
 * A horizontal bar with two thumbs that pick a range between the rules' min and max. The left
 * thumb can be hidden, and then stays at its value. Dragging a thumb reports the new range;
 * setValue does not.
 */
public class RangeSeekBar extends View {

    /**
     * Called only from moveThumb, with left never above right.
     */
    public interface OnRangeChangedListener {
        void onRangeChanged(RangeSeekBar view, float left, float right);
    }

    private float min = 0;
    private float max = 100;
    private float leftValue = 0;
    private float rightValue = 100;
    private boolean leftVisible = true;
    private OnRangeChangedListener listener;

    private static final int NONE = 0, LEFT = 1, RIGHT = 2;
    /**
     * The thumb the current gesture moves; NONE outside a gesture, so moveThumb does nothing then.
     */
    private int dragging = NONE;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 11dp in pixels, fixed at construction.
     */
    private final int thumbRadius;
    private final int lineHeight;
    private final int mainColor;
    private final int lineColor = Color.parseColor("#DDDDDD");

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        thumbRadius = ScreenUtil.dip2px(context, 11);
        lineHeight = ScreenUtil.dip2px(context, 3);
        mainColor = ContextCompat.getColor(context, R.color.main);
    }

    /**
     * Sets the range the thumbs move in; the thumbs are kept inside it.
     */
    public void setRules(float min, float max) {
        this.min = min;
        // A max below min collapses the range to the single value min, e.g. setRules(10, 5) gives
        // 10..10 with both thumbs at 10.
        this.max = Math.max(min, max);
        // Pulls the current values into the new range without telling the listener.
        setValue(leftValue, rightValue);
    }

    public void setValue(float left, float right) {
        // Taking min and max first lets the arguments come in either order, e.g. setValue(80, 20)
        // stores 20 and 80.
        leftValue = clamp(Math.min(left, right));
        rightValue = clamp(Math.max(left, right));
        invalidate();
    }

    public void setLeftVisi(boolean visible) {
        leftVisible = visible;
        invalidate();
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private float trackStart() {
        // The inset keeps a thumb circle at either end inside the view.
        return getPaddingLeft() + thumbRadius;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float xOf(float value) {
        // An empty range puts every value at the track start instead of dividing by zero.
        float fraction = max > min ? (value - min) / (max - min) : 0;
        // E.g. min 0, max 100, track 11..211px: value 25 lands at 11 + 0.25 * 200 = 61.
        return trackStart() + fraction * (trackEnd() - trackStart());
    }

    private float valueOf(float x) {
        float length = trackEnd() - trackStart();
        // Before layout the track has no length, and every x reads as min.
        float fraction = length > 0 ? (x - trackStart()) / length : 0;
        // Touches past either end clamp to min or max.
        return clamp(min + fraction * (max - min));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 200dp wide; resolveSize lets an exact or at-most spec from the parent win.
        int width = resolveSize(ScreenUtil.dip2px(getContext(), 200), widthMeasureSpec);
        // Room for the thumb diameter plus 8dp and the vertical padding.
        int height = resolveSize(thumbRadius * 2 + ScreenUtil.dip2px(getContext(), 8)
                + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Vertical centre of the area inside the padding.
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float leftX = xOf(leftValue);
        float rightX = xOf(rightValue);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(lineColor);
        canvas.drawRect(trackStart(), cy - lineHeight / 2f, trackEnd(), cy + lineHeight / 2f, paint);
        paint.setColor(mainColor);
        // Drawn after the grey track so it covers it between the thumbs.
        canvas.drawRect(leftX, cy - lineHeight / 2f, rightX, cy + lineHeight / 2f, paint);

        // A hidden left thumb still sets where the coloured part starts.
        if (leftVisible) {
            drawThumb(canvas, leftX, cy);
        }
        drawThumb(canvas, rightX, cy);
    }

    private void drawThumb(Canvas canvas, float cx, float cy) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, thumbRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        // The ring's stroke is lineHeight/1.5 and its radius is inset by lineHeight/3, so the
        // ring's outer edge meets the white disc's edge; e.g. lineHeight 6: stroke 4 on radius r-2
        // reaches r.
        paint.setStrokeWidth(lineHeight / 1.5f);
        paint.setColor(mainColor);
        canvas.drawCircle(cx, cy, thumbRadius - lineHeight / 3f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves a disabled bar's gestures to others.
        if (!isEnabled()) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; when both sit together, the side of the touch
                // decides, so two thumbs at max can still be pulled apart.
                float leftX = xOf(leftValue);
                float rightX = xOf(rightValue);
                // With the left thumb hidden, only the right one can move.
                if (!leftVisible) {
                    dragging = RIGHT;
                } else if (Math.abs(x - leftX) < Math.abs(x - rightX)) {
                    dragging = LEFT;
                } else if (Math.abs(x - leftX) > Math.abs(x - rightX)) {
                    dragging = RIGHT;
                } else {
                    // On a tie, a touch left of the thumbs takes LEFT, and so does any touch when
                    // the right thumb is at max and cannot go higher; otherwise RIGHT.
                    dragging = x < rightX || rightValue >= max ? LEFT : RIGHT;
                }
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // The thumb jumps to the touch point right away.
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The final position is applied before the gesture is cleared.
                moveThumb(x);
                dragging = NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
        }
        // Other actions go to the default handling.
        return super.onTouchEvent(event);
    }

    private void moveThumb(float x) {
        if (dragging == NONE) return;
        float value = valueOf(x);
        float oldLeft = leftValue, oldRight = rightValue;
        if (dragging == LEFT) {
            // The thumbs cannot cross: the left one stops at the right one's value.
            leftValue = Math.min(value, rightValue);
        } else {
            rightValue = Math.max(value, leftValue);
        }
        // The listener hears only real changes, not repeated moves onto the same value.
        if (oldLeft != leftValue || oldRight != rightValue) {
            invalidate();
            if (listener != null) {
                listener.onRangeChanged(this, leftValue, rightValue);
            }
        }
    }
}
