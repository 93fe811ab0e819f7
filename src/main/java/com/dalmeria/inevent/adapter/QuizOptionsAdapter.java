/*
 * Shows one quiz's options as selectable cards, some with an image, and later as a results view
 * with each option's share of the votes. Rows come from the inherited dataList of Data entries.
 * Before results are shown, a tap passes the holder to the outer click listener and then moves the
 * selection, repainting the old and new rows. After setShowAnswers(true), taps are ignored and
 * each row shows a percentage bar, with the row matching answer marked selected. setAnswer can
 * also add the person's vote to the local counts so the percentages include it.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Quiz;
import com.dalmeria.inevent.helper.ToolbarActivity;

public class QuizOptionsAdapter extends BaseRecyclerAdapter<QuizOptionsAdapter.Data, QuizOptionsAdapter.ViewHolder>
{
    private BaseRecyclerAdapter.OnClickListener onClickListener;
    private GlobalContents globalContents;
    /**
     * -1 means no option has been selected yet.
     */
    private int selectedPosition = -1;
    private boolean showAnswers = false;
    private Quiz.Option answer = null;

    public QuizOptionsAdapter(BaseRecyclerAdapter.OnClickListener onClickListener, ToolbarActivity context)
    {
        this.onClickListener = onClickListener;

        globalContents = GlobalContents.getGlobalContents(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View    view = LayoutInflater.from(parent.getContext())
                                     .inflate(R.layout.quiz_with_images_item, parent, false);
        ViewHolder holder = new ViewHolder(view, onClickListener);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        Data    data = dataList.get(position);
        boolean selected = selectedPosition == position;

        holder.data = data;

        // The selection drives both the row's selected state and the text colour set below.
        holder.itemView.setSelected(selected);

        if (holder.photo != null)
        {
            // The image is shown only when the option has a non-empty image and globalContents is
            // present; otherwise it is hidden, so a recycled row does not keep an earlier image.
            if (globalContents != null && holder.data.option != null && holder.data.option.image != null && !holder.data.option.image.isEmpty())
            {
                holder.photo.setVisibility(View.VISIBLE);

                globalContents.getImageLoader(holder.data.option.image, holder.photo, 5.0F);
            }
            else
                holder.photo.setVisibility(View.GONE);
        }

        holder.text.setText(data.option.text);

        Context context = holder.text.getContext();

        if (context != null)
        {
            holder.text.setTextColor(ContextCompat.getColor(context, selected ? R.color.actionBarBackground : R.color.textRegular));
        }

        if (showAnswers)
        {
            holder.barPercentage.setVisibility(View.VISIBLE);

            int percentage = 0;

            // Integer division truncates: with counts 1 and 2 the total is 3, and the rows show
            // 33% and 66%. A total of zero leaves every row at 0% and avoids dividing by zero.
            if (getTotalVotes() > 0)
                percentage = data.option.count * 100 / getTotalVotes();

            holder.text.setText(data.option.text + " (" + percentage + "%)");

            holder.barPercentage.setProgress(percentage);

            // Marks the answered option by optionID even when it is not the selectedPosition row.
            if (answer != null && answer.optionID == data.option.optionID)
                holder.itemView.setSelected(true);
        }
        else
        {
            holder.barPercentage.setVisibility(View.GONE);
            holder.text.setText(data.option.text);
        }
    }

    private int getTotalVotes()
    {
        int total = 0;

        for (Data data : dataList)
            total += data.option.count;

        return total;
    }

    public Quiz.Option getAnswer()
    {
        return answer;
    }

    /**
     * Stores the answer and, only when notify is true and answer is not null, adds one to the
     * count of each option with the same optionID. It does not refresh any rows; the new counts
     * appear on the next bind.
     */
    public void setAnswer(Quiz.Option answer, boolean notify)
    {
        this.answer = answer;

        if (!notify)
            return;

        if (answer != null)
            for (Data data : dataList)
                if (data.option.optionID == answer.optionID)
                    data.option.count++;
    }

    public boolean isShowAnswers()
    {
        return showAnswers;
    }

    public void setShowAnswers(boolean showAnswers)
    {
        this.showAnswers = showAnswers;
    }

    /**
     * Rebinds the previous row to clear its selection and the new row to show it.
     */
    private void selectPosition(int pos)
    {
        notifyItemChanged(selectedPosition);

        selectedPosition = pos;

        notifyItemChanged(pos);
    }

    static public class Data
    {
        public Quiz.Option option;
        public Quiz quiz;

        public Data(Quiz.Option option, Quiz quiz)
        {
            this.option = option;
            this.quiz = quiz;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public TextView text;
        public ImageView photo;
        public CardView card;
        public FrameLayout innerLayout;
        public Data data;
        public ProgressBar barPercentage;
        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        public ViewHolder(View view, BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener)
        {
            super(view);

            view.setOnClickListener(this);

            this.onClickListener = onClickListener;
            this.text = view.findViewById(R.id.text);
            this.photo = view.findViewById(R.id.photo);
            this.card = view.findViewById(R.id.card);
            this.innerLayout = view.findViewById(R.id.innerLayout);
            this.barPercentage = view.findViewById(R.id.barPercentage);

            // On API 21 and later the selectable_card_item foreground goes on the inner layout; on
            // older versions it goes on the card.
            if (Build.VERSION.SDK_INT >= 21)
                innerLayout.setForeground(ContextCompat.getDrawable(view.getContext(), R.drawable.selectable_card_item));
            else
                card.setForeground(ContextCompat.getDrawable(view.getContext(), R.drawable.selectable_card_item));

            this.photo.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (view == null || view.getContext() == null)
                        return;

                    Intent intent = new Intent(view.getContext(), FullScreenSinglePhotoActivity.class);

                    // Reads data at click time, so the photo opened is that of the option bound to
                    // this holder when it is tapped.
                    intent.putExtra("photoUrl", data.option.image);
                    intent.putExtra("display", true);

                    view.getContext().startActivity(intent);
                }
            });
        }

        @Override
        public void onClick(View v)
        {
            // Once results are shown, the selection is frozen.
            if (showAnswers)
                return;

            // The outer listener is told first; getLayoutPosition then gives the row's current
            // place for the new selection.
            onClickListener.onItemClick(v, this);

            QuizOptionsAdapter.this.selectPosition(getLayoutPosition());
        }
    }
}
