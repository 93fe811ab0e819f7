/*
 * Lists materials with their name, URL, uppercase extension, up to two coloured tag labels and a
 * download button, optionally narrowed to one tag. setDataList and addDataList fill the unfiltered
 * list and then call setSelectedTag, which rebuilds the visible list and notifies the view.
 * getCount, getItem, getItemId and getView therefore read only the filtered list. The download
 * button opens the material URL with an ACTION_VIEW intent and records a tracking event on the
 * activity for the current event.
 */
package com.dalmeria.inevent.adapter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Material;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MaterialsAdapter extends BaseAdapter {
    private ToolbarActivity activity;
    private Person user;
    private Event event;
    /**
     * Visible rows; when no tag is selected this is the same list object as dataListRaw.
     */
    private List<Material> dataList;
    /**
     * Unfiltered materials that every tag filter starts from.
     */
    private List<Material> dataListRaw;

    private Tag selectedTag = null;

    public MaterialsAdapter(ToolbarActivity activity) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(activity);

        this.activity = activity;
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        dataList = new ArrayList<>();
        dataListRaw = new ArrayList<>();
    }

    /**
     * Both fields take the caller's list itself; reapplying the current tag keeps a filter that
     * was chosen before the data arrived.
     */
    public void setDataList(List<Material> dataList) {
        this.dataList = dataList;
        this.dataListRaw = dataList;
        this.setSelectedTag(this.selectedTag);
    }

    /**
     * Appends in place to the raw list, which is the list last passed to setDataList, then
     * refilters so the new items obey the current tag.
     */
    public void addDataList(List<Material> dataList) {
        this.dataListRaw.addAll(dataList);
        this.setSelectedTag(this.selectedTag);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.adapter_materials, null);

            viewHolder = new ViewHolder();
            viewHolder.materialName = (TextView) convertView.findViewById(R.id.materialName);
            viewHolder.materialUrl = (TextView) convertView.findViewById(R.id.materialUrl);
            viewHolder.materialExt = (TextView) convertView.findViewById(R.id.materialExt);
            viewHolder.materialIcon = (ImageView) convertView.findViewById(R.id.materialIcon);
            viewHolder.buttonDownload = convertView.findViewById(R.id.buttonDownload);
            viewHolder.layoutTags = convertView.findViewById(R.id.layoutTags);
            viewHolder.tag1 = (TextView) convertView.findViewById(R.id.tag1);
            viewHolder.tag2 = (TextView) convertView.findViewById(R.id.tag2);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Material material = dataList.get(position);

        viewHolder.materialName.setText(material.getName());
        viewHolder.materialUrl.setText(material.getUrl());
        // For example, " pdf " becomes "PDF".
        String extension = material.getExtension().trim().toUpperCase();
        viewHolder.materialExt.setText(extension);
        // The click handler reads the material from the button's tag, which each bind overwrites,
        // so a recycled row opens the material it currently shows.
        viewHolder.buttonDownload.setTag(material);
        viewHolder.buttonDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Material material = (Material) v.getTag();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(material.getUrl()));

                    activity.startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    Log.d(MaterialsAdapter.class.getName(), "No Intent.ACTION_VIEW found");
                }

                // Runs whether or not an app handled the intent, since only startActivity is
                // inside the try.
                activity.tracking.track(new Tracking.Data(
                        event.getEventID(),
                        "action/material/download",
                        material.getMaterialID(),
                        new Date().getTime()
                ));
            }
        });

        List<Tag> tagList = material.getTagList();

        // The tag container is shown only when there is at least one tag; the second label is
        // handled separately below. Color.parseColor throws IllegalArgumentException for a colour
        // string it cannot parse, and the cast requires the label background to be a
        // GradientDrawable.
        if (tagList.size() > 0) {
            viewHolder.tag1.setText(tagList.get(0).getName());
            viewHolder.tag1.setVisibility(View.VISIBLE);
            viewHolder.layoutTags.setVisibility(View.VISIBLE);

            GradientDrawable drawable = (GradientDrawable) viewHolder.tag1.getBackground();
            drawable.setColor(Color.parseColor(tagList.get(0).getColor()));
            drawable.setStroke(1, Color.parseColor(tagList.get(0).getColor()));
        } else {
            viewHolder.tag1.setVisibility(View.GONE);
            viewHolder.layoutTags.setVisibility(View.GONE);
        }

        if (tagList.size() > 1) {
            viewHolder.tag2.setText(tagList.get(1).getName());
            viewHolder.tag2.setVisibility(View.VISIBLE);

            GradientDrawable drawable = (GradientDrawable) viewHolder.tag2.getBackground();
            drawable.setColor(Color.parseColor(tagList.get(1).getColor()));
            drawable.setStroke(1, Color.parseColor(tagList.get(1).getColor()));
        } else {
            viewHolder.tag2.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * With null, all raw materials are shown. Otherwise a new list holds only the materials whose
     * hasTag accepts the tag; for example, 4 raw materials with 2 tagged give a count of 2.
     */
    public void setSelectedTag(Tag selectedTag) {
        this.selectedTag = selectedTag;

        if (selectedTag == null) {
            this.dataList = dataListRaw;
        } else {
            this.dataList = new ArrayList<>();

            for (Material material : dataListRaw) {
                if (material.hasTag(selectedTag)) {
                    this.dataList.add(material);
                }
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Material getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row IDs are the material IDs, not positions.
        return dataList.get(position).getMaterialID();
    }

    public static class ViewHolder {
        public TextView materialName;
        public TextView materialUrl;
        public TextView materialExt;
        public ImageView materialIcon;
        public View buttonDownload;
        public View layoutTags;
        public TextView tag1;
        public TextView tag2;
    }
}
