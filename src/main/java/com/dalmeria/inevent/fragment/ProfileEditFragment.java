/*
 * Lets the signed-in person edit their profile fields, picture, interest tags and, inside an
 * event, their visibility. onCreateView fills the form from the authenticated Person held by
 * GlobalContents and builds one toggleable chip per person-type tag of the current event. Save
 * validates the form, then either posts a file upload on the EventBus and waits for
 * FileUploadedEvent, or calls editProfile directly. editProfile syncs tags, collects changed
 * fields into parallel key/value lists, stores the person locally and globally, posts an edit
 * event and finishes the activity. A new picture arrives through onActivityResult and
 * TakePhotoOrPickImageHelper.
 */
package com.dalmeria.inevent.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.BitmapHelper;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.TakePhotoOrPickImageHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.FileService;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.j256.ormlite.dao.Dao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ProfileEditFragment extends Fragment {
    public static String TAG = "EventActivity$ProfileEditFragment";
    TakePhotoOrPickImageHelper takePhotoOrPickImageHelper;

    private Tracking tracking;
    private GlobalContents globalContents;
    /**
     * userTags holds the tags the person had when the view was built. userTagsNew is the working
     * set that the chips toggle. setupTags compares the two on save.
     */
    private List<Tag> userTags, userTagsNew;
    private Dao<Tag, Integer> tagDao;
    private ImageView userPicture;
    private EditText userName, userRole, userCompany, userSummary,
            userPhone, userEmail, userLinkedIn, userFacebook,
            userInstagram, userTwitter, userCity;
    /**
     * selectedImage and imageBytes are filled only when a crop decodes successfully. The upload
     * itself sends croppedImageFile, and changedPicture marks that a new one was chosen.
     */
    private Bitmap selectedImage = null;
    private Person user;
    private Event currentEvent;
    private ToolbarActivity mainActivity = null;
    private ByteArrayOutputStream imageBytes = null;
    private boolean changedPicture = false;
    private File croppedImageFile;
    /**
     * Created only when a current event exists, so it is null outside an event.
     */
    private PrivacyManager privacyManager;
    private SwitchCompat switchPrivate;
    private View loadPrivate;
    /**
     * Holds a single progress dialog; setProgress replaces it each time it is shown.
     */
    private ProgressDialog dialog;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The host activity must be a ToolbarActivity, or this cast throws ClassCastException.
        mainActivity = (ToolbarActivity) getActivity();

        globalContents = GlobalContents.getGlobalContents(mainActivity);

        // The helper is bound to this fragment, so picker and crop results come back through this
        // fragment's onActivityResult.
        takePhotoOrPickImageHelper = new TakePhotoOrPickImageHelper(ProfileEditFragment.this);

        // If the DAO cannot be obtained, the exception is swallowed and tagDao stays null.
        try {
            tagDao = ContentHelper.getDbHelper(mainActivity).getTagDao();
        } catch (SQLException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The person and event are read fresh each time the view is built. The code below calls
        // methods on user without a null check, so an authenticated user is required.
        user = globalContents.getAuthenticatedUser();
        currentEvent = globalContents.getCurrentEvent();

        // Opening the screen is tracked only inside an event, with the current time in
        // milliseconds.
        if (currentEvent != null) {
            tracking = Tracking.getInstance(getActivity());
            tracking.track(new Tracking.Data(currentEvent.getEventID(), "action/profile/edit",
                    user.getPersonID(), new Date().getTime()));
        }

        mainActivity.getSupportActionBar().setTitle(R.string.Profile);

        rootView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
        userName = (EditText) rootView.findViewById(R.id.editTextName);
        userRole = (EditText) rootView.findViewById(R.id.editTextUserRole);
        userCompany = (EditText) rootView.findViewById(R.id.editTextUserCompany);
        userSummary = (EditText) rootView.findViewById(R.id.editTextUserSummary);
        userCity = (EditText) rootView.findViewById(R.id.editTextUserCity);
        userEmail = (EditText) rootView.findViewById(R.id.editTextUserEmail);
        userPhone = (EditText) rootView.findViewById(R.id.editTextUserPhone);
        userLinkedIn = (EditText) rootView.findViewById(R.id.editTextUserLinkedIn);
        userFacebook = (EditText) rootView.findViewById(R.id.editTextUserFacebook);
        userTwitter = (EditText) rootView.findViewById(R.id.editTextUserTwitter);
        userInstagram = (EditText) rootView.findViewById(R.id.editTextUserInstagram);
        switchPrivate = (SwitchCompat) rootView.findViewById(R.id.switchPrivate);
        loadPrivate = rootView.findViewById(R.id.loadPrivate);

        final RowLayout layout = (RowLayout) rootView.findViewById(R.id.layoutTags);

        final View layoutInterests = rootView.findViewById(R.id.layoutInterests);

        final View layoutPicture = rootView.findViewById(R.id.layoutPicture);
        // The PrivacyManager constructor immediately sends the load request that reveals the
        // switch. Outside an event the whole privacy section is hidden.
        if (currentEvent != null) {
            privacyManager = new PrivacyManager();
        } else {
            rootView.findViewById(R.id.layoutPrivacy).setVisibility(View.GONE);
        }

        // An empty image string falls back to a bitmap drawn from the person's initials.
        if (!user.getImage().equals("")) {
            globalContents.getImageLoader(user.getImage(), userPicture, R.drawable.default_picture);
        } else {
            userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, user.getInitials(), true));
        }

        userName.setText(user.getName());
        // A checked switch means public, so it shows the inverse of isPrivate.
        switchPrivate.setChecked(!user.isPrivate());

        // setChecked calls, including those made by PrivacyManager, also fire this listener. The
        // in-memory private flag therefore follows every change; the server is only updated on
        // save.
        switchPrivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateUser(!isChecked);
            }
        });

        // Each optional field is set only when the stored value is non-empty; otherwise the
        // EditText keeps its layout default.
        if (!user.getRole().equals("")) userRole.setText(user.getRole());

        if (!user.getCompany().equals("")) userCompany.setText(user.getCompany());

        if (!user.getEmail().equals("")) userEmail.setText(user.getEmail());

        if (!user.getTelephone().equals("")) userPhone.setText(user.getTelephone());

        if (!user.getCity().equals("")) userCity.setText(user.getCity());

        if (!user.getFacebook().equals("")) userFacebook.setText(user.getFacebook());

        if (!user.getLinkedIn().equals("")) userLinkedIn.setText(user.getLinkedIn());

        if (!user.getTwitter().equals("")) userTwitter.setText(user.getTwitter());

        if (!user.getInstagram().equals("")) userInstagram.setText(user.getInstagram());

        if (!user.getSummary().equals("")) {
            if (userSummary != null) {
                userSummary.setText(user.getSummary());
            }
        }

        layoutPicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the take-or-pick flow, whose results arrive in onActivityResult.
                takePhotoOrPickImageHelper.checkPermissionAndTakeAPicture(1);
            }
        });

        // The lists start empty so that, outside an event, setupTags finds nothing to bind or
        // dismiss.
        userTags = new ArrayList<Tag>();
        userTagsNew = new ArrayList<Tag>();

        Tool tool = GlobalContents.getTool(getActivity());

        // Blocking telephones only hides the field. Save still compares and sends whatever text it
        // holds.
        if (userPhone != null) {
            if (tool.isBlockTelephones()) {
                userPhone.setVisibility(View.GONE);
            } else {
                userPhone.setVisibility(View.VISIBLE);
            }
        }

        if (globalContents.getCurrentEvent() != null) {
            try {

                userTags = user.getTags(mainActivity);

                userTagsNew = new ArrayList<Tag>();

                // Only tags of the current event whose type is person are offered. With none, the
                // interests section is hidden.
                List<Tag> allTags = tagDao.queryBuilder().where().eq("eventID", globalContents.getCurrentEvent().getEventID())
                        .and().eq("type", Tag.TYPE.person).query();

                if (allTags.size() == 0) {
                    layoutInterests.setVisibility(View.GONE);
                }

                // userTagsNew is a copy, so toggling chips never changes userTags and the
                // save-time comparison stays valid.
                for (Tag tag : userTags) {
                    userTagsNew.add(tag);
                }

                for (final Tag tag : allTags) {
                    NewTextView currentTag = new NewTextView(getActivity(), 2, 10);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );

                    currentTag.setHorizontallyScrolling(true);
                    currentTag.setEllipsize(TextUtils.TruncateAt.END);
                    currentTag.setSingleLine(true);
                    currentTag.setMaxLines(1);
                    currentTag.setLayoutParams(lp);
                    currentTag.setText(tag.getName().toUpperCase());
                    currentTag.setBackgroundResource(R.drawable.tag_text);
                    currentTag.setPadding(8, 4, 8, 4);

                    // indexOf relies on Tag.equals. Selected chips get a filled background in the
                    // tag color with white text; unselected ones get a 1-pixel outline on
                    // near-white. Tag colors must be strings Color.parseColor accepts, or it
                    // throws IllegalArgumentException.
                    if (userTags.indexOf(tag) != -1) {
                        currentTag.setTextColor(Color.parseColor("#ffffff"));
                        GradientDrawable gd = (GradientDrawable) currentTag.getBackground();
                        gd.setStroke(0, Color.parseColor(tag.getColor()));
                        gd.setColor(Color.parseColor(tag.getColor()));
                    } else {
                        currentTag.setTextColor(Color.parseColor(tag.getColor()));
                        GradientDrawable gd = (GradientDrawable) currentTag.getBackground();
                        gd.setStroke(1, Color.parseColor(tag.getColor()));
                        gd.setColor(Color.parseColor("#fefefe"));
                    }

                    // The Tag is stored on the view, so the shared click logic can read back which
                    // tag was tapped.
                    currentTag.setTag(tag);

                    currentTag.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Tag currentTag = (Tag) view.getTag();
                            NewTextView textView = (NewTextView) view;

                            // A tap only flips membership in userTagsNew and the chip's colors.
                            // Nothing is written until Save.
                            if (userTagsNew.indexOf(currentTag) == -1) {
                                textView.setTextColor(Color.parseColor("#ffffff"));
                                GradientDrawable gd = (GradientDrawable) textView.getBackground();
                                gd.setStroke(0, Color.parseColor(currentTag.getColor()));
                                gd.setColor(Color.parseColor(currentTag.getColor()));
                                userTagsNew.add(currentTag);
                            } else {
                                textView.setTextColor(Color.parseColor(currentTag.getColor()));
                                GradientDrawable gd = (GradientDrawable) textView.getBackground();
                                gd.setStroke(1, Color.parseColor(currentTag.getColor()));
                                gd.setColor(Color.parseColor("#fefefe"));
                                userTagsNew.remove(currentTag);
                            }
                        }
                    });

                    layout.addView(currentTag);
                }

            } catch (SQLException e) {
                // On a database error the interests section is hidden and the rest of the form
                // still works.
                e.printStackTrace();
                layoutInterests.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityResult(int reqCode, final int resultCode, final Intent data) {

        try {
            // Request 9 hands the picker result on to the helper. Request 10 is the crop result,
            // whose listener loads the cropped file into the preview.
            if (reqCode == 9) {
                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromPicture(0, data);
            } else if (reqCode == 10) {
                takePhotoOrPickImageHelper.checkPermissionsAndHandleResultFromCrop(2, data, new TakePhotoOrPickImageHelper.ResultFromCropListener() {
                    @Override
                    public void run(Activity results) {
                        croppedImageFile = takePhotoOrPickImageHelper.getCroppedImageFile();

                        // Initializes a new Bitmap object
                        Bitmap bitmap = BitmapHelper.decodeSampledBitmapFromFile(croppedImageFile.getAbsolutePath(), userPicture.getWidth(), userPicture.getHeight());

                        if (bitmap != null) {
                            // If the view has not been laid out yet its size is 0, so the bitmap
                            // is scaled to 480x480 instead. A null decode leaves changedPicture
                            // false, and no upload happens.
                            selectedImage = Bitmap.createScaledBitmap(bitmap,
                                    userPicture.getWidth() == 0 ? 480 : userPicture.getWidth(),
                                    userPicture.getHeight() == 0 ? 480 : userPicture.getHeight(),
                                    false
                            );

                            imageBytes = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // output.
                            selectedImage.compress(Bitmap.CompressFormat.PNG, 100, imageBytes);

                            userPicture.setImageBitmap(selectedImage);
                            changedPicture = true;
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure while handling the result is printed, and super is still called
            // afterwards.
            e.printStackTrace();
        }

        super.onActivityResult(reqCode, resultCode,
                data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription exists only while the fragment is resumed. An upload that finishes
        // while it is paused is not delivered to onFileForProfileProcessed.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    /**
     * show=true dismisses any earlier dialog before showing a new one, so at most one stays open.
     * show=false only dismisses. Exceptions are ignored, for example getString throwing
     * IllegalStateException when the fragment is detached.
     */
    private void setProgress(boolean show) {
        try {
            if (show) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                dialog = new ProgressDialog(getActivity());
                dialog.setCanceledOnTouchOutside(false);
                dialog.setIndeterminate(true);
                dialog.setMessage(getString(R.string.progress_please_wait));
                dialog.show();
            } else {
                if (!show) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    private void uploadPictureAndProceed() {
        setProgress(true);

        // An upload is posted only when a crop file exists and a new picture was set. Its result
        // comes back through onFileForProfileProcessed, which then calls editProfile with the URL.
        // Otherwise editProfile runs now with an empty URL.
        if (croppedImageFile != null && changedPicture) {
            EventBus.getDefault().post(new FileService.UploadFileEvent(
                    user.getTokenID(),
                    croppedImageFile,
                    getActivity()
            ));

        } else {
            editProfile("");
        }
    }

    /**
     * Tags in userTags but not in userTagsNew are dismissed, and tags only in userTagsNew are
     * bound. With userTags {A,B} and userTagsNew {B,C}, A is dismissed, C is bound and newTags
     * becomes [C.id]. The bind event is posted even when the list is empty.
     */
    private void setupTags() {
        List<Integer> newTags = new ArrayList<Integer>();
        if ((userTags.size() != 0) || (userTagsNew.size() != 0)) {
            for (Tag tag : userTags) {
                if (userTagsNew.indexOf(tag) == -1) {
                    user.dismissTag(tag, mainActivity);
                }
            }

            for (Tag tag : userTagsNew) {
                if (userTags.indexOf(tag) == -1) {
                    newTags.add(tag.getId());
                    user.bindTag(tag, mainActivity);
                }
            }
        }

        EventBus.getDefault().post(new PersonService.PersonBindTagsEvent(user, newTags));

        // Runs after the comparison, so the person's tags become the edited set.
        user.setTags(userTagsNew);
    }

    /**
     * Must run after the optional upload, because the picture is included only when pictureUrl is
     * non-empty. keys and values are parallel lists holding only fields that differ from the
     * stored person. For example, changing the name from "Ann" to "Anna" adds "name" with "Anna".
     */
    private void editProfile(String pictureUrl) {
        setupTags();

        List<String> keys = new ArrayList<>();
        List<String> values = new ArrayList<>();

        if (!user.getName().equals(userName.getText().toString())) {
            keys.add("name");
            values.add(userName.getText().toString());
        }

        if (!user.getRole().equals(userRole.getText().toString())) {
            keys.add("role");
            values.add(userRole.getText().toString());
        }

        if (!user.getCompany().equals(userCompany.getText().toString())) {
            keys.add("company");
            values.add(userCompany.getText().toString());
        }

        if (!user.getCity().equals(userCity.getText().toString())) {
            keys.add("city");
            values.add(userCity.getText().toString());
        }

        if (!user.getTelephone().equals(userPhone.getText().toString())) {
            keys.add("telephone");
            values.add(userPhone.getText().toString());
        }

        if (!user.getSummary().equals(userSummary.getText().toString())) {
            keys.add("summary");
            values.add(userSummary.getText().toString());
        }

        if (!user.getLinkedIn().equals(userLinkedIn.getText().toString())) {
            keys.add("linkedIn");
            values.add(userLinkedIn.getText().toString());
        }

        if (!user.getFacebook().equals(userFacebook.getText().toString())) {
            keys.add("facebook");
            values.add(userFacebook.getText().toString());
        }

        if (!user.getTwitter().equals(userTwitter.getText().toString())) {
            keys.add("twitter");
            values.add(userTwitter.getText().toString());
        }

        if (!user.getInstagram().equals(userInstagram.getText().toString())) {
            keys.add("instagram");
            values.add(userInstagram.getText().toString());
        }

        // Fields are overwritten only after the comparison above; doing it first would make every
        // comparison equal.
        user.setName(userName.getText().toString());
        user.setRole(userRole.getText().toString());
        user.setCompany(userCompany.getText().toString());
        user.setSummary(userSummary.getText().toString());
        // The headline is derived from role and company, for example "Dev @ Acme". It is not added
        // to keys.
        user.setHeadline(userRole.getText().toString() + " @ " + userCompany.getText().toString());
        user.setCity(userCity.getText().toString());
        user.setTelephone(userPhone.getText().toString());
        user.setLinkedIn(userLinkedIn.getText().toString());
        user.setFacebook(userFacebook.getText().toString());
        user.setTwitter(userTwitter.getText().toString());
        user.setInstagram(userInstagram.getText().toString());

        // The image is sent only when an uploaded URL came back for a newly chosen picture.
        // Otherwise the progress dialog is shown again and then dismissed below.
        if (!pictureUrl.equals("") && changedPicture) {
            user.setImage(pictureUrl);
            keys.add("image");
            values.add(pictureUrl);
        } else {
            setProgress(true);
        }

        if (currentEvent != null) {
            privacyManager.updatePrivacy(!switchPrivate.isChecked());
        }

        // The person is saved to the local database and set as the authenticated user before the
        // edit event is posted, so listeners see the new values.
        user.saveToBD(mainActivity); // save user to internal database

        GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(user);

        EventBus.getDefault().post(new PersonService.PersonEventEditEvent(user, currentEvent, keys, values));

        setProgress(false);
        // The result code was already set when Save was pressed, so closing here returns it to the
        // caller.
        mainActivity.finish();
    }

    /**
     * EventBus delivers this on the main thread. It only arrives while
     * the fragment is registered, between onResume and onPause.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFileForProfileProcessed(FileService.FileUploadedEvent ev) {
        // A null response means the upload failed. The dialog is dismissed and a network-error
        // snackbar is shown, and the screen stays open so Save can be pressed again.
        if (ev.response == null) {
            dialog.dismiss();
            SnackbarHelper.make(mainActivity.coordinatorLayout, R.string.snackbar_text_network_error);
        } else {
            // The uploaded file's URL is read from the response's self object, and saving
            // continues with it.
            String pUrl = ev.response.self.get("url").getAsString();
            editProfile(pUrl);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The existing items are cleared, so only the edit_profile actions appear while this
        // fragment is shown.
        if (menu.hasVisibleItems()) {
            menu.clear();
        }
        menuInflater.inflate(R.menu.edit_profile, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // Cancel closes the screen without saving anything.
            case R.id.action_cancel:
                GlobalContents.dismissKeyboard(mainActivity);
                mainActivity.finish();
                break;
            case R.id.action_save:
                GlobalContents.dismissKeyboard(mainActivity);

                // FOR_REFRESH_OK is set on every Save press, whether or not validation passes.
                mainActivity.setResult(Constants.FOR_REFRESH_OK);

                int errors = 0;

                // Name, role and company each need at least 3 characters; "Al" fails. Telephone
                // may be empty, but if it is not, it also needs 3. Each failure shows an error on
                // its field and blocks the save.
                if (userName.getText().toString().equals("") || userName.getText().length() < 3) {
                    userName.setError(getString(R.string.errTextTooShort));
                    errors++;
                }

                if (userRole.getText().toString().equals("") || userRole.getText().length() < 3) {
                    userRole.setError(getString(R.string.errTextTooShort));
                    errors++;
                }

                if (userCompany.getText().toString().equals("") || userCompany.getText().length() < 3) {
                    userCompany.setError(getString(R.string.errTextTooShort));
                    errors++;
                }

                if (userPhone.getText().length() < 3 && !userPhone.getText().toString().equals("")) {
                    userPhone.setError(getString(R.string.errTextTooShort));
                    errors++;
                }

                if (errors == 0) {
                    uploadPictureAndProceed();
                }

                // Runs whether or not validation passed.
                if (currentEvent != null && privacyManager != null) {
                    privacyManager.updatePrivacy(!switchPrivate.isChecked());
                }

                break;
            default:
                break;
        }
        // Returns true for every item, so no other handler receives these presses.
        return true;
    }

    /**
     * Performs the per-event privacy requests through DefAPI, with this object as the delegate
     * that receives responses. type records which request was sent last: 0 for load, 1 for update.
     * Only load responses are acted on.
     */
    private class PrivacyManager extends Delegate {
        private DefAPI api;
        private int type = 0;

        public PrivacyManager() {
            api = new DefAPI(PrivacyManager.this);
            loadPrivacy();
        }

        public void loadPrivacy() {
            // Setting type before the call lets requestResults tell this response apart from an
            // update response.
            type = 0;
            user.loadPrivacy(currentEvent.getEventID(), api);
        }

        public void updatePrivacy(boolean p) {
            type = 1;
            user.updatePrivacy(currentEvent.getEventID(), p, api);
        }

        @Override
        public Context getContext() {
            return null;
        }

        @Override
        public void bitmapDelegate(Bitmap bm, int type, int code) {

        }

        @Override
        public void requestResults(boolean success, Response<String> response, JSONObject jObj, String eTag) {
            if (type == 0) {
                // The switch is revealed and the loading view hidden even if the request failed,
                // and it defaults to checked (public).
                switchPrivate.setVisibility(View.VISIBLE);
                loadPrivate.setVisibility(View.GONE);
                switchPrivate.setChecked(true);

                if (success && (response.code() == 200)) {
                    try {
                        // The first element of the data array carries the flag: private equal to 1
                        // means private, so the switch is unchecked. On a JSON error it stays
                        // checked.
                        boolean priv = jObj.getJSONArray("data").getJSONObject(0).getInt("private") == 1;
                        switchPrivate.setChecked(!priv);

                        updateUser(priv);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        @Override
        public DefAPI getAPI() {
            return null;
        }
    }

    private void updateUser(boolean check) {
        // Returns early once the activity is gone or finishing, which can happen when a privacy
        // response arrives late. Only the in-memory authenticated person is changed.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Person user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
            if (user != null) {
                user.setPrivate(check);
            }
        }
    }
}
