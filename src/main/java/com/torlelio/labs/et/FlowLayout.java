/*
 * Lays out children left to right and wraps to a new row when the next child would pass the right
 * padding edge; it can also open an empty gap of a given width at a child index to preview where a
 * dragged item would land. onMeasure computes mHeight, a single row pitch used for every row.
 * onLayout places the children and rebuilds the children map of row centers and child centers.
 * getPosition and updateGap search that map for the row and column nearest a rectangle's center,
 * so they depend on an earlier layout pass. updateGap stores the found index and forces a
 * relayout, and addView clears the gap again.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedHashMap;

public class FlowLayout extends ViewGroup {
	
	private int horizontalSpacing;
	private int verticalSpacing;
	
	private static final int SPACING_H = 2; // dp
	private static final int SPACING_V = 3; // dp
	
	private int minimumHeight = 0;
	
	/**
	 * Row pitch: the largest measured child height plus verticalSpacing, recomputed by each
	 * onMeasure and used by onLayout and both position searches.
	 */
	private int mHeight;
	
	/**
	 * Rebuilt by onLayout in insertion order: keys are each row's center y in ascending order, and
	 * values map each child's center x (ascending within the row) to its index; the searches rely
	 * on this order for their early break.
	 */
	private LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>> children =
		new LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>>();
	
	// 2 coordinate pairs
	private Rect gapArea = new Rect();
	/**
	 * Width of the rectangle last passed to updateGap when the gap moved; includeGap reserves this
	 * much horizontal space.
	 */
	private int gapWidth;
	private int gapPosition = -1; // -1 means no gap

	public FlowLayout(Context context) {
		super(context);
		horizontalSpacing = convertDPtoPX(context, SPACING_H);
		verticalSpacing = convertDPtoPX(context, SPACING_V);
	}
	
	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		horizontalSpacing = convertDPtoPX(context, SPACING_H);
		verticalSpacing = convertDPtoPX(context, SPACING_V);
	}
	
	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		horizontalSpacing = convertDPtoPX(context, SPACING_H);
		verticalSpacing = convertDPtoPX(context, SPACING_V);
	}

	/**
	 * The cast truncates; e.g. 3 dp at density 1.5 gives 4.5, stored as 4 px.
	 */
	private int convertDPtoPX(Context context, int DP) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			DP, context.getResources().getDisplayMetrics());
	}

	@Override
	public void setMinimumHeight(int minHeight){
		// Only stored, not passed to the superclass; onMeasure uses it as a floor for the measured
		// height.
		this.minimumHeight = minHeight;
	}
	
	/**
	 * Returns the position it would have among the children now.
	 * @param itemArea
	 * @return
	 */
	public int getPosition(Rect itemArea) {
		// With no children, index 0 is the only insertion point.
		if (getChildCount() == 0) {
			return 0;
		}
		int position = -1;
		int minDx = Integer.MAX_VALUE;
		int minDy = Integer.MAX_VALUE;
		int rowY = 0;
		// Rows come in ascending y, so the loop stops at the first row below the center after
		// checking it as a candidate; e.g. rows at 20 and 60 with center 45 pick 60 (dy 15 against
		// 25).
		for(int y : children.keySet()){
			int dy = Math.abs(y - itemArea.centerY());
			if(dy < minDy){
				minDy = dy;
				rowY = y;
			}
			if(y > itemArea.centerY()){
				break;
			}
		}
		// A center more than half a row pitch plus half the spacing below the nearest row counts
		// as past the end, giving the child count.
		if(itemArea.centerY() > rowY + mHeight / 2 + verticalSpacing / 2){
			position = getChildCount();
		}else{
			minDx = Integer.MAX_VALUE;
			int columnX = 0;
			for(int x : children.get(rowY).keySet()){
				int dx = Math.abs(x - itemArea.centerX());
				if(dx < minDx){
					minDx = dx;
					columnX = x;
				}
				if(x > itemArea.centerX()){
					break;
				}
			}
			position = children.get(rowY).get(columnX);
			// Right of the nearest child's center means insert after it; e.g. a child with index 3
			// centered at x=100 and an item centered at 110 gives 4.
			if(itemArea.centerX() > columnX){
				position++;
			}
		}
		return position;
	}
	
	/**
	 * Changes the view states and moves children to reflect an area potentially occupied by a new view.
	 * @param itemArea an area to be occupied by a virtual view
	 */
	public void updateGap(Rect itemArea) {
		// A center still inside the current gap area returns early, so dragging within the gap
		// causes no relayout.
		if(gapArea.contains(itemArea.centerX(), itemArea.centerY()) || getChildCount() == 0){
			return;
		}
		// Kept to tell whether the search below moved the gap.
		int previousPosition = gapPosition;

		int minDx = Integer.MAX_VALUE;
		int minDy = Integer.MAX_VALUE;
		int rowY = 0;
		// Same nearest-row and nearest-column search as getPosition, with the result stored in
		// gapPosition.
		for(int y : children.keySet()){
			int dy = Math.abs(y - itemArea.centerY());
			if(dy < minDy){
				minDy = dy;
				rowY = y;
			}
			if(y > itemArea.centerY()){
				break;
			}
		}
		if(itemArea.centerY() > rowY + mHeight / 2 + verticalSpacing / 2){
			gapPosition = getChildCount();
		} else {
			
			minDx = Integer.MAX_VALUE;
			int columnX = 0;
			for(int x : children.get(rowY).keySet()){
				int dx = Math.abs(x - itemArea.centerX());
				if(dx < minDx){
					minDx = dx;
					columnX = x;
				}
				if(x > itemArea.centerX()){
					break;
				}
			}
			gapPosition = children.get(rowY).get(columnX);
			if(itemArea.centerX() > columnX){
				gapPosition ++;
			}
		}
		
		if(previousPosition != gapPosition){
			// Only a changed position relayouts; shifting the right edge by one pixel and back
			// changes the bounds, so onLayout runs again and places the gap.
			gapWidth = itemArea.width();
			// HACK: force repaint
			int right = getRight();
			layout(getLeft(), getTop(), right - 1, getBottom());
			layout(getLeft(), getTop(), right, getBottom());
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Inner width and height left after padding.
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()
				- getPaddingRight();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop()
				- getPaddingBottom();

		int childCount = getChildCount();

		int width = getPaddingLeft();
		int height = getPaddingTop();

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightModeForChildren = MeasureSpec.UNSPECIFIED;
		// Children get an AT_MOST height bound only when this view gets one; otherwise they are
		// measured UNSPECIFIED with size 0.
		if (heightMode == MeasureSpec.AT_MOST) {
			heightModeForChildren = MeasureSpec.AT_MOST;
		}

		int rowHeight = 0;
		mHeight = 0;
		
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}

			child.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(heightModeForChildren == MeasureSpec.AT_MOST ? heightSize : 0,
							heightModeForChildren));
			int childWidth = child.getMeasuredWidth();
			rowHeight = child.getMeasuredHeight();
			// All rows share one pitch, so one tall child widens the spacing of every row.
			mHeight = Math.max(mHeight, rowHeight + verticalSpacing);

			// When the child would overflow the inner width, a new row starts at the left padding
			// and height grows by the pitch known so far.
			if ((width + childWidth > widthSize)) {
				width = getPaddingLeft();
				height += mHeight;
			}
			
			width += childWidth + horizontalSpacing;
		}
		
		// keep the width, padding included
		width = MeasureSpec.getSize(widthMeasureSpec);
		
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			// UNSPECIFIED takes all rows, AT_MOST caps the content height at the limit, and
			// EXACTLY keeps the given size minus padding; e.g. two rows with pitch 40 and top
			// padding 8 give 8+40+40 = 88, then 93 after the extra 5.
			heightSize = height + mHeight;
		} else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
			if (height + mHeight < heightSize) {
				heightSize = height + mHeight;
			}
		}
		heightSize += 5; // extra space below the last row

		setMeasuredDimension(width, Math.max(heightSize, minimumHeight));
	}
	
	@Override
	public void addView(View child, int index) {
		// A newly added view ends the preview: the gap area and index are reset, so the next
		// layout has no gap.
		gapArea = new Rect();
		gapPosition = -1;
		super.addView(child, index);
	}
	
	/**
	 * Reserves gapWidth at the current layout point, moving lastKnownPoint in place and returning
	 * the row map to use next, which is a new one if the gap wrapped.
	 */
	private LinkedHashMap<Integer, Integer> includeGap(Point lastKnownPoint, int width, int paddingRightValue,
		LinkedHashMap<Integer, Integer> currentRowChildren) {
		// A gap that does not fit on the current row starts a new row and registers that row's
		// center, as onLayout does for a child.
		if (lastKnownPoint.x + gapWidth > width - paddingRightValue) {
			lastKnownPoint.x = getPaddingLeft();
			lastKnownPoint.y += mHeight;
			
			currentRowChildren = new LinkedHashMap<Integer, Integer>();
			children.put(lastKnownPoint.y + (mHeight - verticalSpacing) / 2, currentRowChildren);
		}
		
		// the area checked in updateGap()
		gapArea.set(lastKnownPoint.x, lastKnownPoint.y,
			lastKnownPoint.x + gapWidth, lastKnownPoint.y + mHeight);
		
		lastKnownPoint.x +=  gapWidth + horizontalSpacing;
		// simulate the width of applied gap
		
		return currentRowChildren;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int width = r - l;
		int xposition = getPaddingLeft();
		int yposition = getPaddingTop();
		
		int paddingRightValue = getPaddingRight();

		int childCount = getChildCount();
		
		// Rebuilt from scratch each layout; the first row is keyed at its center, e.g. pitch 40,
		// spacing 4 and top padding 8 give 8 + 18 = 26.
		children.clear();
		LinkedHashMap<Integer, Integer> currentRowChildren = new LinkedHashMap<Integer, Integer>();
		children.put((mHeight - verticalSpacing) / 2 + yposition, currentRowChildren);
		
		for (int i = 0; i < childCount; i++) {
			// The gap is reserved before child i is placed, even when that child is GONE.
			if (gapPosition == i) {
				Point lastKnownPoint = new Point(xposition, yposition);
				currentRowChildren = includeGap(lastKnownPoint, width, paddingRightValue, currentRowChildren);
				xposition = lastKnownPoint.x;
				yposition = lastKnownPoint.y;
			}
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
	
			int childw = child.getMeasuredWidth();
			int childh = child.getMeasuredHeight();

			if (xposition + childw > width - paddingRightValue) {
				xposition = getPaddingLeft();
				yposition += mHeight;
				currentRowChildren = new LinkedHashMap<Integer, Integer>();
				children.put((mHeight - verticalSpacing) / 2 + yposition, currentRowChildren);
			}
			// Keyed by the child's horizontal center; e.g. x 10 with width 50 gives 35.
			currentRowChildren.put((2 * xposition + childw)/2, i);

			child.layout(xposition, yposition, xposition + childw, yposition + childh);

			xposition += childw + horizontalSpacing;
		}
	}
}
