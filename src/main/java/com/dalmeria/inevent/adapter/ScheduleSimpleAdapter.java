/*
 * Fills a plain list of lecture rows, each showing the title and up to two coloured tags, reusing
 * row views through a ViewHolder kept in the view's tag. Each bind resets the title style before
 * applying the highlight, since recycled rows may carry the bold header style.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

public class ScheduleSimpleAdapter extends BaseListAdapter<Lecture> {
    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder holder;

        // A new row inflates the layout and builds a holder; a recycled row gets its holder back
        // from the tag set on an earlier pass.
        if (rowView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            rowView = layoutInflater.inflate(R.layout.adapter_select_lecture, parent, false);
            holder = new ViewHolder(rowView);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        rowView.setTag(holder);

        Lecture lecture = dataList.get(position);
        holder.lecture = lecture;

        // reset title style
        holder.lectureTitle.setTextColor(holder.getContext().getResources().getColor(R.color.text));
        holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));

        holder.lectureTitle.setText(lecture.getName());

        // Only a highlight of "1" makes the title bold in the header colour; other values keep the
        // reset style.
        if (lecture.getHighlight().equals("1")) {
            holder.lectureTitle.setTextColor(holder.getContext().getResources().getColor(R.color.textHeader));
            holder.lectureTitle.setTypeface(holder.lectureTitle.getTypeface(), Typeface.BOLD);
        }

        List<Tag> tags = lecture.getTags();

        // The first two tags are shown, each with its own mutated background recoloured to the tag
        // colour, which Color.parseColor must accept; missing tags are hidden.
        if (tags.size() > 0) {
            holder.lectureTag1.setText(tags.get(0).getName());
            holder.lectureTag1.setVisibility(View.VISIBLE);

            GradientDrawable gd = (GradientDrawable) holder.lectureTag1.getBackground().mutate();
            gd.setColor(Color.parseColor(tags.get(0).getColor()));
            gd.setStroke(1, Color.parseColor(tags.get(0).getColor()));

        } else {
            holder.lectureTag1.setVisibility(View.GONE);
        }

        if (tags.size() > 1) {
            holder.lectureTag2.setText(tags.get(1).getName());
            holder.lectureTag2.setVisibility(View.VISIBLE);

            GradientDrawable gd = (GradientDrawable) holder.lectureTag2.getBackground().mutate();
            gd.setColor(Color.parseColor(tags.get(1).getColor()));
            gd.setStroke(1, Color.parseColor(tags.get(1).getColor()));
        } else {
            holder.lectureTag2.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Caches the row's views; rootView supplies the Context for colour lookups.
     */
    public class ViewHolder {
        public Lecture lecture;

        // row view main
        public View rootView;

        // sub views
        public TextView lectureTitle;
        public TextView lectureTag1;
        public TextView lectureTag2;

        public ViewHolder(View rowView) {
            lectureTitle = (TextView) rowView.findViewById(R.id.lectureTitle);

            lectureTag1 = (TextView) rowView.findViewById(R.id.lectureTag1);
            lectureTag2 = (TextView) rowView.findViewById(R.id.lectureTag2);

            rootView = rowView;
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }
}
