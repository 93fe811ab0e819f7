/*
 * Shows the signed-in user's profile and keeps it current. The view lifecycle runs in order:
 * onCreateView reads the tool flags, onViewCreated binds the views and snapshots the current
 * event, and onResume renders the cached user. onResume also subscribes to the event bus and,
 * after 500 ms, posts a refresh request. The PersonEvent reply then re-renders the profile through
 * the same configureProfileFragment method. Whether an event is current decides most of the
 * layout: without one, the screen shrinks to little more than the name. Menu editing and the
 * Facebook-link callback both reload the profile by restarting ProfileActivity or replacing this
 * fragment.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SocialNetworkHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.dalmeria.view.TagView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import retrofit2.Response;

public class ProfileFragment extends Fragment {
    public static String TAG = "EventActivity$"+ProfileFragment.class.getSimpleName();
    private GlobalContents globalContents;
    private ImageView userPicture, qrCodeImage;
    private TextView userName;
    private TextView userPhone;
    private TextView userCity;
    private TextView userHeadline;
    private TextView userEmail;
    private RowLayout layoutTags;
    private View layoutGeneral, layoutPrivacy, layoutQRCode, layoutInterests, 
            layoutSummary, actionMyCode;
    private TextView txtUserSummary;
    private SwitchCompat switchCompat;
    /**
     * Feature flags for the app, read in onCreateView; configureProfileFragment and onViewCreated
     * assume it is already set.
     */
    private Tool tool;

    private TextView facebook,
            linkedIn,
            twitter,
            instagram;

    private View facebookProfile,
            linkedInProfile,
            twitterProfile,
            instagramProfile;

    private ToolbarActivity mainActivity = null;
    /**
     * Snapshot taken in onViewCreated. configureProfileFragment mixes this snapshot with live
     * globalContents.getCurrentEvent() calls, so the two can disagree if the event changes while
     * the view exists.
     */
    private Event currentEvent = null;
    /**
     * Dismissed by UpdateFacebook when its request finishes, if it is non-null at that time.
     */
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Assigned before onViewCreated runs, which reads tool.isBlockTelephones() right after
        // binding the views.
        tool = GlobalContents.getTool(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mainActivity = (ToolbarActivity) getActivity();
        globalContents = GlobalContents.getGlobalContents(mainActivity);
        currentEvent = globalContents.getCurrentEvent();

        userPicture = (ImageView) view.findViewById(R.id.userPicture);
        userName = (TextView) view.findViewById(R.id.textName);
        userEmail = (TextView) view.findViewById(R.id.textUserEmail);
        txtUserSummary = (TextView) view.findViewById(R.id.txtUserSummary);
        userHeadline = (TextView) view.findViewById(R.id.textUserHeadline);
        userPhone = (TextView) view.findViewById(R.id.textUserPhone);
        userCity = (TextView) view.findViewById(R.id.textUserCity);
        facebook = (TextView) view.findViewById(R.id.facebook);
        linkedIn = (TextView) view.findViewById(R.id.linkedIn);
        twitter = (TextView) view.findViewById(R.id.twitter);
        instagram = (TextView) view.findViewById(R.id.instagram);

        facebookProfile = view.findViewById(R.id.facebookProfile);
        linkedInProfile = view.findViewById(R.id.linkedInProfile);
        twitterProfile = view.findViewById(R.id.twitterProfile);
        instagramProfile = view.findViewById(R.id.instagramProfile);

        layoutGeneral = view.findViewById(R.id.generalInfos);
        layoutPrivacy = view.findViewById(R.id.layoutPrivacy);
        layoutTags = (RowLayout) view.findViewById(R.id.layoutTags);
        layoutInterests = view.findViewById(R.id.layoutInterests);
        layoutQRCode = view.findViewById(R.id.layoutQRCode);
        layoutSummary = view.findViewById(R.id.layoutSummary);
        actionMyCode = view.findViewById(R.id.actionMyCode);
        qrCodeImage= (ImageView) view.findViewById(R.id.qrCode);
        switchCompat = (SwitchCompat) view.findViewById(R.id.switchPrivate);
        // The switch only displays the privacy state set in configureProfileFragment; the user
        // cannot toggle it here.
        switchCompat.setClickable(false);

        // configureProfileFragment later sets only the phone text, never its visibility, so this
        // flag alone decides whether the phone row shows.
        if (userPhone != null) {
            if (tool.isBlockTelephones())
                userPhone.setVisibility(View.GONE);
            else
                userPhone.setVisibility(View.VISIBLE);
        }

        View signOut = view.findViewById(R.id.actionSignOut);
        if (signOut != null) {
            if (GlobalContents.getTool(getActivity()).isBlockLogout()) {
                signOut.setVisibility(View.GONE);
            } else {
                signOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirming posts an UnauthorizedEvent to the default bus instead of
                        // signing out here; declining just closes the dialog.
                        new AlertDialog.Builder(mainActivity)
                                .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                                .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(getString(R.string.buttonNo), null).show();
                    }
                });
            }
        }

        // A plain MainActivity host keeps its own toolbar title; any other ToolbarActivity host
        // gets the Profile title.
        if (!(mainActivity instanceof MainActivity))
            mainActivity.getSupportActionBar().setTitle(R.string.Profile);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRefresh(PersonService.PersonEvent personEvent) {
        // If the refresh response has no body, the cached authenticated user is rendered again, so
        // a failed refresh leaves the screen as it was.
        configureProfileFragment(personEvent.response.body() != null ? personEvent.response.body() : globalContents.getAuthenticatedUser());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing here and unsubscribing in onStop means PersonEvent replies are only handled
        // while the fragment is started.
        EventBusHelper.register(EventBus.getDefault(), this);
        globalContents = GlobalContents.getGlobalContents(getActivity());
        final Person authenticatedUser = globalContents.getAuthenticatedUser();
        if (authenticatedUser != null) {
            // Draws the cached user at once so the screen is not empty while the delayed refresh
            // is pending.
            configureProfileFragment(authenticatedUser);
        }
        // Request a fresh copy of the user shortly after showing the cached one

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable fires, not when it is posted, because the fragment may
                // have detached during the 500 ms delay. authenticatedUser is the value captured
                // at resume time.
                if (currentEvent != null && authenticatedUser != null && getActivity() != null) {
                    EventBus.getDefault().post(new PersonService.RefreshAuthenticatedEventPersonEvent(authenticatedUser, currentEvent, getActivity().getApplicationContext()));
                }
            }
        }, 500);
    }

    @Override
    public void onStop() {
        EventBusHelper.unregister(EventBus.getDefault(), this);
        super.onStop();
    }

    private void configureProfileFragment(final Person user) {
        // A null user leaves every view unchanged, including the layout defaults.
        if (user == null)
            return;

        // Tratar QRCode
        if (tool.isScanner() && globalContents.getCurrentEvent() != null) {
            actionMyCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent qrcodeFullScreen = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
                    // getQRCode supplies the value sent as photoUrl; forQrCode and display tell
                    // FullScreenSinglePhotoActivity how to show it.
                    qrcodeFullScreen.putExtra("photoUrl", user.getQRCode(getActivity()));
                    qrcodeFullScreen.putExtra("forQrCode", true);
                    qrcodeFullScreen.putExtra("display", true);
                    mainActivity.startActivity(qrcodeFullScreen);
                }
            });
        } else {
            layoutQRCode.setVisibility(View.GONE);
        }

        facebookProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no app can handle the intent, the tap does nothing.
                try {
                    startActivity(user.getOpenFacebookIntent(getActivity()));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        linkedInProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The LinkedIn ID is used when it is non-empty; otherwise the LinkedIn field is
                // used. For example, an ID of "" and a LinkedIn value of "abc" open "abc".
                try {
                    startActivity(SocialNetworkHelper.
                            getOpenLinkedinIntent(getActivity(), user.getLinkedInID().equals("") ? user.getLinkedIn() : user.getLinkedInID()));
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        // This uses the snapshot event: the picture is hidden without one. With one, it shows the
        // user's image URL, or a bitmap of the initials when the URL is empty.
        if (currentEvent == null) {
            userPicture.setVisibility(View.GONE);
        } else {
            if (!user.getImage().equals("")) {
                userPicture.setVisibility(View.VISIBLE);
                globalContents.getImageLoader(user.getImage(), userPicture, R.drawable.default_picture);
            } else {
                //Tratar se imagem vier nula colocar a inicial do nome na imagem
                userPicture.setVisibility(View.VISIBLE);
                userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, user.getInitials(), true));
            }
        }

        // Nothing in this class makes these rows visible again, so a block flag or an empty value
        // hides them for the life of the view.
        if (tool.isBlockFacebook())
            facebookProfile.setVisibility(View.GONE);
        if (tool.isBlockLinkedIn())
            linkedInProfile.setVisibility(View.GONE);
        userName.setText(user.getName());
        // Empty values skip the setText call, so text from the layout or from an earlier render
        // stays in place.
        if (!user.getEmail().equals(""))
            userEmail.setText(user.getEmail());
        if (!user.getHeadline().equals(""))
            userHeadline.setText(user.getHeadline());
        if (!user.getTelephone().equals(""))
            userPhone.setText(user.getTelephone());
        if (!user.getSummary().isEmpty())
            txtUserSummary.setText(user.getSummary());
        if (!user.getCity().equals(""))
            userCity.setText(user.getCity());

        // Both "0" and "" mean no account is linked, and that network's row is hidden. Any other
        // value is shown as text.
        if (user.getFacebook().equals("0") || user.getFacebook().equals(""))
            facebookProfile.setVisibility(View.GONE);
        else
            facebook.setText(user.getFacebook());

        if (user.getLinkedIn().equals("0") || user.getLinkedIn().equals(""))
            linkedInProfile.setVisibility(View.GONE);
        else
            linkedIn.setText(user.getLinkedIn());

        if (user.getTwitter().equals("0") || user.getTwitter().equals(""))
            twitterProfile.setVisibility(View.GONE);
        else
            twitter.setText(user.getTwitter());

        if (user.getInstagram().equals("0") || user.getInstagram().equals(""))
            instagramProfile.setVisibility(View.GONE);
        else
            instagram.setText(user.getInstagram());

        // Clearing first stops duplicate tags, since the cached render and the refreshed render
        // both run this method.
        layoutTags.removeAllViews();
        if (globalContents.getCurrentEvent() == null) {
            layoutInterests.setVisibility(View.GONE);
        } else if (globalContents.getCurrentEvent() != null && user.getTags(globalContents.getCurrentEvent()).size() == 0) {
            layoutInterests.setVisibility(View.GONE);
        } else {
            for (Tag tag : user.getTags(globalContents.getCurrentEvent())) {
                View v = TagView.createTag(getActivity(), tag);
                layoutTags.addView(v);
            }
        }

        // Checked means public, so the switch shows the inverse of isPrivate().
        if (switchCompat != null)
            switchCompat.setChecked(!user.isPrivate());

        // With no event, nearly every section is hidden after being filled above. If the name is
        // blank after trimming, the username takes the name's place; otherwise the username is
        // shown in the headline view. For example, a name of "  " puts the username in the name
        // field.
        if (currentEvent == null) {
            txtUserSummary.setVisibility(View.GONE);
            layoutSummary.setVisibility(View.GONE);
            userHeadline.setVisibility(View.GONE);
            facebook.setVisibility(View.GONE);
            linkedIn.setVisibility(View.GONE);
            twitter.setVisibility(View.GONE);
            instagram.setVisibility(View.GONE);
            facebookProfile.setVisibility(View.GONE);
            linkedInProfile.setVisibility(View.GONE);
            twitterProfile.setVisibility(View.GONE);
            instagramProfile.setVisibility(View.GONE);
            layoutTags.setVisibility(View.GONE);
            layoutInterests.setVisibility(View.GONE);
            layoutQRCode.setVisibility(View.GONE);
            actionMyCode.setVisibility(View.GONE);
            qrCodeImage.setVisibility(View.GONE);
            layoutGeneral.setVisibility(View.GONE);
            layoutPrivacy.setVisibility(View.GONE);
            userPicture.setVisibility(View.GONE);
            if (user.getName().trim().isEmpty()) {
                userName.setText(user.getUsername());
            } else {
                userHeadline.setText(user.getUsername());
                userHeadline.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Handle facebook request
     */
    class UpdateFacebook extends Delegate {
        /**
         * The field initializer runs before the constructor body, so api already exists when
         * updateFacebook uses it. Results return to requestResults because this object is the
         * delegate.
         */
        private DefAPI api = new DefAPI(this);
        private Person user;

        public UpdateFacebook(String access_token, Person user) {
            this.user = user;
            user.updateFacebook(access_token, api);
        }

        @Override
        public void requestResults(boolean hasInternet, Response<String> response, JSONObject jsonObject, String error) {

            // The dialog is closed first, whatever the outcome.
            if (dialog != null)
                dialog.dismiss();
            if (hasInternet) {
                // Any status other than 200 counts as a failure, and the user record is left
                // untouched.
                if (response.code() != 200) {
                    ToastHelper.make(R.string.toastNetworkError, mainActivity);
                } else {

                    // A Facebook value of "0" means no Facebook ID, so the existing image is kept;
                    // otherwise the image becomes a graph picture URL for that ID.
                    if (!user.getFacebook().equals("0")) {
                        user.setImage("http://graph.facebook.com/" + user.getFacebook() + "/picture?" + "width=300&height=300");
                    }
                    if (user.getImage().contains("https://fbcdn")) {
                        user.setImage(user.getImage().replace("/c13.0.50.50", "/c30.0.120.120"));
                        user.setImage(user.getImage().replace("_t.jpg", "_a.jpg"));
                    }
                    // The user is persisted and set as the authenticated user before the fragment
                    // is rebuilt, so the new ProfileFragment reads the updated record in onResume.
                    user.saveToBD(mainActivity);
                    GlobalContents.getGlobalContents(mainActivity).
                            setAuthenticatedUser(user);
                    // The old fragment is removed and a fresh ProfileFragment is added to
                    // R.id.container in two separate transactions, which forces a full re-render
                    // instead of updating views in place.
                    mainActivity.getSupportFragmentManager().beginTransaction().remove(mainActivity.currentFragment).commit();
                    mainActivity.currentFragment = new ProfileFragment();
                    mainActivity.getSupportFragmentManager().beginTransaction().add(R.id.container,
                            mainActivity.currentFragment).commit();
                    ToastHelper.make(R.string.toastAccountLinked, mainActivity);
                }
            } else {
                ToastHelper.make(R.string.toastNetworkError, mainActivity);
            }


        }

        @Override
        public DefAPI getAPI() {
            return api;
        }

        @Override
        public Context getContext() {
            // This is null until onViewCreated has assigned mainActivity.
            return mainActivity;
        }

        @Override
        public void bitmapDelegate(Bitmap image, int post, int width) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (currentEvent != null) {
            // The settings menu, which holds the edit action, appears only when the snapshot event
            // exists.
            inflater.inflate(R.menu.settings, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an event the fragment handles no items of its own and passes every selection to
        // the superclass.
        if (currentEvent == null) {
            return super.onOptionsItemSelected(item);
        };

        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_edit) {
            // Constants.FOR_REFRESH is matched again in onActivityResult.
            startActivityForResult(new Intent(mainActivity, ProfileEditActivity.class), Constants.FOR_REFRESH);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("RESULT", "ENTERING");
        // Any result code, including a cancelled edit, reloads the profile. FOR_REFRESH is the
        // edit screen started from the menu, and FOR_LINKEDIN_LINKAGE is accepted as well. The
        // profile is shown again by starting ProfileActivity and finishing the current host
        // activity.
        if (requestCode == Constants.FOR_REFRESH || requestCode == Constants.FOR_LINKEDIN_LINKAGE) {
            Log.d("RESULT", "OK");
            // A new ProfileActivity is started before the host is finished, so the reloaded
            // profile replaces the current screen.
            startActivity(new Intent(mainActivity, ProfileActivity.class));
            mainActivity.finish();
        }
    }
}
