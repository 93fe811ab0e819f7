/*
 * Runs a Bluetooth discovery loop that treats each nearby device's name as a person ID and lists
 * the attendees who are not yet checked in, so staff can tap to check them in. Discovery starts
 * only after the location permission check succeeds. Each ACTION_DISCOVERY_FINISHED broadcast
 * restarts it, unless pause is set while the QR scanner is open. A found ID is looked up in the
 * local database first; if it is missing, a load request goes out on the EventBus and onLoadPerson
 * adds the answer. loadingPeople holds the IDs with a request in flight, so repeated sightings of
 * one device send one request.
 */
package com.dalmeria.inevent;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;

import com.dalmeria.inevent.adapter.CheckInAdapter;
import com.dalmeria.inevent.content.ContentHelper;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.listener.ActionPermission;
import com.dalmeria.inevent.listener.PermissionCallbacks;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.DividerItemDecoration;
import com.skyfishjy.library.RippleBackground;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckInActivity extends ToolbarActivity implements ActionPermission {
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	
	private static final String TAG = "DeviceListActivity";

	/**
	 * Set while the scanner activity is open. checkForLocationPermissionsAndDoDiscovery returns
	 * early while it is true, so a finishing discovery does not start a new one. onActivityResult
	 * clears it.
	 */
	private boolean pause = false;

	// Member fields
	private BluetoothAdapter mBtAdapter;
	
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private RecyclerView recyclerView;
	private CheckInAdapter checkInAdapter;
	private GlobalContents globalContents;
	/**
	 * Person IDs whose load request has been posted but not yet answered. loadPerson skips IDs
	 * already here, and onLoadPerson removes each one as its response arrives.
	 */
	private List<Integer> loadingPeople;

	private Person user;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Setup the window
		setContentView(R.layout.activity_check_in);

		// Set result CANCELED incase the user backs out
		setResult(Activity.RESULT_CANCELED);

		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		RippleBackground rippleBackground = (RippleBackground) findViewById(R.id.ripple);
		rippleBackground.startRippleAnimation();

		globalContents = GlobalContents.getGlobalContents(this);
		user = globalContents.getAuthenticatedUser();
		loadingPeople = new ArrayList<>();

		checkInAdapter = new CheckInAdapter(this);
		recyclerView.addItemDecoration(new DividerItemDecoration(this,
				1, R.drawable.divider));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(checkInAdapter);
		checkInAdapter.setOnClickListener(new CheckInAdapter.OnClickListener() {
			@Override
			public void onCheckInClick(View view, CheckInAdapter.ViewHolder viewHolder, final int pos) {
				// A tap on an attendee who is already present does nothing. Otherwise the row
				// shows the confirmed state at once, and the person is marked present for the
				// authenticated user and the current event.
				final Person person = checkInAdapter.getItem(pos);
				if (person.isPresent())
					return;
				viewHolder.bullet.setBackgroundResource(R.drawable.button_checkin_filled);
				viewHolder.bullet.setText(R.string.md_check);
				viewHolder.status.setText(R.string.text_status_check_in_confirmed);
				person.setPresent(user, globalContents.getCurrentEvent(), true, getApplicationContext());
				// We delay remove item from list
				Handler handler = new Handler(Looper.getMainLooper());
				// The row stays in its confirmed state for 1500 ms before it is removed from the
				// adapter, so the change stays visible.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						checkInAdapter.removeFromDataList(person);
					}
				}, 1500);
			}

			@Override
			public void onItemClick(View view, CheckInAdapter.ViewHolder viewHolder, int pos) {
			}
		});


		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		this.registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothDevice.ACTION_UUID);
		// All three filters use the same receiver, so the single unregisterReceiver call in
		// onDestroy removes it for every action.
		this.registerReceiver(mReceiver, filter);

		// Get the local Bluetooth adapter
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();

		// Starts the first scan; later scans are started from the receiver each time a discovery
		// finishes.
		checkForLocationPermissionsAndDoDiscovery();

		getSupportActionBar().setTitle(R.string.checkIn);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EventBusHelper.register(EventBus.getDefault(), this);
		// Responses that arrived while paused were not delivered, so those IDs may be requested again.
		loadingPeople.clear();
		// Reloaded on every resume so that later load requests use the current authenticated user.
		globalContents = GlobalContents.getGlobalContents(this);
		user = globalContents.getAuthenticatedUser();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onLoadPerson runs only between onResume and onPause.
		EventBusHelper.unregister(EventBus.getDefault(), this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Make sure we're not doing discovery anymore
		if (mBtAdapter != null) {
			// Stops a scan that is still running, so it does not continue after this screen is
			// gone.
			mBtAdapter.cancelDiscovery();
		}

		// Unregister broadcast listeners
		this.unregisterReceiver(mReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		GlobalContents.slideTransitionFinish(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_checkin, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_scan:
				Intent intent = new Intent(this, ScannerActivity.class);
				intent.putExtra("type", QrCodeScannerHelper.TYPE.GENERIC);
				// onActivityResult handles any returned result the same way: it clears the list
				// and restarts discovery. Setting pause and cancelling discovery stops scanning
				// while the scanner has the screen.
				startActivityForResult(intent, 12);
				pause = true;
				if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
					mBtAdapter.cancelDiscovery();
				}
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return false;
		}
	}

	/**
	 * Start device discover with the BluetoothAdapter
	 */
	private void doDiscovery() {
		Log.d(TAG, "doDiscovery()");


		// getDefaultAdapter returns null when the device has no Bluetooth, so the screen closes
		// instead of scanning.
		if (mBtAdapter == null) {
			finish();
			return;
		}
		// If we're already discovering, stop it
		if (mBtAdapter.isDiscovering()) {
			// A discovery already in progress is cancelled, so startDiscovery begins a fresh scan.
			mBtAdapter.cancelDiscovery();
		}

		// Request discover from BluetoothAdapter
		mBtAdapter.startDiscovery();
	}


	private final PermissionsManager permissionsManager = new PermissionsManager();
	public static final int PERM_LOCATION = 16;
	/**
	 * Called from onCreate, after each finished discovery and from onActivityResult. Callbacks are
	 * registered only when none exist yet for PERM_LOCATION, so repeated calls reuse them. Both
	 * granted outcomes start discovery, while a denial shows a toast and closes the screen.
	 */
	public void checkForLocationPermissionsAndDoDiscovery() {
		if (pause) {
			return;
		}
		PermissionsManager permissionManager = getPermissionManager();
		if (permissionManager.getPermissionCallbacks(PERM_LOCATION) == null) {
			permissionManager.registerPermissionCallbacks(PERM_LOCATION, new PermissionCallbacks() {
				@Override
				public void onPermissionsGranted(int requestCode, List<String> perms) {
					doDiscovery();
				}

				@Override
				public void onPermissionsDenied(int requestCode, List<String> perms) {
					ToastHelper.make(R.string.toastAcceptPermissions, CheckInActivity.this);
					finish();
				}

				@Override
				public void onPermissionsAlreadyGranted(int requestCode, List<String> perms) {
					doDiscovery();
				}
			});
		}

		// Coarse location is requested because Android ties the delivery of Bluetooth discovery
		// results to a location permission.
		permissionManager.doCheckForPermissions(this, PERM_LOCATION, R.string.location_rationale, Manifest.permission.ACCESS_COARSE_LOCATION);
	}


	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		List<BluetoothDevice> devices = new ArrayList<>();

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				Log.d(TAG, "1");
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				try {
				// The device name is parsed as a person ID; for a name of 42, person 42 is looked
				// up in the local table. A null or non-numeric name throws NumberFormatException.
				// That exception, or a database error, is swallowed by the catch, so such devices
				// are skipped.
				Person person =  ContentHelper.getDbHelper(context).getPersonDao().queryForId(Integer.parseInt(device.getName()));
				if (person != null) {
					// Present attendees and those already listed are not added, so a device seen
					// in several scans appears only once.
					if (!person.isPresent() && !checkInAdapter.hasItem(person)) {
						checkInAdapter.addToDataList(person);
					}
				} else {
					// IDs not in the local table are requested through loadPerson.
					loadPerson(Integer.parseInt(device.getName()));
				}}catch (Exception ignore){}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.d(TAG, "2");
				// Restarting here keeps scanning in a loop for as long as the screen is open and
				// not paused.
				checkForLocationPermissionsAndDoDiscovery();
			} else if (BluetoothDevice.ACTION_UUID.equals(action)) {
				Log.d(TAG, "3");
			}
		}
	};

	private void loadPerson(int personID) {
		// The null branch recreates the list if it is missing. Either way, the ID is recorded
		// before the request is posted, so a second sighting during the request returns early.
		if (loadingPeople != null && loadingPeople.contains(personID)) {
			return;
		} else if (loadingPeople == null) {
			loadingPeople = new ArrayList<>();
		}
		loadingPeople.add(personID);
		EventBus.getDefault().post(new PersonService.LoadEventPersonEvent(user, globalContents.getCurrentEvent(), personID));
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLoadPerson(PersonService.PersonEvent ev) {
		// A response without a body is ignored, and its ID stays in loadingPeople until the next
		// onResume clears it.
		if (ev.response.body() != null) {
			Person person = ev.response.body();
			// Saving the person locally lets later sightings resolve from the database in the
			// receiver without another request.
			person.saveToBD(this);
			if (!person.isPresent() && !checkInAdapter.hasItem(person)) {
				checkInAdapter.addToDataList(person);
			}
			if (loadingPeople != null && loadingPeople.contains(person.getPersonID())) {
				// The cast to Object selects List.remove(Object), which removes the ID by value.
				// An int argument would call remove(int) and, for ID 42, remove the element at
				// index 42.
				loadingPeople.remove((Object) person.getPersonID());
			}
		}
	}

	@Override
	public PermissionsManager getPermissionManager() {
		return permissionsManager;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go to permissionsManager, where the PERM_LOCATION callbacks were
		// registered.
		permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is emptied so the new scan rebuilds it from scratch after returning from the
        // scanner.
        if(checkInAdapter != null)
            checkInAdapter.setDataList(new ArrayList<Person>());
	    // pause must be cleared before the call below; otherwise the permission check would return
	    // without scanning.
	    pause = false;
		checkForLocationPermissionsAndDoDiscovery();
	}
}
