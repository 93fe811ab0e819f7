/*
 * Kiosk screen that searches events for a printer and opens the chosen one in KioskActivity.
 * Searches are posted on the EventBus as LoadEventsEvent and answered by EventListEvent or
 * EventErrorEvent. These replies only arrive while the activity is registered, between onResume
 * and onPause. mRunningSearch limits the screen to one search at a time, and mSearchInterrupted
 * with mSearchQuery repeats a search cut short by a pause.
 */
package com.dalmeria.inevent;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.eightbitlab.supportrenderscriptblur.SupportRenderScriptBlur;
import com.dalmeria.inevent.adapter.BaseRecyclerAdapter;
import com.dalmeria.inevent.adapter.PrinterSearchEventAdapter;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.provider.PrinterProvider;
import com.dalmeria.inevent.service.EventService;

import eightbitlab.com.blurview.BlurView;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity for the Printer Kiosk.
 * Lists events to search through and opens the chosen one
 *
 */
public class KioskEventListActivity extends ToolbarActivity {

    /**
     * True from posting a search until a list or error event arrives; while it is true, new search
     * requests are dropped.
     */
    private boolean mRunningSearch;
    /**
     * Set in onPause when a search was still running, because a reply posted while unregistered is
     * not delivered; onResume then repeats mSearchQuery.
     */
    private boolean mSearchInterrupted;
    private String mSearchQuery;
    private RecyclerView mRecyclerView;
    private PrinterSearchEventAdapter mPrinterSearchEventAdapter;

    private EditText mSearchView;
    private TextView mSearchBy;
    private ImageView closeCircle;

    public static final String TAG = "$KEventList";
    private Person user;
    /**
     * Comes from the launching intent under "printer" and is handed to KioskActivity; it is saved
     * in onSaveInstanceState so it survives recreation.
     */
    private PrinterProvider.Printer printer;

    private ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kiosk_event_list);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        GlobalContents contents =  GlobalContents.getGlobalContents(this);
        user = contents.getAuthenticatedUser();

        // On first launch the printer is read from the intent extras and stays null if there are
        // none; after recreation it is read back from the saved Bundle.
        if(savedInstanceState == null)
        {
            if (getIntent().getExtras() != null) {
                printer = getIntent().getExtras().getParcelable("printer");
            }
        }
        else
        {
            printer = savedInstanceState.getParcelable("printer");
        }

        mSearchView = (EditText) findViewById(R.id.searchView);
        closeCircle = (ImageView) findViewById(R.id.closeCircle);
        mSearchBy = (TextView) findViewById(R.id.searchBy);

        BlurView blurView = (BlurView) findViewById(R.id.ctnSearchView);
        blurView.setupWith(coordinatorLayout)
                .blurAlgorithm(new SupportRenderScriptBlur(this))
                .blurRadius(5f)
                .setHasFixedTransformationMatrix(true);

        mPrinterSearchEventAdapter = new PrinterSearchEventAdapter(this, coordinatorLayout);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mRecyclerView.setAdapter(mPrinterSearchEventAdapter);

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Typing alone never starts a search. At three or more characters the clear button
                // shows; below three it hides and the list is emptied, so deleting the text down
                // to "ab" blanks the results.
                if (s.length() >= 3) {
                    closeCircle.setVisibility(View.VISIBLE);
                }
                else {
                    closeCircle.setVisibility(View.GONE);
                    mPrinterSearchEventAdapter.setDataList(null);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        closeCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeCircle.setVisibility(View.GONE);
                // Setting the text to "" also runs the watcher above, which hides the button and
                // empties the list again.
                mPrinterSearchEventAdapter.setDataList(null);
                mSearchView.setText("");
            }
        });

        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                // Only the key-down of Enter searches, so a single press does not search twice.
                // The search uses the current text, and then the soft keyboard is toggled.
                if ((keyevent.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    doQuerySearch(mSearchView.getText().toString(), true);
                    InputMethodManager inputManager =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.toggleSoftInput(0, 0);
                    return true;

                }
                return false;
            }
        });

        mPrinterSearchEventAdapter.setOnClickListener(new BaseRecyclerAdapter.OnClickListener<PrinterSearchEventAdapter.ViewHolder>() {
            @Override
            public void onItemClick(View view, PrinterSearchEventAdapter.ViewHolder item) {

                openEvent(item.event);

            }
        });

        // Initial load with an empty query, so events are listed before anything is typed.
        doQuerySearch("", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus bus = EventBus.getDefault();
        EventBusHelper.register(bus, this);
        if (mSearchInterrupted) {
            mSearchInterrupted = false;
            doQuerySearch(mSearchQuery, true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus bus = EventBus.getDefault();
        EventBusHelper.unregister(bus, this);
        // Marks a running search as interrupted and clears the flag, so the guard in doQuerySearch
        // does not block the repeat in onResume.
        mSearchInterrupted = mRunningSearch;
        mRunningSearch = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("printer", printer);
    }

    /**
     * The chosen event is set as the global current event before KioskActivity starts, because
     * that screen receives only the printer and a multiEvent flag.
     */
    private void openEvent(Event event) {
        GlobalContents.getGlobalContents(this)
                .setCurrentEvent(event);
        Intent intent = new Intent(this, KioskActivity.class);
        intent.putExtra("printer", printer);
        intent.putExtra("multiEvent", true);
        startActivity(intent);

    }

    /**
     * Emptying the text triggers the watcher, which also clears the results and hides the clear
     * button.
     */
    public void clearViews() {
        if (mSearchView != null) {
            mSearchView.setText("");
            mSearchView.requestFocus();
        }
    }

    /**
     * Returns the start of today in GMT, with hour, minute, second and millisecond set to their
     * minimums; 15:42:10.123 GMT becomes 00:00:00.000 GMT of the same day.
     */
    public Calendar getFreshCalendar() {
        Calendar cal  = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));

        return cal;
    }

    /**
     * Posts a LoadEventsEvent for the query with the start of today in Unix seconds (milliseconds
     * divided by 1000). While a search is in flight the call returns at once, so the request is
     * dropped rather than queued.
     */
    private void doQuerySearch(String searchText, boolean forceRefresh) {
        if (mRunningSearch) {
            return;
        }

        mRunningSearch = true;
        mSearchQuery = searchText;
        Calendar cal = getFreshCalendar();
        EventBus.getDefault().post(
                new EventService.LoadEventsEvent(
                        user,
                        searchText,
                        cal.getTimeInMillis() / 1000,
                        null,
                        100,
                        null
                ));



    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventList(final EventService.EventListEvent ev) {
        mRunningSearch = false;

        // A reply with no body leaves the current list as it is; the guard is already cleared, so
        // a new search can run.
        if (ev.response.body() == null) {
            return;
        }

        mPrinterSearchEventAdapter.setDataList(ev.response.body());

    }

    /**
     * On error only the guard is released, and the list keeps its previous content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadPersonError(EventService.EventErrorEvent ev) {
        mRunningSearch = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



}
