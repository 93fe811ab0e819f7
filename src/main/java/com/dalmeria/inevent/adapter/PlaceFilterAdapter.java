/*
 * Backs a single-choice list of lecture places, where each row shows a place name beside a radio
 * button. Data.buildDataList turns the id-to-name map from Lecture.getPlaces into row items in the
 * map's key order. getView fills recycled rows and remembers the list's parent view, and the
 * setSelected methods then tick radio buttons on that parent's current children. Selection
 * therefore has an effect only after getView has run at least once.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lecture;

import java.util.ArrayList;
import java.util.List;

public class PlaceFilterAdapter extends BaseListAdapter<PlaceFilterAdapter.Data> {

    /**
     * Captured in getView and null until the first row is drawn; while it is null, selection calls
     * do nothing.
     */
    private ViewGroup parent;

    public void setSelectedItem(int position){

        if (parent == null){
            return;
        }

        // Walks the child views currently attached to the parent and checks the one whose child
        // index equals position, unchecking the rest; a position of -1 unchecks all of them.
        for (int i = 0; i < parent.getChildCount(); i++){
            RadioButton radioButton = ((RadioButton)parent.getChildAt(i).findViewById(R.id.radioButton));

            if (radioButton != null){
                radioButton.setChecked((i == position));
            }
        }

    }

    public void setSelectedItemByID(int placeID){

        // Stays -1 when no item has the given id, which clears every radio button.
        int position = -1;
        for (int i = 0; i < dataList.size(); i++){
            if (dataList.get(i).placeID == placeID){
                position = i;
                break;
            }
        }

        setSelectedItem(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_place, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
            convertView = view;
        }
        else{
            // A recycled row already carries its holder as its tag, so the view lookups are
            // skipped.
            holder = (ViewHolder)convertView.getTag();
        }

        this.parent = parent;

        Data object = dataList.get(position);

        holder.placeName.setText(object.placeName);

        return convertView;
    }

    public static class Data{

        public int placeID;
        public String placeName;

        public Data(int placeID, String placeName){
            this.placeID = placeID;
            this.placeName = placeName;
        }

        public static List<Data> buildDataList(Context c){

            SparseArray<String> lecturePlaces = Lecture.getPlaces(c);
            List<Data> dataList = new ArrayList<>();

            for (int i = 0; i < lecturePlaces.size(); i++){
                // Each item pairs a key with its own name, read back through keyAt so the list
                // follows the map's index order.
                dataList.add(new Data(lecturePlaces.keyAt(i), lecturePlaces.get(lecturePlaces.keyAt(i))));
            }

           return dataList;

        }

    }

    public static class ViewHolder{

        public RadioButton radioButton;
        public TextView placeName;

        public ViewHolder(View view){
            placeName = (TextView)view.findViewById(R.id.placeName);
            radioButton = (RadioButton)view.findViewById(R.id.radioButton);
        }

    }

}
