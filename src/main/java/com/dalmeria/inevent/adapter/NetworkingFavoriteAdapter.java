/*
 * Binds favorite people into RecyclerView rows that show a picture, a name, an optional headline
 * and up to two tags, and reports taps to an OnClickListener. The listener from setOnClickListener
 * is passed to each ViewHolder when onCreateViewHolder creates it, so it must be set before rows
 * are created in order to reach them. Inside a row, the star view is told apart from the rest of
 * the row by its "favorite" view tag, and the holder's onClick uses that tag to call onStarClick
 * or onItemClick. Each bind stores the Person in the holder's data field for the listener to read.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

public class NetworkingFavoriteAdapter extends NetworkingBaseAdapter<Person, NetworkingFavoriteAdapter.ViewHolder> {

	private OnClickListener onClickListener;

	private Event event;
	private GlobalContents globalContents;
	private Person user;

	/**
	 * The interface is generic over the holder type, so callers get the concrete holder back; this
	 * adapter uses it with its own ViewHolder.
	 */
	public interface OnClickListener<T extends RecyclerView.ViewHolder> {
		void onItemClick(View view, T holder);
		void onStarClick(View view, T holder);
	}

	public void setOnClickListener(OnClickListener<ViewHolder> onClickListener) {
		this.onClickListener = onClickListener;
	}

	public NetworkingFavoriteAdapter(Activity activity) {
		// GlobalContents, the authenticated user and the current event are read once, at
		// construction.
		this.globalContents = GlobalContents.getGlobalContents(activity);
		this.user = globalContents.getAuthenticatedUser();
		this.event = globalContents.getCurrentEvent();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rowView = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.adapter_networking_favorite, parent, false);

		return new ViewHolder(rowView, onClickListener);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		Person person = dataList.get(position);

		viewHolder.data = person;

		this.globalContents.getImageLoader(person.getImage(), viewHolder.personPicture, person.getName());
		viewHolder.personName.setText(person.getName());
		viewHolder.personHeadline.setText(person.getHeadline());

		// getHeadline must be non-null; an empty headline is hidden with GONE.
		if(person.getHeadline().equals(""))
			viewHolder.personHeadline.setVisibility(View.GONE);
		else
			viewHolder.personHeadline.setVisibility(View.VISIBLE);

		// Tags are taken for the current event as read from GlobalContents at bind time, not for
		// the event saved in the constructor.
		List <Tag> tags = person.getTags(this.globalContents.getCurrentEvent());

		// Only the first two tags are shown. With tags [x, y, z], personTag1 shows x, personTag2
		// shows y, and z does not appear; with one tag, personTag2 is hidden.
		if(tags.size() > 0) {
			viewHolder.personTag1.setText(tags.get(0).getName());
			viewHolder.personTag1.setVisibility(View.VISIBLE);
			// The tag views' backgrounds must be GradientDrawable for this cast to work, and both
			// chips get the same fixed grey fill.
			GradientDrawable bg = (GradientDrawable) viewHolder.personTag1.getBackground();
			bg.setColor(Color.parseColor("#e5e5e5"));
		} else
			viewHolder.personTag1.setVisibility(View.GONE);

		if(tags.size() > 1) {
			viewHolder.personTag2.setText(tags.get(1).getName());
			viewHolder.personTag2.setVisibility(View.VISIBLE);
			GradientDrawable bg = (GradientDrawable) viewHolder.personTag2.getBackground();
			bg.setColor(Color.parseColor("#e5e5e5"));
		} else
			viewHolder.personTag2.setVisibility(View.GONE);
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public View view;
		private OnClickListener<ViewHolder> onClickListener;

		public Person data;

		public ImageView personPicture;
		public TextView personName;
		public TextView personHeadline;
		public TextView personTag1;
		public TextView personTag2;
		public TextView favoriteAction;

		public ViewHolder(View rowView, OnClickListener<ViewHolder> onClickListener) {
			super(rowView);

			// The row itself has no view tag, so a tap on it takes the onItemClick branch.
			rowView.setOnClickListener(this);
			this.view = rowView;
			this.onClickListener = onClickListener;

			personPicture = (ImageView) rowView.findViewById(R.id.personPicture);
			personName = (TextView) rowView.findViewById(R.id.name);
			personHeadline = (TextView) rowView.findViewById(R.id.headline);
			personTag1 = (TextView) rowView.findViewById(R.id.personTag1);
			personTag2 = (TextView) rowView.findViewById(R.id.personTag2);

			favoriteAction = (TextView) rowView.findViewById(R.id.favoriteAction);
			favoriteAction.setTag("favorite");
			favoriteAction.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {

			// Any view without the "favorite" tag counts as a row tap. With a null listener, taps
			// do nothing.
			if((v.getTag() == null) || (!v.getTag().equals("favorite"))) {
				if (onClickListener != null)
					onClickListener.onItemClick(v, this);
			} else {
				if (onClickListener != null)
					onClickListener.onStarClick(v, this);
			}
		}

		public Context getContext() {
			return view.getContext();
		}
	}
}
