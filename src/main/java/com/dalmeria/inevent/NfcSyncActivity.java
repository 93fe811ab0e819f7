/*
 * Lets the signed-in user link an NFC tag to a person by picking them from a people list and then
 * scanning a tag. The person list is a NetworkingFragment; choosing someone stores them in mPerson
 * and swaps in an NfcSyncFragment through loadFragment. While the activity is resumed, foreground
 * dispatch sends every scanned tag back here through onNewIntent and resolveIntent to
 * handleNfcTag. handleNfcTag acts only on the SYNC_NFC screen: it saves the tag id on the person,
 * posts a person operation on the event bus, and returns to the list. The bus's success or error
 * reply is shown as a snackbar.
 */
package com.dalmeria.inevent;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.NetworkingFragment;
import com.dalmeria.inevent.fragment.NetworkingPeopleFragment;
import com.dalmeria.inevent.fragment.NfcSyncFragment;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.BackPressedListener;
import com.dalmeria.inevent.service.PersonService;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity to handle NFC tags scans.
 */

public class NfcSyncActivity extends ToolbarActivity {

    public static final String TAG = "NfcSync";

    private GlobalContents globalContents;
    private Person mUser;
    private Event mEvent;

    /**
     * Tracks which screen is showing; loadFragment updates it, and onBackPressed and handleNfcTag
     * branch on it.
     */
    private Screen mScreen = Screen.SELECT_PERSON;
    private NfcAdapter mNfcAdapter;
    /**
     * Built once in onCreate and reused by enableForegroundDispatch on every onResume.
     */
    private PendingIntent mNfcPendingIntent;
    private NdefMessage mNdefPushMessage;
    /**
     * Holds the fragment loadFragment last showed; both fragment types are cast to
     * BackPressedListener there, so both must implement it or the cast throws.
     */
    private BackPressedListener mFragment;
    /**
     * Person chosen in the list; handleNfcTag writes the scanned id to it, so it is set before the
     * SYNC_NFC screen is ever loaded.
     */
    private Person mPerson;

    enum Screen {
        SELECT_PERSON,
        SYNC_NFC,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc_sync);
        // Must run before loadFragment, which hands onPersonSelectedListener to the list fragment;
        // otherwise the list would get a null listener.
        createListeners();
        // On recreation the fragment manager restores the fragments itself, and loadFragment
        // reuses them. The person list is shown again so it gets this instance's listener.
        if (savedInstanceState == null) {
            loadFragment(mScreen);
        } else {
            loadFragment(Screen.SELECT_PERSON);
        }
        globalContents = GlobalContents.getGlobalContents(NfcSyncActivity.this);
        mUser = globalContents.getAuthenticatedUser();
        mEvent = globalContents.getCurrentEvent();

        // A tag carried by the launching intent reaches handleNfcTag, but mScreen is SELECT_PERSON
        // at this point in both branches, so that tag is only logged.
        resolveIntent(getIntent());

