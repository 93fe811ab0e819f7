/*
 * Binds a ranked list of users to podium-style rows in a RecyclerView. onCreateViewHolder inflates
 * one row layout, and the ViewHolder looks up its widgets once. onBindViewHolder then fills them
 * from the Data at that position, loading the avatar through the shared GlobalContents instance
 * and choosing colours and icons by the zero-based ordering. The list itself is the dataList held
 * by BaseRecyclerAdapter.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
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
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;

public class GamingPodiumAdapter extends BaseRecyclerAdapter<GamingPodiumAdapter.Data, GamingPodiumAdapter.ViewHolder> {

    private GlobalContents globalContents;
    /**
     * Kept to resolve colour resources during binding; the Activity passed in is held for the
     * adapter's lifetime.
     */
    private Context context;

    public GamingPodiumAdapter(Activity activity) {
        this.globalContents = GlobalContents.getGlobalContents(activity);
        this.context = activity;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public Picture picture;
        public TextView txtUser;
        public TextView txtHeadline;
        public TextView txtPoints;
        public TextView badge;
        public View bg;
        public ImageView icon;
        public View parent;
        public NewTextView txtIcon;

        public ViewHolder(View itemView) {
            super(itemView);

            picture = (Picture) itemView.findViewById(R.id.picture);
            txtUser = (TextView) itemView.findViewById(R.id.txtUser);
            txtHeadline = (TextView) itemView.findViewById(R.id.txtHeadline);
            txtPoints = (TextView) itemView.findViewById(R.id.txtPoints);
            badge = (TextView) itemView.findViewById(R.id.badge);
            bg = itemView.findViewById(R.id.bg);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            parent = itemView.findViewById(R.id.parent);
            txtIcon = (NewTextView) itemView.findViewById(R.id.txtIcon);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching, so RecyclerView adds the row itself and
        // the row keeps the layout parameters its parent gives it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_gaming_podium_items, parent, false);

        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);

        // Hands the URL, the target Picture and the user's name to GlobalContents, which fills the
        // picture view.
        globalContents.getImageLoader(data.pictureUrl, holder.picture, data.userName);

        holder.txtUser.setText(data.userName);
        holder.txtHeadline.setText(data.userHeadline);
        holder.txtPoints.setText(String.valueOf(data.point));
        // ordering is zero-based, so the badge shows one more: ordering 0 shows "1" and ordering 2
        // shows "3". The unboxing here means a null ordering throws before the branches below.
        holder.badge.setText(String.valueOf(data.ordering+1));

        // There are three styles by rank. First place gets the gold image and a yellow badge on
        // the action-bar background with white text. Second and third get a filled star, and
        // everyone else an outlined star, both on the inner background with regular text.
        if (data.ordering.equals(0)) {
            // Every branch sets visibility, backgrounds and text colours, because a recycled
            // holder still carries the style of the row it showed before.
            holder.icon.setImageResource(R.drawable.ic_action_gold_ranking);
            holder.icon.setVisibility(View.VISIBLE);
            holder.txtIcon.setVisibility(View.GONE);

            holder.bg.setBackgroundResource(R.drawable.badge_yellow);
            holder.badge.setBackgroundResource(R.drawable.badge_yellow);

            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.actionBarBackground)));

            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.txtHeadline.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.white));

        } else if (data.ordering.equals(1) || data.ordering.equals(2)) {
            holder.txtIcon.setText(R.string.md_star);
            holder.icon.setVisibility(View.GONE);
            holder.txtIcon.setVisibility(View.VISIBLE);
            holder.txtIcon.setTextColor(ContextCompat.getColor(context, R.color.actionBarBackground));

            holder.bg.setBackgroundResource(R.drawable.badge_blue);
            holder.badge.setBackgroundResource(R.drawable.badge_blue);

            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.backgroundInner)));

            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtHeadline.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
        } else {
            holder.txtIcon.setText(R.string.md_star_outline);
            holder.icon.setVisibility(View.GONE);
            holder.txtIcon.setVisibility(View.VISIBLE);
            holder.txtIcon.setTextColor(ContextCompat.getColor(context, R.color.actionBarBackground));

            holder.bg.setBackgroundResource(R.drawable.badge_blue);
            holder.badge.setBackgroundResource(R.drawable.badge_blue);

            holder.parent.setBackground(new ColorDrawable(ContextCompat.getColor(context, R.color.backgroundInner)));

            holder.txtUser.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtHeadline.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.textRegular));
        }

    }

    /**
     * One podium entry. point is shown as given, and ordering is the zero-based rank that picks
     * both the style and the badge number.
     */
    public static class Data {

        public String userName;
        public String userHeadline;
        public Long point;
        public Integer ordering;
        public String pictureUrl;

        public Data(String userName, String headline, Long point, Integer ordering, String pictureUrl) {
            this.userName = userName;
            this.userHeadline = headline;
            this.point = point;
            this.ordering = ordering;
            this.pictureUrl = pictureUrl;
        }
    }

}
