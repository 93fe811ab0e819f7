/*
 * Fills rows of adapter_networking_people from string maps. A recycled row's ViewHolder is read
 * back from its tag, so findViewById runs only when a row is first inflated. GlobalContents is
 * fetched once in the constructor, and its image loader draws each picture with the name passed
 * along.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

import java.util.HashMap;
import java.util.List;

/**
 * Lists people as rows built from maps keyed id, name, headline and imageUri. Each row view is
 * tagged with its ViewHolder, which carries the person ID for click handlers.
 */
public class PeopleAdapter extends BaseListAdapter<HashMap<String, String>> {

    private Activity activity;
    private GlobalContents globalContents;

    public PeopleAdapter(Activity activity, List<HashMap<String, String>> dataList) {
        this.activity = activity;
        this.globalContents = GlobalContents.getGlobalContents(activity);
        setDataList(dataList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_networking_people, parent, false);
            holder = new ViewHolder();
            holder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.headline = (TextView) convertView.findViewById(R.id.headline);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        HashMap<String, String> data = dataList.get(position);

        // Reset on every bind, so a recycled row reports the person it now shows.
        holder.personID = data.get("id");
        holder.name.setText(data.get("name"));
        holder.headline.setText(data.get("headline"));
        // Each map must hold a headline key, because a missing one gives null and equals throws.
        // An empty headline hides the view, and a non-empty one makes it visible again on a row
        // that was hidden before.
        holder.headline.setVisibility(data.get("headline").equals("") ? View.GONE : View.VISIBLE);
        globalContents.getImageLoader(data.get("imageUri"), holder.personPicture, data.get("name"));

        return convertView;
    }

    /**
     * Public and static so code outside the adapter can read personID from a row view's tag.
     */
    public static class ViewHolder {
        public String personID;
        public ImageView personPicture;
        public TextView name;
        public TextView headline;
    }
}
