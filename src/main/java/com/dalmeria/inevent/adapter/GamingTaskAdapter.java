/*
 * Lists gamification tasks in a RecyclerView and tracks one selected row. A tap on a row reports
 * the holder to the OnClickListener given to the constructor, then moves the selection. Moving the
 * selection rebinds the old and new rows, so onBindViewHolder marks only the selected one. Each
 * bind shows the task name, its 1-based number and a points tag. For a signed-in non-admin user it
 * also shows a status tag, built by GamingActivity.createTag.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GamificationTask;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

public class GamingTaskAdapter extends BaseRecyclerAdapter<GamingTaskAdapter.Data, GamingTaskAdapter.ViewHolder> {

    /**
     * Starts at NO_POSITION, so no row is marked selected until the first tap.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private OnClickListener onClickListener;
    private GlobalContents globalContents;

    public GamingTaskAdapter(OnClickListener onItemClickListener, Activity activity) {
        this.onClickListener = onItemClickListener;
        this.globalContents = GlobalContents.getGlobalContents(activity);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnClickListener<ViewHolder> onClickListener;

        public Data data;
        public TextView text;
        public TextView ordering;
        public LinearLayout pointsTag;
        public LinearLayout statusTag;
        public CardView card;
        public FrameLayout innerLayout;

        public ViewHolder(View itemView, OnClickListener<ViewHolder> onClickListener) {
            super(itemView);

            itemView.setOnClickListener(this);
            this.onClickListener = onClickListener;

            text = (TextView) itemView.findViewById(R.id.text);
            ordering = (TextView) itemView.findViewById(R.id.ordering);
            pointsTag = (LinearLayout) itemView.findViewById(R.id.pointsTag);
            statusTag = (LinearLayout) itemView.findViewById(R.id.statusTag);
            card = (CardView) itemView.findViewById(R.id.card);
            innerLayout = (FrameLayout) itemView.findViewById(R.id.innerLayout);
        }

        @Override
        public void onClick(View v) {
            // The listener runs before the selection moves, so it sees the holder while the
            // previous row is still marked selected.
            onClickListener.onItemClick(v, this);
            // getLayoutPosition gives the row's position as currently laid out, which is what
            // onBindViewHolder later compares with selectedPosition.
            GamingTaskAdapter.this.selectPosition(getLayoutPosition());
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_gaming_task_items, parent, false);

        ViewHolder viewHolder = new ViewHolder(view, onClickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Data data = dataList.get(position);

        // Stored on the holder so a click listener receiving the holder can reach the task behind
        // it.
        holder.data = data;

        boolean selected = selectedPosition == position;
        holder.itemView.setSelected(selected);

        holder.text.setText(data.gamificationTask.getName());

        // On API 21 and later the foreground goes on innerLayout, otherwise on the card.
        // Unconfirmed tasks get the selectable drawable and confirmed ones the disabled drawable.
        if (Build.VERSION.SDK_INT >= 21) {
            if (holder.itemView.getContext() != null) {
                holder.innerLayout.setForeground(ContextCompat.getDrawable(holder.itemView.getContext(), (!data.gamificationTask.isConfirmed()) ? R.drawable.white_card_selected_item : R.drawable.white_card_disabled_item));
            }
        } else {
            if (holder.itemView.getContext() != null) {
                holder.card.setForeground(ContextCompat.getDrawable(holder.itemView.getContext(), (!data.gamificationTask.isConfirmed()) ? R.drawable.white_card_selected_item : R.drawable.white_card_disabled_item));
            }
        }

        Context context = holder.ordering.getContext();

        if (context != null) {
            // Confirmed tasks are numbered in the disabled colour and others in the action-bar
            // colour. The number is position + 1, so the first row reads "1".
            holder.ordering.setTextColor(ContextCompat.getColor(context, (data.gamificationTask.isConfirmed()) ? R.color.textDisabled : R.color.actionBarBackground));
            holder.ordering.setText(String.valueOf((position + 1)));
        }

        GamingActivity.createTag(holder.pointsTag, R.string.md_star, String.valueOf(data.gamificationTask.getPoints()));

        if (globalContents != null) {
            Person authUser = globalContents.getAuthenticatedUser();

            // No status is shown when nobody is signed in or the user is an admin.
            if (authUser == null || authUser.isAdmin()) {
                holder.statusTag.setVisibility(View.GONE);
            } else {
                if (context != null) {
                    // The order of checks matters: confirmed wins over done, so a task both done
                    // and confirmed shows "completed" with a check. Done alone shows "sent", and
                    // anything else shows "pending".
                    if (data.gamificationTask.isConfirmed()) {
                        GamingActivity.createTag(holder.statusTag, R.string.md_check, context.getString(R.string.completed));
                    } else if (data.gamificationTask.isDone()) {
                        GamingActivity.createTag(holder.statusTag, -1, context.getString(R.string.sent));
                    } else {
                        GamingActivity.createTag(holder.statusTag, -1, context.getString(R.string.pending));
                    }
                }
            }

        } else {
            holder.statusTag.setVisibility(View.GONE);
        }

    }

    private void selectPosition(int position) {
        // The old row is rebound to clear its mark and the new one to set it. The rebinds run
        // after this method returns, so both read the updated selectedPosition.
        notifyItemChanged(selectedPosition);

        selectedPosition = position;

        notifyItemChanged(position);
    }

    /**
     * Wraps a single task; the adapter reads its name, points, confirmed flag and done flag.
     */
    public static class Data {

        public GamificationTask gamificationTask;

        public Data(GamificationTask gamificationTask) {
            this.gamificationTask = gamificationTask;
        }

    }

}
