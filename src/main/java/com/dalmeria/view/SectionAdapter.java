/*
 * Flattens sections into the single position list a ListView needs. Subclasses supply counts,
 * views and items per section; getCount, getItem, getItemViewType, getView and onItemClick all map
 * a flat position back to a section and row by walking the sections from the start. Each lookup
 * therefore costs time in the number of sections, and the subclass's counts must not change
 * between notifyDataSetChanged calls.
 */
package com.dalmeria.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Feeds a HeaderListView from sections of rows. The flat list holds, for each section in order,
 * its header (when it has one) followed by its rows; headers and rows recycle separately.
 */
public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * View type ids must lie in 0 to getViewTypeCount() - 1, which is why these are 0 and 1.
     */
    private static final int TYPE_HEADER = 0, TYPE_ROW = 1;

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract Object getRowItem(int section, int row);

    public abstract boolean hasSectionHeaderView(int section);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public abstract void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id);

    @Override
    public int getCount() {
        int count = 0;
        // Example: a section with a header and 2 rows, then one without a header and 3 rows, gives
        // 3 + 3 = 6.
        for (int section = 0; section < numberOfSections(); section++) {
            count += (hasSectionHeaderView(section) ? 1 : 0) + numberOfRows(section);
        }
        return count;
    }

    /**
     * Returns {section, row} for a list position; row is -1 for a section header.
     */
    private int[] locate(int position) {
        // Subtracts each header and row count until the position falls inside a section. With the
        // sections above, position 4: section 0 takes its header (3 left), then its 2 rows (1
        // left); section 1 has no header and 1 < 3, so {1, 1}.
        for (int section = 0; section < numberOfSections(); section++) {
            if (hasSectionHeaderView(section)) {
                if (position == 0) return new int[]{section, -1};
                position--;
            }
            if (position < numberOfRows(section)) return new int[]{section, position};
            position -= numberOfRows(section);
        }
        // Positions past the end also carry row -1, so callers handle them as header positions.
        return new int[]{-1, -1};
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        // Headers have no item of their own.
        return at[1] == -1 ? null : getRowItem(at[0], at[1]);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when anything before it is added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] == -1 ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean isEnabled(int position) {
        // Disabled positions cannot be clicked or selected by the ListView, which keeps headers
        // inert.
        return getItemViewType(position) == TYPE_ROW;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] == -1) return getSectionHeaderView(at[0], convertView, parent);
        return getRowView(at[0], at[1], convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int[] at = locate(position);
        // Header positions are dropped here as well, so subclasses only ever see real rows.
        if (at[1] != -1) onRowItemClick(parent, view, at[0], at[1], id);
    }
}
