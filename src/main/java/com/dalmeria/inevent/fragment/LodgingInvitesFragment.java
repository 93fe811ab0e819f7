/*
 * Lists the lodging invitations held by the host LodgingActivity and lets the user open one or
 * skip ahead. Tapping an invite marks that lodging as not enrolled in the local database. It then
 * opens LodgingInnerActivity with its ID and invited=true, so that screen's action button confirms
 * the invitation, and finally closes the host. Skip hands control back to the host's loadRooms.
 * The fragment must be hosted by LodgingActivity, because onCreate casts the host to that type.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmeria.inevent.LodgingActivity;
import com.dalmeria.inevent.LodgingInnerActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LodgingInvitesAdapter;
import com.dalmeria.view.DividerItemDecoration;

public class LodgingInvitesFragment extends Fragment {
    private LodgingActivity activity;
    private LodgingInvitesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any host other than LodgingActivity throws a ClassCastException here.
        this.activity = (LodgingActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lodging_invites, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        adapter = new LodgingInvitesAdapter();
        // The adapter takes the host's inviteList field when the view is created.
        adapter.setDataList(activity.inviteList);

        LinearLayoutManager llm = new LinearLayoutManager(recyclerView.getContext());

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, R.drawable.divider));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(llm);

        recyclerView.setAdapter(adapter);

        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<LodgingInvitesAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, LodgingInvitesAdapter.ViewHolder viewHolder) {
                // The stored copy reads as not enrolled, so LodgingInnerFragment first shows it
                // from the database with the action button visible. Because invited is true, the
                // button stays visible even when the lodging is full.
                viewHolder.lodging.setEnrolled(false);
                viewHolder.lodging.saveToBD(getActivity());

                Intent lodgingIntent = new Intent(getActivity(), LodgingInnerActivity.class);

                lodgingIntent.putExtra("lodgingID", viewHolder.lodging.getLodgingID());
                // With invited=true, LodgingInnerFragment posts an invite confirmation instead of
                // a bind request.
                lodgingIntent.putExtra("invited", true);

                getActivity().startActivity(lodgingIntent);

                // The host closes so that going back from the lodging screen does not return to
                // this list.
                getActivity().finish();
            }
        });

        view.findViewById(R.id.buttonSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping leaves the invitations unanswered and lets the host move on to loading
                // rooms.
                activity.loadRooms();
            }
        });
    }
}
