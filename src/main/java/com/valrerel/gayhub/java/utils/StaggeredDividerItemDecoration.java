/*
 * Finds each item's column and full-span flag from the layout params of a
 * StaggeredGridLayoutManager or GridLayoutManager, falling back to position modulo spanCount. It
 * then splits the spacing so every column loses the same width and every gap, inner or outer,
 * equals spacing.
 */
package com.valrerel.gayhub.java.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Even spacing around the items of a grid list with {@code spanCount} columns: {@code spacing} dp
 * between columns and rows and at the outer edges.
 */
public class StaggeredDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public StaggeredDividerItemDecoration(Context context, float spacing, int spanCount) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1f;
        // Converts dp to px, rounded: 5 dp at density 1.5 gives 7.5 + 0.5, so 8; with a null
        // context the value is taken as pixels.
        this.spacing = (int) (spacing * density + 0.5f);
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The item has no adapter position, for instance while it is being removed, so outRect is
        // left as given.
        if (position == RecyclerView.NO_POSITION) return;
        ViewGroupParams params = spanOf(view, position);
        if (params.fullSpan) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        int column = params.spanIndex;
        // Each column takes spacing + spacing/spanCount in total. With spacing 12 and 3 columns,
        // the left/right offsets are 12/4, 8/8 and 4/12, so each inner gap is 4+8 = 12.
        outRect.left = spacing - column * spacing / spanCount;
        outRect.right = (column + 1) * spacing / spanCount;
        // Only the first spanCount positions get a top gap; every later row relies on the bottom
        // gap of the row above.
        outRect.top = position < spanCount ? spacing : 0;
        outRect.bottom = spacing;
    }

    private ViewGroupParams spanOf(View view, int position) {
        Object lp = view.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
            return new ViewGroupParams(p.getSpanIndex(), p.isFullSpan());
        }
        if (lp instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams p = (GridLayoutManager.LayoutParams) lp;
            // An item spanning every column counts as full span, except with one column, where
            // every item would.
            return new ViewGroupParams(p.getSpanIndex(), p.getSpanSize() == spanCount && spanCount > 1);
        }
        // Other layout managers: the column comes from the position, e.g. position 7 with 3
        // columns is column 1.
        return new ViewGroupParams(position % spanCount, false);
    }

    private static class ViewGroupParams {
        final int spanIndex;
        final boolean fullSpan;

        ViewGroupParams(int spanIndex, boolean fullSpan) {
            this.spanIndex = spanIndex;
            this.fullSpan = fullSpan;
        }
    }
}
