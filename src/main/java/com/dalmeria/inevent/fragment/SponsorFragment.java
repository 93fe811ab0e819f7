/*
 * Shows one sponsor, taken from the hosting SponsorActivity, with its logo, contact actions, bio,
 * up to ten tags and the lectures linked to it. onCreateView fills the views, draws the lectures
 * already stored locally and posts a request for the sponsor's lectures on the default EventBus.
 * The reply is handled on a background thread, which stores each sponsor-lecture link and then
 * posts LoadLecturesOnUiEvent, so the list on screen is redrawn from the database on the main
 * thread. Bus events reach the fragment only between onResume and onPause, while it is registered.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.LectureActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.SponsorActivity;
import com.dalmeria.inevent.adapter.GeneralLecturesAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.DatabaseHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.JsonResponse;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Sponsor;
import com.dalmeria.inevent.content.SponsorLecture;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.TextUtil;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragmento para exibição de um patrocinador e de suas palestras.
 */
public class SponsorFragment extends Fragment {

    private View rootView = null;
    private EditText message;
    /**
     * Hosting activity, cast from getActivity() in onCreateView, so the fragment can only sit in a
     * SponsorActivity whose currentSponsor is already set.
     */
    private SponsorActivity mainActivity = null;
    private AlertDialog.Builder dialogBuilder = null;
    private AlertDialog dialog = null;
    private ViewGroup container;

    private ListView listActivities;
    /**
     * Lectures for this sponsor; onActivityListLoadedEvent appends to it on a background thread,
     * and the query in onLoadLecturesOnUiEvent then replaces it.
     */
    private List<Lecture> activityList;

    private GlobalContents globalContents;
    private Event currentEvent;
    private Sponsor sponsor;

    /**
     * Section holding the lecture list; hidden when the local query finds no lectures and made
     * visible again once it finds some.
     */
    private View layoutActivities;

    /**
     * Set in onCreateView and used by both lecture handlers; they stay null if the helper throws.
     */
    private Dao<Lecture, Integer> lectureDao;
    private Dao<SponsorLecture, Integer> sponsorLectureDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onOptionsItemSelected to receive the action bar's Up/Home item.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.container = container;
        mainActivity = (SponsorActivity) getActivity();
        //Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_sponsor, container, false);

        ImageView logo = (ImageView) rootView.findViewById(R.id.sponsorLogo);
        TextView website = (TextView) rootView.findViewById(R.id.sponsorWebsite);
        TextView email = (TextView) rootView.findViewById(R.id.sponsorEmail);
        TextView telephone = (TextView) rootView.findViewById(R.id.sponsorTelephone);
        TextView bio = (TextView) rootView.findViewById(R.id.sponsorBio);

        View actionSendEmail = rootView.findViewById(R.id.actionSendEmail);
        View actionCall = rootView.findViewById(R.id.actionCall);
        View actionOpenWebsite = rootView.findViewById(R.id.actionOpenWebsite);

        View layoutInformation = rootView.findViewById(R.id.layoutInformation);
        View layoutBio = rootView.findViewById(R.id.layoutBio);
        layoutActivities = rootView.findViewById(R.id.layoutActivities);
        listActivities = (ListView) rootView.findViewById(R.id.listActivities);

        globalContents = GlobalContents.getGlobalContents(getActivity());
        // The sponsor and its logo, website, email, telephone and bio strings are used below
        // without null checks, so they must be non-null when the view is created.
        sponsor = mainActivity.currentSponsor;
        currentEvent = globalContents.getCurrentEvent();

        DatabaseHelper helper = ContentHelper.getDbHelper(mainActivity);

