/*
 * onMeasure and onLayout each run the same line-breaking pass over visible children, so the two
 * must stay in step. onMeasure finds the widest line and the sum of line heights. onLayout repeats
 * the pass using the width actually given and places each child. The layout-params overrides make
 * every child carry MarginLayoutParams, which both passes cast to.
 */
package com.lorrato.mgbottle.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lorrato.mgbottle.utils.ScreenUtil;

/**
 * Lays its children out left to right, in the order they were added, and starts a new line when
 * the next child does not fit in the width left. Children are 8 dp apart both ways, plus their own
 * margins.
 */
public class AutoNextLineLayout extends ViewGroup {
    /**
     * The gap in pixels, worked out from 8 dp when the view is built.
     */
    private int spacing;

    public AutoNextLineLayout(Context context) {
        this(context, null);
    }

    public AutoNextLineLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoNextLineLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = ScreenUtil.dip2px(context, 8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit, every child goes on one line.
        int maxLineWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int linesHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            // Each child is measured against the full width spec, not the width left on the line.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A new line starts only when the current one already holds a child, so a child wider
            // than the limit sits alone on its own line. Example: limit 300, spacing 20, widths
            // 120, 120, 120: 120, then 120+20+120=260 fits, then 260+20+120=400 breaks; usedWidth
            // is 260.
            if (lineWidth > 0 && lineWidth + spacing + childWidth > maxLineWidth) {
                linesHeight += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += (lineWidth > 0 ? spacing : 0) + childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
            usedWidth = Math.max(usedWidth, lineWidth);
        }
        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        // The last line never triggers a break, so its height is added here.
        int height = linesHeight + lineHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize fits the wanted size to the parent's spec, for example capping it at an
        // AT_MOST size.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the width actually assigned, so the breaks match onMeasure only when that equals
        // the measured width.
        int maxLineWidth = r - l - getPaddingLeft() - getPaddingRight();
        int lineWidth = 0;
        int lineHeight = 0;
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (lineWidth > 0 && lineWidth + spacing + childWidth > maxLineWidth) {
                top += lineHeight + spacing;
                lineWidth = 0;
                lineHeight = 0;
            }
            // The spacing is added only after the first child on a line, and the child's own left
            // margin comes after it.
            int left = getPaddingLeft() + lineWidth + (lineWidth > 0 ? spacing : 0) + lp.leftMargin;
            child.layout(left, top + lp.topMargin,
                    left + child.getMeasuredWidth(), top + lp.topMargin + child.getMeasuredHeight());
            lineWidth += (lineWidth > 0 ? spacing : 0) + childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // Params of another type are turned into MarginLayoutParams, keeping the margins when they
        // already have them.
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other param types makes the framework convert them through
        // generateLayoutParams when a child is added.
        return p instanceof MarginLayoutParams;
    }
}
