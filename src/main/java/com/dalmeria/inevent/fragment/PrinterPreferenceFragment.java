package com.dalmeria.inevent.fragment;

import com.dalmeria.inevent.KioskActivity;

/**
 * Kiosk preference screen. Like the other kiosk screens, back returns to the mode selector unless
 * the screen is locked.
 */
public class PrinterPreferenceFragment extends KioskActivity.PrinterFragment {

    @Override
    public boolean onBackPressed() {
        if (activity == null) {
            activity = (KioskActivity) getActivity();
        }

        if (activity.lockScreen) {
            return true;
        }

        activity.loadFragment(KioskActivity.Screen.ModeSelector, KioskActivity.Screen.Preference);
        return true;
    }
}
