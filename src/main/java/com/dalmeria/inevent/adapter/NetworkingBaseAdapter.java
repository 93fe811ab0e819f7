/*
 * Adds tag filtering on top of BaseRecyclerAdapter. backupDataList holds every item, and dataList
 * holds the items shown. A filter counts as active whenever the two fields point to different list
 * objects. setTagFilter builds a new shown list from the backup, or points dataList back at the
 * backup when no tags are given. The add methods keep the backup in step, so later filters see new
 * items.
 */
package com.dalmeria.inevent.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.PersonChat;
import com.dalmeria.inevent.content.Tag;

import java.util.ArrayList;
import java.util.List;

public abstract class NetworkingBaseAdapter<D, T extends RecyclerView.ViewHolder>
		extends BaseRecyclerAdapter<D, T> {

	protected List<D> backupDataList = new ArrayList<>();

	@Override
	public void setDataList(List<D> dataList) {
		super.setDataList(dataList);
		this.backupDataList = dataList;
	}

	/**
	 * addToDataList(List) also adds through here.
	 */
	@Override
	public void appendToDataList(List<D> data) {
		// The filter state is read before calling super, so it reflects the lists as the caller
		// left them.
		boolean filtered = backupDataList != null && dataList != backupDataList;
		super.appendToDataList(data);
		// Keeps the new items in the backup, so later filters include them. Like the base, it adds
		// through a new list.
		if(filtered) {
			List<D> backup = new ArrayList<>(backupDataList);
			backup.addAll(data);
			this.backupDataList = backup;
		} else
			this.backupDataList = dataList;
	}

	@Override
	public void addToDataList(D data) {
		boolean filtered = backupDataList != null && dataList != backupDataList;
		super.addToDataList(data);
		// While a filter is active, the new item also goes into the backup; otherwise the backup
		// is pointed at the shown list again.
		if(filtered)
			this.backupDataList.add(data);
		else
			this.backupDataList = dataList;
	}

	public void setTagFilter(List<Tag> filteredTags, Context context) {

		if(filteredTags.size() > 0) {

			dataList = new ArrayList<>();
			for(D o : backupDataList) {

				boolean pick = false;

				// A Person is matched by its own tags and a PersonChat by its person's tags; any
				// other item type is dropped while tags are set. For example, filter [A] over [p1
				// tagged A, p2 tagged B] gives [p1].
				if(o instanceof Person)
					pick = ((Person)o).hasAnyOfTags(filteredTags, context);
				else if(o instanceof PersonChat)
					pick = ((PersonChat)o).getPerson().hasAnyOfTags(filteredTags, context);

				if(pick)
					dataList.add(o);

			}
		} else
			dataList = backupDataList;

		this.notifyDataSetChanged();

	}

	/**
	 * This does not call notifyDataSetChanged, so the caller must refresh the view.
	 */
	public void clear() {
		backupDataList = new ArrayList<>();
		dataList = new ArrayList<>();
	}

}
