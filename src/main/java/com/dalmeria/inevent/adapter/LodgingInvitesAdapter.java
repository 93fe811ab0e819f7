/*
 * Binds each Lodging to a row of adapter_lodging_invites with its name and its occupants' names
 * joined by StringJoin. The holder keeps the Lodging it shows, so the click listener from
 * BaseRecyclerAdapter gets the whole lodging back through the holder.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.StringJoin;

import java.util.List;

/**
 * Lists the lodgings the user was invited to, each with the names of the people already in it.
 */
public class LodgingInvitesAdapter extends BaseRecyclerAdapter<Lodging, LodgingInvitesAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_lodging_invites, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Set on each bind, so a recycled holder always reports the lodging now on screen.
        holder.lodging = dataList.get(position);

        List<Person> peopleList = holder.lodging.getPeopleList();
        // Names are copied in list order and the text is rebuilt on every bind. For two people
        // named A and B the description reads "A, B".
        String[] names = new String[peopleList.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = peopleList.get(i).getName();
        }

        holder.textName.setText(holder.lodging.getName());
        holder.textDescription.setText(StringJoin.join(", ", names));
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView textName;
        public TextView textDescription;
        public Lodging lodging;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            textName = (TextView) itemView.findViewById(R.id.textName);
            textDescription = (TextView) itemView.findViewById(R.id.textDescription);
        }

        @Override
        public void onClick(View view) {
            if (onClickListener != null)
                onClickListener.onItemClick(view, this);
        }
    }
}
