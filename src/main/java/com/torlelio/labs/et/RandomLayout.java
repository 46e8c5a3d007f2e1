/*
 * Places each visible child at a random spot inside the padding and keeps that spot for later
 * layout passes until the child is removed. The area is split into a grid of slots 1.3 times the
 * child's size. Slots touched by children placed earlier are ruled out, then a free slot and a
 * random offset inside it are chosen. When no slot is free, the child is tried beside each placed
 * child and put where the placed children cover the least of it; if that finds nothing, it goes to
 * a random point in the whole area. The remove overrides and onViewRemoved drop a child's stored
 * place.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class RandomLayout extends ViewGroup {

    /**
     * Maps each placed child to two rects in this view's coordinates: index 0 is the slot used to
     * rule out slots, index 1 is where the child is laid out. Overlap-based and fully random
     * placement store the same rect in both.
     */
    private HashMap<View, Rect[]> views;

    public RandomLayout(Context context)
    {
        super(context);
        views = new HashMap<>();
    }

    public RandomLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        views = new HashMap<>();
    }

    public RandomLayout(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        views = new HashMap<>();
    }

    /**
     * Row-major slot index. Example: 4 columns of 130x52 slots, point (270, 60) gives row 1,
     * column 2, so slot 4 * 1 + 2 = 6.
     */
    private int getSlotFromPoint(int x, int y, int columns, int slotWidth, int slotHeight)
    {
        return columns * (y /slotHeight) + x / slotWidth;
    }

    private void addNewView(View childView, int left, int top, int right, int bottom)
    {
        int width = right - left;
        int height = bottom - top;
        int childViewWidth = childView.getMeasuredWidth();
        int childViewHeight = childView.getMeasuredHeight();
        // Slots are 1.3 times the child so it can be shifted randomly inside one, and at least
        // one pixel. Example: a 100x40 child gets 130x52 slots.
        int slotWidth = Math.max(1, (int) (childViewWidth * 1.3));
        int slotHeight = Math.max(1, (int) (childViewHeight * 1.3));

        // A leftover strip narrower or shorter than a slot is not used. An area smaller than one
        // slot gives zero slots, so the fallback placement runs.
        int columns = width / slotWidth;
        int rows = height / slotHeight;
        int slotsCount = columns * rows;
        ArrayList<Integer> trueVoid = new ArrayList<>();

        for (int i = 0; i < slotsCount; i++) {
            trueVoid.add(i);
        }

        // Marks as taken every slot that an existing view's slot rect touches, with that rect
        // clamped to the placement area. With no column there is no slot to mark.
        for (Rect[] r : views.values()) {
            Rect slotSpace = r[0];
            // Top-left, top-right and bottom-left slots of the existing slot rect. The -1 keeps an
            // edge that lies on a slot boundary from spilling into the next slot. Example: 4
            // columns of 130x52 slots and rect (130,52)-(260,104) give 5, 5 and 5, so only slot 5
            // is marked.
            int leftPos = getSlotFromPoint(Math.max(0, slotSpace.left - left), Math.max(0, slotSpace.top - top), columns, slotWidth, slotHeight);
            int rightPos = getSlotFromPoint(Math.min(width, slotSpace.right - left) - 1, Math.max(0, slotSpace.top - top), columns, slotWidth, slotHeight);
            int bottomPos = getSlotFromPoint(Math.max(0, slotSpace.left - left), Math.min(height, slotSpace.bottom - top) - 1, columns, slotWidth, slotHeight);

            int spanX = rightPos - leftPos + 1;
            while (columns > 0 && leftPos <= bottomPos) {
                for (int i = 0; i < spanX; ++i) {
                    int nr = leftPos + i;
                    // trueVoid is filled in ascending order and only ever shrinks, so it stays
                    // sorted for binarySearch. A slot that was already removed is simply skipped.
                    int pos = Collections.binarySearch(trueVoid, nr);
                    if (pos >= 0) {
                        trueVoid.remove(pos);
                    }
                }
                // step one slot row down
                leftPos = leftPos + columns;
            }
        }

        if (trueVoid.size() == 0) {
            addNewViewMinOverlay(childView, childViewWidth, childViewHeight, left, top, right, bottom);
        }
        else
        {
            // Picks a free slot uniformly and turns its index back into pixels. Example: slot 6
            // with 4 columns of 130x52 slots gives x 260, y 52.
            int pos = trueVoid.get(new Random().nextInt(trueVoid.size()));
            int y = (pos / columns) * slotHeight;
            int x = (pos % columns) * slotWidth;
            Rect slotSpace = new Rect(left + x, top + y, left + x + slotWidth, top + y + slotHeight);
            // The offset stays within 90% of the slack. Example: a slack of 30 gives nextInt(27),
            // so an offset of 0..26. The bound is raised to 1 for a slack under about 2, so the
            // offset is then 0.
            int randomX = new Random().nextInt(Math.max(1, (int) ((slotWidth - childViewWidth) * 0.9f)));
            int randomY = new Random().nextInt(Math.max(1, (int) ((slotHeight - childViewHeight) * 0.9f)));
            Rect childPlace = new Rect(slotSpace.left + randomX, slotSpace.top + randomY, slotSpace.left + childViewWidth + randomX, slotSpace.top + childViewHeight + randomY);
            // Storing the rects keeps this spot on later layout passes and marks its slot as taken
            // for children placed after it.
            views.put(childView, new Rect[]{slotSpace, childPlace});
        }
    }

    private void addNewViewMinOverlay(View childView,  int childViewWidth, int childViewHeight, int left, int top, int right, int bottom)
    {
        // Union of the rects where the placed children actually sit, used to measure how much of
        // each candidate they cover.
        Region overlap = new Region();
        for (Rect[] rects: views.values())
            overlap.op(rects[1], Region.Op.UNION);

        ArrayList<View> keys = new ArrayList<>();
        for (View key : views.keySet())
            keys.add(key);

        // Shuffling varies which placed child is tried first, so ties and the early exit on zero
        // overlap don't always favor the same neighbor.
        Collections.shuffle(keys);

        // Only a candidate covered by strictly less than all of its area can be chosen. If every
        // candidate is fully covered, pos stays null.
        float minOverlay = 1.0f;
        Rect pos = null;

        for (View key: keys) {
            Rect spaceRect = views.get(key)[0];
            Rect placeRect = views.get(key)[1];
            // The left candidate ends near the midpoint of the placed child's left edge and its
            // slot's left edge, clamped to the area's left bound.
            int leftX = Math.max(left, ((placeRect.left + spaceRect.left) / 2) - childViewWidth);
            // Vertically centered on the placed child's slot, then clamped to the area's top and
            // bottom.
            int y = Math.max(top, spaceRect.centerY() - (childViewHeight / 2));
            if (y + childViewHeight > bottom) {
                y = bottom - childViewHeight - 1;
            }
            Rect childRect = new Rect(leftX, y, leftX + childViewWidth, y + childViewHeight);
            float area = getViewAreaCovered(childRect, overlap);
            if (area < minOverlay) {
                minOverlay = area;
                pos = childRect;
            }
            // A spot with no overlap can't be beaten, so the search stops there.
            if (area == 0.0f)
                break;

            // Mirror of the left candidate on the right side, clamped to the area's right bound.
            int rightX = Math.min(right, ((placeRect.right + spaceRect.right) / 2) + childViewWidth);
            childRect = new Rect(rightX - childViewWidth, y, rightX, y + childViewHeight);
            area = getViewAreaCovered(childRect, overlap);
            if (area < minOverlay) {
                minOverlay = area;
                pos = childRect;
            }
            if (area == 0.0f)
                break;
        }

        // With no placed children the loop doesn't run, pos stays null and a random spot is used
        // instead.
        if (pos != null)
            views.put(childView, new Rect[]{pos, pos});
        else
            addNewView(childView);
    }

    /**
     * Returns the covered fraction from 0 to 1 by adding up the rectangles of the intersection
     * region. Example: a 100x40 child overlapped by a 20x40 strip gives 800 / 4000 = 0.2.
     */
    private float getViewAreaCovered(Rect childRect, Region overlap)
    {
        Region intersection = new Region();
        intersection.op(childRect, overlap, Region.Op.INTERSECT);

        RegionIterator iterator = new RegionIterator(intersection);
        Rect r = new Rect();
        long size = 0;
        while (iterator.next(r)) {
            size += r.width() * r.height();
        }

        return (size * 1.0f) / (childRect.width() * childRect.height());
    }

    private void addNewView(View childView)
    {
        int childViewWidth = childView.getMeasuredWidth();
        int childViewHeight = childView.getMeasuredHeight();

        // The left edge is random within the free width inside the padding. When the child doesn't
        // fit, the bound is raised to 1, so the left edge is the padding itself. The top is chosen
        // the same way.
        int left = getPaddingLeft() + new Random().nextInt(getRight() - getLeft() - getPaddingLeft() - getPaddingRight() - childViewWidth < 1 ? 1 : getRight() - getLeft() - getPaddingLeft() - getPaddingRight() - childViewWidth);
        int top = getPaddingTop() + new Random().nextInt(getBottom() - getTop() - getPaddingTop() - getPaddingBottom() - childViewHeight < 1 ? 1 : getBottom() - getTop() - getPaddingTop() - getPaddingBottom() - childViewHeight);
        Rect pos = new Rect(left, top, left + childViewWidth, top + childViewHeight);
        views.put(childView, new Rect[]{pos, pos});
    }

    @Override
    public void removeView(View view)
    {
        // Dropping the stored rects means a re-added view gets a fresh place.
        views.remove(view);
        super.removeView(view);
    }

    @Override
    public void removeAllViews()
    {
        views.clear();
        super.removeAllViews();
    }

    /**
     * Forgets the placement whichever way the view leaves, as by removeViewAt or removeViews.
     */
    @Override
    public void onViewRemoved(View child)
    {
        views.remove(child);
        super.onViewRemoved(child);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // Measure all children, taking padding into account
        int childrenCount = getChildCount();

        // Children get an AT_MOST height only when this view's height is AT_MOST. Under EXACTLY or
        // UNSPECIFIED they are measured with an unbounded height.
        int childHeightSpec =
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST ?
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST) :
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        for (int i = 0; i < childrenCount; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != GONE) {
                childView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), childHeightSpec);
            }
        }

        // Reports the spec sizes as they are, padding included, whatever the mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The placement area in this view's own coordinates, less the padding on each side.
        r = r - l - getPaddingRight();
        b = b - t - getPaddingBottom();
        l = getPaddingLeft();
        t = getPaddingTop();
        int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != GONE) {
                // Only children without a stored place are placed, one by one in child order, so
                // each new child avoids those placed before it. Stored places are not recomputed
                // when this view's size changes.
                if (!views.containsKey(childView)) {
                    addNewView(childView, l, t, r, b);
                }
                Rect childRect = views.get(childView)[1];
                childView.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
            }
        }
    }
}
