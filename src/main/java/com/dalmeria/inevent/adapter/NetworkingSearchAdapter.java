/*
 * Feeds a list with two sections: recent chats, each shown with its last message, and people, each
 * shown with a headline, up to two colored tags and a favorite mark. When showChats is false, only
 * the people section exists. The setters keep each given list as both the full list and the
 * displayed list. setSearchFilter runs ItemFilter, which matches a term against the full lists on
 * the filter's worker thread and then swaps in new displayed lists in publishResults. Row views,
 * row counts and clicks all resolve a section and row through the same showChats check.
 */
package com.dalmeria.inevent.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Chat;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.view.SectionAdapter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class NetworkingSearchAdapter extends SectionAdapter implements Filterable {
	/**
	 * These full lists are what filtering matches against. The non-Full lists are what rows show
	 * and count, and after a setter they are the same object as these.
	 */
	protected List<PersonChat>	chatListFull = new ArrayList<PersonChat>();
	protected List<Person>		peopleListFull = new ArrayList<Person>();
	protected List<PersonChat>	chatList = new ArrayList<PersonChat>();
	protected List<Person>		peopleList = new ArrayList<Person>();
    private GlobalContents globalContents;
	private ItemFilter mFilter = new ItemFilter();
	
	/**
	 * When showChats is false, the only section, 0, is treated as people, because each check pairs
	 * SECTION_CHAT with showChats.
	 */
	private final int SECTION_CHAT = 0, SECTION_PEOPLE = 1;
	
	private OnClickListener onClickListener = null;
	
	private boolean showChats = true;
	
	private Person user;
	private Event event;
	
	public NetworkingSearchAdapter(Activity context) {
        globalContents = GlobalContents.getGlobalContents(context);

        user = globalContents.getAuthenticatedUser();
		event = globalContents.getCurrentEvent();
	}

    public OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public NetworkingSearchAdapter(Activity context, boolean showChats) {
		this(context);
		this.showChats = showChats;
	}
	
	/**
	 * Stores one list as both full and displayed, so any filter in effect is dropped until the
	 * next search. A null list leaves both lists as they were but still refreshes the view.
	 */
	public void setChatList(List<PersonChat> list) {
		if(list != null) {
			chatListFull = list;
			chatList = list;
		}
		notifyDataSetChanged();
	}
	
	public void setPeopleList(List<Person> list) {
		if(list != null) {
			peopleListFull = list;
			peopleList = list;
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the full list under the adapter's lock, which the filter also takes while copying
	 * that list. The displayed list gets the items only when a filter has replaced it with a
	 * separate list, because when both names refer to one list a second addAll would duplicate
	 * every item. New people join a filtered list without being checked against the last term.
	 */
	public void addPeopleList(List<Person> list) {
		if(list != null) {
			synchronized(this) {
				peopleListFull.addAll(list);
			}
			if(peopleList != peopleListFull)
				peopleList.addAll(list);
		}
		notifyDataSetChanged();
	}
	
	public int countPeopleList() {
		return peopleList.size();
	}
	
	/**
	 * filterByTags becomes ItemFilter.fromCache. When it is false every person passes whatever the
	 * key, while chats are still matched against the key. Results arrive later through
	 * publishResults.
	 */
	public void setSearchFilter(String key, boolean filterByTags) {
		this.mFilter.fromCache = filterByTags;
		this.mFilter.filter(key);
	}
	
	@Override
	public boolean hasSectionHeaderView(int section) {
		return true;
	}
	
	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		View layout = inflater.inflate(R.layout.section_networking_search, parent, false);
		TextView textView = (TextView) layout.findViewById(R.id.sectionTitle);
		
		if(section == SECTION_CHAT && showChats)
			textView.setText(R.string.section_networking_search_chat);
		else
			textView.setText(R.string.section_networking_search_people);
		
		return layout;
	}

	@Override
	public View getRowView(int section, int row, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		// A recycled row keeps its looked-up child views in its tag, so only newly inflated rows
		// pay for findViewById.
		if(convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			convertView = inflater.inflate(R.layout.adapter_networking_search, parent, false);
			holder = new ViewHolder();
			holder.personPicture = (ImageView) convertView.findViewById(R.id.personPicture);
			holder.personName = (TextView) convertView.findViewById(R.id.name);
			holder.personHeadline = (TextView) convertView.findViewById(R.id.headline);
			holder.personTag1 = (TextView) convertView.findViewById(R.id.personTag1);
			holder.personTag2 = (TextView) convertView.findViewById(R.id.personTag2);
			holder.iconFavorite = (ImageView) convertView.findViewById(R.id.iconFavorite);
			holder.chatTime = (TextView) convertView.findViewById(R.id.chatTime);
			holder.chatMessage = (TextView) convertView.findViewById(R.id.chatMessage);
			holder.chatSent = (TextView) convertView.findViewById(R.id.chatSent);
			holder.newMessage = convertView.findViewById(R.id.newMessage);
			holder.layoutChat = convertView.findViewById(R.id.layoutChat);
			holder.layoutPeople = convertView.findViewById(R.id.layoutPeople);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Person person;
		Chat lastChat = null;

		// Row lookup mirrors numberOfRows, so the row index stays within the list this section
		// counts.
		if(section == SECTION_CHAT && showChats) { // chat
			person = chatList.get(row).getPerson();
			lastChat = chatList.get(row).getLastChat();
		} else {
			person = peopleList.get(row);
		}
		
		if(person != null) {
			if(this.globalContents != null)
				globalContents.getImageLoader(person.getImage(), holder.personPicture, person.getName());
			holder.personName.setText(person.getName());
			
			// Each branch sets the visibility of both layouts and of chatTime, since a recycled
			// row may last have shown the other kind.
			if(section == SECTION_CHAT && showChats) { // chat
				holder.layoutPeople.setVisibility(View.GONE);
				holder.layoutChat.setVisibility(View.VISIBLE);
				holder.chatTime.setVisibility(View.VISIBLE);

				holder.chatMessage.setText(lastChat.getMessage());
				
				// Chat dates are in seconds, hence the factor of 1000; for example 90 becomes
				// 90000 ms. The formatter uses its own default time zone, so the UTC calendar only
				// carries the instant.
				Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		    	calendar.setTime(new Timestamp(lastChat.getDate() * 1000));
		    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		    	
		    	holder.chatTime.setText(sdf.format(calendar.getTime()));
		    	
		    	// A chat counts as sent when its sender is the authenticated user. Sent chats get
		    	// the sent mark and never the new-message dot, which otherwise shows while the
		    	// last chat is unviewed.
		    	boolean sent = user.getPersonID() == lastChat.getSenderID();
		    	
		    	if(sent)
		    		holder.chatSent.setVisibility(View.VISIBLE);
		    	else
		    		holder.chatSent.setVisibility(View.GONE);
		    	
		    	if(!lastChat.isViewed() && sent == false)
		    		holder.newMessage.setVisibility(View.VISIBLE);
		    	else
		    		holder.newMessage.setVisibility(View.GONE);
				
			} else { // People
				holder.layoutPeople.setVisibility(View.VISIBLE);
				holder.layoutChat.setVisibility(View.GONE);
				holder.chatTime.setVisibility(View.GONE);
				
				holder.personHeadline.setText(person.getHeadline());
				
				if (person.getHeadline().equals(""))
                    holder.personHeadline.setVisibility(View.GONE);
				else
					holder.personHeadline.setVisibility(View.VISIBLE);
				
				// Only the first two tags are shown; any later tags are not displayed.
				List<Tag> tags = person.getTags(this.globalContents.getCurrentEvent());
				if(tags.size() > 0) {
					holder.personTag1.setText(tags.get(0).getName());
					holder.personTag1.setVisibility(View.VISIBLE);
					// mutate() gives this view its own drawable state, so recoloring one tag
					// doesn't recolor other views that share the same background.
					GradientDrawable drawable = (GradientDrawable) holder.personTag1.getBackground().mutate();
					drawable.setColor(Color.parseColor(tags.get(0).getColor()));
				} else {
					holder.personTag1.setVisibility(View.GONE);
				}
				
				if(tags.size() > 1) {
					holder.personTag2.setText(tags.get(1).getName());
					holder.personTag2.setVisibility(View.VISIBLE);
					GradientDrawable drawable = (GradientDrawable) holder.personTag2.getBackground().mutate();
					drawable.setColor(Color.parseColor(tags.get(1).getColor()));
				} else {
					holder.personTag2.setVisibility(View.GONE);
				}
			}

			/* set favorite icon */
			if(person.isFavorite())
				holder.iconFavorite.setVisibility(View.VISIBLE);
			else
				holder.iconFavorite.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
		if(this.onClickListener == null)
			return;
		
		// Resolves the row the same way getRowView does, then reports the chat's person with its
		// last message, or the person alone.
		Person person = null;
		Chat lastChat = null;
		if(section == SECTION_CHAT && showChats) { // chat
			person = chatList.get(row).getPerson();
			lastChat = chatList.get(row).getLastChat();
			this.onClickListener.onChatClick(person, lastChat);
		}
		else { // people
			person = peopleList.get(row);
			this.onClickListener.onPersonClick(person);
		}
	}

	@Override
	public Object getRowItem(int section, int row) {
		return null;
	}

	@Override
	public int numberOfSections() {
		if(showChats)
			return 2; // chat and people
		else
			return 1; // people
	}

	@Override
	public int numberOfRows(int section) {
		if(showChats && section == SECTION_CHAT)
			return chatList.size(); // chat count
		else
			return peopleList.size(); // people count
	}
	
	/**
	 * Callback for row taps, chosen by section.
	 */
	public interface OnClickListener {
		public void onChatClick(Person person, Chat lastChat);
		public void onPersonClick(Person person);
	}

	@Override
	public Filter getFilter() {
		return null;
	}
	
	/**
	 * Matching runs in performFiltering on the Filter's worker thread, and publishResults applies
	 * the result on the UI thread. fromCache is read during matching.
	 */
	private class ItemFilter extends Filter {
		
		public boolean fromCache = true;
		
        @SuppressLint("DefaultLocale")
		@Override
        protected FilterResults performFiltering(CharSequence constraint) {
        	// A null constraint leaves the term empty; otherwise the term is lowercased and
        	// trimmed before matching.
        	String term = "";
        	
        	if(constraint != null)
        		term = constraint.toString().toLowerCase().trim();
 
            FilterResults results = new FilterResults();
 
            List<Person> pList = new ArrayList<Person>();
            List<PersonChat> cList = new ArrayList<PersonChat>();
 
            List<Person> people;
            // Copies the full people list under the same lock that addPeopleList uses, so appends
            // can't change it mid-iteration. The chat list is iterated directly.
            synchronized(NetworkingSearchAdapter.this) {
            	people = new ArrayList<Person>(peopleListFull);
            }
 
            for (Person p : people) {
            	if(!fromCache || p.isSimilar(term, globalContents.getCurrentEvent()))
            		pList.add(p);
            }
            
            // A chat matches when its person or its last message is similar to the term; fromCache
            // plays no part here.
            for (PersonChat pC : chatListFull) {
            	if(pC.getPerson().isSimilar(term, globalContents.getCurrentEvent()) || pC.getLastChat().isSimilar(term))
            		cList.add(pC);
            }
 
            // Both lists travel in one Holder because FilterResults carries a single value, and
            // count is their combined size.
            Holder holder = new Holder(pList, cList);
            
            results.values = holder;
            results.count = pList.size() + cList.size();
 
            return results;
        }
 
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	Holder holder = (Holder) results.values;
        	
            try {
	            // Both displayed lists become new lists, distinct from the full lists until a
	            // setter runs again. That distinction is what lets addPeopleList add to both.
	            peopleList = holder.peopleList;
	            chatList = holder.chatList;
	            notifyDataSetChanged();
            } catch(Exception e) {}
        }
        
        /**
         * Pairs the filtered lists and replaces a null list with an empty one.
         */
        private class Holder {
        	public List<Person> peopleList;
			public List<PersonChat> chatList;
        	
        	public Holder(List<Person> peopleList, List<PersonChat> chatList) {
        		this.peopleList = peopleList == null ? new ArrayList<Person>() : peopleList;
        		this.chatList = chatList == null ? new ArrayList<PersonChat>() : chatList;
        	}
        }
    }
	
	/**
	 * Holds the child views looked up once per inflated row. layoutPeople and layoutChat are
	 * toggled to switch the row between people and chat.
	 */
	class ViewHolder {
		public View layoutPeople, layoutChat, newMessage;
		public TextView personName;
        public TextView personHeadline;
		public TextView personTag1;
		public TextView personTag2;
		public ImageView iconFavorite;
		public ImageView personPicture;
		public TextView chatTime, chatMessage, chatSent;
	}

}
