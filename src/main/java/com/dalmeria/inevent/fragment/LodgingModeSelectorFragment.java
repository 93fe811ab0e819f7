package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.R;

/**
 * Lets the user pick a room, or a room mate to share a room with. The room mate choice is offered
 * only when the host found a room with at least two free places.
 */
public class LodgingModeSelectorFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lodging_mode_selector, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final LodgingActivity activity = (LodgingActivity) getActivity();

        view.findViewById(R.id.leftButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadScreen(LodgingActivity.SCREEN.ROOMS);
            }
        });

        View buttonPeople = view.findViewById(R.id.rightButton);
        buttonPeople.setVisibility(activity.hasAvailability ? View.VISIBLE : View.GONE);
        buttonPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.loadScreen(LodgingActivity.SCREEN.PEOPLE);
            }
        });
    }
}
