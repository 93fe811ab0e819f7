/*
 * Holds a RecyclerView adapter's items and adds text filtering on top of them. The add, remove and
 * set methods change dataList and notify the view. getFilter's AdapterFilter works on a snapshot,
 * originalValues, taken from dataList the first time it filters, and it replaces dataList with
 * each result. syncLock guards the snapshot and some list writes, because Android runs
 * performFiltering on a worker thread and publishResults on the main thread. setDataList drops the
 * snapshot so the next filter starts from the new list.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;

import com.dalmeria.inevent.listener.ModelFilter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<I, T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
    protected List<I> dataList = new ArrayList<>();
    protected OnClickListener<T> onClickListener;
    private AdapterFilter filter;
    /**
     * Holds the unfiltered items from the first filter call until setDataList clears it; null
     * means no filter has run since then.
     */
    private List<I> originalValues;
    private final Object syncLock = new Object();

    public interface OnClickListener<T extends RecyclerView.ViewHolder> {
        void onItemClick(View view, T holder);
    }

    public void addToDataList(I data) {
        synchronized (syncLock) {
            dataList.add(data);
        }
        notifyDataSetChanged();
    }

    public void removeFromDataList(I data) {
        // The position is found before removal because afterwards the item is no longer in the
        // list; notifyItemRemoved lets the view animate just that row.
        int pos = dataList.indexOf(data);
        dataList.remove(data);
        notifyItemRemoved(pos);
    }

    public void addToDataList(List<I> data) {
        // appendToDataList does not notify, so this overload adds the notification; callers that
        // use appendToDataList alone must notify the view themselves.
        appendToDataList(data);
        notifyDataSetChanged();
    }

    public void appendToDataList(List<I> data) {
        // Builds a new list instead of changing the current one
        List<I> list = new ArrayList<>();

        list.addAll(dataList);
        list.addAll(data);
        dataList = list;
    }

    public void justAddToDataList(List<I> data) {
        synchronized (syncLock) {
            // Unlike appendToDataList, this writes into the current list, so a list previously
            // given to setDataList is changed as well.
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void setDataList(List<I> data) {
        if (data == null) {
            dataList = new ArrayList<>();
        } else {
            dataList = data;
        }
        synchronized (syncLock) {
            originalValues = null;
        }

        notifyDataSetChanged();
    }

    public List<I> getDataList() {
        return dataList;
    }

    @Override
    public int getItemCount() {
        return dataList == null ? 0 : dataList.size();
    }

    public I getItem(int pos) {
        return dataList.get(pos);
    }

    public Filter getFilter() {
        if (filter == null) {
            filter = new AdapterFilter();
        }

        return filter;
    }

    public void setOnClickListener(OnClickListener<T> onClickListener) {
        this.onClickListener = onClickListener;
    }

    private class AdapterFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The snapshot is taken only once, so later filters narrow from the full list rather
            // than from the previous result.
            if (originalValues == null) {
                synchronized (syncLock) {
                    originalValues = new ArrayList<>(dataList);
                }
            }

            if (prefix == null || prefix.length() == 0) {
                synchronized (syncLock) {
                    ArrayList<I> list = new ArrayList<>(originalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Matching is a case-insensitive prefix test. For the prefix "sm", the text "John
                // Smith" fails as a whole, but its word "smith" matches, so the item is kept once.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<I> values;
                synchronized (syncLock) {
                    values = new ArrayList<>(originalValues);
                }

                final int count = values.size();
                final ArrayList<I> newValues = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    final I value = values.get(i);
                    final String valueText;

                    if (value instanceof ModelFilter) {
                        valueText = ((ModelFilter) value).filterField().toLowerCase();
                    } else {
                        valueText = value.toString().toLowerCase();
                    }

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        final String[] words = valueText.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The shown list becomes the filtered copy, while originalValues keeps the full list
            // for the next filter.
            dataList = (List<I>) results.values;
            notifyDataSetChanged();
        }
    }
}
