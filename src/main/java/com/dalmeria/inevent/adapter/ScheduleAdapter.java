/*
 * Binds a mixed list of lectures and meetings into schedule rows, with a text filter and per-row
 * buttons. The constructor reads the signed-in user, the tool settings and the button labels once.
 * onBindViewHolder then resets a recycled row's styles and fills it as a lecture or, for any other
 * item, as a meeting. The filter searches dataBackup and swaps the shown dataList, while
 * setDataItem patches one lecture in place. ViewHolder routes clicks to this adapter's
 * OnClickListener by view tag, falling back to the base adapter's listener when none is set.
 */
package com.dalmeria.inevent.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.AbstractModel;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Meeting;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Placeholder;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.content.Speaker;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.view.NewTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;
import org.json.JSONException;

public class ScheduleAdapter extends BaseRecyclerAdapter<SortableModel, ScheduleAdapter.ViewHolder> implements Filterable {
	private Activity activity;

	/**
	 * Signed-in user, read once in the constructor; when it is null, binding skips all left-button
	 * logic for lectures.
	 */
	private Person user;
	private Tool tool;
	/**
	 * Decides whether the pin and no-vacancy buttons show; in PersonalCalendar they are hidden for
	 * lectures not yet approved. It is read at bind time, so a change applies from the next bind
	 * on.
	 */
	private ScheduleFragment.Mode mode = ScheduleFragment.Mode.PersonalCalendar;

	/**
	 * Button labels fixed at construction; the right button always shows the details label.
	 */
	private String leftButtonBindText;
	private String leftButtonDismissText;
	private String leftButtonNoVacancyText;
	private String rightButtonDetailsText;

	/**
	 * Full unfiltered list that the filter searches; nothing in this class fills it, so callers
	 * must keep it in step with dataList or filtering shows stale or empty results.
	 */
	public List<SortableModel> dataBackup = new ArrayList<>();
	private OnClickListener onClickListener;
	/**
	 * Read in each ViewHolder constructor to hide the action row, so it applies to every holder
	 * this adapter creates.
	 */
	private boolean activitySelectorMode = false;

	/**
	 * Each button label is asked of the placeholder, which is handed the matching string resource.
	 */
	public ScheduleAdapter(Activity activity, boolean isActivitySelector) {
		this.activity = activity;

		GlobalContents globalContents = GlobalContents.getGlobalContents(activity);
		Placeholder placeholder = GlobalContents.getPlaceholder(activity);

		tool =GlobalContents.getTool(activity);
		user = globalContents.getAuthenticatedUser();

		activitySelectorMode = isActivitySelector;

		leftButtonBindText = placeholder.getActivityBindButton(activity.getString(R.string.action_pin));

		leftButtonDismissText = placeholder.getActivityDismissButton(activity.getString(R.string.action_pinned));

		leftButtonNoVacancyText = placeholder.getActivityNoVacancyButton(activity.getString(R.string.action_no_vacancy));

		rightButtonDetailsText = placeholder.getActivityDetailsButton(activity.getString(R.string.schedule_button_details));
	}

