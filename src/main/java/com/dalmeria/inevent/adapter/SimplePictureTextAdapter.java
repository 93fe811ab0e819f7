/*
 * Shows rows of a picture beside a text from Data pairs, loading each picture through the shared
 * GlobalContents image loader. When drawInitials is set, the text is passed to the loader as well.
 * Row clicks go to the base adapter's listener as onItemClick.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;

public class SimplePictureTextAdapter extends BaseRecyclerAdapter<SimplePictureTextAdapter.Data, SimplePictureTextAdapter.ViewHolder> {
    private final GlobalContents globalContents;
    private Context context;
    /**
     * Colour resource ID for row backgrounds; -1 keeps the layout's background. It is read when
     * each holder is created, so set it before rows are made.
     */
    private int itemBackgroundColor = -1;
    private boolean drawInitials;

    public SimplePictureTextAdapter(Context context, boolean drawInitials) {
        this.globalContents = GlobalContents.getGlobalContents(context);
        this.context = context;
        this.drawInitials = drawInitials;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.simple_picture_text_adapter, parent, false);

        return new ViewHolder(rowView, onClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);

        if (drawInitials) {
            // The three-argument call also hands over the text; the two-argument call sends only
            // the image and the target view.
            globalContents.getImageLoader(data.image, holder.picture, data.text);
        } else {
            globalContents.getImageLoader(data.image, holder.picture);
        }

        holder.text.setText(data.text);
    }

    /*
     * ViewHolder
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        // sub views
        public ImageView picture;
        public TextView text;

        // events
        private OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View rootView, OnClickListener<ViewHolder> onClickListener) {
            super(rootView);

            rootView.setOnClickListener(this);

            this.onClickListener = onClickListener;

            // Resolved as a colour resource through ContextCompat; only holders created after
            // setItemBackgroundColor get it.
            if (itemBackgroundColor != -1) {
                rootView.setBackground(new ColorDrawable(ContextCompat.getColor(context, itemBackgroundColor)));
            }

            // initialize sub views
            picture = (ImageView) rootView.findViewById(R.id.picture);
            text = (TextView) rootView.findViewById(R.id.text);
        }

        /*
         * Click
         */
        @Override
        public void onClick(View v) {
            // Clicks are ignored when no listener was set before the holder was made.
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }
    }

    /**
     * Text and image reference for one row; image is handed to the image loader as it is.
     */
    public static class Data {
        public String text;
        public String image;

        public Data(String text, String image) {
            this.text = text;
            this.image = image;
        }
    }

    /**
     * Takes effect only for holders created later; existing rows keep their background.
     */
    public void setItemBackgroundColor(int itemBackgroundColor) {
        this.itemBackgroundColor = itemBackgroundColor;
    }
}
