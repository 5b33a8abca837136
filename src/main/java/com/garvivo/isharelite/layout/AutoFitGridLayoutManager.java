/*
 * Grid layout manager whose span count follows a fixed column width: at layout time it divides the
 * space across the scroll direction, less padding, by that width.
 */
package com.garvivo.isharelite.layout;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {
    private int columnWidth;
    /**
     * Starts true so that the first layout computes the span count.
     */
    private boolean columnWidthChanged = true;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        setColumnWidth(columnWidth);
    }

    public void setColumnWidth(int newColumnWidth) {
        // Zero, negative or unchanged widths are ignored and trigger no recount.
        if (newColumnWidth > 0 && newColumnWidth != this.columnWidth) {
            this.columnWidth = newColumnWidth;
            this.columnWidthChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (this.columnWidthChanged && this.columnWidth > 0) {
            int totalSpace;
            // In a vertical grid the columns divide the width.
            if (getOrientation() == VERTICAL) {
                totalSpace = (getWidth() - getPaddingRight()) - getPaddingLeft();
            } else {
                totalSpace = (getHeight() - getPaddingTop()) - getPaddingBottom();
            }
            // Keeps at least one column, for example a width of 1080 with 16 padding on each side
            // gives 1048 / 300 = 3 columns.
            setSpanCount(Math.max(1, totalSpace / this.columnWidth));
            // The span count is then kept until setColumnWidth receives a different positive
            // width.
            this.columnWidthChanged = false;
        }
        super.onLayoutChildren(recycler, state);
    }
}
