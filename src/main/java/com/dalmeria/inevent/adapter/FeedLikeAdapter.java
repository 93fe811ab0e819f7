/*
 * Lists people as raw JsonObject entries, each shown with a name, an avatar and a chat button.
 * getWithEh reads every field and turns missing or unreadable values into empty strings. The chat
 * button is hidden on the signed-in user's own row, and on every row when the tool blocks chats.
 * Taps on the picture, name and chat button go to the OnClickListener copied into each holder on
 * bind.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tool;
import com.google.gson.JsonObject;

public class FeedLikeAdapter extends BaseRecyclerAdapter<JsonObject, FeedLikeAdapter.ViewHolder> {
    private GlobalContents globalContents;
    private OnClickListener adapterClickListener;
    private Person user;
    private Tool tool;

    public FeedLikeAdapter(Context context) {
        super();
        this.globalContents = GlobalContents.getGlobalContents(context);
        // The user and tool are captured once, so later changes to either are not reflected in the
        // chat-button rule.
        this.user = globalContents.getAuthenticatedUser();
        this.tool = GlobalContents.getTool(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_likes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.clickListener = this.adapterClickListener;
        final JsonObject personLike = dataList.get(position);
        holder.personLike = personLike;

        String personName = this.getWithEh(personLike, "name");
        String imageUrl = this.getWithEh(personLike, "image");
        String facebookID = this.getWithEh(personLike, "facebookID");
        int personID = 0;

        try {
            // A missing or non-numeric personID leaves the value at 0.
            personID = Integer.parseInt(this.getWithEh(personLike, "personID"));
        } catch (Exception e) {}

        // With no image but a non-empty facebookID, a 150 by 150 Facebook Graph picture address is
        // built from that ID.
        if ((imageUrl == null || imageUrl.equals("")) && !facebookID.equals("")) {
            imageUrl = "http://graph.facebook.com/"+facebookID+"/picture?width=150&height=150";
        }

        holder.name.setText(personName);

        globalContents.getImageLoader(imageUrl, holder.image, personName);

        // Hidden when the row is the signed-in user's own entry or chats are blocked for the tool;
        // otherwise it is shown again, undoing any state left by recycling.
        if (this.user.getPersonID() == personID || this.tool.isBlockChats()) {
            // remove chat button
            holder.chat.setVisibility(View.GONE);
        } else {
            holder.chat.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing key makes get return null and the call throw; JsonNull, arrays and objects also
     * throw from getAsString. Each of these becomes "". A number comes back as text, e.g.
     * {"personID": 42} gives "42".
     */
    private String getWithEh(JsonObject personLike, String key) {
        try {
            return personLike.get(key).getAsString();
        } catch (Exception e) {
            return "";
        }
    }

    public void setAdapterClickListener(OnClickListener adapterClickListener) {
        this.adapterClickListener = adapterClickListener;
    }

    public interface OnClickListener {
        void onPersonClick(JsonObject personLike);
        void onChatClick(JsonObject personLike);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public JsonObject personLike;
        public OnClickListener clickListener;
        public Context context;
        public TextView name;
        public ImageView image;
        public View chat;

        public ViewHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.image);
            name = (TextView) itemView.findViewById(R.id.name);
            chat = itemView.findViewById(R.id.chat);

            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onPersonClick(personLike);
                }
            });
            // Reports the person only on ACTION_UP and returns false so the touch is not consumed.
            name.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        clickListener.onPersonClick(personLike);
                    }
                    return false;
                }
            });
            // Listeners read personLike and clickListener when they fire, so they follow the
            // latest bind.
            chat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onChatClick(personLike);
                }
            });

            context = itemView.getContext();
        }

        public Context getContext() {
            return context;
        }

    }
}
