/*
 * Builds its list once in the constructor: a synthetic "all" Tag first, then the given tags. A tag
 * at index i of the input therefore shows at position i + 1. Each row uses the platform's
 * single-choice layout, whose root is the TextView that gets the tag name.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

/**
 * Single-choice rows of tracks for a filter. Position 0 is an "all" entry whose id is -1, which
 * callers read as no filter.
 */
public class ScheduleTrackAdapter extends BaseListAdapter<Tag> {

    public ScheduleTrackAdapter(Context context, List<Tag> tags) {
        dataList.add(new Tag(-1, 0, context.getString(R.string.schedule_filter_all), null, Tag.TYPE.activity));
        dataList.addAll(tags);
    }

    /**
     * indexOf compares with Tag.equals, and a tag not in the list gives -1.
     */
    public int getItemPosition(Tag tag) {
        return dataList.indexOf(tag);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }

        ((TextView) convertView).setText(dataList.get(position).getName());

        return convertView;
    }
}
