/*
 * Keeps a BaseAdapter's items in a list and calls notifyDataSetChanged after each change so
 * attached list views redraw, while subclasses supply getView. setDataList keeps the caller's list
 * itself and falls back to an empty list on null. Item ids are simply positions.
 */
package com.dalmeria.inevent.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<I> extends BaseAdapter {
    protected List<I> dataList = new ArrayList<>();

    public void addToDataList(I data) {
        dataList.add(data);
        notifyDataSetChanged();
    }

    public void addToDataList(List<I> data) {
        dataList.addAll(data);
        notifyDataSetChanged();
    }

    public void setDataList(List<I> data) {
        if (data == null) {
            dataList = new ArrayList<>();
        } else {
            dataList = data;
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public I getItem(int i) {
        return dataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
