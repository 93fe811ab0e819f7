/*
 * Runs the kiosk screen that writes an NFC tag id to the person held by the host activity and
 * syncs it through the event bus. onCreate caches the authenticated user and current event.
 * resolveIntent accepts tag, tech or NDEF discovery intents, reads the tag id and hands it to
 * handleNfcTag, which saves it locally before posting a person operation. The success or error
 * event comes back on the main thread, shows a snackbar and is forwarded to an optional
 * NfcListener. Bus delivery lasts only from onResume to onPause. Back or cancel returns to the
 * mode selector unless the screen is locked.
 */
package com.dalmeria.inevent.fragment;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.NfcHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.PersonService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment that manages NFC sync screen
 */
public class PrinterSyncNfcFragment extends KioskActivity.PrinterFragment {

    public static final String TAG = "$PSNfc";

    /**
     * Both are cached in onCreate, and handleNfcTag reads the token and event id from them, so it
     * must not run before onCreate.
     */
    private Person user;
    private Event event;

    private FrameLayout root;
    private NfcListener nfcListener;

    public PrinterSyncNfcFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Enable options menu
        setHasOptionsMenu(true);

        // Get data
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
        user = globalContents.getAuthenticatedUser();
        event = globalContents.getCurrentEvent();

    }

    /**
     * Handle an intent carrying a discovered NFC tag.
     * @param intent
     */
    public void resolveIntent(Intent intent) {
        Log.d(TAG, "resolveIntent");

        // Only the three NFC discovery actions lead to handleNfcTag; any other action, including
        // null, does nothing.
        final String action = intent.getAction();

        // Handle ID content
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            // Get ID
            String id = NfcHelper.getId((Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));

            // Handle id
            handleNfcTag(id);

        }
    }

    /**
     * Handle ID detected in NFC scanner.
     *
     * @param id parsed id to object
     */
    private void handleNfcTag(String id) {
        Log.d(TAG, id);

        // Save locally
        activity.viewHolderPerson.setNfc(id);
        // The id is saved to the local record before the sync is posted, so it is kept there
        // whatever the sync result.
        activity.viewHolderPerson.saveToBD(getActivity());

        // Sync data
        EventBus.getDefault().post(new PersonService.EventPersonOperate(
                user.getTokenID(),
                event.getEventID(),
                activity.viewHolderPerson.getPersonID(),
                "nfc",
                id
        ));

    }

    /**
     * Event when the NFC sync succeeded.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNfcSync(PersonService.EventPersonOperateSuccess event) {

        // The parameter shadows the event field, so here event is the bus message, not the current
        // Event. The person passed on is the one handleNfcTag updated.
        SnackbarHelper.success(activity.coordinatorLayout, getString(R.string.nfc_sync_success));

        if(nfcListener != null)
            nfcListener.onSyncSuccess(activity.viewHolderPerson);

    }

    /**
     * Event when the NFC sync got an error.
     *
     * @param event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNfcSyncError(PersonService.PersonErrorEvent event) {

        // The handler matches by event type, so any PersonErrorEvent delivered while registered
        // lands here, not only one from this NFC request.
        SnackbarHelper.make(activity.coordinatorLayout, getString(R.string.nfc_sync_background));

        if(nfcListener != null)
            nfcListener.onSyncError(activity.viewHolderPerson);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_printer_sync_nfc, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get root
        root = (FrameLayout)view.findViewById(R.id.root);

        // Get cancel button
        root.findViewById(R.id.txtBtnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    public NfcListener getNfcListener() {
        return nfcListener;
    }

    public void setNfcListener(NfcListener nfcListener) {
        this.nfcListener = nfcListener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Register to event bus
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregister from event bus
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public boolean onBackPressed() {
        // The inherited activity field may not be set yet, so this falls back to the host
        // activity.
        if(activity == null)
            activity = (KioskActivity) getActivity();

        // Return if lockscreen for this printer
        if(activity.lockScreen)
            return true;

        // Return to mode selector
        activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.SyncNfc);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            // The toolbar home button behaves the same as the back and cancel buttons.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback to manage listener methods for this class
     */
    public static interface NfcListener {
        /**
         * Both callbacks receive activity.viewHolderPerson, which already carries the new NFC id.
         */
        public void onSyncSuccess(Person person);
        public void onSyncError(Person person);
    }

}
