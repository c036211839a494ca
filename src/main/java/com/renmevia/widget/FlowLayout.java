/*
 * Places child views in rows that wrap at the available width, with the gaps for each child taken
 * from FlowLayout.LayoutParams. onMeasure measures every child against the width, then runs place
 * without laying out, only to get the total height. onLayout runs the same walk again with layout
 * on, so both passes break lines at the same children as long as the width is the same.
 */
package com.renmevia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Lays its children out left to right, starting a new line when one is full. */
public class FlowLayout extends ViewGroup {
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public int hMargin;
		public int vMargin;

		public LayoutParams(int hMargin, int vMargin) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.hMargin = hMargin;
			this.vMargin = vMargin;
		}
	}

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Children may be at most as wide as the layout; their height is left unconstrained.
		int childSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// With no width limit, lines never wrap; the reported width is still the spec size.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : width;
		setMeasuredDimension(width, place(maxWidth, false));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l, true);
	}

	/** Walks the children in lines no wider than width, laying them out when asked; gives the height. */
	public int place(int width, boolean layout) {
		int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Every child must carry FlowLayout.LayoutParams, or this cast throws
			// ClassCastException.
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth();
			// A child wraps only when the line already holds something, so a child wider than the
			// line still gets a line of its own. Example: width 100, no padding, two 40-wide
			// children with hMargin 10 end at x 100, so a third 40-wide child starts the next
			// line.
			if (x > getPaddingLeft() && x + childWidth > width - getPaddingRight()) {
				x = getPaddingLeft();
				y += lineHeight;
				lineHeight = 0;
			}
			if (layout)
				child.layout(x, y, x + childWidth, y + child.getMeasuredHeight());
			x += childWidth + params.hMargin;
			// vMargin is added to the line height, so it becomes the gap below the tallest child
			// of the line.
			lineHeight = Math.max(lineHeight, child.getMeasuredHeight() + params.vMargin);
		}
		return y + lineHeight + getPaddingBottom();
	}
}
