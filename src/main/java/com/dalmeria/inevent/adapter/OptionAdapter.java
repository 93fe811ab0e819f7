/*
 * Holds an editable list of option strings for a ListView, showing each one with a delete button.
 * addItem appends an option and a delete press removes one, and both redraw the list. getItemList
 * returns the list object that the adapter edits, not a copy.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.List;

public class OptionAdapter extends BaseAdapter {

    /**
     * Static, so it is shared by all instances. Each new adapter replaces it with its own
     * activity's inflater.
     */
    private static LayoutInflater inflater = null;
    private Activity activity;
    public List<String> data;

    public OptionAdapter(Activity activity) {
        this.activity = activity;
        this.data = new ArrayList<>();
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public String getItem(int position) {
        return data.get(position);
    }

    public void addItem(String option) {
        data.add(option);
        notifyDataSetChanged();
    }

    public List<String> getItemList() {
        return data;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs shift when an earlier option is deleted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A new row gets a holder. A recycled row reads back the holder stored as its tag at the
        // end of this method.
        if(convertView == null){
            vi = inflater.inflate(R.layout.adapter_option, null);
            holder = new ViewHolder();
            holder.textOption = (TextView) vi.findViewById(R.id.textOption);
            holder.buttonDelete = (Button) vi.findViewById(R.id.buttonDelete);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        holder.textOption.setText(data.get(position));

        // The position is stored on the button at each bind. After a delete, the redraw rebinds
        // rows with their new positions. For example, deleting index 1 of [a, b, c] leaves [a, c],
        // and c's button then holds 1.
        holder.buttonDelete.setTag(position);
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                data.remove(position);
                notifyDataSetChanged();
            }
        });

        vi.setTag(holder);

        return vi;
    }

    public static class ViewHolder {
        public TextView textOption;
        public Button buttonDelete;
    }
}