	/**
	 * Passed to holders only in onCreateViewHolder, so holders already created keep the listener
	 * that was set when they were made.
	 */
	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public ScheduleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_schedule, parent, false);
		return new ScheduleAdapter.ViewHolder(rowView, onClickListener);
	}

	@Override
	public void onBindViewHolder(final ScheduleAdapter.ViewHolder holder, int position) {
		// Any item that is not a Lecture is cast to Meeting below, so the list may hold only these
		// two types.
		SortableModel e = dataList.get(position);

		// Save position
		holder.pos = holder.getAdapterPosition();

		// Reset the title style first, since a recycled row may still be bold and coloured from a
		// highlighted lecture.
		holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.reTextBlack));
		holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));

		holder.rightButtonText.setText(rightButtonDetailsText);

		if (e instanceof Lecture) {
			Lecture lecture = (Lecture) e;

			holder.lectureTitle.setText(lecture.getName());

			holder.lectureSpeakers.setText("");

			// A highlight of "1" paints title, time, speakers and place in the header colour with
			// a bold title; any other value restores a normal black title and gray details,
			// undoing a recycled highlighted row.
			if (lecture.getHighlight().equals("1")) {
				holder.lectureTitle.setTypeface(holder.lectureTitle.getTypeface(), Typeface.BOLD);
				holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.textHeader));

				holder.lectureTime.setTextColor(activity.getResources().getColor(R.color.textHeader));
				holder.lectureSpeakers.setTextColor(activity.getResources().getColor(R.color.textHeader));
				holder.placeText.setTextColor(activity.getResources().getColor(R.color.textHeader));
			} else {
				holder.lectureTitle.setTypeface(Typeface.create(holder.lectureTitle.getTypeface(), Typeface.NORMAL));
				holder.lectureTitle.setTextColor(activity.getResources().getColor(R.color.reTextBlack));

				holder.lectureTime.setTextColor(activity.getResources().getColor(R.color.reTextGray));
				holder.lectureSpeakers.setTextColor(activity.getResources().getColor(R.color.reTextGray));
				holder.placeText.setTextColor(activity.getResources().getColor(R.color.reTextGray));
			}

			// A non-zero place ID shows the place name; otherwise a non-empty free-text location
			// is shown; otherwise the place row is hidden.
			if (lecture.getPlaceID() != 0) {
				holder.layoutPlace.setVisibility(View.VISIBLE);
				holder.placeText.setText(lecture.getPlaceName());
			} else if (!lecture.getLocation().equals("")) {
				holder.layoutPlace.setVisibility(View.VISIBLE);
				holder.placeText.setText(lecture.getLocation());
			} else {
				holder.layoutPlace.setVisibility(View.GONE);
			}

			// At most the first two tags are shown. mutate() gives this row its own background
			// drawable so recolouring it does not change other views sharing it; each tag colour
			// must be a string Color.parseColor accepts, such as #RRGGBB, or it throws.
			List<Tag> tags = lecture.getTags();

			if (tags.size() > 0) {
				holder.lectureTag1.setText(tags.get(0).getName());
				holder.lectureTag1.setVisibility(View.VISIBLE);

				GradientDrawable drawable = (GradientDrawable) holder.lectureTag1.getBackground().mutate();
				drawable.setColor(Color.parseColor(tags.get(0).getColor()));
				drawable.setStroke(1, Color.parseColor(tags.get(0).getColor()));

				holder.layoutTags.setVisibility(View.VISIBLE);
			} else {
				holder.lectureTag1.setVisibility(View.GONE);
				holder.layoutTags.setVisibility(View.GONE);
			}

			if (tags.size() > 1) {
				holder.lectureTag2.setText(tags.get(1).getName());
				holder.lectureTag2.setVisibility(View.VISIBLE);

				GradientDrawable drawable = (GradientDrawable) holder.lectureTag2.getBackground().mutate();
				drawable.setColor(Color.parseColor(tags.get(1).getColor()));
				drawable.setStroke(1, Color.parseColor(tags.get(1).getColor()));
			} else {
				holder.lectureTag2.setVisibility(View.GONE);
			}

			List<Speaker> speakerList = lecture.getSpeakers() != null ? lecture.getSpeakers() : new ArrayList<Speaker>();
			// Duplicate speakers, as Speaker's equals and hashCode judge them, are dropped, and
			// the HashSet's order replaces the list order.
			Set<Speaker> differentSpeakerSet = new HashSet<>(speakerList);
			// The one-slot seed array matters on empty input: toArray writes null into slot 0, so
			// speakers[0] is null and the text stays empty; with one speaker the slot is filled
			// exactly.
			Speaker[] speakers = differentSpeakerSet.toArray(new Speaker[]{new Speaker()});

			String speakerText = "";

			try {
				// Names are joined with ", ", e.g. a set of Ana and Bo gives "Ana, Bo" in set
				// order; null slots are skipped.
				if (speakers.length > 0 && speakers[0] != null) {
					speakerText = speakers[0].getName();

					for (int i = 1; i < speakers.length; i++) {
						if (speakers[i] != null) {
							speakerText += ", " + speakers[i].getName();
						}
					}
				}
			} catch (IndexOutOfBoundsException e1) {
				// keep the names gathered so far
			}

			// Lecture timestamps go straight to DateTime as epoch milliseconds and are printed as
			// UTC short times, so no device time-zone shift is applied.
			DateTime dateB = new DateTime(lecture.getDateBeginTS(), DateTimeZone.UTC);
			DateTime dateE = new DateTime(lecture.getDateEndTS(), DateTimeZone.UTC);

			holder.lectureTime.setText(DateTimeFormat.shortTime().print(dateB) + " - " + DateTimeFormat.shortTime().print(dateE));

			// The speaker row is hidden when no name was gathered.
			if (speakerText.equals("")) {
				holder.layoutSpeakers.setVisibility(View.GONE);
			} else {
				holder.layoutSpeakers.setVisibility(View.VISIBLE);
				holder.lectureSpeakers.setText(speakerText);
			}

			// Stored so click handlers can reach the bound model through the holder.
			holder.object = lecture;

			// Alpha is reset to 1 for recycled rows; only a lecture that is neither approved ("1")
			// nor open for enrolment is dimmed to 0.7. Both non-approved cases use the same
			// indicator drawable.
			holder.layoutSelector.setAlpha(1);

			if (lecture.getApproved().equals("1")) {
				holder.activityStateIndicator.setBackgroundResource(R.drawable.activity_state_subscribed);
			} else if (lecture.isMayEnroll()) {
				holder.activityStateIndicator.setBackgroundResource(R.drawable.activity_state_unsubscribed_no_vacancy);
			} else {
				holder.layoutSelector.setAlpha(0.7f);
				holder.activityStateIndicator.setBackgroundResource(R.drawable.activity_state_unsubscribed_no_vacancy);
			}

			// A blocked schedule or a locked lecture hides the left button; approved lectures
			// offer dismiss; otherwise the pin or no-vacancy label shows, except in
			// PersonalCalendar mode, where the button is hidden.
			if (this.user != null) {
				if (!tool.isBlockSchedule() && !lecture.isLockOperations()) {
					holder.toggleLeftButton(true);

					if (lecture.getApproved().equals("1")) {
						holder.setLeftTextAndColor(leftButtonDismissText, R.color.reTextBlack);
					} else if (lecture.isMayEnroll()) {
						if (mode == ScheduleFragment.Mode.PersonalCalendar) {
							holder.toggleLeftButton(false);
						} else {
							holder.setLeftTextAndColor(leftButtonBindText, R.color.reTextBlack);
						}
					} else {
						if (mode == ScheduleFragment.Mode.PersonalCalendar) {
							holder.toggleLeftButton(false);
						} else {
							holder.setLeftTextAndColor(leftButtonNoVacancyText, R.color.reTextGray);
						}
					}
				} else {
					holder.toggleLeftButton(false);
				}
			}
		} else {
			Meeting meeting = (Meeting) e;
			holder.object = meeting;

			// For meetings the speakers line carries the meeting spot instead.
			holder.lectureSpeakers.setText(meeting.getSpot());

			String lectureTitle;
			// The title names the other person when the meeting has one, a user is signed in and
			// that person is not the user; otherwise it lists the guests, e.g. guests A and B give
			// the meeting-with text followed by ": A, B".
			if (meeting.getPerson() != null && this.user != null && this.user.getPersonID() != meeting.getPerson().getPersonID()) {
				lectureTitle = activity.getString(R.string.text_meeting_with) + " " + meeting.getPerson().getName();
			} else {
				JSONArray guests = meeting.getGuests();
				lectureTitle = activity.getString(R.string.text_meeting_with) + ": ";
				String separator = "";
				// separator is set only after a name is appended, so a guest entry that fails to
				// parse is skipped without leaving a stray comma.
				for (int i = 0; i < guests.length(); i++) {
					try {
						lectureTitle += separator + guests.getJSONObject(i).getString("personName");
						separator = ", ";
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}

				// No guests means an open slot, whose text replaces the prefix-only title.
				if (guests.length() == 0) {
					lectureTitle = activity.getString(R.string.text_empty_meeting_slot);
				}
			}

			holder.lectureTitle.setText(lectureTitle);

			// Meeting times are in seconds and are scaled to milliseconds, e.g. 3600 becomes
			// 3,600,000 ms, printed as one o'clock UTC.
			DateTime dateB = new DateTime(meeting.getDateBegin() * 1000L, DateTimeZone.UTC);
			DateTime dateE = new DateTime(meeting.getDateEnd() * 1000L, DateTimeZone.UTC);

			holder.lectureTime.setText(DateTimeFormat.shortTime().print(dateB) + " - " + DateTimeFormat.shortTime().print(dateE));

			// The speaker row always shows for meetings, since it carries the spot.
			holder.layoutSpeakers.setVisibility(View.VISIBLE);

			// Clear state a recycled lecture row may have left behind.
			holder.layoutPlace.setVisibility(View.GONE);
			holder.layoutTags.setVisibility(View.GONE);
			holder.layoutSelector.setAlpha(1);
			holder.toggleLeftButton(false);
			holder.lectureTime.setTextColor(activity.getResources().getColor(R.color.reTextGray));
			holder.lectureSpeakers.setTextColor(activity.getResources().getColor(R.color.reTextGray));
		}
	}

	/**
	 * Returns a fresh Filter on each call; filtering reads dataBackup and publishing writes
	 * dataList.
	 */
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();

				// The constraint must be non-null. An empty one returns dataBackup itself, so
				// after publishing, dataList and dataBackup are the same list object.
				if (constraint.length() == 0) {
					results.values = dataBackup;
					results.count = dataBackup.size();
					return results;
				} else {
					List<SortableModel> values = new ArrayList<>();

					// Lowercased once; each item's own isSimilar decides the match, and meetings
					// are also passed the activity.
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < dataBackup.size(); i++) {
						if (dataBackup.get(i) instanceof Lecture) {
							if (((Lecture) dataBackup.get(i)).isSimilar((String) constraint)) {
								values.add(dataBackup.get(i));
							}
						} else {
							if (((Meeting) dataBackup.get(i)).isSimilar((String) constraint, activity)) {
								values.add(dataBackup.get(i));
							}
						}
					}

					results.values = values;
					results.count = values.size();

					return results;
				}
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Filter publishes on the UI thread; the shown list is swapped and every row is
				// redrawn.
				dataList = (List<SortableModel>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	public ScheduleFragment.Mode getMode() {
		return mode;
	}

	/**
	 * Does not rebind; visible rows change only after the adapter is notified.
	 */
	public void setMode(ScheduleFragment.Mode mode) {
		this.mode = mode;
	}

	/**
	 * Replaces the first lecture with the same activity ID by the given one; does nothing for a
	 * null list, a null lecture or no match. Only dataList changes, not dataBackup, and no notify
	 * call is made, so the caller must refresh the row.
	 */
	public void setDataItem(Lecture lecture) {
		if (this.dataList == null) {
			return;
		}

		if (lecture == null) {
			return;
		}

		for (int i = 0; i < this.dataList.size(); i++) {
			AbstractModel data = this.dataList.get(i);
			if (data instanceof Lecture) {
				if (((Lecture) data).getActivityID() == lecture.getActivityID()) {
					this.dataList.set(i, lecture);
					break;
				}
			}
		}
	}

	/**
	 * Holds a row's views and routes its clicks; object and pos are set on each bind.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public SortableModel object;
		/**
		 * Adapter position captured at bind time; clicks report this value, not the live position.
		 */
		public int pos = 0;
		private OnClickListener<ScheduleAdapter.ViewHolder> onClickListener;
		/**
		 * Tags put on the two buttons so onClick can tell them apart from the row itself.
		 */
		private final String CLICK_LEFT_BUTTON = "clickLeftButton";
		private final String CLICK_RIGHT_BUTTON = "clickRightButton";

		// row view main
		private View rootView;

		// sub views
		public View layoutSelector;
		public NewTextView lectureTitle;
		public NewTextView lectureSpeakers;
		public NewTextView lectureTime;
		public View activityStateIndicator;
		public View layoutSpeakers;

		public View layoutActions;
		public View leftButton;
		public View rightButton;

		public TextView leftButtonText;
		public TextView rightButtonIcon;
		public TextView rightButtonText;
		public View leftButtonContent;
		public View progressWheel;

		public View layoutPlace;
		public TextView placeText;

		public View layoutTags;
		public TextView lectureTag1;
		public TextView lectureTag2;

		public ViewHolder(View rootView, OnClickListener<ScheduleAdapter.ViewHolder> onClickListener) {
			super(rootView);
			rootView.setOnClickListener(this);

			this.onClickListener = onClickListener;

			// initialize sub views
			layoutSelector = rootView.findViewById(R.id.layoutSelector);
			lectureTitle = (NewTextView) rootView.findViewById(R.id.lectureTitle);
			lectureSpeakers = (NewTextView) rootView.findViewById(R.id.lectureSpeakers);
			lectureTime = (NewTextView) rootView.findViewById(R.id.lectureTime);
			activityStateIndicator = rootView.findViewById(R.id.activity_state_indicator);
			layoutSpeakers = rootView.findViewById(R.id.layoutSpeakers);
			layoutActions = rootView.findViewById(R.id.layoutActions);
			leftButton = rootView.findViewById(R.id.leftButton);
			rightButton = rootView.findViewById(R.id.rightButton);

			leftButtonText = (TextView) rootView.findViewById(R.id.leftButtonText);
			rightButtonIcon = (TextView) rootView.findViewById(R.id.rightButtonIcon);
			rightButtonText = (TextView) rootView.findViewById(R.id.rightButtonText);
			leftButtonContent = rootView.findViewById(R.id.leftButtonContent);
			progressWheel = rootView.findViewById(R.id.progressWheel);

			// The buttons may be absent from the layout; only present ones get a tag and this
			// click handler.
			if (this.leftButton != null) {
				this.leftButton.setTag(CLICK_LEFT_BUTTON);
				this.leftButton.setOnClickListener(this);
			}

			if (this.rightButton != null) {
				this.rightButton.setTag(CLICK_RIGHT_BUTTON);
				this.rightButton.setOnClickListener(this);
			}

			layoutPlace = rootView.findViewById(R.id.layoutPlace);
			placeText = (TextView) rootView.findViewById(R.id.placeText);

			layoutTags = rootView.findViewById(R.id.layoutTags);
			lectureTag1 = (TextView) rootView.findViewById(R.id.lectureTag1);
			lectureTag2 = (TextView) rootView.findViewById(R.id.lectureTag2);

			// Selector mode hides the whole action row, buttons included.
			if (activitySelectorMode) {
				layoutActions.setVisibility(View.GONE);
			}
		}

		/*
        * Click
        */
		@Override
		public void onClick(View v) {
			// A tagged view is one of the two buttons, and a tag matching neither does nothing.
			// The untagged root view fires onItemClick with the bound position or, when no adapter
			// listener was set, the base adapter's two-argument listener.
			if ((onClickListener != null) && (v.getTag() != null)) {
				if (v.getTag().equals(CLICK_LEFT_BUTTON)) {
					onClickListener.onLeftButtonClick(v, this, pos);
				} else if (v.getTag().equals(CLICK_RIGHT_BUTTON)) {
					onClickListener.onRightButtonClick(v, this, pos);
				}
			} else {
				if (onClickListener != null) {
					onClickListener.onItemClick(v, this, pos);
				} else if (ScheduleAdapter.super.onClickListener != null) {
					// OldScheduleFragment's day pages set the base adapter's listener instead.
					ScheduleAdapter.super.onClickListener.onItemClick(v, this);
				}
			}
		}

		/**
		 * Swaps the button content for the progress wheel while loading, and back again when
		 * loading ends.
		 */
		public void setLeftButtonLoading(boolean isLoading) {
			if (isLoading) {
				this.leftButtonContent.setVisibility(View.GONE);
				this.progressWheel.setVisibility(View.VISIBLE);
			} else {
				this.leftButtonContent.setVisibility(View.VISIBLE);
				this.progressWheel.setVisibility(View.GONE);
			}
		}

		/**
		 * textColorId is a colour resource ID, resolved against the activity.
		 */
		public void setLeftTextAndColor(String leftText, int textColorId) {
			this.leftButtonText.setText(leftText);

			int darkTextColor = ContextCompat.getColor(activity, textColorId);
			this.leftButtonText.setTextColor(darkTextColor);
		}

		/**
		 * INVISIBLE rather than GONE keeps the button's space, so rows line up whether it shows or
		 * not.
		 */
		public void toggleLeftButton(boolean visible) {
			if (visible)
				this.leftButton.setVisibility(View.VISIBLE);
			else
				this.leftButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Row callbacks; pos is the holder's position captured at bind time.
	 */
	public interface OnClickListener<T extends RecyclerView.ViewHolder> {
		void onItemClick(View v, T holder, int pos);

		void onLeftButtonClick(View v, T holder, int pos);

		void onRightButtonClick(View v, T holder, int pos);
	}
}
