/*
 * Loads each Photo's url into a grid cell through the GlobalContents image loader, which is
 * fetched once in the constructor. onBindViewHolder writes the position and url into the holder,
 * and a tap passes that holder to the onClickListener of BaseRecyclerAdapter.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Photo;

/**
 * Grid of the event's photos. Each holder carries the position and url of the photo it shows,
 * which the click listener hands on to the full-screen viewer.
 */
public class PhotosAdapter extends BaseRecyclerAdapter<Photo, PhotosAdapter.ViewHolder> {
    private final GlobalContents globalContents;

    public PhotosAdapter(Context context) {
        this.globalContents = GlobalContents.getGlobalContents(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Photo photo = dataList.get(position);

        // Written on every bind, so it holds the position as of this holder's last bind, not a
        // value the view updates later.
        holder.currentPosition = position;
        holder.photoUrl = photo.getUrl();

        // Unlike the people rows, this call passes no name along with the url.
        globalContents.getImageLoader(photo.getUrl(), holder.picture);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView picture;
        public int currentPosition;
        public String photoUrl;

        public ViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            picture = (ImageView) itemView.findViewById(R.id.picture);
        }

        @Override
        public void onClick(View v) {
            // With no listener set, taps are ignored.
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }
    }
}
