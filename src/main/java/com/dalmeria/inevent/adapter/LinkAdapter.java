/*
 * Shows link titles in a RecyclerView and reports taps. Each bind stores the LinkItem as the row's
 * tag, and a tap passes that row view and its holder to the OnClickListener, so the listener can
 * read the item from the view's tag.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.LinkItem;

public class LinkAdapter extends BaseRecyclerAdapter<LinkItem, LinkAdapter.ViewHolder>
{
    private OnClickListener onClickListener;

    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public OnClickListener<ViewHolder> onClickListener;
        public View rootView;
        public TextView stringLink;

        public ViewHolder(View itemView, final OnClickListener<ViewHolder> onClickListener) {
            super(itemView);

            itemView.setOnClickListener(this);

            this.rootView = itemView;
            this.onClickListener = onClickListener;

            stringLink = (TextView) itemView.findViewById(R.id.stringLink);
        }

        @Override
        public void onClick(View v) {
            // Passes rootView, whose tag was set to the bound LinkItem in onBindViewHolder.
            onClickListener.onItemClick(rootView, this);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_link_item, parent, false), onClickListener);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LinkItem linkData = dataList.get(position);

        holder.stringLink.setText(linkData.getTitle());

        holder.rootView.setTag(linkData);
    }

}