        try {
            sponsorLectureDao = helper.getSponsorLectureDao();
            lectureDao = helper.getLectureDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Shows the lectures stored locally for this sponsor. Called directly, since events on the
        // default bus reach this fragment only while it is registered, which happens in onResume.
        onLoadLecturesOnUiEvent(new LoadLecturesOnUiEvent());

        /* Se o patrocinador possuir logo */
        if (!sponsor.getLogo().equals("")) {
            // Loads the logo URL into the view through the shared image loader; a tap opens the
            // same URL in the full-screen photo activity.
            globalContents.getImageLoader(sponsor.getLogo(), logo);
            logo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    intent.putExtra("photoUrl", sponsor.getLogo());
                    intent.putExtra("display", true);
                    mainActivity.startActivity(intent);
                }
            });
        }

        /* Se o patrocinador possuir website */
        if (!sponsor.getWebsite().equals("")) {
            website.setText(sponsor.getWebsite());
        } else {
            // An empty website hides the action view, so no link can be opened; email and
            // telephone below follow the same rule.
            actionOpenWebsite.setVisibility(View.GONE);
        }

        /* Se o patrocinador possuir e-mail */
        if (!sponsor.getEmail().equals("")) {
            email.setText(sponsor.getEmail());
        } else {
            actionSendEmail.setVisibility(View.GONE);
        }

        /* Se o patrocinador possuir telefone */
        if (!sponsor.getTelephone().equals("")) {
            telephone.setText(sponsor.getTelephone());
        } else {
            actionCall.setVisibility(View.GONE);
        }

        actionOpenWebsite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = sponsor.getWebsite();

                if (!url.contains("http")) {
                    url = "http://" + url;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);

                // Each contact action, after starting its intent, logs the event ID, an action
                // path, the sponsor ID and the current time in milliseconds through the activity's
                // tracker.
                mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
                        "action/sponsor/website", sponsor.getSponsorID(), new Date().getTime()));
            }
        });

        actionSendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setData(Uri.parse("mailto:"));
                intent.setType("text/plain");
                // EXTRA_EMAIL takes an array of recipients; here it holds the sponsor's single
                // address, with an empty subject and body for the user to fill in.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{sponsor.getEmail()});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // The chooser lets the user pick the mail app, titled with the send-email button
                // text.
                startActivity(Intent.createChooser(intent, getString(R.string.buttonSendEmail)));

                mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
                        "action/sponsor/email", sponsor.getSponsorID(), new Date().getTime()));
            }
        });

        actionCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL opens the dialer with the number filled in and leaves placing the
                // call to the user.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + sponsor.getTelephone()));
                startActivity(intent);

                mainActivity.tracking.track(new Tracking.Data(currentEvent.getEventID(),
                        "action/sponsor/call", sponsor.getSponsorID(), new Date().getTime()));
            }
        });

        /* Se o patrocinador possuir bio */
        if (!sponsor.getBio().equals("")) {
            // Renders the bio as HTML with its links made clickable, and registers the view for
            // the activity's context menu.
            TextUtil.htmlLinkify(bio, sponsor.getBio());
            mainActivity.registerForContextMenu(bio);
        } else {
            // With no bio, both the section and the text view are hidden.
            layoutBio.setVisibility(View.GONE);
            bio.setVisibility(View.GONE);
        }

        /* Se o patrocinador possuir tags */
        View superLayoutTags = rootView.findViewById(R.id.superLayoutTags);
        // The tags section is optional in the layout; a layout without it skips tags entirely.
        if (superLayoutTags != null) {
            List<Tag> tagList = sponsor.getTagList();
            if (tagList == null || tagList.isEmpty()) {
                superLayoutTags.setVisibility(View.GONE);
            } else {
                try {
                    RowLayout rowLayout = (RowLayout) superLayoutTags.findViewById(R.id.layoutTags);
                    // At most ten tags are shown: a list of 14 tags gives qtd 10, a list of 3
                    // gives qtd 3.
                    int qtd = 10;
                    if (tagList.size() < 10) {
                        qtd = tagList.size();
                    }
                    for (int i = 0; i < qtd; i++) {
                        // A missing row layout inside the section skips adding tags but leaves the
                        // section visible.
                        if (rowLayout != null)
                            rowLayout.addView(TagView.createTag(getActivity(), tagList.get(i)));
                    }
                } catch (IndexOutOfBoundsException ex) {}
            }
        }

        // Asks the lecture service for this sponsor's lectures, sending the authenticated user,
        // the sponsor and the current event; the reply arrives as SponsorListLoadedEvent.
        EventBus.getDefault().post(new LectureService.LoadSponsorListEvent(
                globalContents.getAuthenticatedUser(), sponsor, globalContents.getCurrentEvent()));

        return rootView;
    }

    /**
     * Runs on a background thread, so the database writes stay off the UI. Each JSON item becomes
     * a Lecture plus a SponsorLecture link that is created or updated; a failed write is printed
     * and the loop goes on.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onActivityListLoadedEvent(LectureService.SponsorListLoadedEvent event) {
        if (event.reponse.body() != null) {
            List<JsonResponse> list = event.reponse.body();
            if (list != null) {

                if (activityList == null) {
                    activityList = new ArrayList<Lecture>();
                }

                for (JsonResponse jsonResponse : list) {
                    Lecture lecture = new Lecture(jsonResponse.self.getAsJsonObject());
                    SponsorLecture sponsorLecture = new SponsorLecture(lecture, sponsor);

                    try {
                        sponsorLectureDao.createOrUpdate(sponsorLecture);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    activityList.add(lecture);
                }
            }
        }
        // Posted even when the body is null, so a failed request still redraws whatever is stored
        // locally.
        EventBus.getDefault().post(new LoadLecturesOnUiEvent());
    }

    /**
     * Marker event with no data, used to move the lecture redraw onto the main thread.
     */
    public class LoadLecturesOnUiEvent {}

    /**
     * Joins the current event's lectures with the link table filtered by this sponsor's ID, so
     * only lectures linked to the sponsor come back; distinct asks the database to drop duplicate
     * rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadLecturesOnUiEvent(LoadLecturesOnUiEvent event) {
        try {
            QueryBuilder<Lecture, Integer> lectureQueryBuilder = lectureDao.queryBuilder();
            lectureQueryBuilder.where().eq("eventID", currentEvent.getEventID());

            QueryBuilder<SponsorLecture, Integer> sponsorLectureQueryBuilder = sponsorLectureDao.queryBuilder();
            sponsorLectureQueryBuilder.where().eq("sponsor_id", sponsor.getSponsorID());

            lectureQueryBuilder.join(sponsorLectureQueryBuilder);

            activityList = lectureQueryBuilder.distinct().query();

            if (!activityList.isEmpty()) {
                /* Remove palestras repetidas */
                activityList = new ArrayList<Lecture>(Arrays.asList(new HashSet<Lecture>(activityList).toArray(new Lecture[]{new Lecture()})));

                if (!activityList.isEmpty()) {
                    // The local load may have hidden the section before the server reply arrived.
                    layoutActivities.setVisibility(View.VISIBLE);
                    // A new adapter and click listener are made on each redraw, so every load
                    // replaces the list's contents.
                    final GeneralLecturesAdapter activityAdapter = new GeneralLecturesAdapter(getActivity());

                    /* Linka o adapter à listview */
                    listActivities.setAdapter(activityAdapter);

                    /* Listener do click de um item da listview */
                    listActivities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            /* Obtém e passa para a próxima Activity o ID da palestra selecionada */
                            Lecture item = activityAdapter.getItem(position);
                            // Stores the chosen lecture globally, passes its activity ID and
                            // starts LectureActivity for a result with the FOR_REFRESH request
                            // code.
                            GlobalContents.getGlobalContents(mainActivity).setCurrentLecture(item);
                            Intent intent = new Intent(mainActivity, LectureActivity.class);
                            intent.putExtra("lectureID", item.getActivityID());
                            startActivityForResult(intent, Constants.FOR_REFRESH);
                            GlobalContents.slideTransitionBegin(mainActivity);
                        }
                    });
                    activityAdapter.updateDataSet(activityList);
                } else {
                    layoutActivities.setVisibility(View.GONE);
                }
            } else {
                layoutActivities.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and removal in onPause limit bus delivery to the resumed state.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                mainActivity.finish();
                break;
        }
        // Returns true for every item, so no selection is passed on; only Home has an action,
        // which finishes the activity.
        return true;
    }

}
