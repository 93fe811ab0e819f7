/*
 * Holds discovered printers as list rows sorted by name, skipping any printer whose address is
 * already listed.
 */
package com.dalmeria.inevent.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrintersAdapter extends BaseListAdapter<PrintersAdapter.Data> {

    @Override
    public void addToDataList(Data object){

        // The address is the identity key: a second entry with the same address but a different
        // name is discarded, and the first name is kept.
        boolean exists = false;
        for (Data printer : dataList){
            if (printer.address.equals(object.address)){
                exists = true;
            }
        }

        if (!exists){
            super.addToDataList(object);
        }

        // The list is re-sorted by name and the view refreshed after every call, including when
        // nothing was added.
        Collections.sort(dataList, new Comparator<Data>(){
            public int compare(Data a, Data b) {
                return a.name.compareTo(b.name);
            }
        });

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on each call; convertView is not reused.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_printers, parent, false);
        ((TextView)view.findViewById(R.id.name)).setText(dataList.get(position).name);
        return view;

    }

    public void resetDataList(){
        // Replaces the list object instead of clearing it.
        this.dataList = new ArrayList<>();
        notifyDataSetChanged();
    }

    public static class Data{

        public String address, name;

        public Data(String address, String name){
            this.address = address;
            this.name = name;
        }

    }

}
