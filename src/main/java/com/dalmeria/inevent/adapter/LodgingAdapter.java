/*
 * Binds each lodging to a recycled row that shows its name, an optional description, an
 * availability colour bar and up to five guest avatars plus an overflow badge. onBindViewHolder
 * fills the holder and fetches GlobalContents on the first bind. drawRoundedPicture adds one
 * avatar view per call to the holder's people layout and loads its image through that shared
 * GlobalContents image loader. Clicks on a row reach the adapter's listener through the nested
 * ViewHolder.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lodging;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.view.Picture;

import java.util.List;

public class LodgingAdapter extends BaseRecyclerAdapter<Lodging, LodgingAdapter.ViewHolder> {

    /**
     * Fetched lazily on the first bind from the holder's context; drawRoundedPicture relies on it,
     * so it must be set before any avatar is drawn.
     */
    private GlobalContents globalContents = null;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_lodging, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.lodging = dataList.get(position);

        if (globalContents == null) {
            globalContents = GlobalContents.getGlobalContents(holder.getContext());
        }

        // Green only while places remain: capacity 10 with 9 subscriptions is green, while 10
        // subscriptions gives the other colour.
        if (holder.lodging.getCapacity() > holder.lodging.getSubscriptions()) {
            holder.indicator.setBackgroundColor(holder.getContext().getResources().getColor(R.color.infoBoxGreen));
        } else {
            holder.indicator.setBackgroundColor(holder.getContext().getResources().getColor(R.color.backgroundMaxContrast));
        }

        holder.textName.setText(holder.lodging.getName());
        holder.textDescription.setText(holder.lodging.getDescription());
        // Rows are recycled, so avatars from the previous lodging must be cleared before new ones
        // are added, or they would pile up.
        holder.peopleLayout.removeAllViews();

        if (holder.lodging.getDescription().equals("")) {
            holder.textDescription.setVisibility(View.GONE);
        } else {
            holder.textDescription.setVisibility(View.VISIBLE);
        }

        List<Person> peopleList;

        peopleList = holder.lodging.getPeopleList();

        if (peopleList.size() != 0) {
            int i = 0;

            // Counter i stops the loop after five avatars; with 8 people the loop ends at 5 and
            // the badge below reads "+ 3", while exactly 5 people draw no badge.
            for (Person person : peopleList) {
                drawRoundedPicture(person.isLodgingRoomConfirmed(), person.getName(), person.getImage(), holder);

                if (++i == 5) break;
            }

            if (i == 5 && peopleList.size() > 5)
                drawRoundedPicture(true, "+ " + (peopleList.size() - i), "", holder);

            holder.withLayout.setVisibility(View.VISIBLE);
            holder.emptyLayout.setVisibility(View.GONE);
        } else {
            holder.withLayout.setVisibility(View.GONE);
            holder.emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a 64 by 64 pixel avatar, appends it to the holder's people layout and hands the
     * picture and text to the image loader. Unconfirmed people (status false) are drawn at half
     * opacity; the overflow badge passes true, so it stays opaque.
     */
    private void drawRoundedPicture(boolean status, String text, String picture, ViewHolder holder) {
        Picture image = new Picture(holder.getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(64, 64);
        lp.gravity = Gravity.CENTER_VERTICAL;

        image.setLayoutParams(lp);

        holder.peopleLayout.addView(image);

        globalContents.getImageLoader(picture, image, text);

        if (!status)
            image.setAlpha(0.5f);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View rootView;

        public View indicator;
        public TextView textName;
        public TextView textDescription;
        public LinearLayout withLayout;
        public LinearLayout emptyLayout;
        public LinearLayout peopleLayout;
        public Lodging lodging;

        public ViewHolder(View itemView) {
            super(itemView);

            this.rootView = itemView;

            itemView.setOnClickListener(this);

            indicator = itemView.findViewById(R.id.indicator);
            textName = (TextView) itemView.findViewById(R.id.textName);
            textDescription = (TextView) itemView.findViewById(R.id.textDescription);
            withLayout = (LinearLayout) itemView.findViewById(R.id.withLayout);
            emptyLayout = (LinearLayout) itemView.findViewById(R.id.emptyLayout);
            peopleLayout = (LinearLayout) itemView.findViewById(R.id.peopleLayout);
        }

        @Override
        public void onClick(View view) {
            // Forwards the click with this holder only when the adapter's listener field is set.
            if (onClickListener != null)
                onClickListener.onItemClick(view, this);
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }
}
