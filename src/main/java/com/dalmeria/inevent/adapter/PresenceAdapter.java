/*
 * Lists event attendees for check-in, one RecyclerView row per Person, each with a picture, a
 * name, a guest-count line and a checked-in label. onBindViewHolder fills a row and stores its
 * Person in the holder. Tapping the row reads that Person's presence and asks the OnToggleClick
 * callback, supplied through the constructor, for the opposite state. The adapter never changes
 * presence itself; the label reflects whatever isPresent returns at the next bind.
 */
package com.dalmeria.inevent.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

public class PresenceAdapter extends BaseRecyclerAdapter<Person, PresenceAdapter.ViewHolder> {

    private GlobalContents globalContents;
    private OnToggleClick onToggleClick;

    /**
     * Receives the tapped person and the requested presence as a string flag: "1" to check in and
     * "0" to check out.
     */
    public interface OnToggleClick{
        void click(Person person, String checked);
    }

    public PresenceAdapter(GlobalContents globalContents, OnToggleClick onToggleClick){
        this.onToggleClick = onToggleClick;
        this.globalContents = globalContents;
    }

    @Override
    public PresenceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_presence, parent, false);
        return new PresenceAdapter.ViewHolder(itemView, onToggleClick);
    }

    @Override
    public void onBindViewHolder(final PresenceAdapter.ViewHolder holder, int position) {

        holder.person = dataList.get(position);

        // Falls back to the email when the name is null or empty.
        String name = holder.person.getName() != null && !holder.person.getName().isEmpty() ? holder.person.getName() : holder.person.getEmail();
        int extras = holder.person.getGuests().size();

        // The guest count picks the label. One guest uses the fixed singular string, more than one
        // uses the plural format with the count filled in (3 guests fills in 3), and none hides
        // the line.
        if (extras == 1){
            holder.personExtra.setText(R.string.presence_extra);
            holder.personExtra.setVisibility(View.VISIBLE);
        }else if (extras > 1){
            holder.personExtra.setText(String.format(holder.personExtra.getResources().getString(R.string.presence_extras), extras));
            holder.personExtra.setVisibility(View.VISIBLE);
        }else{
            holder.personExtra.setVisibility(View.GONE);
        }

        holder.personName.setText(name);
        globalContents.getImageLoader(holder.person.getImage(), holder.picture, holder.person.getName());

        if (holder.person.isPresent()) {
            holder.txtCheckedIn.setText(R.string.checked_in);
        }
        else {
            // Cleared explicitly because a recycled holder may still show the label from a present
            // person bound earlier.
            holder.txtCheckedIn.setText("");
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public Person person;
        public ImageView picture;
        public TextView personName, personExtra, txtCheckedIn;

        public ViewHolder(View itemView, final OnToggleClick onToggleClick) {
            super(itemView);

            itemView.setClickable(true);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the opposite of the current state: a present person yields "0" and an
                    // absent one yields "1". The person is the one last bound to this holder.
                    if (person.isPresent()) {
                        if (onToggleClick != null) {
                            onToggleClick.click(person, "0");
                        }
                    }
                    else {
                        if (onToggleClick != null) {
                            onToggleClick.click(person, "1");
                        }
                    }
                }
            });

            picture = (ImageView) itemView.findViewById(R.id.picture);
            personName = (TextView) itemView.findViewById(R.id.name);
            personExtra = (TextView) itemView.findViewById(R.id.extra);
            txtCheckedIn = (TextView) itemView.findViewById(R.id.txtCheckedIn);
        }

    }

}
