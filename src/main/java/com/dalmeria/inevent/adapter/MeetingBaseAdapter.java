package com.dalmeria.inevent.adapter;

import com.dalmeria.inevent.content.SortableModel;

/**
 * Base for list adapters whose rows mix meetings and lectures in one timeline.
 */
public abstract class MeetingBaseAdapter extends BaseListAdapter<SortableModel> {
}
