/*
 * Turns a list of Tab into MenuItemView rows that are built in code, not inflated. getDataSet
 * returns the adapter's own list, so a click handler can map a position to its Tab.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.content.Tab;
import com.dalmeria.view.MenuItemView;

import java.util.List;

/**
 * Rows of the "more" tab: one MenuItemView per tab, with the tab's title and icon.
 */
public class MenuAdapter extends BaseListAdapter<Tab> {

    private Context context;

    public MenuAdapter(List<Tab> tabs, Context context) {
        this.context = context;
        setDataList(tabs);
    }

    public List<Tab> getDataSet() {
        return dataList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled view is cast straight to MenuItemView, since this adapter creates no other
        // row type.
        MenuItemView itemView = view == null ? new MenuItemView(context, null) : (MenuItemView) view;

        Tab tab = dataList.get(position);
        itemView.setText(tab.getTitle());
        itemView.setIconImage(Tab.Type.findIconForTab(tab));

        return itemView;
    }
}
