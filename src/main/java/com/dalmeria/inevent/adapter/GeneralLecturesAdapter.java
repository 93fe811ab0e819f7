package com.dalmeria.inevent.adapter;

import android.content.Context;

import com.dalmeria.inevent.content.Lecture;

import java.util.List;

/**
 * The lectures of a speaker or a sponsor, in the rows of ScheduleSimpleAdapter.
 */
public class GeneralLecturesAdapter extends ScheduleSimpleAdapter {

    public GeneralLecturesAdapter(Context context) {
    }

    public void updateDataSet(List<Lecture> lectures) {
        setDataList(lectures);
    }
}
