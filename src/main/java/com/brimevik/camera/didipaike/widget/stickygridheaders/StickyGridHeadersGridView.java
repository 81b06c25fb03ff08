/*
 * Takes a FileItemSource as adapter but gives the ListView its own RowAdapter, which turns the
 * source's items into a flat list of header rows and item rows and rebuilds it whenever the source
 * changes. getView asks the source for each header and each cell, so the source draws everything
 * while this class only arranges it. After the normal draw, dispatchDraw paints the header of the
 * topmost group again over the top of the list.
 */
package com.brimevik.camera.didipaike.widget.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brimevik.camera.didipaike.widget.pulltorefresh.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import app.list.FileItemSource;

/**
 * A grid of files under full-width day headers: each run of items with one date key gets a header row, then rows of
 * COLUMNS items. The header of the topmost group stays pinned at the top while its items scroll under it. A tapped
 * item reaches the OnItemClickListener with its index in the source list.
 */
public class StickyGridHeadersGridView extends ListView implements PullToRefreshLayout.Pullable {

    /**
     * Items per row; every cell is given weight 1 of this sum.
     */
    public static final int COLUMNS = 3;

    /**
     * The caller's adapter; the ListView itself holds rowAdapter.
     */
    public FileItemSource source;
    public final RowAdapter rowAdapter = new RowAdapter();
    /**
     * Pulling up is off until setCanPullUp turns it on.
     */
    public boolean canPullUp = false;
    /**
     * The pinned header, passed back to the source as the view to reuse on each draw.
     */
    public View stickyHeader;

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
    }

    /**
     * The adapter must be a FileItemSource.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // Anything that is not a FileItemSource throws ClassCastException here.
        source = (FileItemSource) adapter;
        // Each change in the source rebuilds the rows through rowAdapter.notifyDataSetChanged.
        source.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                rowAdapter.notifyDataSetChanged();
            }
        });
        // Rows are built before the ListView sees the adapter, so its first count is already
        // correct.
        rowAdapter.buildRows();
        super.setAdapter(rowAdapter);
    }

    public void setCanPullUp(boolean canPullUp) {
        this.canPullUp = canPullUp;
    }

    @Override
    public boolean canPullDown() {
        // True when the list is empty, or when the first row is showing with its top not above the
        // top padding.
        return getChildCount() == 0 || getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop();
    }

    @Override
    public boolean canPullUp() {
        // Needs the flag, and either an empty list or the last row fully shown above the bottom
        // padding.
        return canPullUp && (getChildCount() == 0 || getLastVisiblePosition() == getCount() - 1
                && getChildAt(getChildCount() - 1).getBottom() <= getHeight() - getPaddingBottom());
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int first = getFirstVisiblePosition();
        // Until the list is laid out again after a change, its positions may be past the rows.
        if (getChildCount() == 0 || first >= rowAdapter.rows.size()) {
            return;
        }
        // Field 2 is the first item of the topmost row's group, so the pinned header matches that
        // row whether it is a header row or an item row.
        stickyHeader = source.getHeaderView(rowAdapter.rows.get(first)[2], stickyHeader, this);
        // Exact width and unspecified height, so the header takes its natural height.
        stickyHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        stickyHeader.layout(0, 0, getWidth(), stickyHeader.getMeasuredHeight());
        // The next group's header pushes the pinned one up as it arrives.
        int top = 0;
        // Only when the second visible row is a header row: with a pinned header 60 high and that
        // row's top at 40, top is -20 and the pinned header moves 20 px up.
        if (getChildCount() > 1 && first + 1 < rowAdapter.rows.size() && rowAdapter.rows.get(first + 1)[1] == 0) {
            top = Math.min(0, getChildAt(1).getTop() - stickyHeader.getMeasuredHeight());
        }
        canvas.save();
        canvas.translate(0, top);
        stickyHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * The rows: {first item, item count (0 for a header row), first item of the row's group}.
     */
    public class RowAdapter extends BaseAdapter {
        /**
         * Each entry is {first item, item count, group start}; for example keys A, A, A, A, B give
         * header 0, row 0 to 2, row 3, header 4 and row 4.
         */
        public final List<int[]> rows = new ArrayList<>();

        public final void buildRows() {
            rows.clear();
            int groupStart = 0;
            // A null source gives no rows.
            for (int i = 0; source != null && i < source.getCount(); i++) {
                // A group starts whenever the key differs from the previous item's, so equal keys
                // that are not next to each other make separate groups.
                if (i == 0 || source.getItemDateKey(i) != source.getItemDateKey(i - 1)) {
                    groupStart = i;
                    rows.add(new int[]{i, 0, i});
                }
                int[] last = rows.get(rows.size() - 1);
                // A new row starts after a header or after a full row; otherwise the item joins
                // the last row.
                if (last[1] == 0 || last[1] == COLUMNS) {
                    rows.add(new int[]{i, 1, groupStart});
                } else {
                    last[1]++;
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // The rows are rebuilt before the ListView is told, so it reads the new count.
            buildRows();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 for headers and 1 for item rows, so a header view is never reused as a row of
            // cells.
            return rows.get(position)[1] == 0 ? 0 : 1;
        }

        /**
         * Rows take no taps of their own: each item reports its own.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // With every row disabled, the ListView makes no row clicks of its own; the listeners
            // on the cells do that.
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int[] row = rows.get(position);
            if (row[1] == 0) {
                return source.getHeaderView(row[0], convertView, parent);
            }
            // The view type guarantees that a reused view here is a row built by this method.
            LinearLayout rowView = convertView != null ? (LinearLayout) convertView : new LinearLayout(getContext());
            rowView.setWeightSum(COLUMNS);
            // Loops over the larger of the item count and the existing cells, so a row of 1 that
            // reuses a 3-cell view fills cell 0 and hides cells 1 and 2; when k >= row[1], old
            // always exists.
            for (int k = 0; k < Math.max(row[1], rowView.getChildCount()); k++) {
                View old = k < rowView.getChildCount() ? rowView.getChildAt(k) : null;
                if (k >= row[1]) {
                    old.setVisibility(View.GONE);
                    continue;
                }
                final int index = row[0] + k;
                // The source may reuse the old cell; a different view replaces it in the same
                // slot.
                View cell = source.getView(index, old, rowView);
                if (cell != old) {
                    if (old != null) rowView.removeViewAt(k);
                    rowView.addView(cell, k, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                }
                // Reshows a cell that a shorter row hid before.
                cell.setVisibility(View.VISIBLE);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getOnItemClickListener() != null) {
                            // Reports the cell and the item's index in the source as both position
                            // and id, not the row's position.
                            getOnItemClickListener().onItemClick(StickyGridHeadersGridView.this, v, index, index);
                        }
                    }
                });
            }
            return rowView;
        }
    }
}
