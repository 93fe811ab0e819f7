/*
 * Shows a tappable menu of scanning, kiosk, printer, statistics, sync and session actions for the
 * current event, and sends each tap to the matching screen or handler. onCreate reads the screen
 * type and the multiEvent flag from the arguments or the saved state, registers with the default
 * EventBus and, when an event is selected, posts three load requests for it; the two subscribers
 * below store the returned event and printer settings. onViewCreated builds the option list from
 * the type, the tool flags and multiEvent, binds it to the RecyclerView and sets the toolbar tab
 * title. Each tap goes through handleType; badge printing goes through handleBadgePrint, which may
 * confirm the cached printer in a dialog and ask for storage permission before opening the kiosk
 * screen.
 */
package com.dalmeria.inevent.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.AccessControllerActivity;
import com.dalmeria.inevent.EventActivity;
import com.dalmeria.inevent.EventStatisticsActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.KioskActivity;
import com.dalmeria.inevent.KioskEventListActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.NfcSyncActivity;
import com.dalmeria.inevent.PendingRequestsActivity;
import com.dalmeria.inevent.PrinterSettingsActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.ScannerActivity;
import com.dalmeria.inevent.adapter.AccessControllerAdapter;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrintersAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.EventPrinter;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tab;
import com.dalmeria.inevent.content.Tool;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.InEventTab;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.provider.PrinterProvider;
import com.dalmeria.inevent.service.CompanyService;
import com.dalmeria.inevent.service.EventService;
import com.dalmeria.view.DividerItemDecoration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Response;

/**
 * Access Controller Fragment
 */
public class AccessControllerFragment extends InEventFragment implements InEventTab, ActionPermission
{

    /* Constants ------------------------------------------------------------------------------- */

    public static boolean DEBUG_MODE;
    /**
     * Request code that keys the permission callbacks registered in handleBadgePrint and the
     * permission check made right after them, so both calls must use this same value.
     */
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    /* Members --------------------------------------------------------------------------------- */

    private List<AccessControllerAdapter.Data> choiceList = new ArrayList<>();
    private List<BluetoothDevice> deviceList = new ArrayList<>();
    /**
     * Updated on every list tap, section headers included; until the first tap it holds
     * CHECK_IN_EVENT.
     */
    private QrCodeScannerHelper.TYPE selectedType = QrCodeScannerHelper.TYPE.CHECK_IN_EVENT;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice selectedDevice;
    private AlertDialog alertDialog;
    private PrintersAdapter alertDialogAdapter;

    /**
     * Filled in onViewCreated from the authenticated user held by GlobalContents.
     */
    private Person user;
    /**
     * Set in onViewCreated before populateOptions reads its access control and NFC flags;
     * handleBadgePrint reads it again, and it can only run after a tap, so after the view exists.
     */
    private Tool tool;

    /**
     * Default used when no argument is given; it picks the menu sections, the toolbar tab title
     * and the result of getType.
     */
    private AccessControllerActivity.TYPE type = AccessControllerActivity.TYPE.accessControl;
    /**
     * Set in onCreate, so the event subscribers and handleBadgePrint can read and replace the
     * current event without looking it up again.
     */
    private GlobalContents globalContents;
    private RecyclerView recyclerView;

    private PermissionsManager mPermissionsManager = new PermissionsManager();
    /**
     * When true, the statistics, offline sync, search events and sign-out entries are left out of
     * the menu.
     */
    private boolean multiEvent = false;

    /* Factory Methods ------------------------------------------------------------------------- */

    /**
     * Use this static method to create a new instance of this fragment.
     * @param bundle Arguments for the fragment.
     * @return Returns a new instance of this fragment.
     */
    public static AccessControllerFragment newInstance(Bundle bundle)
    {
        AccessControllerFragment fragment = new AccessControllerFragment();
        // These arguments are read in onCreate only on first creation; after recreation the saved
        // state is used instead.
        fragment.setArguments(bundle);
        return fragment;
    }

    /* Constructors ---------------------------------------------------------------------------- */

    /**
     * Default empty constructor.
     */
    public AccessControllerFragment() { }

