/*
 * Stand-in for the SuperSLiM library (not served by Maven Central): only the members this app
 * calls. A vertical section layout: rows are laid out in adapter order; the items of a section
 * whose slm is GridSLM.ID share rows of the section's column count, counted from the section's
 * first position; every other item takes a full row.
 */
package com.tonicartos.superslim;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class LayoutManager extends RecyclerView.LayoutManager {

    /** Adapter position of the first item of the topmost row shown. */
    private int mAnchorPosition;
    /** Top of that row, relative to the top padding (0 or less). */
    private int mAnchorOffset;
    private int mPendingScrollPosition = RecyclerView.NO_POSITION;

    /** Bottom of the last row of the latest fill, and whether that row held the last item. */
    private int mContentBottom;
    private boolean mReachedEnd;

    /** A view fetched to look at its params that did not belong to the row being built. */
    private View mSpareView;
    private int mSparePosition = RecyclerView.NO_POSITION;

    private final Rect mDecorInsets = new Rect();

    public LayoutManager(Context context) {
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return new LayoutParams(c, attrs);
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        return lp instanceof LayoutParams;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public void scrollToPosition(int position) {
        mPendingScrollPosition = position;
        requestLayout();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        if (count == 0) {
            removeAndRecycleAllViews(recycler);
            mAnchorPosition = 0;
            mAnchorOffset = 0;
            mPendingScrollPosition = RecyclerView.NO_POSITION;
            return;
        }
        detachAndScrapAttachedViews(recycler);

        int anchor = mAnchorPosition;
        if (mPendingScrollPosition != RecyclerView.NO_POSITION) {
            anchor = mPendingScrollPosition;
            mAnchorOffset = 0;
            mPendingScrollPosition = RecyclerView.NO_POSITION;
        }
        anchor = Math.max(0, Math.min(anchor, count - 1));
        // The data may have changed: the anchor must be the first item of its row.
        mAnchorPosition = rowStart(recycler, anchor);
        fill(recycler, state);

        // Rows gone from the end leave a gap at the bottom: scroll back so the last row ends at
        // the bottom edge, as far as the first row allows.
        int gap = bottomEdge() - mContentBottom;
        if (mReachedEnd && gap > 0 && (mAnchorPosition > 0 || mAnchorOffset < 0)) {
            scrollVerticallyBy(-gap, recycler, state);
        }
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler,
            RecyclerView.State state) {
        if (getChildCount() == 0 || dy == 0) {
            return 0;
        }
        detachAndScrapAttachedViews(recycler);
        int consumed;
        if (dy > 0) {
            int savedPosition = mAnchorPosition;
            int savedOffset = mAnchorOffset;
            mAnchorOffset -= dy;
            fill(recycler, state);
            int gap = bottomEdge() - mContentBottom;
            if (mReachedEnd && gap > 0) {
                // Not that much content below: scroll only as far as the last row allows.
                consumed = Math.max(0, dy - gap);
                detachAndScrapAttachedViews(recycler);
                mAnchorPosition = savedPosition;
                mAnchorOffset = savedOffset - consumed;
                fill(recycler, state);
            } else {
                consumed = dy;
            }
        } else {
            int position = mAnchorPosition;
            int offset = mAnchorOffset - dy;
            // Bring in the rows above the anchor until the top edge is covered.
            while (offset > 0 && position > 0) {
                int start = rowStart(recycler, position - 1);
                offset -= measureRowHeight(recycler, state, start);
                position = start;
            }
            consumed = dy;
            if (offset > 0) {
                // The first row is reached: stop at the top.
                consumed += offset;
                offset = 0;
            }
            mAnchorPosition = position;
            mAnchorOffset = offset;
            fill(recycler, state);
        }
        return consumed;
    }

    private int bottomEdge() {
        return getHeight() - getPaddingBottom();
    }

    /**
     * Lays out the rows from the anchor down to the bottom edge. Rows that end above the top edge
     * are dropped and the anchor moves past them.
     */
    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int count = state.getItemCount();
        int topEdge = getPaddingTop();
        int top = topEdge + mAnchorOffset;
        int position = mAnchorPosition;
        List<View> row = new ArrayList<>();
        while (position < count && top < bottomEdge()) {
            int next = collectRow(recycler, state, position, row);
            int height = 0;
            for (int i = 0; i < row.size(); i++) {
                View child = row.get(i);
                addView(child);
                height = Math.max(height, measure(child, position, i, row.size()));
            }
            if (top + height <= topEdge && next < count) {
                // The whole row is above the top edge.
                for (View child : row) {
                    removeAndRecycleView(child, recycler);
                }
                mAnchorPosition = next;
                mAnchorOffset += height;
            } else {
                for (View child : row) {
                    place(child, top);
                }
            }
            top += height;
            position = next;
        }
        mContentBottom = top;
        mReachedEnd = position >= count;
        releaseSpare(recycler);
    }

    /** The height of the row starting at {@code start}; its views go back to the recycler. */
    private int measureRowHeight(RecyclerView.Recycler recycler, RecyclerView.State state,
            int start) {
        List<View> row = new ArrayList<>();
        collectRow(recycler, state, start, row);
        int height = 0;
        for (int i = 0; i < row.size(); i++) {
            View child = row.get(i);
            addView(child);
            height = Math.max(height, measure(child, start, i, row.size()));
        }
        for (View child : row) {
            removeAndRecycleView(child, recycler);
        }
        releaseSpare(recycler);
        return height;
    }

    /**
     * Puts the views of the row that starts at {@code start} into {@code row} and returns the
     * position after the row.
     */
    private int collectRow(RecyclerView.Recycler recycler, RecyclerView.State state, int start,
            List<View> row) {
        row.clear();
        View first = obtain(recycler, start);
        row.add(first);
        LayoutParams lp = (LayoutParams) first.getLayoutParams();
        int columns = columnsOf(lp);
        int position = start + 1;
        if (columns > 1) {
            int section = lp.getFirstPosition();
            int rowEnd = section + ((start - section) / columns + 1) * columns;
            int count = state.getItemCount();
            while (position < rowEnd && position < count) {
                View view = obtain(recycler, position);
                LayoutParams next = (LayoutParams) view.getLayoutParams();
                if (next.getFirstPosition() != section || columnsOf(next) != columns) {
                    // Another section starts here: keep the view for the next row.
                    keepSpare(recycler, view, position);
                    break;
                }
                row.add(view);
                position++;
            }
        }
        return position;
    }

    /** The first position of the row that holds {@code position}. */
    private int rowStart(RecyclerView.Recycler recycler, int position) {
        View view = obtain(recycler, position);
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        keepSpare(recycler, view, position);
        int columns = columnsOf(lp);
        int section = lp.getFirstPosition();
        if (columns <= 1 || section < 0 || section > position) {
            return position;
        }
        return section + ((position - section) / columns) * columns;
    }

    private View obtain(RecyclerView.Recycler recycler, int position) {
        if (mSpareView != null && mSparePosition == position) {
            View view = mSpareView;
            mSpareView = null;
            mSparePosition = RecyclerView.NO_POSITION;
            return view;
        }
        return recycler.getViewForPosition(position);
    }

    private void keepSpare(RecyclerView.Recycler recycler, View view, int position) {
        releaseSpare(recycler);
        mSpareView = view;
        mSparePosition = position;
    }

    private void releaseSpare(RecyclerView.Recycler recycler) {
        if (mSpareView != null) {
            recycler.recycleView(mSpareView);
            mSpareView = null;
            mSparePosition = RecyclerView.NO_POSITION;
        }
    }

    private static int columnsOf(LayoutParams lp) {
        if (lp.getSlm() == GridSLM.ID && lp instanceof GridSLM.LayoutParams) {
            return Math.max(1, ((GridSLM.LayoutParams) lp).getNumColumns());
        }
        return 1;
    }

    /**
     * Measures a child to the width of its column and returns its height with decorations and
     * margins. The column is kept in the child's params for {@link #place}.
     */
    private int measure(View child, int rowStart, int indexInRow, int rowSize) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int columns = columnsOf(lp);
        int column;
        if (columns > 1) {
            int section = Math.max(0, Math.min(lp.getFirstPosition(), rowStart));
            column = (rowStart - section + indexInRow) % columns;
        } else {
            column = 0;
        }
        int total = getWidth() - getPaddingLeft() - getPaddingRight();
        int left = getPaddingLeft() + total * column / columns;
        int right = getPaddingLeft() + total * (column + 1) / columns;
        lp.mLeft = left;
        lp.mRight = right;

        calculateItemDecorationsForChild(child, mDecorInsets);
        int widthUsed = mDecorInsets.left + mDecorInsets.right + lp.leftMargin + lp.rightMargin;
        int heightUsed = mDecorInsets.top + mDecorInsets.bottom + lp.topMargin + lp.bottomMargin;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, right - left - widthUsed), View.MeasureSpec.EXACTLY);
        int heightSpec = getChildMeasureSpec(getHeight(), getHeightMode(),
                getPaddingTop() + getPaddingBottom() + heightUsed, lp.height, true);
        child.measure(widthSpec, heightSpec);
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    private void place(View child, int top) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        int height = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
        layoutDecoratedWithMargins(child, lp.mLeft, top, lp.mRight, top + height);
    }

    /** Row params: the section layout (slm) of the item and its section's first position. */
    public static class LayoutParams extends RecyclerView.LayoutParams {
        private int mSlm = LinearSLM.ID;
        private int mFirstPosition;

        // Column bounds worked out by the layout manager.
        int mLeft;
        int mRight;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source instanceof ViewGroup.MarginLayoutParams
                    ? (ViewGroup.MarginLayoutParams) source
                    : new ViewGroup.MarginLayoutParams(source));
            if (source instanceof LayoutParams) {
                mSlm = ((LayoutParams) source).mSlm;
                mFirstPosition = ((LayoutParams) source).mFirstPosition;
            }
        }

        public void setSlm(int slm) {
            mSlm = slm;
        }

        public void setFirstPosition(int firstPosition) {
            mFirstPosition = firstPosition;
        }

        int getSlm() {
            return mSlm;
        }

        int getFirstPosition() {
            return mFirstPosition;
        }
    }
}
