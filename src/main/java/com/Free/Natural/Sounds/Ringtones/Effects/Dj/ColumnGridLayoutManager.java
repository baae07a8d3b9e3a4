/*
 * Grid layout manager that, in landscape, raises the span count so each column is about as wide as
 * a column of the requested count would be in portrait. The requested count lives in the spanCount
 * field, while calculated counts are applied only through the superclass, so each recalculation
 * starts from the request. The RecyclerView is held weakly from attach to detach; while it has no
 * width yet, a one-shot layout listener recalculates once layout finishes.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Dj;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Empty outside attach and detach, so calculateSpanCount then returns the base count
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Filled through the overridden setSpanCount, which GridLayoutManager's constructor calls with
     * the requested count.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    protected final int calculateSpanCount(final int baseCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        if (recyclerView == null) {
            return baseCount;
        }
        if (recyclerView.getWidth() == 0) {
            // A width of 0 means the view is not laid out yet; the listener reruns this
            // calculation after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return baseCount;
        }
        final Context context = recyclerView.getContext();
        // In portrait the requested count is kept as is.
        if (DisplayUtils.isLandscape(context)) {
            final int width = recyclerView.getWidth();
            final int targetWidth = DisplayUtils.getPortraitWidth(context) / baseCount;
            // Try up to nine larger span counts and keep the one whose column width is closest
            // to targetWidth
            int bestDiff = Integer.MAX_VALUE;
            int bestCount = baseCount;
            int previousDiff = Integer.MAX_VALUE;
            // Counts start at baseCount, so the result is never below the requested count and at
            // most baseCount + 8.
            for (int i = 0; i < 9; ++i) {
                final int count = baseCount + i;
                final int diff = Math.abs(width / count - targetWidth);
                if (diff < bestDiff) {
                    bestCount = count;
                    bestDiff = diff;
                }
                else if (diff > previousDiff) {
                    // Stops at the first count that is worse than the one before it. Example:
                    // portrait width 1080 and base 3 give target 360. A landscape width of 1920
                    // gives diffs 280, 120, 24, 40, so 5 is returned.
                    return bestCount;
                }
                previousDiff = diff;
            }
            return bestCount;
        }
        return baseCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Applied through super so the requested count kept in the field is not overwritten.
        super.setSpanCount(this.calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        // Records a requested span count. Counts calculated here go to super.setSpanCount, so the
        // next calculation starts from the requested count again.
        this.spanCount = spanCount;
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
                // deprecated name.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls the outer superclass's setSpanCount so the calculated count does not replace
            // the requested one in the field.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
