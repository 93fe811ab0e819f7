/*
 * Shows feed comments in a RecyclerView. An optional header view can take the first row in place
 * of a comment. Each item is a Data wrapper that holds either a FeedComment or a custom View.
 * setFirstView registers a header that setDataList inserts at index 0 before passing the list to
 * the base class. onBindViewHolder then swaps the row's comment layout for that view. Name,
 * picture and options taps are forwarded to the OnClickListener that each bind copies into the
 * holder.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.FeedComment;
import com.dalmeria.inevent.content.GlobalContents;

import java.util.ArrayList;
import java.util.List;

public class FeedCommentAdapter extends BaseRecyclerAdapter<FeedCommentAdapter.Data, FeedCommentAdapter.ViewHolder> {
    /**
     * Appears only if set before setDataList is called.
     */
    private Data firstView;
    private GlobalContents globalContents;
    private OnClickListener adapterClickListener;

    public FeedCommentAdapter(Context context) {
        this.globalContents = GlobalContents.getGlobalContents(context);
    }

    public void setFirstView(Data data) {
        this.firstView = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only position 0 is checked for a custom view; every other position is bound as a
        // comment.
        if (position == 0 && dataList.get(position).customView != null) {
            View root = dataList.get(position).customView;
            // A View can have only one parent, so it is detached from any earlier row's container
            // first; addView would otherwise throw IllegalStateException.
            if (root.getParent() != null)
                ((ViewGroup) root.getParent()).removeView(root);
            holder.customView.setVisibility(View.VISIBLE);
            holder.commentLayout.setVisibility(View.GONE);
            // Clears the container so a reused holder never shows two header views.
            holder.customView.removeAllViews();
            holder.customView.addView(root);
        } else {
            holder.customView.setVisibility(View.GONE);
            holder.commentLayout.setVisibility(View.VISIBLE);
            // The listener is copied at bind time, so one set afterwards reaches a row only when
            // that row is bound again.
            holder.clickListener = this.adapterClickListener;
            final FeedComment comment = dataList.get(position).feedComment;
            holder.feedComment = comment;

            holder.commentPersonName.setText(comment.getName());
            holder.commentText.setText(comment.getText());
            globalContents.getImageLoader(comment.getImage(), holder.personImage, comment.getName());
        }
    }

    @Override
    public void setDataList(List<Data> dataList) {
        if (this.firstView != null) {
            // Inserts into the caller's list, which must therefore be mutable; passing the same
            // list again inserts the header a second time.
            dataList.add(0, this.firstView);
        }
        super.setDataList(dataList);
    }

    public void setAdapterClickListener(OnClickListener adapterClickListener) {
        this.adapterClickListener = adapterClickListener;
    }

    public interface OnClickListener {
        void onPersonPictureClick(FeedComment feedComment);
        void onPersonClick(FeedComment feedComment);
        void onOptionsClick(FeedComment feedComment, View parent);
    }

    /**
     * Holds exactly one of the two fields, depending on which constructor built it.
     */
    public static class Data {
        public FeedComment feedComment;
        public View customView;

        public Data(FeedComment feedComment) {
            this.feedComment = feedComment;
        }

        public Data(View customView) {
            this.customView = customView;
        }

        /**
         * Wraps each comment in order; an empty input gives an empty list.
         */
        public static List<Data> makeList(List<FeedComment> feedComments) {
            List<Data> list = new ArrayList<>();
            for (FeedComment comment : feedComments) {
                list.add(new Data(comment));
            }
            return list;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public Context context;
        public FeedComment feedComment;
        public FrameLayout customView;
        public View commentLayout;
        public TextView commentPersonName;
        public TextView commentText;
        public ImageView personImage;
        public TextView options;
        public OnClickListener clickListener;

        public ViewHolder(View itemView) {
            super(itemView);

            commentPersonName = (TextView) itemView.findViewById(R.id.commentMemberName);
            commentText = (TextView) itemView.findViewById(R.id.commentText);
            personImage = (ImageView) itemView.findViewById(R.id.image);
            options = (TextView) itemView.findViewById(R.id.options);
            customView = (FrameLayout) itemView.findViewById(R.id.customView);
            commentLayout = itemView.findViewById(R.id.commentLayout);

            // Fires on ACTION_UP and passes the options view as the popup anchor. It returns false
            // so the touch is not consumed, and it reads clickListener and feedComment from the
            // latest bind.
            options.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        clickListener.onOptionsClick(feedComment, options);
                    }
                    return false;
                }
            });

            // Like the options handler, it acts on ACTION_UP and lets the touch continue.
            commentPersonName.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        clickListener.onPersonClick(feedComment);
                    }
                    return false;
                }
            });

            personImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onPersonPictureClick(feedComment);
                }
            });

            context = itemView.getContext();
        }

        public Context getContext() {
            return context;
        }

    }
}