    /* Methods --------------------------------------------------------------------------------- */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On first creation the values come from the arguments; after recreation they come from
        // what onSaveInstanceState stored.
        if (savedInstanceState == null)
        {
            Bundle bundle = getArguments();

            if (bundle != null)
            {
                try
                {
                    // If the bundle has no "type" key, getSerializable returns null and the cast
                    // succeeds, so type becomes null; populateOptions then adds only the
                    // multiEvent-dependent entries and getType returns CHECKIN. A value of another
                    // class throws ClassCastException, which is caught and leaves the previous
                    // value.
                    this.type = (AccessControllerActivity.TYPE) bundle.getSerializable("type");
                }
                catch (Exception ignored)
                {

                }

                // Missing key gives false, so the full menu is shown.
                this.multiEvent = bundle.getBoolean("multiEvent", false);
            }
        }
        else
        {
            try
            {
                this.type = (AccessControllerActivity.TYPE) savedInstanceState.getSerializable("type");
            }
            catch (Exception ignored)
            {
            }

            this.multiEvent = savedInstanceState.getBoolean("multiEvent", false);
        }

        // Paired with the unregister in onPause and the register in onResume, so the subscribers
        // below get results only while the fragment is registered.
        EventBusHelper.register(EventBus.getDefault(), this);

        this.globalContents = GlobalContents.getGlobalContents(getActivity());

