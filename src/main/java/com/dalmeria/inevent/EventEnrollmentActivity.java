/*
 * Walks the signed-in user through joining one event, then opens the event screen. The ENROLL step
 * posts a person lookup on the event bus. That lookup, or a follow-up enrollment request, yields a
 * person whose event tool is refreshed. After the tool is refreshed, the event is reloaded, and
 * the user either goes straight in or steps through headline, privacy, tags and feedback. Each
 * step fragment implements OnNextListener for the shared Next button. The fragments read and
 * replace the activity's user, event and global state directly, and every part listens for bus
 * replies only between its resume and pause.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmeria.inevent.adapter.TagsAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.SoftKeyboardHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.inevent.service.LectureService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.inevent.service.SpeakerService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventEnrollmentActivity extends ToolbarActivity {
    /**
     * Request code that identifies the FeedbackActivity result in onActivityResult.
     */
    private static final int REQ_FEEDBACK_REGISTRATION = 102;

    /**
     * Starts as the locally stored copy found by id and is replaced by the server copy in
     * onEventLoaded.
     */
    private Event event;
    /**
     * Sent with the enrollment request; it comes from the intent or from saved state.
     */
    private String accessCode;
    /**
     * Replaced by the person the server returns after lookup or enrollment, with the token of the
     * previous object copied onto it.
     */
    private Person user;
    private GlobalContents globalContents;
    private ProgressDialog progressDialog = null;
    /**
     * The current step; loadScreen sets it and nextScreen reads it to choose the next one.
     */
    private SCREEN screen;
    private Tool tool;
    /**
     * Receives clicks on the shared Next button; it stays null until a fragment step has been
     * shown.
     */
    private OnNextListener currentFragment;
    /**
     * When true, onEventLoaded skips every step and enters the event directly.
     */
    private boolean filled;

    public EventEnrollmentActivity() {
    }

    /**
     * Back always returns to MainActivity and closes this screen, so a half-done enrollment is
     * left rather than resumed.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_enrollment);

        // Without a locally stored event for the given id, the activity closes before any global
        // state or toolbar is touched; the return stops the rest of onCreate from running with a
        // null event.
        if (!doLoadEvent(savedInstanceState)) {
            finish();
            return;
        }

        globalContents = GlobalContents.getGlobalContents(this);
        tool = GlobalContents.getTool(this);
        user = globalContents.getAuthenticatedUser();

        screen = SCREEN.ENROLL;

        // Clicks are ignored until a fragment step has been shown.
        findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment != null)
                    currentFragment.onNext();
            }
        });

        getSupportActionBar().setTitle(R.string.enrollmentTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.m_ic_action_cancel_light);
    }

    /**
     * Saves exactly what doLoadEvent reads back; the current step is not saved, so a recreated
     * activity starts again at ENROLL.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("eventID", this.event.getEventID());
        outState.putString("accessCode", this.accessCode);
        outState.putBoolean("filled", this.filled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home indicator, shown as a cancel icon, behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-enters the current step, so for ENROLL the person lookup is posted
        // again.
        loadScreen(this.screen);
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * ENROLL and FEEDBACK return early without showing a fragment; the fragment steps replace the
     * container and become the Next target.
     */
    private void loadScreen(SCREEN screen) {
        this.screen = screen;
        Fragment fragment = null;
        Intent i = null;

        switch (screen) {
            case ENROLL:
                this.verifyEnrollmentAtEvent();
                return;
            case HEADLINE:
                fragment = new HeadlineFragment();
                break;
            case PRIVACY:
                fragment = new PrivacyFragment();
                break;
            case TAGS:
                // An event without tags drops into the FEEDBACK case below, so the tags step is
                // skipped entirely.
                if (this.event.isHasTag()) {
                    fragment = new TagsFragment();
                    break;
                }
                // no tags for this event: fall through to the feedback step
            case FEEDBACK:
                // The form opens only when the event has one and the tool enables forms; otherwise
                // the user goes straight into the event.
                if (this.event.isHasForm() && this.tool.isForm()) {
                    i = new Intent(this, FeedbackActivity.class);
                    i.putExtra("eventID", this.event.getEventID());
                    i.putExtra("fullscreen", true);
                    i.putExtra("enrollment", true);
                    this.startActivityForResult(i, REQ_FEEDBACK_REGISTRATION);
                } else {
                    this.jumpToEvent();
                }
                return;
            default:
                break;
        }

        FragmentManager fm;

        if (fragment != null) {
            fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment);
            ft.commit();
            // The cast holds because all three step fragments implement OnNextListener.
            currentFragment = (OnNextListener) fragment;
        }
    }

    /**
     * One dialog is created on first use and reused; shows and dismisses are not counted, so a
     * single false hides it however many true calls came before.
     */
    public void setLoading(boolean stateLoading){
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(EventEnrollmentActivity.this);
            progressDialog.setMessage(getString(R.string.progress_please_wait));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        if (stateLoading) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Steps run ENROLL, HEADLINE, PRIVACY, TAGS, FEEDBACK; a tool that blocks the profile sends
     * both ENROLL and HEADLINE straight to TAGS. FEEDBACK has no case, so calling this there does
     * nothing.
     */
    public void nextScreen() {
        switch (this.screen) {
            case ENROLL:
                if(GlobalContents.getTool(this).isBlockProfile())
                    loadScreen(SCREEN.TAGS);
                else
                    loadScreen(SCREEN.HEADLINE);
                break;
            case HEADLINE:
                if(GlobalContents.getTool(this).isBlockProfile())
                    loadScreen(SCREEN.TAGS);
                else
                    loadScreen(SCREEN.PRIVACY);
            break;
            case PRIVACY:
                loadScreen(SCREEN.TAGS);
                break;
            case TAGS:
                loadScreen(SCREEN.FEEDBACK);
                break;
        }
    }

    /**
     * Starts the flow by asking whether the user already belongs to this event; onPersonRequested
     * handles the reply.
     */
    private void verifyEnrollmentAtEvent(){
        setLoading(true);
        EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, event));
    }

    /**
     * onPersonEnrolled handles the reply.
     */
    private void processEnrollmentAtEvent(){
        EventBus.getDefault().post(new EventService.EnrollPersonEvent(this.user, this.event, this.accessCode));
    }

    /**
     * The returned person receives the current token before it becomes the authenticated user; the
     * tool refresh for this event is followed by toolLoaded, which continues the flow.
     */
    private void loadEventTool(Person user){
        user.setTokenID(this.user.getTokenID());
        globalContents.setAuthenticatedUser(user);
        this.user = user;
        Tool.refreshTool(this.event.getEventID(), getApplicationContext());
    }

    /**
     * A 200 reply with a person means the user is already in the event; a 200 reply with an empty
     * body, or any other status, leads to an enrollment attempt.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRequested(PersonService.PersonEvent ev){
        if (ev.response.code() == 200) {
            if (ev.response.body() == null) {
                this.processEnrollmentAtEvent();
            } else {
                this.loadEventTool(ev.response.body());
            }
        } else {
            this.processEnrollmentAtEvent();
        }
    }

    /**
     * A 200 reply with a person continues as an existing member, and a 200 reply with an empty
     * body closes the screen. A 403 reply posts the app-wide exit event, and a 406 reply shows the
     * server's reason. Any other status shows a network error, and 406 and these statuses return
     * to MainActivity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonEnrolled(EventService.PersonEnrolledEvent ev){
        if (ev.response.code() == 200){
            if(ev.response.body() == null) {
                this.setLoading(false);
                SnackbarHelper.make( this.coordinatorLayout, R.string.snackbar_text_network_error);
                this.finish();
            } else {
                this.loadEventTool(ev.response.body());
            }
        } else if (ev.response.code() == 403){
            EventBus.getDefault().post(new InEvent.OnExitEvent());
        } else if (ev.response.code() == 406){
            // For an error body shaped like {"error":{"message":"Closed"}}, the toast reads
            // "Closed"; any parse failure or missing field falls back to the access-closed string.
            String errMessage = null;
            try{
                JsonParser jsonParser = new JsonParser();
                JsonElement element = jsonParser.parse(ev.response.errorBody().string());
                JsonObject jsonObject = element.getAsJsonObject();
                errMessage = jsonObject.get("error").getAsJsonObject().get("message").getAsString();
            } catch (Exception e) {
                errMessage = getText(R.string.event_access_closed).toString();
                e.printStackTrace();
            }
            ToastHelper.make(errMessage, this);
            this.goBackToMainActivity();
        } else {
            ToastHelper.make(R.string.snackbar_text_network_error, this);
            this.goBackToMainActivity();
        }
    }

    /**
     * The people, speaker and schedule requests are posted before the event reload; only the
     * reload's reply is handled here, in onEventLoaded or onEventError.
     */
    private void prepareJumpToEvent(){
        this.preloadStuff();
        EventBus.getDefault().post(new EventService.LoadEvent(this.user, this.event));
    }

    /**
     * The tool is re-read so that the FEEDBACK check in loadScreen uses the refreshed flags.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public synchronized void toolLoaded(CompanyService.ToolLoadedEvent ev){
        this.setLoading(false);
        this.tool = GlobalContents.getTool(this);
        this.prepareJumpToEvent();
    }

    /**
     * The server event replaces the local one and is saved. The steps are skipped when the intent
     * or saved state said filled, the server marks the event filled, or the user is a check-in
     * controller. For example, with all three false and no profile block, nextScreen moves from
     * ENROLL to HEADLINE.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventLoaded(EventService.EventLoaded ev){
        this.setLoading(false);
        if (ev.response.body() != null) {
            this.event = ev.response.body();
            this.event.saveToBD(this);
            if(this.filled || this.event.isFilled() || user.isCheckInController()) {
                this.jumpToEvent();
            } else {
                nextScreen();
            }
        } else {
            ToastHelper.make(R.string.toastSomethingWentWrong, this);
            this.goBackToMainActivity();
        }
    }

    /**
     * Any load failure drops the user back to MainActivity with a network toast.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventError(EventService.EventErrorEvent ev){
        this.setLoading(false);
        ToastHelper.make(R.string.toastNetworkError, this);
        this.goBackToMainActivity();
    }

    /**
     * Marks the in-memory event filled and stores it as the current event for the session before
     * opening EventActivity; finishing removes the enrollment screen from the back stack.
     */
    private void jumpToEvent() {
        this.event.setFilled(true);
        globalContents.setCurrentEvent(event);
        globalContents.storeCurrentEventForSession();
        Intent i = new Intent(this, EventActivity.class);
        this.startActivity(i);
        finish();
    }

    /**
     * Dismisses the dialog first so it is not left showing while the activity finishes.
     */
    private void goBackToMainActivity() {
        this.setLoading(false);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void preloadStuff() {
        this.preloadNetworking(this.event);
        this.preloadSpeakers(this.event);
        this.preloadSchedule(event);
    }

    /**
     * Reads from the intent on first creation and from saved state on recreation, with -1 when no
     * id is present; it returns false when no row matches or the query throws.
     */
    private boolean doLoadEvent(Bundle savedInstanceState) {
        int eventID;

        if (savedInstanceState == null) {
            eventID = getIntent().getIntExtra("eventID", -1);
            accessCode = getIntent().getStringExtra("accessCode");
            filled = getIntent().getBooleanExtra("filled", false);
        }
        else {
            eventID = savedInstanceState.getInt("eventID", -1);
            accessCode = savedInstanceState.getString("accessCode", null);
            filled = savedInstanceState.getBoolean("filled", false);
        }

        try {
            event = ContentHelper.getDbHelper(this).getEventDao().queryForId(eventID);

        } catch (SQLException e) {
            e.printStackTrace();
            event = null;
        }

        return (event != null);
    }

    /**
     * Any result from the feedback form, including a cancel, continues into the event.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_FEEDBACK_REGISTRATION:
                jumpToEvent();
                break;
        }
    }

    /**
     * Posts a request for the event's people list; the reply is not handled here.
     */
    private void preloadNetworking(Event event) {
        EventBus.getDefault().post(
                new PersonService.LoadPeopleListEvent(this.user, event, null, 200, 0, 0));
    }

    private void preloadSpeakers(Event event) {
        EventBus.getDefault().post(
                new SpeakerService.LoadSpeakerListEvent(this.user.getTokenID(), event));
    }

    private void preloadSchedule(Event event) {
        EventBus.getDefault().post(
                new LectureService.LoadLectureListEvent(this.user, event, true));
    }

    /**
     * The declaration order is not the step order; nextScreen defines the order.
     */
    private enum SCREEN {
        HEADLINE, ENROLL, PRIVACY, TAGS, FEEDBACK
    }

    /**
     * Called by the shared Next button; an implementation validates its input, posts a save, and
     * calls nextScreen once the save succeeds.
     */
    public interface OnNextListener {
        public void onNext();
    }

    /**
     * Loads the event's tags, lists those of person type as a multiple-choice list, and binds the
     * checked ones to the user before moving on.
     */
    public static class TagsFragment extends Fragment implements OnNextListener {
        private EventEnrollmentActivity activity;
        private TextView errorText;
        private ListView listView;
        private TagsAdapter tagsAdapter;
        private List<TagsAdapter.Data> tagList;
        /**
         * Created on the first Next and cleared on each later one.
         */
        private List<Integer> selectedTags = null;

        public TagsFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Assumes the host is EventEnrollmentActivity; the fragment reads the activity's user
            // and event fields directly.
            activity = (EventEnrollmentActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_enrollment_tags, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.listView = (ListView) view.findViewById(R.id.list);
            this.errorText = (TextView) view.findViewById(R.id.error);
        }

        /**
         * Tags are requested again on every resume, and the loading dialog stays up until
         * onTagsLoaded.
         */
        @Override
        public void onResume() {
            super.onResume();
            EventBusHelper.register(EventBus.getDefault(), this);
            this.activity.setLoading(true);
            SoftKeyboardHelper.hideKeyboardEditText(this.errorText, this.activity);
            EventBus.getDefault().post(new EventService.LoadTagsEvent(this.activity.user, this.activity.event));
        }

        @Override
        public void onPause() {
            super.onPause();
            EventBusHelper.unregister(EventBus.getDefault(), this);
        }

        @Override
        public void onNext() {
            // A ListView returns null here while its choice mode is unset, which is the case
            // before tags arrive, so Next then advances without binding anything.
            SparseBooleanArray array = this.listView.getCheckedItemPositions();
            if (this.selectedTags == null)
                this.selectedTags = new ArrayList<>();
            else this.selectedTags.clear();

            if (array == null) {
                this.activity.nextScreen();
                return;
            }

            // Entries can stay in the array with a false value after an item is unchecked, so only
            // true values count. For example, positions 0 and 2 checked with 1 unchecked give two
            // ids.
            for (int i = 0; i < array.size(); i++) {
                int key = array.keyAt(i);

                if (!array.valueAt(i))
                    continue;

                this.selectedTags.add((int) this.tagsAdapter.getItemId(key));
            }
            // At least one tag is required; otherwise the error text appears and nothing is
            // posted.
            if (this.selectedTags.size() < 1) {
                this.errorText.setVisibility(View.VISIBLE);
                return;
            }

            this.errorText.setVisibility(View.GONE);
            this.activity.setLoading(true);

            EventBus.getDefault().post(new PersonService.PersonBindTagsEvent(this.activity.user, this.selectedTags));
        }

        /**
         * A missing body closes the activity, and an empty list or a list with no person tags
         * moves to the next step.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onTagsLoaded(EventService.TagListEvent ev) {
            this.activity.setLoading(false);
            if (ev.response.body() == null) {
                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
                this.activity.finish();
            } else {
                if (ev.response.body().size() == 0) {
                    this.activity.nextScreen();
                    return;
                }

                tagList = new ArrayList<>();
                for (Tag tag : ev.response.body()) {
                    if (tag.getType() == Tag.TYPE.person) {
                        TagsAdapter.Data data = new TagsAdapter.Data();
                        data.tagID = tag.getId();
                        data.name = tag.getName();
                        try {
                            // A colour the parser rejects makes the tag black instead.
                            data.color = Color.parseColor(tag.getColor());
                        } catch (Exception e) {
                            data.color = Color.parseColor("#000000");
                        }
                        tagList.add(data);
                    }

                    // Every tag is saved locally, whatever its type, not only the ones shown.
                    tag.saveToBD(this.activity);
                }

                if (tagList.size() == 0) {
                    this.activity.nextScreen();
                    return;
                }

                tagsAdapter = new TagsAdapter(this.activity, tagList);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setAdapter(tagsAdapter);
            }
        }

        /**
         * On failure the user stays on this step and can press Next again.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onTagsBound(PersonService.PersonTagBound ev) {
            this.activity.setLoading(false);
            if (!ev.response.isSuccessful()) {
                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
            } else {
                this.activity.nextScreen();
            }
        }
    }

    /**
     * Asks whether the user is visible to others and saves the answer as the event-specific
     * "private" field.
     */
    public static class PrivacyFragment extends Fragment implements OnNextListener {
        private EventEnrollmentActivity activity;
        private SwitchCompat switchPrivate;
        private ProgressBar loadPrivate;

        public PrivacyFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (EventEnrollmentActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_enrollment_privacy, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.switchPrivate = (android.support.v7.widget.SwitchCompat) view.findViewById(R.id.switchPrivate);
            this.loadPrivate = (ProgressBar) view.findViewById(R.id.loadPrivate);
            // The switch is shown and the spinner hidden each time the view is built.
            this.switchPrivate.setVisibility(View.VISIBLE);
            this.loadPrivate.setVisibility(View.GONE);
            // The switch means visible to others and starts checked, so visible is the default choice.
            switchPrivate.setChecked(true);

            TextView textView = (TextView) view.findViewById(R.id.txtView);
            if(textView != null && getActivity() != null)
                SoftKeyboardHelper.hideKeyboardEditText(textView, this.getActivity());
        }

        @Override
        public void onResume() {
            super.onResume();
            EventBusHelper.register(EventBus.getDefault(), this);
        }

        @Override
        public void onPause() {
            super.onPause();
            EventBusHelper.unregister(EventBus.getDefault(), this);
        }

        @Override
        public void onNext() {
            boolean is_private = this.switchPrivate.isChecked();
            this.activity.setLoading(true);
            // A checked switch means visible to others, so it sends "0" for "private", and an
            // unchecked one sends "1".
            EventBus.getDefault().post(new PersonService.PersonEventEditEvent(
                    this.activity.user, this.activity.event, "private", is_private ? "0" : "1"));
        }


        /**
         * Both this fragment and HeadlineFragment subscribe to this event, and only the one
         * registered while resumed reacts. The activity's own user field is not changed here, so
         * later steps post with the earlier person object.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPersonEdited(PersonService.PersonEditedEvent ev){
            this.activity.setLoading(false);
            if (ev.response.body() == null) {
                SnackbarHelper.make(activity.coordinatorLayout, R.string.snackbar_text_network_error);
            } else {
                Person person = ev.response.body();
                person.setTokenID(this.activity.user.getTokenID());
                person.saveToBD(this.activity);
                this.activity.globalContents.setAuthenticatedUser(person);

                this.activity.nextScreen();
            }
        }
    }

    /**
     * Collects name, role and company, prefilled from the current user, and saves all three as
     * event fields.
     */
    public static class HeadlineFragment extends Fragment implements OnNextListener {
        private EventEnrollmentActivity activity;
        private MaterialEditText editName, editRole, editCompany;

        public HeadlineFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            activity = (EventEnrollmentActivity) getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_enrollment_headline, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.editName = (MaterialEditText) view.findViewById(R.id.editName);
            this.editRole = (MaterialEditText) view.findViewById(R.id.editRole);
            this.editCompany = (MaterialEditText) view.findViewById(R.id.editCompany);
            this.editName.setText(this.activity.user.getName());
            this.editRole.setText(this.activity.user.getRole());
            this.editCompany.setText(this.activity.user.getCompany());

            // When the user has no name, or only whitespace, a name stored at sign-up is used and
            // then removed, so it fills the field only once.
            if (this.activity.user.getName() == null || this.activity.user.getName().trim().isEmpty()) {
                String name = ContentHelper.getKey(getActivity(), "signUp.name");
                if (name != null) {
                    editName.setText(name);
                    ContentHelper.removeKey(getActivity(), "signUp.name");
                }
            }

            // Done on the keyboard in the last field submits like Next; returning false leaves the
            // default action handling in place.
            this.editCompany.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE)
                        onNext();

                    return false;
                }
            });
        }

        @Override
        public void onResume() {
            super.onResume();
            EventBusHelper.register(EventBus.getDefault(), this);
        }

        @Override
        public void onPause() {
            super.onPause();
            EventBusHelper.unregister(EventBus.getDefault(), this);
        }

        /**
         * All three fields are checked so every error shows at once. The length is of untrimmed
         * text, so three spaces pass. Role takes focus over name when both fail, and company only
         * when neither did. For example, a name of "Al" and an empty company mark both fields, and
         * focus stays on name.
         */
        @Override
        public void onNext() {
            boolean noError = true;

            if (this.editName.getText().toString().length() < 3) {
                this.editName.setError(String.format(this.getString(R.string.errTextTooShortX), 3));
                this.editName.requestFocus();
                noError = false;
            }

            if (this.editRole.getText().toString().length() < 3) {
                this.editRole.setError(String.format(this.getString(R.string.errTextTooShortX), 3));
                this.editRole.requestFocus();
                noError = false;
            }

            if (this.editCompany.getText().toString().length() < 3) {
                this.editCompany.setError(String.format(this.getString(R.string.errTextTooShortX), 3));
                if (noError) {
                    this.editCompany.requestFocus();
                }
                noError = false;
            }

            if (noError) {
                this.activity.setLoading(true);

                // Field names and values are sent as parallel lists in the same order.
                EventBus.getDefault().post(new PersonService.PersonEventEditEvent(
                        this.activity.user, this.activity.event,
                        Arrays.asList("name", "role", "company"),
                        Arrays.asList(this.editName.getText().toString(),
                                this.editRole.getText().toString(),
                                this.editCompany.getText().toString())));
            }
        }

        /**
         * The handling matches PrivacyFragment, and the step advances only when the server returns
         * a person.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onPersonEdited(PersonService.PersonEditedEvent ev){
            this.activity.setLoading(false);
            if (ev.response.body() == null) {
                SnackbarHelper.make(this.activity.coordinatorLayout, R.string.snackbar_text_network_error);
            } else {
                Person person = ev.response.body();
                person.setTokenID(this.activity.user.getTokenID());
                person.saveToBD(this.activity);
                this.activity.globalContents.setAuthenticatedUser(person);

                this.activity.nextScreen();
            }
        }
    }
}
