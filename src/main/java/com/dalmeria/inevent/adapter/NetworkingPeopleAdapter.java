/*
 * Binds people into RecyclerView rows in one of two modes, chosen at construction. Full mode shows
 * a picture, a name, a headline, up to two colored tag chips, a favorite icon, a private marker,
 * and a label that reads "me" for the authenticated user or "1st" for allies. Simplified mode
 * shows only the picture, the name and an NFC label for people with a non-empty NFC value. The
 * authenticated user is read once in the constructor and compared by person ID on each bind. A tap
 * on a row goes to its holder, which passes it to the listener the holder was created with.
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
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;

import java.util.List;

public class NetworkingPeopleAdapter extends NetworkingBaseAdapter<Person, NetworkingPeopleAdapter.ViewHolder> {

	/**
	 * When true, most parts of the row are set to GONE, whatever the person's data holds.
	 */
	private boolean simplified;
	private GlobalContents globalContents;
	private Person user;

	public NetworkingPeopleAdapter(Activity activity, boolean simplified) {
		this.globalContents = GlobalContents.getGlobalContents(activity);
		this.user = globalContents.getAuthenticatedUser();
		this.simplified = simplified;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View rowView = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.adapter_networking_people, parent, false);

		return new ViewHolder(rowView, onClickListener);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		Person person = dataList.get(position);

		viewHolder.data = person;

		// The default picture is set before the loader call, so a reused row does not keep showing
		// the previous person's picture.
		viewHolder.personPicture.setImageResource(R.drawable.default_picture);
		globalContents.getImageLoader(person.getImage(), viewHolder.personPicture, person.getName());

		if(person.isPrivate() && (!simplified))
			viewHolder.invisibleIndicator.setVisibility(View.VISIBLE);
		else
			viewHolder.invisibleIndicator.setVisibility(View.GONE);

		if(simplified) {

			// getNfc must be non-null, and an empty value hides the label.
			if(!person.getNfc().equals("")) {
				viewHolder.allyIndicator.setVisibility(View.VISIBLE);
				viewHolder.allyIndicator.setText(R.string.nfc);
			} else
				viewHolder.allyIndicator.setVisibility(View.GONE);

		} else {
			// The user's own row shows the "me" label whatever isAlly returns.
			if(person.getPersonID() == user.getPersonID()) {
				viewHolder.allyIndicator.setVisibility(View.VISIBLE);
				viewHolder.allyIndicator.setText(R.string.me);
			} else {
				// Everyone else gets the "1st" text, but the label is visible only when isAlly is
				// true.
				viewHolder.allyIndicator.setText("1st");

				if (person.isAlly())
					viewHolder.allyIndicator.setVisibility(View.VISIBLE);
				else
					viewHolder.allyIndicator.setVisibility(View.GONE);
			}
		}

		viewHolder.personName.setText(person.getName());
		viewHolder.personHeadline.setText(person.getHeadline());

		// The headline is hidden when it is empty or in simplified mode, and it must be non-null
		// for the equals call.
		if(person.getHeadline().equals("") || simplified)
			viewHolder.personHeadline.setVisibility(View.GONE);
		else
			viewHolder.personHeadline.setVisibility(View.VISIBLE);

		// Unlike the favorites adapter, tags here come from getTags() with no event argument.
		List <Tag> tags = person.getTags();

		// Only the first two tags appear, each in its own color. With a single tag, personTag2 is
		// hidden, and simplified mode hides both.
		if((tags.size() > 0) && (!simplified)) {
			viewHolder.personTag1.setText(tags.get(0).getName());
			viewHolder.personTag1.setVisibility(View.VISIBLE);
			// mutate() gives this view its own drawable state, so the color set here does not
			// carry over to other views using the same background. getColor must return text that
			// Color.parseColor accepts, such as #RRGGBB, or the call throws
			// IllegalArgumentException.
			GradientDrawable bg = (GradientDrawable) viewHolder.personTag1.getBackground().mutate();
			bg.setColor(Color.parseColor(tags.get(0).getColor()));
			// The border is 1 pixel wide and uses the same color as the fill.
			bg.setStroke(1, Color.parseColor(tags.get(0).getColor()));
		} else
			viewHolder.personTag1.setVisibility(View.GONE);

		if((tags.size() > 1) && (!simplified)) {
			viewHolder.personTag2.setText(tags.get(1).getName());
			viewHolder.personTag2.setVisibility(View.VISIBLE);
			GradientDrawable bg = (GradientDrawable) viewHolder.personTag2.getBackground().mutate();
			bg.setColor(Color.parseColor(tags.get(1).getColor()));
			bg.setStroke(1, Color.parseColor(tags.get(1).getColor()));
		} else
			viewHolder.personTag2.setVisibility(View.GONE);

		if(person.isFavorite() && (!simplified))
			viewHolder.iconFavorite.setVisibility(View.VISIBLE);
		else
			viewHolder.iconFavorite.setVisibility(View.GONE);

	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		private View rootView;
		private OnClickListener<ViewHolder> onClickListener;

		public Person data;

		public ImageView personPicture;
		public TextView personName;
		public TextView personHeadline;
		public TextView personTag1;
		public TextView personTag2;
		public ImageView iconFavorite;
		public TextView allyIndicator;
		public View invisibleIndicator;

		public ViewHolder(View rowView, OnClickListener<ViewHolder> onClickListener) {
			super(rowView);

			rootView = rowView;
			rootView.setOnClickListener(this);

			this.onClickListener = onClickListener;

			personPicture = (ImageView) rowView.findViewById(R.id.personPicture);
			personName = (TextView) rowView.findViewById(R.id.name);
			personHeadline = (TextView) rowView.findViewById(R.id.headline);
			personTag1 = (TextView) rowView.findViewById(R.id.personTag1);
			personTag2 = (TextView) rowView.findViewById(R.id.personTag2);
			iconFavorite = (ImageView) rowView.findViewById(R.id.iconFavorite);
			invisibleIndicator = rowView.findViewById(R.id.invisibleIndicator);
			allyIndicator = (TextView) rowView.findViewById(R.id.allyIndicator);
		}

		@Override
		public void onClick(View v) {

			// Every tap on the row goes to onItemClick, because this holder has no separate star
			// action.
			if(onClickListener != null)
				onClickListener.onItemClick(v, this);
		}

		public Context getContext() {
			return rootView.getContext();
		}
	}
}
