package app.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A list of files grouped by day: items with the same date key stand under one header.
 */
public interface FileItemSource extends ListAdapter {

    /**
     * Equal keys for items of the same group, e.g. the day as yyyyMMdd.
     */
    long getItemDateKey(int position);

    /**
     * The header of the group that holds the item at position.
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}
