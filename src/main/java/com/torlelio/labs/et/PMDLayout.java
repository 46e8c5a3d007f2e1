/*
 * Arranges the visible children in rows of a fixed number of columns, centering each row
 * horizontally and the whole block of rows vertically inside the padding. onMeasure measures every
 * child and stores the rows' total height in neededHeight. onLayout reads that value to find the
 * top of the first row, so it relies on the measure pass that comes before it. onLayout then fills
 * the shared row list one row at a time and hands each full or final row to layoutRow. The setters
 * only store their values, so a change shows up at the next measure and layout pass.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PMDLayout extends ViewGroup {
    private int columns = 1;
    private int horizontalGap = 8;
    private int verticalGap = 8;
    /**
     * Sum of the row heights plus the gaps between rows, without padding. onMeasure writes it and
     * onLayout reads it to center the rows vertically.
     */
    private int neededHeight;

    /**
     * Scratch list of the children in the row being built. onLayout clears it at the start and
     * after each full row.
     */
    private ArrayList<View> row = new ArrayList<View>();

    public PMDLayout(Context context) {
        super(context);
    }

    public PMDLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A row closes once this many visible children have been collected, so a trailing row may hold
     * fewer.
     */
    public void setColumns(int columns) {
        this.columns = columns;
    }

    public void setHorizontalGap(int horizontalGap) {
        this.horizontalGap = horizontalGap;
    }

    public void setVerticalGap(int verticalGap) {
        this.verticalGap = verticalGap;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
                - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop()
                - getPaddingBottom();

        View child;

        int currentColumn = 0;
        int currentRowHeight = 0;

        int childrenCount = getChildCount();

        neededHeight = 0;
        for (int i = 0; i < childrenCount; i++)
        {
            child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                // Each child may take up to the full content width. Its height stays unbounded
                // when the parent's height is UNSPECIFIED and is capped at the content height
                // otherwise.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                              MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                                      ? heightMeasureSpec : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

                currentRowHeight = Math.max(currentRowHeight, child.getMeasuredHeight());

                currentColumn++;
                // The row is as tall as its tallest child. A gap is added after every row and the
                // last one is taken off below.
                if (currentColumn == columns) {
                    neededHeight += currentRowHeight + verticalGap;
                    currentColumn = 0;
                    currentRowHeight = 0;
                }
            }
        }

        // A partial last row still counts toward the height.
        if (currentColumn > 0)
            neededHeight += currentRowHeight + verticalGap;

        // Drops the gap after the last row. Example: rows 40 and 30 tall with gap 8 give 48 + 38 =
        // 86, less 8 is 78.
        if (neededHeight > 0)
            neededHeight -= verticalGap;

        // Under AT_MOST the height shrinks to the rows' total, capped at the available height.
        // UNSPECIFIED, as from a scrolling parent, takes the rows' total; EXACTLY the spec size.
        height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ? (neededHeight > height ? height : neededHeight)
                : MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? neededHeight : height;
        // The width always takes the full spec size, with the padding added back.
        setMeasuredDimension(width + getPaddingLeft() + getPaddingRight(), height + getPaddingTop() + getPaddingBottom());
    }

    /**
     * Every child's top edge sits at top, so children shorter than the row line up along the row's
     * top.
     */
    private void layoutRow(ArrayList<View> row, int widthMax, int widthUsed, int rowHeight, int top) {
        View child;

        // Centers the row inside the padding. Example: widthMax 300, children 100 and 80 wide,
        // gap 8, no padding: widthUsed 188, so the first child starts at 56.
        int left = getPaddingLeft() + (widthMax  - widthUsed) / 2;
        int rowElements = row.size();

        for (int i = 0; i < rowElements; i++) {
           child = row.get(i);

           int width = child.getMeasuredWidth();
           child.layout(left, top, left + width, top + child.getMeasuredHeight());

           left += width + horizontalGap;
       }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child;

        // Centers the block of rows in the content height. Example: 200 high, no padding,
        // neededHeight 78 gives top (200 - 78) / 2 = 61. When the rows need more than the space,
        // the offset is negative.
        int top = getPaddingTop() + (b - t - getPaddingTop() - getPaddingBottom() - neededHeight) / 2;
        int childrenCount = getChildCount();

        int currentRowWidth = 0;
        int currentRowHeight = 0;

        row.clear();

        for (int i = 0; i < childrenCount; i++)
        {
            child = getChildAt(i);

            if (child.getVisibility() != GONE) {

                row.add(child);
                // A gap is added after each child. The last one is removed when widthUsed is
                // passed to layoutRow.
                currentRowWidth += child.getMeasuredWidth() + horizontalGap;
                currentRowHeight = Math.max(currentRowHeight, child.getMeasuredHeight());

                if (row.size() == columns) {
                    layoutRow(row, r - l - getPaddingLeft() - getPaddingRight(), currentRowWidth - horizontalGap, currentRowHeight, top);
                    row.clear();
                    // The next row starts below this row's tallest child plus the gap, which
                    // matches the heights summed in onMeasure.
                    top += currentRowHeight + verticalGap;

                    currentRowWidth = 0;
                    currentRowHeight = 0;
                }
            }
        }

        // A leftover partial row is centered by its own width.
        if (row.size() > 0)
            layoutRow(row, r - l - getPaddingLeft() - getPaddingRight(), currentRowWidth - horizontalGap, currentRowHeight, top);
    }

}
