/*
 * Binds a fixed list of answer options to rows with a blurred background and acts as a
 * single-choice picker. A click marks only the tapped option as checked in optionList and hides
 * the check image of every holder created so far. It then shows the tapped row's check and reports
 * that option's value to the AnswerListener. Binding derives each row's check from the checked
 * flag, so recycled rows stay consistent with the data.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.view.RadioListView;
import com.google.gson.JsonObject;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.List;

public class QuestionsAdapter extends BaseRecyclerAdapter<JsonObject, QuestionsAdapter.ViewHolder> {

    private Context ctx;
    /**
     * Collects the check image of each ViewHolder this adapter creates, so one click can hide them
     * all at once.
     */
    private List<ImageView> checkOptions = new ArrayList<>();
    private AnswerListener listener;
    private List<RadioListView.Option> optionList;
    /**
     * The view that each row's blur samples from.
     */
    private ViewGroup root;

    public QuestionsAdapter(Context context, List<RadioListView.Option> optionList, AnswerListener listener, ViewGroup root){
        this.ctx = context;
        this.listener = listener;
        this.optionList = optionList;
        this.root = root;

    }

    @Override
    public QuestionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_options, parent, false);

        BlurView ctnBlur = (BlurView) view.findViewById(R.id.ctnBlur);
        ctnBlur.setupWith(root)
                .blurAlgorithm(new SupportRenderScriptBlur(ctx))
                .blurRadius(20f)
                .setHasFixedTransformationMatrix(true);

        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;

    }

    @Override
    public void onBindViewHolder(final QuestionsAdapter.ViewHolder holder, final int position) {

        holder.txtAdapterOption.setText(optionList.get(position).text);
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hiding every known check first and then showing this one leaves at most one
                // check visible among the created rows.
                for(ImageView checkImage : checkOptions){
                    checkImage.setVisibility(View.INVISIBLE);
                }
                holder.imgChecked.setVisibility(View.VISIBLE);
                // Clearing every flag before setting this one keeps a single checked option in the
                // data, which later binds rely on.
                for(RadioListView.Option option : optionList){
                    option.checked = false;
                }
                optionList.get(position).checked = true;
                // The listener receives the option's value string, not its position.
                listener.answer(optionList.get(position).value);
            }
        });

        // The check is shown only for the option that is checked.
        if(optionList.get(position).checked){
            holder.imgChecked.setVisibility(View.VISIBLE);
        } else {
            holder.imgChecked.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        return optionList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public View view;
        public ImageView imgChecked;
        public TextView txtAdapterOption;

        public ViewHolder (View itemView){
            super(itemView);
            this.view = itemView;
            imgChecked = (ImageView) itemView.findViewById(R.id.imgChecked);
            txtAdapterOption = (TextView) itemView.findViewById(R.id.txtAdapterOption);
            // Registered at creation so the click handler can reach rows other than the one
            // clicked.
            checkOptions.add(imgChecked);
        }

    }

    public interface AnswerListener {
        void answer(String value);
    }

}
