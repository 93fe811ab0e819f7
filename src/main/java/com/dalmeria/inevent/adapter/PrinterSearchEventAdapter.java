/*
 * Shows events found in a printer search as blurred RecyclerView cards, each with a cover image, a
 * name and a readable duration. The constructor keeps the root view group and the context.
 * onCreateViewHolder uses them to attach each row's BlurView, so the card blurs the content of
 * that root. onBindViewHolder records the Event on the holder. A tap on the row passes the holder
 * to the click listener inherited from BaseRecyclerAdapter, which can read event and getContext
 * from it.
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
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;

import eightbitlab.com.blurview.BlurView;

public class PrinterSearchEventAdapter extends BaseRecyclerAdapter<Event, PrinterSearchEventAdapter.ViewHolder> {

    private GlobalContents globalContents;
    private ViewGroup root;
    private Context context;

    public PrinterSearchEventAdapter(Context context, ViewGroup root){
        globalContents = GlobalContents.getGlobalContents(context);
        this.root = root;
        this.context = context;

    }

    @Override
    public PrinterSearchEventAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_printer_event_search, parent, false);
        BlurView blurView = (BlurView)itemView.findViewById(R.id.itemAdapter);

        // Blur is set up once per inflated row, with radius 20 and a fixed transformation matrix,
        // reusing the stored context for the RenderScript algorithm; later binds do not repeat it.
        blurView.setupWith(root)
                .blurAlgorithm(new SupportRenderScriptBlur(context))
                .blurRadius(20)
                .setHasFixedTransformationMatrix(true);

        return new PrinterSearchEventAdapter.ViewHolder(itemView, this.onClickListener);

    }

    @Override
    public void onBindViewHolder(PrinterSearchEventAdapter.ViewHolder holder, int position) {
        Event event = dataList.get(position);
        holder.event = event;
        // The event_cover drawable is shown at once and also passed to the loader, so a recycled
        // row drops the previous cover before the new one arrives.
        holder.image.setImageResource(R.drawable.event_cover);
        globalContents.getImageLoader(event.getCover(), holder.image, R.drawable.event_cover);
        holder.name.setText(event.getName());
        holder.date.setText(event.getReadableDuration());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public Event event;

        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        public ImageView image;
        public TextView name, date;

        private View rootView;

        public ViewHolder(View rootView, BaseRecyclerAdapter.OnClickListener<ViewHolder> listener) {
            super(rootView);
            rootView.setOnClickListener(this);
            onClickListener = listener;

            image = (ImageView) rootView.findViewById(R.id.image);
            name = (TextView) rootView.findViewById(R.id.name);
            date = (TextView) rootView.findViewById(R.id.date);

            this.rootView = rootView;
        }

        @Override
        public void onClick(View v) {
            // Taps are dropped when no listener was set on the adapter before this row was
            // created.
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }

        public Context getContext(){
            return rootView.getContext();
        }

    }

}
