/*
 * Draws the tabs of a bottom bar in a list-style view and highlights the tab whose type equals
 * selected. Tabs are added as Data entries, and the first tab added becomes selected unless one
 * was set before. setSelected redraws the tabs so the highlight moves.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Tab;

import java.util.ArrayList;
import java.util.List;

public class BottomTabAdapter extends BaseAdapter{

    private Activity activity;
    private GlobalContents globalContents;
    private List<Data> dataList;
    /**
     * Compared with == against each tab's type in getView; it stays null until a tab is added or
     * setSelected is called.
     */
    public Tab.Type selected = null;


    public BottomTabAdapter(Activity activity){

        this.activity = activity;
        globalContents = GlobalContents.getGlobalContents(activity);
        dataList = new ArrayList<>();

    }

    public void setDataList(List<Data> dataList) {
        this.dataList = dataList;
        // Invalidates the views instead of just notifying, and leaves selected as it was, even if
        // no tab in the new list has that type.
        this.notifyDataSetInvalidated();
    }

    public void addToDataList(Data data) {
        this.dataList.add(data);
        this.notifyDataSetChanged();
        if (selected == null) {
            selected = data.type;
        }
    }

    public void setSelected(Tab.Type selected) {
        this.selected = selected;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Data getItem(int i) {
        return dataList.get(i);
    }

    public Tab.Type getType(int i) {
        return dataList.get(i).type;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Inflating the view when there is none to reuse
        if(view == null) {
            // A view is inflated without a parent only when none can be reused; every field is
            // rebound below, including both colours, so no highlight carries over from an earlier
            // row.
            view = activity.getLayoutInflater().inflate(R.layout.adapter_bottom_tab, null);
        }

        TextView txtTab = (TextView)view.findViewById(R.id.tabText);
        TextView txtIcon = (TextView) view.findViewById(R.id.tabIcon);
        Data data = dataList.get(i);

        txtTab.setText(data.text);
        txtIcon.setText(data.icon);

        if (data.type == selected) {
            txtTab.setTextColor(activity.getResources().getColor(R.color.activeItemBottomBar));
            txtIcon.setTextColor(activity.getResources().getColor(R.color.activeItemBottomBar));
        } else {
            txtTab.setTextColor(activity.getResources().getColor(R.color.textRegular));
            txtIcon.setTextColor(activity.getResources().getColor(R.color.textRegular));
        }

        // Returning the view
        return view;
    }

    public static class Data {
        public Tab.Type type;
        public String text;
        /**
         * String resource id passed to TextView.setText(int) and shown as the tab's icon text.
         */
        public int icon;

        public Data (Tab.Type type, String text, int icon) {
            this.type = type;
            this.text = text;
            this.icon = icon;
        }
    }

}
