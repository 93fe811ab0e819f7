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
import com.dalmeria.inevent.content.PersonChat;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Lists chats, one row per person, with the last message, its age, a sent mark and an unread
 * count.
 */
public class NetworkingChatAdapter extends NetworkingBaseAdapter<PersonChat, NetworkingChatAdapter.ViewHolder> {

	private GlobalContents globalContents;
	private Person user;

	public NetworkingChatAdapter(Activity activity) {
		this.globalContents = GlobalContents.getGlobalContents(activity);
		this.user = globalContents.getAuthenticatedUser();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rowView = LayoutInflater.from(parent.getContext()).
				inflate(R.layout.adapter_networking_chat, parent, false);

		return new ViewHolder(rowView, onClickListener);
	}

	@Override
	public void onBindViewHolder(ViewHolder viewHolder, int position) {

		PersonChat param = dataList.get(position);

		if(param != null) {

			// Set before the person check so a click on the row still receives this chat.
			viewHolder.data = param;

			Person person = param.getPerson();

			if (person == null)
				return;

			if (globalContents != null)
				globalContents.getImageLoader(person.getImage(), viewHolder.personPicture, person.getName());

			viewHolder.personName.setText(person.getName());
			viewHolder.chatMessage.setText(param.getLastChat().getMessage());

			Calendar d2 = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// The date is in seconds. The cast to long before multiplying keeps large values from
			// overflowing int.
			d2.setTime(new Timestamp(param.getLastChat().getDate() * 1000L));

			long diff = System.currentTimeMillis() - d2.getTimeInMillis();

			// Age is rounded down in the largest unit that fits: 90,000 ms shows "1min" and
			// 7,200,000 ms shows "2hor". A date in the future gives a negative diff and falls into
			// the seconds branch.
			if(diff < (60 * 1000))
				viewHolder.chatTime.setText((int)(diff / 1000) + "sec");
			else if(diff < (60 * 60 * 1000))
				viewHolder.chatTime.setText((int)(diff / (60 * 1000)) + "min");
			else if(diff < (60 * 60 * 24 * 1000))
				viewHolder.chatTime.setText((int)(diff / (60 * 60 * 1000)) + "hor");
			else
				viewHolder.chatTime.setText((int)(diff / (60 * 60 * 24 * 1000)) + "d");

			boolean sent = false;

			// Any exception, such as a missing sender, leaves sent false, so the row reads as
			// received.
			try {

				if ((user != null) && (user.getPersonID() == param.getLastChat().getSender().getPersonID()))
					sent = true;

			} catch (Exception ignored) { }

			if(sent)
				viewHolder.chatSent.setVisibility(View.VISIBLE);
			else
				viewHolder.chatSent.setVisibility(View.GONE);

			// The unread marker shows only for a received message that has not been viewed and has
			// a count above 0.
			if(!param.getLastChat().isViewed() && (!sent) && (param.getLastChat().getUnreadMessages() > 0)) {
				viewHolder.newMessage.setVisibility(View.VISIBLE);
				viewHolder.unreadCount.setVisibility(View.VISIBLE);
				viewHolder.unreadCount.setText(String.valueOf(param.getLastChat().getUnreadMessages()));
				viewHolder.unreadCount.setText(String.valueOf(param.getLastChat().getUnreadMessages()));
			} else {
				viewHolder.newMessage.setVisibility(View.GONE);
				viewHolder.unreadCount.setVisibility(View.GONE);
			}

			if(person.isFavorite())
				viewHolder.iconFavorite.setVisibility(View.VISIBLE);
			else
				viewHolder.iconFavorite.setVisibility(View.GONE);

		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		public View rootView;
		private OnClickListener<ViewHolder> onClickListener;

		public PersonChat data;

		public ImageView personPicture;
		public TextView personName;
		public TextView chatTime;
		public TextView chatMessage;
		public TextView chatSent;
		public ImageView iconFavorite;
		public TextView unreadCount;
		public View newMessage;

		public ViewHolder(View rowView, OnClickListener<ViewHolder> onClickListener) {
			super(rowView);

			rootView = rowView;
			rootView.setOnClickListener(this);

			this.onClickListener = onClickListener;

			personPicture = (ImageView) rowView.findViewById(R.id.personPicture);
			personName = (TextView) rowView.findViewById(R.id.name);
			chatTime = (TextView) rowView.findViewById(R.id.chatTime);
			chatMessage = (TextView) rowView.findViewById(R.id.chatMessage);
			chatSent = (TextView) rowView.findViewById(R.id.chatSent);
			newMessage = rowView.findViewById(R.id.newMessage);
			iconFavorite = (ImageView) rowView.findViewById(R.id.iconFavorite);
			unreadCount = (TextView) rowView.findViewById(R.id.unreadCount);

		}

		@Override
		public void onClick(View v) {

			// With a null listener, taps do nothing.
			if(onClickListener != null)
				onClickListener.onItemClick(v, this);
		}

		public Context getContext() {
			return rootView.getContext();
		}

	}
}
