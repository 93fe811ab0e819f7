/*
 * Hosts either an access-control screen or an activity picker in one container. The choice comes
 * from a scanner type read from the launching intent or from saved state, and onSaveInstanceState
 * writes it back. For check-in or check-out scanner types it opens a ScheduleFragment in selector
 * mode. Picking a Lecture there stores it as the current lecture in GlobalContents and launches
 * ScannerActivity with the scanner type and lecture ID. Back and Up both go through onBackPressed,
 * which returns from the picker to the access-control fragment and otherwise depends on the user's
 * controller role.
 */
package com.dalmeria.inevent;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Lecture;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.SortableModel;
import com.dalmeria.inevent.fragment.AccessControllerFragment;
import com.dalmeria.inevent.fragment.MenuFragment;
import com.dalmeria.inevent.fragment.ScheduleFragment;
import com.dalmeria.inevent.helper.BundleHelper;
import com.dalmeria.inevent.helper.QrCodeScannerHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AccessControllerActivity extends ToolbarActivity implements ScheduleFragment.OnScheduleItemSelected {

    private Person user;
    public enum TYPE {checkIn, accessControl, both}
    /**
     * Decides which fragment onCreate shows and what onItemSelected does; GENERIC unless the
     * intent or saved state says otherwise.
     */
    private QrCodeScannerHelper.TYPE scannerType = QrCodeScannerHelper.TYPE.GENERIC;
    private TYPE type = TYPE.accessControl;

    @Override
    public void onBackPressed() {

        Fragment current = null;
        // The first fragment in the manager's list is taken as the one on screen.
        List fragments = getSupportFragmentManager().getFragments();
        if(fragments != null && fragments.size() > 0)
            current = (Fragment) fragments.get(0);
        if(current instanceof ScheduleFragment) {
            AccessControllerFragment fragment = new AccessControllerFragment();
            Bundle extras = new Bundle();
            extras.putSerializable("type", this.type);
            fragment.setArguments(extras);
            setFragment(fragment);
        } else {
            // Check-in controllers cannot leave this screen with Back.
            if (user.isCheckInController())
                return;

            GlobalContents contents = GlobalContents.getGlobalContents(this);
            // Sponsor controllers are sent to the event list instead of the previous screen.
            if (contents.getAuthenticatedUser().isSponsorController()) {
                MenuFragment.backToEventList(contents, contents.getCurrentEvent(), this);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_access_controller);

        user = GlobalContents.getGlobalContents(this).getAuthenticatedUser();

        // Without an authenticated user, an unauthorized event is posted and no fragment is set.
        if (user == null) {
            EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
            return;
        } else if (!user.isCheckInController()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        if (savedInstanceState == null) {
            // recupera parametro enviado pela intent.
            Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null && intent.getExtras() != null) {
                // A value of the wrong type throws a ClassCastException that is swallowed; a field
                // assigned before the throw keeps its new value, and the rest keep their previous
                // ones.
                try {
                    this.type = (TYPE) intent.getExtras().getSerializable("type");
                    this.scannerType  = (QrCodeScannerHelper.TYPE) intent.getExtras().getSerializable("scannerType");
                } catch (Exception e) {
                    // nada a fazer apenas ignorar
                }
            }
        } else {
            try {
                this.type = (TYPE) savedInstanceState.getSerializable("type");
                this.scannerType = (QrCodeScannerHelper.TYPE) savedInstanceState.getSerializable("scannerType");
            } catch (Exception e) {
                // nada a fazer apenas ignorar
            }
        }

        if (this.scannerType == QrCodeScannerHelper.TYPE.CHECK_IN_ACTIVITY ||
                this.scannerType == QrCodeScannerHelper.TYPE.CHECK_OUT_ACTIVITY) {
            setFragment(getScheduleFragment());
        } else {
            setFragment(AccessControllerFragment.newInstance(
                    BundleHelper.init().put("type", this.type).create()));
        }

    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("type", this.type);
        outState.putSerializable("scannerType", this.scannerType);
    }

    public void setFragment(Fragment fragment){
        TabLayout tabLayout = findViewById(R.id.tablayout);
        tabLayout.setVisibility(View.GONE);
        // The tab layout is hidden on every swap, and commitAllowingStateLoss lets the replacement
        // proceed even after state has been saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment)
                .commitAllowingStateLoss();
        try {
            // Up is hidden only when AccessControllerFragment is shown to a check-in controller,
            // matching onBackPressed, where such users cannot go back.
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayHomeAsUpEnabled(
                        !(fragment instanceof AccessControllerFragment) || !user.isCheckInController());
        } catch (Exception e) { }
    }

    public ScheduleFragment getScheduleFragment() {
        return ScheduleFragment.newInstance(BundleHelper.init()
                .put("activitySelectorMode", true)
                .put("activityTitle", getString(R.string.ActivitySelector)).create());
    }

    /**
     * The new scanner type is stored after the swap and is what onItemSelected uses for the next
     * pick.
     */
    public void setFragmentAndType(Fragment fragment, QrCodeScannerHelper.TYPE type){
        setFragment(fragment);
        this.scannerType = type;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Up follows the same rules as the Back key; the superclass result is still returned.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemSelected(SortableModel model) {
        // In GENERIC mode, picking an item only leaves the picker, which returns to the
        // access-control fragment.
        if (this.scannerType == QrCodeScannerHelper.TYPE.GENERIC){
            onBackPressed();
            return;
        }

        // Models other than Lecture are ignored.
        if (model instanceof Lecture){
            Lecture activity = (Lecture)model;

            GlobalContents contents = GlobalContents.getGlobalContents(this);
            contents.setCurrentLecture(activity);

            Intent intent = new Intent(this, ScannerActivity.class);
            intent.putExtra("type", this.scannerType);
            intent.putExtra("lectureID", activity.getActivityID());
            startActivity(intent);
        }
    }


}
