/*
 * Shows people found in a printer search as RecyclerView rows with a picture, a name and an email
 * over a blurred card. Each inflated row's BlurView is attached to the root layout given to the
 * constructor, so the card blurs what that root draws. onBindViewHolder stores the Person in the
 * holder. Taps go through the holder to the click listener inherited from BaseRecyclerAdapter,
 * which can read person and getContext from it.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import eightbitlab.com.blurview.BlurView;

public class PrinterSearchAdapter extends BaseRecyclerAdapter<Person, PrinterSearchAdapter.ViewHolder> {

    private GlobalContents globalContents;
    /**
     * Blur source shared by every row's BlurView.
     */
    private FrameLayout root;
    private Context context;

    public PrinterSearchAdapter(Context context, FrameLayout root){
        globalContents = GlobalContents.getGlobalContents(context);
        this.root = root;
        this.context = context;

    }

    @Override
    public PrinterSearchAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_printer_search, parent, false);
        BlurView blurView = (BlurView)itemView.findViewById(R.id.itemAdapter);

        // Blur is configured once per row at inflation rather than at bind, so recycled rows keep
        // their setup. It uses radius 20 and a fixed transformation matrix, and the stored context
        // builds the RenderScript blur algorithm.
        blurView.setupWith(root)
                .blurAlgorithm(new SupportRenderScriptBlur(context))
                .blurRadius(20)
                .setHasFixedTransformationMatrix(true);

        return new PrinterSearchAdapter.ViewHolder(itemView, this.onClickListener);

    }

    @Override
    public void onBindViewHolder(PrinterSearchAdapter.ViewHolder holder, int position) {
        Person person = dataList.get(position);
        holder.person = person;
        // Resets to the default picture before loading, so a recycled row does not keep the
        // previous person's photo while the new image loads.
        holder.image.setImageResource(R.drawable.default_picture);
        globalContents.getImageLoader(person.getImage(), holder.image, person.getName());
        holder.name.setText(person.getName());
        holder.email.setText(person.getEmail());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public Person person;

        private BaseRecyclerAdapter.OnClickListener<ViewHolder> onClickListener;

        public ImageView image;
        public TextView name, email;

        private View rootView;

        public ViewHolder(View rootView, BaseRecyclerAdapter.OnClickListener<ViewHolder> listener) {
            super(rootView);
            rootView.setOnClickListener(this);
            onClickListener = listener;

            image = (ImageView) rootView.findViewById(R.id.image);
            name = (TextView) rootView.findViewById(R.id.name);
            email = (TextView) rootView.findViewById(R.id.email);

            this.rootView = rootView;
        }

        @Override
        public void onClick(View v) {
            // A holder built without a listener ignores taps.
            if (onClickListener != null) {
                onClickListener.onItemClick(v, this);
            }
        }

        public Context getContext(){
            return rootView.getContext();
        }

    }

}