        // With no selected event nothing is requested, and handleBadgePrint later opens the kiosk
        // event list instead of a single kiosk.
        if (this.globalContents.getCurrentEvent() != null)
        {
            // The event and printer responses come back as EventLoaded and EventPrinterLoaded and
            // are handled by the two subscriber methods below.
            EventBus.getDefault().post(new EventService.LoadEvent(this.globalContents.getAuthenticatedUser(), this.globalContents.getCurrentEvent()));

            EventBus.getDefault().post(new EventService.LoadEventPrinter(this.globalContents.getAuthenticatedUser(), this.globalContents.getCurrentEvent()));

            // Unlike the two requests above, this one is built from the activity and the numeric
            // event id rather than the user and event.
            EventBus.getDefault().post(new CompanyService.LoadToolEvent(getActivity(), this.globalContents.getCurrentEvent().getEventID()));
        }
    }

    /**
     * MAIN thread mode makes the handler run on the UI thread, so it can use getActivity and
     * shared state directly.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onRefreshEvent(EventService.EventLoaded event)
    {
        Response<Event> response = event.response;

        // A response without a body leaves both the stored event and the in-memory current event
        // unchanged.
        if (response.body() != null)
        {
            Event loadedEvent = response.body();
            // Saved locally first, then made the current event and stored for the session, so
            // later readers of GlobalContents see the refreshed copy.
            loadedEvent.saveToBD(getActivity());

            this.globalContents.setCurrentEvent(loadedEvent);
            this.globalContents.storeCurrentEventForSession();
        }
    }

    @Subscribe (threadMode = ThreadMode.MAIN)
    public void onLoadEventPrinter(EventService.EventPrinterLoaded event)
    {
        Response<EventPrinter> response = event.response;

        if (response.body() != null)
        {
            EventPrinter eventPrinter = response.body();
            // Stored locally so handleBadgePrint can read it back by event id through
            // EventPrinter.fromBD.
            eventPrinter.saveToBD(getActivity());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Events posted while the fragment is paused are not delivered to it, so a response
        // arriving then is not saved by this fragment.
        EventBusHelper.unregister(EventBus.getDefault(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back in onCreate when the fragment is recreated, so the same menu is rebuilt.
        outState.putSerializable("type", this.type);
        outState.putBoolean("multiEvent", this.multiEvent);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_access_controller, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        this.recyclerView = view.findViewById(R.id.recyclerView);

        // Each row tap arrives here with its ViewHolder, whose data carries the option type built
        // in populateOptions.
        AccessControllerAdapter adapter = new AccessControllerAdapter(new BaseRecyclerAdapter.OnClickListener()
        {
            @Override
            public void onItemClick(final View view, final RecyclerView.ViewHolder viewHolder)
            {
                final AccessControllerAdapter.ViewHolder holder = (AccessControllerAdapter.ViewHolder) viewHolder;

                // selectedType changes even for a header row, but only non-header rows trigger an
                // action.
                selectedType = holder.data.type;

                if (selectedType != QrCodeScannerHelper.TYPE.SECTION_HEADER)
                {
                    handleType(selectedType);
                }
            }
        });

        // user and tool must be set before populateOptions, which reads the tool flags.
        user = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
        tool = GlobalContents.getTool(getActivity());

        // Fills choiceList before it is handed to the adapter below.
        populateOptions();

        adapter.setDataList(choiceList);

        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.recyclerView.getContext(), LinearLayoutManager.VERTICAL, false));
        this.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1, R.drawable.qrcodeselector_divider));

        // Only accessControl gets the access control title; checkIn, both and a null type all get
        // the check-in title.
        if (this.type == AccessControllerActivity.TYPE.accessControl)
        {
            if (getActivity() instanceof ToolbarActivity)
            {
                EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.ACCESSCONTROL, (ToolbarActivity) getActivity());
            }
        }
        else
        {
            if (getActivity() instanceof ToolbarActivity)
            {
                EventActivity.screenTabTitle(GlobalContents.getTool(getActivity()), Tab.Type.CHECKIN, (ToolbarActivity) getActivity());
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        EventBusHelper.register(EventBus.getDefault(), this);
    }


    /**
     * Appends menu rows in a fixed order: event and activity check-in/out (6 rows, needs access
     * control), NFC sync (2 rows, needs NFC), kiosk and printer (3 rows, for checkIn or both),
     * then statistics, offline sync and others (7 rows, unless multiEvent). Example: type both, a
     * tool with access control and NFC and multiEvent false gives 6 + 2 + 3 + 7 = 18 rows; checkIn
     * with multiEvent false gives 3 + 7 = 10.
     */
    private void populateOptions()
    {
        if (this.type == AccessControllerActivity.TYPE.accessControl || this.type == AccessControllerActivity.TYPE.both)
        {
            if (tool.isAccessControl())
            {
                // Every section starts with a SECTION_HEADER row, which the tap listener ignores,
                // so headers act as labels only.
                this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_event), getString(R.string.qrcode_text_check_in_event)));
                this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_IN_EVENT, getString(R.string.qrcode_title_check_in_event), ""));
                this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT, getString(R.string.qrcode_title_check_out_event), getString(R.string.qrcode_text_check_out_event)));
                this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_activity), getString(R.string.qrcode_text_check_in_activity)));
                this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY, getString(R.string.qrcode_title_check_in_activity), ""));
                this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY, getString(R.string.qrcode_title_check_out_activity), getString(R.string.qrcode_text_check_out_activity)));
            }
            if (tool.isNfc())
            {
                this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.nfc_sync_title), getString(R.string.nfc_sync_description)));
                this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.NFC_SYNC, getString(R.string.nfc_sync_action), getString(R.string.nfc_sync_action)));
            }
        }

        if (this.type == AccessControllerActivity.TYPE.checkIn || this.type == AccessControllerActivity.TYPE.both)
        {
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_kiosk), getString(R.string.qrcode_text_kiosk_mode)));
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.BADGE_PRINT, getString(R.string.qrcode_title_badge_print), getString(R.string.qrcode_text_kiosk_mode)));
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.BADGE_PRINT_SETTINGS, getString(R.string.qrcode_title_printer_settings), getString(R.string.qrcode_text_printer_settings)));
        }
        if (!this.multiEvent)
        {
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.qrcodeselector_header_statistics), getString(R.string.qrcode_text_event_statistics)));
            // ACCESS_CONTROL is the type handleType maps to the statistics screen, even though the
            // row is titled as event statistics.
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.ACCESS_CONTROL, getString(R.string.qrcode_title_event_statistics), ""));
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.offline_sync_title), getString(R.string.offline_sync_description)));
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.OFFLINE_SYNC, getString(R.string.offline_sync_action), getString(R.string.offline_sync_action)));
            // Add Other section
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SECTION_HEADER, getString(R.string.headerOthers), ""));
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.SEARCH_EVENTS, getString(R.string.searchEvents), getString(R.string.searchEvents)));
            this.choiceList.add(new AccessControllerAdapter.Data(QrCodeScannerHelper.TYPE.LOGOUT, getString(R.string.signOut), getString(R.string.signOut)));
        }
    }

    /**
     * Handles which button was selected to determine which activity to redirect user.
     *
     * @param selectedType The type of the button selected.
     */
    private void handleType(final QrCodeScannerHelper.TYPE selectedType)
    {
        // Branches are checked in order; types with no branch of their own, such as
        // CHECK_IN_ACTIVITY and CHECK_OUT_ACTIVITY, reach the last branch and are handed to the
        // schedule fragment only when the host is AccessControllerActivity, otherwise the tap does
        // nothing.
        if (selectedType == QrCodeScannerHelper.TYPE.SEARCH_EVENTS)
        {
            GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());
            Event currentEvent = globalContents.getCurrentEvent();
            // The current event is read before the session event is destroyed, so the exit
            // tracking below can still use its id.
            globalContents.destroyCurrentEventForSession();

            // Tracking Stuff
            final Tracking tracking = Tracking.getInstance(this.getActivity());
            if (currentEvent != null)
            {
                // Records an exit action for the event with the current time in milliseconds since
                // the epoch.
                Tracking.Data data = new Tracking.Data(currentEvent.getEventID(), "action/event/exit", 0, new Date().getTime());
                tracking.track(data);
            }

            // End Tracking
            Intent intent = new Intent(getActivity(), MainActivity.class);
            getActivity().startActivity(intent);
            // Finishing the host means Back from MainActivity does not return to this event menu.
            getActivity().finish();
        }
        else if (selectedType == QrCodeScannerHelper.TYPE.LOGOUT)
        {
            // Sign-out is only signalled here; whatever subscribes to UnauthorizedEvent performs
            // it.
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
        }
        else if (selectedType == QrCodeScannerHelper.TYPE.CHECK_IN_EVENT || selectedType == QrCodeScannerHelper.TYPE.CHECK_OUT_EVENT )
        {
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            // The enum goes in as a Serializable extra so the scanner knows whether to check in or
            // out.
            intent.putExtra("type", selectedType);
            startActivity(intent);
        }
        else if (selectedType == QrCodeScannerHelper.TYPE.BADGE_PRINT)
        {
            handleBadgePrint();
        }
        else if (selectedType == QrCodeScannerHelper.TYPE.SELF_SERVICE_CHECK_IN)
        {
            // Follows the same flow as BADGE_PRINT, though populateOptions never adds a row of
            // this type.
            handleBadgePrint();
        }
        else if (selectedType == QrCodeScannerHelper.TYPE.BADGE_PRINT_SETTINGS)
        {
            startActivity(new Intent(getActivity(), PrinterSettingsActivity.class));
        }
        else if(selectedType == QrCodeScannerHelper.TYPE.ACCESS_CONTROL)
        {
            startActivity(new Intent(getActivity(), EventStatisticsActivity.class));
        }
        else if (selectedType == QrCodeScannerHelper.TYPE.OFFLINE_SYNC)
        {
            startActivity(new Intent(getActivity(), PendingRequestsActivity.class));
        }
        else if (selectedType == QrCodeScannerHelper.TYPE.NFC_SYNC)
        {
            startActivity(new Intent(getActivity(), NfcSyncActivity.class));
        }
        else if (getActivity() instanceof AccessControllerActivity)
        {
            AccessControllerActivity accessControllerActivity = (AccessControllerActivity) getActivity();
            accessControllerActivity.setFragmentAndType(accessControllerActivity.getScheduleFragment(), selectedType);
        }
    }

    /**
     * Chooses the kiosk screen and whether a printer is needed, then either opens it at once,
     * sends the user to printer settings, or confirms the cached printer in a dialog first.
     */
    private void handleBadgePrint()
    {
        Event currentEvent = globalContents.getCurrentEvent();
        // With no event, id 0 is used for the stored printer lookup.
        int eventId = currentEvent == null ? 0 : currentEvent.getEventID();

        // Stays true unless the tool has NFC and the stored printer settings turn printing off, so
        // tools without NFC always go through the printer steps.
        boolean isNfcEnabled = true;

        if (tool.isNfc())
        {
            EventPrinter eventPrinter = EventPrinter.fromBD(getActivity(), eventId);
            // Example: an NFC tool whose stored settings say isNfcShouldPrint is false sets this
            // to false, and the code below opens the kiosk screen without any printer.
            isNfcEnabled = eventPrinter.isNfcShouldPrint();
        }

        Class activityClass;

        // No selected event means the user must first pick one from the kiosk event list.
        if (currentEvent == null)
        {
            activityClass = KioskEventListActivity.class;
        }
        else
        {
            activityClass = KioskActivity.class;
        }



        // DEBUG_MODE is a mutable static that defaults to false; either condition skips the
        // printer lookup and opens the kiosk screen with a fixed device extra.
        if (DEBUG_MODE || !isNfcEnabled)
        {
            Intent intent = new Intent(getActivity(), activityClass);
            intent.putExtra("device", "aa:bb:cc:dd:ee");
            startActivity(intent);
            return;
        }

        // The printer last saved through the printer settings screen, read from its cache.
        final PrinterProvider.Printer printer = PrinterSettingsActivity.getFromCache(getActivity());

        // No cached printer: the user is told to choose one and taken to the settings screen
        // instead of the kiosk.
        if (printer == null)
        {
            ToastHelper.make(getString(R.string.toastSelectPrinter), getActivity());
            startActivity(new Intent(getActivity(), PrinterSettingsActivity.class));
        }
        else
        {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_printer_selected, null, false);

            // Dismisses a previously shown dialog held in this field before building the new one.
            if (alertDialog != null)
            {
                alertDialog.dismiss();
            }

            TextView connectionModeTextView = dialogView.findViewById(R.id.connection_mode);
            TextView printerTextView = dialogView.findViewById(R.id.printer);

            // Example: mode "bluetooth" and type "brother" show "Bluetooth: Brother printer"; any
            // other mode shows "WiFi: " and any other type shows "Raspberry PI".
            connectionModeTextView.setText((printer.mode.equals("bluetooth") ? "Bluetooth: " : "WiFi: ")
                    +(printer.type.equals("brother") ?"Brother printer" :"Raspberry PI"));
            printerTextView.setText(getString(R.string.textDevice)+printer.name);

            // Final copy so the click listener below can capture the chosen kiosk class.
            final Class targetClass = activityClass;

            // The negative button has no listener, so it only closes the dialog and nothing is
            // started.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.dialog_title_selected_printer)
                    .setView(dialogView)
                    .setNegativeButton(R.string.dialog_select_printer_negative, null)
                    .setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Only a Bluetooth Brother printer asks for storage permission before
                            // the kiosk opens; every other printer goes straight to the kiosk
                            // screen.
                            if(printer.mode.equals("bluetooth") && printer.type.equals("brother"))
                            {
                                PermissionsManager permissionsManager = getPermissionManager();

                                // Callbacks are registered on every tap under this request code,
                                // so they use the current printer and target class.
                                    permissionsManager.registerPermissionCallbacks(REQUEST_WRITE_EXTERNAL_STORAGE, new PermissionCallbacks()
                                    {
                                        @Override
                                        public void onPermissionsAlreadyGranted(int requestCode, List<String> permissions)
                                        {
                                            // putExtra accepts the printer, so Printer is
                                            // Serializable or Parcelable and the kiosk screen
                                            // receives the same printer shown in the dialog.
                                            Intent intent = new Intent(getActivity(), targetClass);
                                            intent.putExtra("printer", printer);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onPermissionsGranted(int requestCode, List<String> permissions)
                                        {
                                            // Same start as when the permission was already
                                            // granted, so both outcomes open the kiosk screen with
                                            // the printer extra.
                                            Intent intent = new Intent(getActivity(), targetClass);
                                            intent.putExtra("printer", printer);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onPermissionsDenied(int requestCode, List<String> permissions)
                                        {
                                            // Denial only shows a message; the kiosk screen is not
                                            // opened.
                                            ToastHelper.make(R.string.access_storage_permission_denied, getActivity());
                                        }
                                    });

                                // Results come back through the callbacks registered just above
                                // under the same request code.
                                permissionsManager.doCheckForPermissions(getActivity(), REQUEST_WRITE_EXTERNAL_STORAGE, R.string.access_storage_rationale, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            }
                            else
                            {

                                // Printers not using Bluetooth or not of type brother need no
                                // permission step.
                                Intent intent = new Intent(getActivity(), targetClass);
                                intent.putExtra("printer", printer);
                                startActivity(intent);
                            }
                        }
                    }).create().show();

        }
    }

    /* InEventTab Implementation ----------------------------------------------------------------*/

    @Override
    public Tab.Type getType()
    {
        // accessControl maps to ACCESSCONTROL; checkIn, both and a null type all fall through to
        // CHECKIN.
        if (this.type == AccessControllerActivity.TYPE.accessControl)
        {
            return Tab.Type.ACCESSCONTROL;
        }
        else if(this.type == AccessControllerActivity.TYPE.checkIn)
        {
            return Tab.Type.CHECKIN;
        }

        return Tab.Type.CHECKIN;
    }

    @Override
    public void onTabReSelect()
    {
        // The list is null until onViewCreated runs, so a reselect before then does nothing.
        if (this.recyclerView != null)
        {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    /* ActionPermission Implementation ----------------------------------------------------------*/

    @Override
    public PermissionsManager getPermissionManager()
    {
        // The same manager lives for the whole fragment, so callbacks registered in
        // handleBadgePrint stay in it.
        return mPermissionsManager;
    }
}
