/*
 * Shows a ranked list of people as RecyclerView rows, each with a picture, a name, an engagement
 * percentage and a rounded progress bar. Each row comes from a JsonResponse item whose self object
 * supplies the image, name and engagement fields. onCreateViewHolder inflates the row and hands it
 * the click listener inherited from BaseRecyclerAdapter, and onBindViewHolder fills it. Taps reach
 * that listener through the ViewHolder, which carries the bound item in its data field so the
 * receiver can tell which person was tapped.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.view.RoundedProgressBar;

public class PeopleRankingAdapter extends BaseRecyclerAdapter<JsonResponse, PeopleRankingAdapter.ViewHolder> {

    /**
     * Fetched from the context once per adapter and used in every bind to load pictures.
     */
    private final GlobalContents globalContents;

    public PeopleRankingAdapter(Context context){
        globalContents = GlobalContents.getGlobalContents(context);
    }

    @Override
    public PeopleRankingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_people_ranking, parent, false);
        return new PeopleRankingAdapter.ViewHolder(itemView, this.onClickListener);
    }

    @Override
    public void onBindViewHolder(final PeopleRankingAdapter.ViewHolder holder, int position) {
        final JsonResponse data = dataList.get(position);
        // Stored on the holder so the click handler can hand the bound item back to the listener.
        holder.data = data;

        globalContents.getImageLoader(data.self.get("image").getAsString(), holder.personPicture, data.self.get("name").getAsString());

        // Engagement is read as a fraction and truncated to a whole percent: 0.456 becomes 45.6,
        // is cast to 45 and shows as "45%". The progress bar below gets the raw fraction instead.
        int percentage = (int)(data.self.get("engagement").getAsFloat() * 100f);
        holder.personName.setText(data.self.get("name").getAsString());
        holder.percentage.setText(percentage + "%");
        holder.progressBar.setPercent(data.self.get("engagement").getAsFloat());
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public View view;
        public JsonResponse data;

        private BaseRecyclerAdapter.OnClickListener<PeopleRankingAdapter.ViewHolder> onClickListener;

        public TextView personName, percentage;
        public ImageView personPicture;

        public RoundedProgressBar progressBar;

        public ViewHolder(View itemView, BaseRecyclerAdapter.OnClickListener<PeopleRankingAdapter.ViewHolder> cl) {
            super(itemView);
            itemView.setOnClickListener(this);
            view = itemView;
            onClickListener = cl;
            personPicture = (ImageView) itemView.findViewById(R.id.personPicture);
            personName = (TextView) itemView.findViewById(R.id.name);
            progressBar = (RoundedProgressBar) itemView.findViewById(R.id.progressBar);
            percentage = (TextView) itemView.findViewById(R.id.percentage);
        }

        @Override
        public void onClick(View v) {
            // A holder created before any listener was set on the adapter ignores taps.
            if (onClickListener != null){
                onClickListener.onItemClick(v, this);
            }
        }

        public Context getContext() {
            return view.getContext();
        }
    }
}
