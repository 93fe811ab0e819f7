/*
 * Builds the event's "more" screen: a profile header with sign-in or sign-out, a menu of feature
 * tabs, quick actions for lectures that start near the current time, a list of company links and
 * the user's QR code. Each visible section depends on flags in the Tool configuration.
 * onViewCreated builds the views once. onResume registers the fragment on the default EventBus and
 * asks for the link list, and onPause unregisters it. Link results arrive through subscribers:
 * network results are shown and cached in the database on a background thread, and when the
 * network gives no body the cached list is read instead. The QR code, the scanner result and the
 * quick-action dialogs each finish in a callback or a later event, not in the method that starts
 * them.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmeria.inevent.AboutUsActivity;
import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventInformationActivity;
import com.dalmeria.inevent.FeedActivity;
import com.dalmeria.inevent.FeedbackActivity;
import com.dalmeria.inevent.FlightActivity;
import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.GamingActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.ItineraryActivity;
import com.dalmeria.inevent.LodgingIntroductionActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.MaterialsActivity;
import com.dalmeria.inevent.NetworkingActivity;
import com.dalmeria.inevent.NotificationsActivity;
import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.PeopleRankingActivity;
import com.dalmeria.inevent.PersonActivity;
import com.dalmeria.inevent.PhotoActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.QuizActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.ScheduleActivity;
import com.dalmeria.inevent.SignInActivity;
import com.dalmeria.inevent.SpeakersActivity;
import com.dalmeria.inevent.SponsorsActivity;
import com.dalmeria.inevent.VoucherActivity;
import com.dalmeria.inevent.WebLinkActivity;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.LinkAdapter;
import com.dalmeria.inevent.adapter.MenuAdapter;
import com.dalmeria.inevent.adapter.QuickActionsAdapter;
import com.dalmeria.inevent.adapter.ScheduleSimpleAdapter;
import com.dalmeria.inevent.content.Comment;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.LinkItem;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Question;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.dialog.QuickActionsStepDialog;
import com.dalmeria.inevent.dialog.StepDialog;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.helper.UTCDate;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.LinkService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.Picture;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The InEventTab contract is met by getType, which reports this screen as the MORE tab, and by
 * onTabReSelect, which does nothing.
 */
public class MenuFragment extends InEventFragment implements InEventTab {
    /**
     * The host activity cast to EventActivity. The cast is repeated in onCreate and onResume, so
     * hosting this fragment elsewhere throws ClassCastException. Tracking, currentEvent,
     * coordinatorLayout and user are all read from it.
     */
    private EventActivity mainActivity;
    private GlobalContents globalContents;
    private View rootView;
    private MenuAdapter adapter;
    /**
     * The authenticated person, or null when nobody is signed in. onViewCreated may replace it
     * with mainActivity.user, and openCurrentUserQrCode reads it.
     */
    private Person user;
    /**
     * The current event as captured in onCreate. The profile refresh in onResume and the FORM tab
     * read this field, not a fresh lookup.
     */
    private Event event;
    /**
     * Shown while the QR code is fetched. Either person subscriber dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Feature flags that decide which sections, tabs and quick actions appear.
     */
    private Tool tool;

    private ListView menuListView;

    public GridView gridView;
    /**
     * Lectures of the current event that begin within one hour before or after now. onViewCreated
     * fills it, and an SQL error leaves it empty. The quick-action click listener reads it, so a
     * grid item has nothing to offer when the list is empty.
     */
    private List<Lecture> lectureList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Global state is read once here, before any view exists. onViewCreated re-reads the user
        // so that a sign-in completed in between is picked up.
        super.onCreate(savedInstanceState);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        tool = GlobalContents.getTool(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();
        mainActivity = (EventActivity) getActivity();
    }

