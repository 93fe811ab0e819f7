package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Lists tags as checkable rows in their own color, for a ListView in multiple choice mode. The
 * item ID is the tag ID.
 */
public class TagsAdapter extends BaseListAdapter<TagsAdapter.Data> {

    private Activity activity;

    public TagsAdapter(Activity activity, List<Data> dataList) {
        this.activity = activity;
        setDataList(dataList);
    }

    @Override
    public long getItemId(int position) {
        return dataList.get(position).tagID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }

        Data data = dataList.get(position);
        CheckedTextView text = (CheckedTextView) convertView;
        text.setText(data.name);
        text.setTextColor(data.color);

        return convertView;
    }

    public static class Data {
        public int tagID;
        public String name;
        public int color;
    }
}