        // Null on devices without NFC; the null checks in onResume and onPause then skip all NFC
        // calls, and the user only sees the toast.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdapter == null || !mNfcAdapter.isEnabled()) {
            ToastHelper.make("Please enable NFC!", this);
        }

        // Scanned tags are delivered back to this activity through onNewIntent
        int flags = 0;
        // From Android 12 on, a PendingIntent must declare its mutability; mutable lets the system
        // add the scanned tag's extras to the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        // SINGLE_TOP makes the running instance receive each tag through onNewIntent instead of a
        // new copy of this activity being started.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);

        // Message pushed to other NFC devices while in the foreground
        mNdefPushMessage = new NdefMessage(new NdefRecord[]{
                NfcHelper.newTextRecord("Message from NFC Reader :-)", Locale.ENGLISH, true)});

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Load a fragment into the content view.
     *
     * @param screen the screen to load
     */
    public void loadFragment(Screen screen) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final String name = screen.toString();
        Fragment fragment = null;

        // Each screen reuses a fragment already registered under its tag name and only creates one
        // if none exists. The chosen person or the listener is pushed into it on every switch.
        switch (screen) {
            case SELECT_PERSON:
                findViewById(R.id.layout_details).setVisibility(View.VISIBLE);
                fragment = fragmentManager.findFragmentByTag(name);
                if (fragment == null) {
                    fragment = NetworkingFragment.instantiate(false, true);
                }
                if (fragment instanceof NetworkingFragment) {
                    ((NetworkingFragment) fragment).setOnPersonSelectedListener(onPersonSelectedListener);
                }
                break;

            case SYNC_NFC:
                findViewById(R.id.layout_details).setVisibility(View.GONE);
                fragment = fragmentManager.findFragmentByTag(name);
                if (fragment == null) {
                    fragment = new NfcSyncFragment();
                }
                if (fragment instanceof NfcSyncFragment) {
                    ((NfcSyncFragment) fragment).setPerson(mPerson);
                }
                break;
        }

        if (fragment == null) {
            return;
        }

        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        final List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null) {
            // Detaching every fragment first leaves only the target fragment visible in the
            // container, while each keeps its state for a later attach.
            for (Fragment currentFragment : fragments) {
                transaction.detach(currentFragment);
            }
        }

        // Example: on the first pick, the list fragment (tag "SELECT_PERSON") is detached and a
        // new NfcSyncFragment is added under "SYNC_NFC"; pressing back finds "SELECT_PERSON" and
        // attaches it again.
        if (fragmentManager.findFragmentByTag(name) == null) {
            transaction.add(R.id.container, fragment, name);
        } else {
            transaction.attach(fragment);
        }

        // Allows the commit even after the state is saved, since this can run from onNewIntent or
        // a listener callback late in the lifecycle; the change is lost if the activity is then
        // recreated.
        transaction.commitAllowingStateLoss();

        mScreen = screen;
        mFragment = (BackPressedListener) fragment;

        // Rebuilds the options menu for the newly shown screen.
        invalidateOptionsMenu();

        getSupportActionBar().setTitle("NFC Sync");
    }

    private void createListeners() {
        // The null check keeps one listener instance across repeated onResume calls.
        if (onPersonSelectedListener == null) {
            onPersonSelectedListener = new NetworkingPeopleFragment.OnPersonSelectedListener() {
                @Override
                public void onPersonSelected(Person person) {
                    Log.d(TAG, "onPersonSelected");
                    mPerson = person;
                    // Moving to SYNC_NFC is what allows handleNfcTag to act on the next scanned
                    // tag.
                    loadFragment(Screen.SYNC_NFC);
                }
            };
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        createListeners();
        if (mNfcAdapter != null) {
            // Null filters and tech lists send every tag type to this activity; the dispatch must
            // be enabled in onResume and disabled in onPause, as NfcAdapter requires.
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, null, null);
            mNfcAdapter.enableForegroundNdefPush(this, mNdefPushMessage);
        }

        // Registering on each resume and unregistering in onPause means sync results are only
        // shown while this activity is in the foreground.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
            mNfcAdapter.disableForegroundNdefPush(this);
        }

        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onBackPressed() {
        // On the scan screen, back returns to the person list instead of finishing the activity.
        if (mScreen == Screen.SYNC_NFC) {
            loadFragment(Screen.SELECT_PERSON);
        } else {
            super.onBackPressed();
        }
    }

    private void resolveIntent(Intent intent) {
        Log.d(TAG, "resolveIntent");
        // Parse the intent
        String action = intent.getAction();
        // Any of the three NFC discovery actions is handled the same way; other intents are
        // ignored.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The string NfcHelper.getId builds from the tag becomes the id stored on the person.
            String id = NfcHelper.getId(tag);
            handleNfcTag(id);
        }
    }

    private NetworkingPeopleFragment.OnPersonSelectedListener onPersonSelectedListener;

    /**
     * Handles the card's UID.
     *
     * @param id the NFC tag's UID
     */
    private void handleNfcTag(String id) {
        // Tags scanned while the person list is showing are ignored.
        if (mScreen == Screen.SYNC_NFC) {
            Log.d(TAG, id);
            mPerson.setNfc(id);
            // The tag is saved locally first; the server update is then requested by posting
            // EventPersonOperate with the user token, event id, person id, field name "nfc" and
            // the tag id.
            mPerson.saveToBD(this);
            EventBus.getDefault().post(new PersonService.EventPersonOperate(mUser.getTokenID(), mEvent.getEventID(), mPerson.getPersonID(), "nfc", id));
            // Goes back to the person list, so each scan links exactly one tag to the chosen
            // person.
            onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNfcSync(PersonService.EventPersonOperateSuccess ev) {
        // Runs on the main thread because it touches the view; this is the reply to the operation
        // posted in handleNfcTag.
        SnackbarHelper.success(this.coordinatorLayout, getString(R.string.nfc_sync_success));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNfcSyncError(PersonService.PersonErrorEvent ev) {
        // On error, a plain snackbar shows the nfc_sync_background message instead of a failure
        // notice.
        SnackbarHelper.make(this.coordinatorLayout, getString(R.string.nfc_sync_background));
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this tag intent instead of the launching
        // one.
        setIntent(intent);
        resolveIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow is handled; it acts as back. Other items return false
        // without calling super.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

}