    public void onResume() {
        super.onResume();
        // The activity is fetched again because the fragment can be attached to a new activity
        // instance after creation.
        mainActivity = (EventActivity) getActivity();
        mainActivity.uncollapseToolbar();
        // Records a screen view with the current event id and the current epoch time in
        // milliseconds.
        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "screen/more", 0, new Date().getTime()));
        // Registration comes before the post on the next line so the link reply can reach
        // onLinkListResultEvent. onPause undoes it, so replies that arrive after the pause are not
        // delivered here.
        EventBusHelper.register(EventBus.getDefault(), this);
        EventBus.getDefault().post(new LinkService.LinkListEvent(Constants.COMPANY_ID));

        View v = getView();
        // getView is null if the view was never created, and the picture lookup depends on it.
        if (v != null) {
            final Picture picture = (Picture) v.findViewById(R.id.personPicture);
            if (picture != null && user != null) {
                // Shows the locally known image at once. The server request below then replaces it
                // with a fresh one.
                globalContents.getImageLoader(user.getImage(), picture, user.getName());
                // Asks the server for the current user with the stored token and the event id. The
                // call is enqueued, so the result arrives later on the callback.
                Person.getService(getContext())
                        .me(user.getTokenID(), String.valueOf(event.getEventID()))
                        .enqueue(new Callback<Person>() {
                            @Override
                            public void onResponse(Call<Person> call, Response<Person> response) {
                                // Only an HTTP 200 with a body updates the picture. Other codes
                                // and failures leave the image from the cached user in place.
                                if (response.code() == 200 && response.body() != null) {
                                    Person user = response.body();
                                    FragmentActivity activity = getActivity();
                                    // The callback can run after the fragment has left its
                                    // activity, so the picture is updated only while an unfinished
                                    // activity is still attached.
                                    if (user != null && event != null && activity != null && !activity.isFinishing()) {
                                        globalContents.getImageLoader(user.getImage(), picture);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<Person> call, Throwable t) {
                            }
                        });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        gridView = (GridView) view.findViewById(R.id.gridview);
        menuListView = (ListView) view.findViewById(R.id.menuListView);

        // Re-read here so the signed-in and anonymous branches below reflect the current session.
        user = globalContents.getAuthenticatedUser();
        if (user != null) {
            view.findViewById(R.id.actionSignIn).setVisibility(View.GONE);

            final Picture picture = (Picture) view.findViewById(R.id.personPicture);
            final View profileSelectorView = view.findViewById(R.id.layoutProfileSelector);
            globalContents.getImageLoader(user.getImage(), picture);
            // Tapping the header opens the profile screen with the app's slide transition.
            profileSelectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ProfileActivity.class);
                    getActivity().startActivity(intent);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });

            View v = view.findViewById(R.id.actionSignOut);
            if (v != null) {
                // When logout is blocked the sign-out action is hidden and never gets a listener.
                if (GlobalContents.getTool(getActivity()).isBlockLogout()) {
                    v.setVisibility(View.GONE);
                } else {
                    v.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Asks for confirmation first. The title is the signOutAsk string
                            // formatted with the app name.
                            AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                                    .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                                    .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/logout", 0, new Date().getTime()));
                                            // Signing out is done by posting UnauthorizedEvent,
                                            // and whichever subscriber handles that event performs
                                            // the actual logout.
                                            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.buttonNo), null)
                                    .show();
                        }
                    });
                }
            }

            // Blocking the profile hides the edit action and also skips filling the name and
            // headline, so those views keep their layout defaults.
            if (tool.isBlockProfile()) {
                view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            } else {
                TextView personNameView = (TextView) view.findViewById(R.id.personName);
                if (personNameView != null) {
                    // A null name is shown as an empty string instead of the literal text "null".
                    String name = user.getName() == null ? "" : user.getName();
                    personNameView.setText(name);
                }
                TextView personHeadlineView = (TextView) view.findViewById(R.id.personHeadline);
                if (personHeadlineView != null) {
                    // An empty headline falls back to the email. getHeadline must not return null
                    // here, or isEmpty throws.
                    String headline = user.getHeadline().isEmpty() ? user.getEmail() : user.getHeadline();
                    personHeadlineView.setText(headline);
                }
                view.findViewById(R.id.actionEditProfile).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        getActivity().startActivity(intent);
                        GlobalContents.slideTransitionBegin(getActivity());
                    }
                });
            }

            // Builds a window of one hour on each side of now. For example, at 10:00 the lower
            // bound is 09:00, and adding two hours from there gives 11:00.
            Calendar calendar = UTCDate.convert(Calendar.getInstance());
            calendar.add(Calendar.HOUR, -1);
            // Milliseconds are divided down to whole seconds and turned into strings for
            // comparison with the dateBegin column, for example 1700000000123 ms becomes
            // "1700000000".
            String timestampBack = calendar.getTimeInMillis() / 1000L + "";
            calendar.add(Calendar.HOUR, 2);
            String timestampFore = calendar.getTimeInMillis() / 1000L + "";
            try {
                Event event = GlobalContents.getGlobalContents(mainActivity).getCurrentEvent();
                // Both bounds are inclusive (ge and le), and only lectures of the current event
                // match.
                lectureList = ContentHelper.getDbHelper(mainActivity).getLectureDao().queryBuilder().where().ge("dateBegin", timestampBack).and().le("dateBegin", timestampFore).and().eq("eventID", event.getEventID()).query();
            } catch (SQLException error) {
                lectureList = new ArrayList<>();
                error.printStackTrace();
            }

            // Quick actions appear only when at least one lecture is in the window and the quick
            // menu feature is on. Otherwise setupQuickActions never runs.
            if (lectureList == null || lectureList.size() == 0 || !tool.isQuickMenu()) {
                view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            } else {
                setupQuickActions();
            }

            View seeQrCodeView = rootView.findViewById(R.id.actionMyCode);

            // When the QR code feature is off the action is hidden and gets no listener.
            if (tool.isQrCode()) {
                seeQrCodeView.setOnClickListener(seeQrCodeListener());
            } else {
                seeQrCodeView.setVisibility(View.GONE);
            }

            // The activity's copy of the user wins when present, so the tab list below is built
            // for that person.
            if (mainActivity != null && mainActivity.user != null) {
                user = mainActivity.user;
            }
            // The tabs shown depend on both the configuration and the user, as computed by
            // Tool.getMenuTabs.
            adapter = new MenuAdapter(tool.getMenuTabs(user, getActivity()), getActivity());

            menuListView.setAdapter(adapter);

            // Staff with a collector, sponsor or admin role get an extra offline manager tab when
            // data collection or check-in is enabled. Because it is added after the adapter is
            // attached, the adapter must be notified.
            if ((tool.isDataCollector() || tool.isCheckIn()) && (user.isCollector() || user.isSponsor() || user.isAdmin())) {
                Tab tab = new Tab(Tab.Type.OFFLINE_MANAGER);
                tab.text = getString(R.string.offline_manager);
                adapter.getDataSet().add(tab);
                adapter.notifyDataSetChanged();
            }

            // A row click maps its position back to the Tab and dispatches it.
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Tab tab = adapter.getItem(position);
                    handleMenuSelector(tab);
                }
            });
        } else {
            // Anonymous users see no quick actions, profile editing or sign-out.
            view.findViewById(R.id.layoutQuickActions).setVisibility(View.GONE);
            view.findViewById(R.id.actionEditProfile).setVisibility(View.GONE);
            view.findViewById(R.id.actionSignOut).setVisibility(View.GONE);
            view.findViewById(R.id.actionSignIn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SignInActivity.class);
                    // The sign-in screen is started through the activity with request code 6, so
                    // its result goes to the activity and not to this fragment's onActivityResult.
                    getActivity().startActivityForResult(intent, 6);
                    GlobalContents.slideTransitionBegin(getActivity());
                }
            });
        }

        // About Us is set up for signed-in and anonymous users alike, depending only on its flag.
        if (tool.isAboutUs()) {
            view.findViewById(R.id.actionAboutUs).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AboutUsActivity.class);
                    mainActivity.startActivity(intent);
                    mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/about", 0, new Date().getTime()));
                    GlobalContents.slideTransitionBegin(mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionAboutUs).setVisibility(View.GONE);
        }

        // Only configurations with several events offer a way back to the event list.
        if (tool.isMultipleEvents()) {
            view.findViewById(R.id.actionSearchEvents).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToEventList(globalContents, mainActivity.currentEvent, mainActivity);
                }
            });
        } else {
            view.findViewById(R.id.actionSearchEvents).setVisibility(View.GONE);
        }

        // The toolbar title comes from the configured "more" tab text, falling back to the
        // menuTitle string.
        mainActivity.getSupportActionBar().setTitle(tool.getTabText("more", getString(R.string.menuTitle)));
    }

    /**
     * Turns a tab into an Intent and launches it. CHECKIN and ACCESSCONTROL start their screens
     * directly and return. OFFLINE_MANAGER and VOUCHER also start directly but leave intent null.
     * Any of these, a FORM tab without an event, or a type with no case here, skips the tracking
     * and the slide transition below.
     */
    private void handleMenuSelector(Tab tab) {
        Intent intent = null;
        Integer intentForResult = null;
        switch (tab.type) {
            case FEED:
                intent = new Intent(getActivity(), FeedActivity.class);
                break;
            case EVENT:
                intent = new Intent(getActivity(), EventInformationActivity.class);
                break;
            case NOTIFICATION:
                intent = new Intent(getActivity(), NotificationsActivity.class);
                break;
            case SCHEDULE:
                intent = new Intent(getActivity(), ScheduleActivity.class);
                break;
            case MYSCHEDULE:
                intent = new Intent(getActivity(), ScheduleActivity.class);
                intent.putExtra("type", "mySchedule");
                break;
            case GENERALSCHEDULE:
                intent = new Intent(getActivity(), ScheduleActivity.class);
                intent.putExtra("type", "generalSchedule");
                break;
            case NETWORKING:
                intent = new Intent(getActivity(), NetworkingActivity.class);
                break;
            case SPEAKER:
                intent = new Intent(getActivity(), SpeakersActivity.class);
                break;
            case SPONSOR:
                intent = new Intent(getActivity(), SponsorsActivity.class);
                break;
            case PHOTO:
                intent = new Intent(getActivity(), PhotoActivity.class);
                break;
            case MATERIAL:
                intent = new Intent(getActivity(), MaterialsActivity.class);
                break;
            case RANKING:
                intent = new Intent(getActivity(), PeopleRankingActivity.class);
                break;
            case GAMIFICATION:
                intent = new Intent(getActivity(), GamingActivity.class);
                break;
            case LODGING:
                intent = new Intent(getActivity(), LodgingIntroductionActivity.class);
                break;
            case ITINERARY:
                intent = new Intent(getActivity(), ItineraryActivity.class);
                break;
            case FLIGHT:
                intent = new Intent(getActivity(), FlightActivity.class);
                break;
            case DATACOLLECTOR:
                intent = new Intent(getActivity(), ScannerActivity.class);
                // The scanner is started for a result with request code 12, which onActivityResult
                // turns into a person screen.
                intent.putExtra("type", QrCodeScannerHelper.TYPE.SPONSOR);
                intentForResult = 12;
                break;
            case CHECKIN:
                handleCheckIn(getActivity());
                return;
            case ACCESSCONTROL:
                handleAccessControl(getActivity());
                return;
            case LINK:
                // A link tab's destination depends on its URL; see openLink.
                intent = openLink(tab);
                break;
            case FORM:
                if (event != null) {
                    intent = new Intent(getActivity(), FeedbackActivity.class);
                    // The form opens full screen, marked as enrollment for the current event.
                    intent.putExtra("eventID", event.getEventID());
                    intent.putExtra("enrollment", true);
                    intent.putExtra("fullscreen", true);
                }
                break;
            case OFFLINE_MANAGER:
                startActivity(new Intent(getActivity(), PendingRequestsActivity.class));
                break;
            case VOUCHER:
                startActivity(new Intent(getActivity(), VoucherActivity.class));
                break;
        }

        if (intent == null) {
            return;
        }

        // Tracked with the tab's ref as the action suffix, for example "action/more/" followed by
        // the ref of the feed tab.
        mainActivity.tracking.track(new Tracking.Data(mainActivity.currentEvent.getEventID(), "action/more/" + tab.ref, 0, new Date().getTime()));

        if (intentForResult != null) {
            // Starting from the fragment, not the activity, routes the result back to this
            // fragment's onActivityResult.
            startActivityForResult(intent, intentForResult);
        } else {
            getActivity().startActivity(intent);
        }
        GlobalContents.slideTransitionBegin(getActivity());
    }

    /**
     * Office documents open through the Google Docs online viewer and everything else opens in
     * WebLinkActivity. Matching is a case-sensitive substring test anywhere in the URL, so
     * "a/slides.pptx" matches ".ppt" and goes to the viewer, while any URL also containing ".html"
     * goes to WebLinkActivity.
     */
    private Intent openLink(Tab tab) {
        Intent intent = null;
        List<String> documentsUrl = Arrays.asList(".ppt", ".xls", ".doc");
        for (String documentUrl : documentsUrl) {
            if (tab.link.contains(documentUrl) && !tab.link.contains(".html")) {
                intent = new Intent(Intent.ACTION_VIEW);
                // The link is percent-encoded so that its own query string stays inside the
                // viewer's url parameter.
                intent.setData(Uri.parse("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(tab.link)));
                return intent;
            }
        }

        // Reached when no document extension matched. The tab title and raw link are passed as
        // extras.
        intent = new Intent(getActivity(), WebLinkActivity.class);
        intent.putExtra("title", tab.getTitle());
        intent.putExtra("link", tab.link);
        return intent;
    }

    /**
     * Returns a listener that opens the QR code; onViewCreated attaches it to the QR action.
     */
    public View.OnClickListener seeQrCodeListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCurrentUserQrCode();
            }
        };
    }

    /**
     * A cached QR code URL is shown at once. Without one, a progress dialog is shown and a refresh
     * is requested over EventBus, tagged with this class name, and the answer arrives in
     * onPersonEvent or onPersonErrorEvent. A null user field makes the first call throw.
     */
    public void openCurrentUserQrCode() {
        // Check if QrCode already exists. Isn't the first time user.
        String qrCodeUrl = user.getQRCode(getActivity());
        if (qrCodeUrl != null && !qrCodeUrl.isEmpty()) {
            Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
            intent.putExtra("photoUrl", qrCodeUrl);
            intent.putExtra("forQrCode", true);
            intent.putExtra("display", true);
            mainActivity.startActivity(intent);
        } else {
            // Dialog show to wait loading to fetch QrCode from API.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Downloading QR Code...");
            progressDialog.show();

            // Request user data. Need to refresh current user.
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Person user = globalContents.getAuthenticatedUser();
            Event currentEvent = globalContents.getCurrentEvent();
            if (user != null && currentEvent != null && getActivity() != null) {
                // The class name tag lets onPersonEvent ignore refreshes that other screens
                // requested.
                EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(user, currentEvent, getActivity(), MenuFragment.class.getName()));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEvent(PersonService.PersonEvent e) {
        // The dialog is dismissed for every PersonEvent, including ones tagged for other screens,
        // before the tag is checked.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Ignores replies whose tag is not this class name, for example a refresh started by
        // another screen.
        if ((e.extra == null) || (!e.extra.equals(MenuFragment.class.getName()))) {
            return;
        }

        // A 200 response whose body holds a non-empty QR code opens it full screen. Any other
        // outcome posts UnauthorizedEvent, just as sign-out does.
        if ((e.response != null) && (e.response.code() == 200) && (e.response.body() != null)) {
            String qrCodeUrl;
            if ((qrCodeUrl = e.response.body().getQrCode()) != null && !qrCodeUrl.isEmpty()) {
                Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                intent.putExtra("photoUrl", qrCodeUrl);
                intent.putExtra("forQrCode", true);
                intent.putExtra("display", true);
                mainActivity.startActivity(intent);
            } else {
                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            }
        } else {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonErrorEvent(PersonService.PersonErrorEvent e) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (getActivity() != null) {
            ToastHelper.make(R.string.try_again_later, getActivity());
        }
    }

    /**
     * Leaves the current event. The order matters: the session's current event is cleared first,
     * the exit is tracked with the event passed in (so callers must capture it beforehand), the
     * person cache for the event is dropped, and then the event list opens and the calling
     * activity finishes. It is static so other screens can reuse it.
     */
    public static void backToEventList(GlobalContents globalContents, Event event, Activity activity) {
        globalContents.destroyCurrentEventForSession();
        Tracking.getInstance(activity).track(new Tracking.Data(event.getEventID(), "action/event/exit", 0, new Date().getTime()));
        Person.cleanPeople(activity); // Exiting current event, so clean current event person cache
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    /**
     * Opens the access controller in access-control mode. The CHECKIN and ACCESSCONTROL tabs call
     * these helpers directly.
     */
    public static void handleAccessControl(Activity activity) {
        Intent intent = new Intent(activity, AccessControllerActivity.class);
        intent.putExtra("type", AccessControllerActivity.TYPE.accessControl);
        activity.startActivity(intent);
    }

    /**
     * Same screen in check-in mode.
     */
    public static void handleCheckIn(Activity activity) {
        Intent intent = new Intent(activity, AccessControllerActivity.class);
        intent.putExtra("type", AccessControllerActivity.TYPE.checkIn);
        activity.startActivity(intent);
    }

    /**
     * Same screen with both modes enabled.
     */
    public static void handleAccessControlAndCheckIn(Activity activity) {
        Intent intent = new Intent(activity, AccessControllerActivity.class);
        intent.putExtra("type", AccessControllerActivity.TYPE.both);
        activity.startActivity(intent);
    }

    /**
     * Builds up to five quick actions in a fixed order: question, comment, quiz, feedback,
     * material, each only when its flag is on. For example, with all five flags on there are 5
     * entries, 5 > 4, so the grid switches to three columns. With four or fewer it keeps its
     * layout's column count.
     */
    private void setupQuickActions() {
        final QuickActionsAdapter adapter = new QuickActionsAdapter(getActivity());
        List<QuickActionsAdapter.Data> dataList = new ArrayList<>();
        if (tool.isQuestion()) {
            dataList.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.QUESTION, R.string.quickQuestion, R.string.md_question_answer));
        }
        if (tool.isComment()) {
            dataList.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.COMMENT, R.string.quickComment, R.string.md_comment));
        }
        if (tool.isQuiz()) {
            dataList.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.QUIZ, R.string.quickQuiz, R.string.md_poll));
        }
        if (tool.isFeedback()) {
            dataList.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.FEEDBACK, R.string.quickFeedback, R.string.md_star_rate));
        }
        if (tool.isMaterial()) {
            dataList.add(new QuickActionsAdapter.Data(QuickActionsAdapter.Type.MATERIAL, R.string.quickMaterial, R.string.md_cloud_download));
        }

        adapter.setDataList(dataList);

        gridView.setAdapter(adapter);
        if (dataList.size() > 4) {
            gridView.setNumColumns(3);
            gridView.invalidate();
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Holds the lecture picked in the most recent dialog on this listener.
            Lecture lecture = null;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                QuickActionsAdapter.Type action = adapter.getType(position);

                // Re-checked at click time. setupQuickActions only runs with a non-empty list, so
                // this is a guard for that case.
                if (lectureList == null || lectureList.size() == 0) {
                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.snackbar_text_no_lectures);
                    return;
                }

                // Each click builds a fresh dialog. Its first step lists the lectures in the
                // window, and picking one stores it on the dialog and advances to the next step.
                final QuickActionsStepDialog quickActionsStepDialog = new QuickActionsStepDialog(getActivity());
                View detailsView = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_lecture, null, false);
                ListView lectureListView = (ListView) detailsView.findViewById(R.id.listView);
                final ScheduleSimpleAdapter scheduleSimpleAdapter = new ScheduleSimpleAdapter();
                scheduleSimpleAdapter.setDataList(lectureList);
                lectureListView.setAdapter(scheduleSimpleAdapter);
                quickActionsStepDialog.addStep(getString(R.string.dialog_quick_actions_title), detailsView, true);
                lectureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        lecture = scheduleSimpleAdapter.getItem(position);
                        quickActionsStepDialog.setLecture(lecture);
                        quickActionsStepDialog.next();
                    }
                });
                // Each case adds its own steps or completion handler and shows the dialog, so the
                // lecture step must already have been added above.
                switch (action) {
                    case QUESTION:
                        quickActionQuestion(quickActionsStepDialog);
                        break;
                    case COMMENT:
                        quickActionComment(quickActionsStepDialog);
                        break;
                    case QUIZ:
                        quickActionQuiz(quickActionsStepDialog);
                        break;
                    case FEEDBACK:
                        quickActionFeedback(quickActionsStepDialog);
                        break;
                    case MATERIAL:
                        quickActionMaterial(quickActionsStepDialog);
                        break;
                }
            }
        });
    }

    /**
     * Adds a second step with a text box. On completion the question is sent for the chosen
     * lecture. The AskQuestion constructor sends the request, and the outcome shows up in its
     * requestResults.
     */
    private void quickActionQuestion(final QuickActionsStepDialog quickActionsStepDialog) {
        View questionView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_ask_new, null);
        final EditText toAsk = (EditText) questionView.findViewById(R.id.editQuestion);

        quickActionsStepDialog.addStep(getString(R.string.askQuestion), questionView)
                .setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
                    @Override
                    public void onNext(StepDialog.Step step) {
                    }

                    @Override
                    public void onPrevious(StepDialog.Step step) {
                    }

                    @Override
                    public void onComplete() {
                        // getLecture is the one set when a row in the lecture step was tapped.
                        AskQuestion askQuestion = new AskQuestion(quickActionsStepDialog.getLecture().getActivityID(), toAsk.getText().toString());
                    }
                }).create().show();
    }

    /**
     * Same flow as the question action, sending a comment through SendComment.
     */
    private void quickActionComment(final QuickActionsStepDialog quickActionsStepDialog) {
        View commentView = mainActivity.getLayoutInflater().inflate(R.layout.dialog_comment, null);
        final EditText comment = (EditText) commentView.findViewById(R.id.editComment);

        quickActionsStepDialog.addStep(getString(R.string.sendComment), commentView)
                .setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
                    @Override
                    public void onNext(StepDialog.Step step) {
                    }

                    @Override
                    public void onPrevious(StepDialog.Step step) {
                    }

                    @Override
                    public void onComplete() {
                        SendComment sendComment = new SendComment(quickActionsStepDialog.getLecture().getActivityID(), comment.getText().toString());
                    }
                }).create().show();
    }

    /**
     * Adds no step of its own. On completion the chosen lecture is stored as the current lecture
     * in global contents, not passed as an extra, and the quiz screen opens.
     */
    private void quickActionQuiz(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            private boolean canceled = false;
            private ProgressDialog dialog;

            @Override
            public void onNext(StepDialog.Step step) {
            }

            @Override
            public void onPrevious(StepDialog.Step step) {
            }

            @Override
            public void onComplete() {
                final Lecture lecture = quickActionsStepDialog.getLecture();
                globalContents.setCurrentLecture(lecture);
                Intent intent = new Intent(getActivity(), QuizActivity.class);
                getActivity().startActivity(intent);
                GlobalContents.slideTransitionBegin(getActivity());
            }
        }).create().show();
    }

    /**
     * Opens the feedback screen for the chosen lecture, passed as the activityID extra.
     */
    private void quickActionFeedback(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) {
            }

            @Override
            public void onPrevious(StepDialog.Step step) {
            }

            @Override
            public void onComplete() {
                Intent intent = new Intent(mainActivity, FeedbackActivity.class);
                intent.putExtra("activityID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(intent);
            }
        }).create().show();
    }

    /**
     * Opens the materials screen for the chosen lecture. The extra is named lectureID but carries
     * the lecture's activity id.
     */
    private void quickActionMaterial(final QuickActionsStepDialog quickActionsStepDialog) {
        quickActionsStepDialog.setOnStepChangedListener(new StepDialog.OnStepChangedListener() {
            @Override
            public void onNext(StepDialog.Step step) {
            }

            @Override
            public void onPrevious(StepDialog.Step step) {
            }

            @Override
            public void onComplete() {
                Intent intent = new Intent(mainActivity, MaterialsActivity.class);
                intent.putExtra("lectureID", quickActionsStepDialog.getLecture().getActivityID());
                mainActivity.startActivity(intent);
                GlobalContents.slideTransitionBegin(mainActivity);
            }
        }).create().show();
    }

    @Override
    public Tab.Type getType() {
        return Tab.Type.MORE;
    }

    @Override
    public void onTabReSelect() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListResultEvent(LinkService.LinkListResultEvent linkListResultEvent) {
        if (linkListResultEvent.response.body() != null) {
            List<LinkItem> linkItems = linkListResultEvent.response.body();
            loadLinkList(linkItems);
            EventBus.getDefault().post(new LinkService.LinkListSaveBDEvent(linkItems));
        } else {
            EventBus.getDefault().post(new LinkService.LinkListLoadFromBDEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListLoadFromBDEvent(LinkService.LinkListLoadFromBDEvent linkListLoadFromBDEvent) {
        try {
            List<LinkItem> results = ContentHelper.getDbHelper(getActivity()).getLinkDao().queryForAll();
            EventBus.getDefault().post(new LinkService.LinkListFromBDEvent(results));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLinkListFromBDEvent(LinkService.LinkListFromBDEvent linkListFromBDEvent) {
        // Main-thread delivery of the cached links to the same display routine.
        loadLinkList(linkListFromBDEvent.linkItems);
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onLinkListSaveBDEvent(LinkService.LinkListSaveBDEvent linkListSaveBDEvent) {
        if (linkListSaveBDEvent.linkItems != null && !linkListSaveBDEvent.linkItems.isEmpty()) {
            try {
                List<LinkItem> linkItems = linkListSaveBDEvent.linkItems;
                Dao<LinkItem, Integer> linkDao = ContentHelper.getDbHelper(getActivity()).getLinkDao();
                List<LinkItem> linkItemList = linkDao.queryForAll();
                for (LinkItem linkItem : linkItemList) {
                    if (!linkItems.contains(linkItem)) {
                        linkDao.delete(linkItem);
                    }
                }

                for (LinkItem linkItem : linkItems) {
                    linkDao.createOrUpdate(linkItem);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    private void loadLinkList(List<LinkItem> items) {
        if (rootView == null || items == null || items.isEmpty()) {
            return;
        }
        rootView.findViewById(R.id.linkContainer).setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerLink);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        LinkAdapter adapter = new LinkAdapter();
        adapter.setDataList(items);
        adapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
                // The clicked row carries its LinkItem as the view tag, and rows without a tag or
                // link do nothing.
                LinkItem linkItem = (LinkItem) view.getTag();
                if (linkItem != null && linkItem.getLink() != null) {
                    // Tracked with the link's own id, not the event id.
                    mainActivity.tracking.track(new Tracking.Data(linkItem.getId(), "screen/company/link", 0, new Date().getTime()));

                    Uri uri = Uri.parse(linkItem.getLink());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The link opens only when some installed app can handle it, which avoids
                    // ActivityNotFoundException.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12) {
            if (resultCode == 112) {
                if (data != null) {
                    try {
                        int personId = Integer.parseInt(data.getExtras().getString("code"));
                        Intent intent = new Intent(getActivity(), PersonActivity.class);
                        intent.putExtra("personID", personId);
                        getActivity().startActivity(intent);
                        GlobalContents.slideTransitionBegin(getActivity());
                    } catch (Exception e) {
                        SnackbarHelper.make(rootView, R.string.snackbar_text_invalid_qrcode);
                    }
                }
            } else if (resultCode == 1112) {
                SnackbarHelper.make(rootView, R.string.all_permissions_denied);
            }
        }
    }

    /**
     * Sends the comment as soon as it is constructed, with itself as the DefAPI delegate. The
     * result comes back through requestResults.
     */
    class SendComment extends Delegate {
        public SendComment(int activityID, String comment) {
            Comment.create(globalContents.getAuthenticatedUser().getTokenID(),
                    String.valueOf(activityID),
                    comment,
                    new DefAPI(this)
            );
        }

        /**
         * Only success with HTTP 200 reports the comment as sent. A failed request or any other
         * code shows the network error snackbar.
         */
        public void requestResults(boolean success, Response<String> response, JSONObject object, String text) {
            if (success) {

                if (response.code() != 200) {
                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                    return;
                } else {
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastCommentSent);
                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }

        /**
         * Supplies the host activity as the context for the request machinery.
         */
        public Context getContext() {
            return mainActivity;
        }
    }

    /**
     * Same pattern as SendComment, creating a question for the lecture's activity id with the
     * signed-in user's token.
     */
    class AskQuestion extends Delegate {
        public AskQuestion(int activityID, String question) {
            Question.create(globalContents.getAuthenticatedUser().getTokenID(),
                    String.valueOf(activityID),
                    question,
                    new DefAPI(this)
            );
        }

        /**
         * Only success with HTTP 200 confirms the question. Everything else shows the network
         * error snackbar.
         */
        public void requestResults(boolean success, Response<String> response, JSONObject object, String text) {
            if (success) {
                if (response.code() != 200) {
                    SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
                    return;
                } else {
                    SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.toastYourQuestionWasSent);

                }
            } else {
                SnackbarHelper.error(mainActivity.coordinatorLayout, R.string.toastNetworkError);
            }
        }

        /**
         * Supplies the host activity as the context, as SendComment does.
         */
        public Context getContext() {
            return mainActivity;
        }
    }
}
