/*
 * Lists people for check-in in a RecyclerView; each row has a picture, a name, an optional
 * headline and a bullet showing whether the person is present. Its own OnClickListener has
 * separate callbacks for a tap on the row and a tap on the bullet, and the ViewHolder tells them
 * apart by the bullet's tag. The listener is read when each holder is created, so
 * setOnClickListener has to be called before rows are made.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

public class CheckInAdapter extends BaseRecyclerAdapter<Person, CheckInAdapter.ViewHolder> {
    /**
     * Separate from the base class's listener field; this is the listener that holders receive.
     */
    private OnClickListener onClickListener;
    private GlobalContents globalContents;

    public CheckInAdapter(Activity activity) {
        globalContents = GlobalContents.getGlobalContents(activity);
    }

    @Override
    public CheckInAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View rootView;

        rootView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.adapter_check_in, viewGroup, false);

        return new ViewHolder(rootView, onClickListener);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Person person = dataList.get(position);

        holder.data = person;

        // The default picture is set before the image loader is called, so a recycled row starts
        // from the default rather than from the previous person's image.
        holder.personPicture.setImageResource(R.drawable.default_picture);
        globalContents.getImageLoader(person.getImage(), holder.personPicture, person.getName());

        holder.personName.setText(person.getName());
        holder.personHeadline.setText(person.getHeadline());

        // getHeadline() must not be null; an empty headline is hidden with GONE.
        if (person.getHeadline().equals("")) {
            holder.personHeadline.setVisibility(View.GONE);
        } else {
            holder.personHeadline.setVisibility(View.VISIBLE);
        }

        // Both branches set the background, the glyph and the status, because a recycled holder
        // may still carry the other state.
        if (person.isPresent()) {
            holder.bullet.setBackgroundResource(R.drawable.button_checkin_filled);
            holder.bullet.setText(R.string.md_check);
            holder.status.setText(R.string.text_status_check_in_confirmed);
        } else {
            holder.bullet.setBackgroundResource(R.drawable.button_checkin);
            holder.bullet.setText("");
            holder.status.setText(R.string.text_status_check_in);
        }
    }

    public interface OnClickListener {
        void onItemClick(View view, ViewHolder holder, int adapterPos);
        void onCheckInClick(View view, ViewHolder holder, int adapterPos);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public ImageView personPicture;
        public TextView personName, personHeadline, status;
        public Person data;
        public TextView bullet;

        private OnClickListener onClickListener;
        private View rootView;

        private final String CLICK_CHECK_IN = "clickCheckIn";

        public ViewHolder(View rootView, OnClickListener onClickListener) {
            super(rootView);

            this.rootView = rootView;
            rootView.setOnClickListener(this);
            this.onClickListener = onClickListener;
            this.personPicture = (ImageView) rootView.findViewById(R.id.personPicture);
            this.personName = (TextView) rootView.findViewById(R.id.name);
            this.personHeadline = (TextView) rootView.findViewById(R.id.headline);
            this.bullet = (TextView) rootView.findViewById(R.id.bullet);
            this.status = (TextView) rootView.findViewById(R.id.status);

            bullet.setTag(CLICK_CHECK_IN);
            bullet.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // With no listener, nothing happens. Views without a tag, such as the row, whose tag
            // is not set here, report onItemClick, and the bullet's tag reports onCheckInClick;
            // any other tag is ignored. getAdapterPosition() can return RecyclerView.NO_POSITION
            // while a row is being removed.
            if (this.onClickListener == null || v.getTag() == null) {
                if (this.onClickListener != null) {
                    this.onClickListener.onItemClick(v, this, getAdapterPosition());
                }
            } else if (v.getTag().equals(CLICK_CHECK_IN)) {
                this.onClickListener.onCheckInClick(v, this, getAdapterPosition());
            }
        }

        public Context getContext() {
            return rootView.getContext();
        }
    }

    public OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Matches on person id rather than on object equality, scanning the list until a match is
     * found.
     */
    public boolean hasItem(Person person) {
        for (Person p : dataList) {
            if (p.getPersonID() == person.getPersonID()) {
                return true;
            }
        }

        return  false;
    }
}
