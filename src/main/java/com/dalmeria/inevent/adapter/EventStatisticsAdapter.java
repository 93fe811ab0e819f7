/*
 * Binds a list of name/count pairs to rows inflated from adapter_event_statistics. The list lives
 * in dataList from BaseRecyclerAdapter, and each ViewHolder keeps its row's two text views so
 * binding only sets text.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;

/**
 * One row per statistic: its name and its count.
 */
public class EventStatisticsAdapter extends BaseRecyclerAdapter<EventStatisticsAdapter.Data, EventStatisticsAdapter.ViewHolder> {

    /**
     * Count is a String and is shown exactly as given, so callers must format the number before
     * building a Data.
     */
    public static class Data {
        public String name, count;

        public Data(String name, String count) {
            this.name = name;
            this.count = count;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView txtName;
        public TextView txtCount;

        public ViewHolder(View view) {
            super(view);

            txtName = (TextView) view.findViewById(R.id.name);
            // The count is shown in the view with id txtTotal.
            txtCount = (TextView) view.findViewById(R.id.txtTotal);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_event_statistics, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);

        holder.txtName.setText(data.name);
        holder.txtCount.setText(data.count);
    }
}
