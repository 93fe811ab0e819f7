/*
 * Binds Data entries, each a Person with a confirmed flag, to rows of adapter_lodging_inner,
 * drawing each picture through the GlobalContents image loader with the person's name passed
 * along. A tap hands the holder to the onClickListener of BaseRecyclerAdapter, and the holder's
 * person field tells the listener who was tapped. addAuthenticatedUser appends to the same
 * dataList.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

/**
 * Lists the people of one lodging. Someone who has not confirmed the room yet is shown at half
 * opacity with a pending label.
 */
public class LodgingInnerAdapter extends BaseRecyclerAdapter<LodgingInnerAdapter.Data, LodgingInnerAdapter.ViewHolder> {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_lodging_inner, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);
        // Set again on every bind, so a recycled holder never reports the person it showed before.
        holder.person = data.person;

        holder.personName.setText(data.person.getName());
        GlobalContents.getGlobalContents(holder.itemView.getContext()).getImageLoader(data.person.getImage(), holder.personPicture, data.person.getName());

        // Alpha and status visibility are set in both branches. A recycled row that once showed a
        // pending person is fully reset when it shows a confirmed one.
        holder.personPicture.setAlpha(data.confirmed ? 1f : 0.5f);
        holder.status.setVisibility(data.confirmed ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the user in the room at once, as confirmed, before the lodging is loaded again.
     */
    public void addAuthenticatedUser(Person user) {
        addToDataList(new Data(user, true));
    }

    public static class Data {
        public Person person;
        public boolean confirmed;

        public Data(Person person, boolean confirmed) {
            this.person = person;
            this.confirmed = confirmed;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView personPicture;
        public TextView personName;
        public TextView status;
        public Person person;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            personPicture = (ImageView) itemView.findViewById(R.id.personPicture);
            personName = (TextView) itemView.findViewById(R.id.personName);
            status = (TextView) itemView.findViewById(R.id.status);
        }

        @Override
        public void onClick(View view) {
            // With no listener set, taps are ignored.
            if (onClickListener != null)
                onClickListener.onItemClick(view, this);
        }
    }
}
