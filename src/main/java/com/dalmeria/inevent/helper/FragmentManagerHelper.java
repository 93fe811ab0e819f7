package com.dalmeria.inevent.helper;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentManagerHelper {

    @Nullable
    public static Fragment peekBackStack(FragmentManager fragmentManager) {
        // Finds the top entry's fragment by using the entry name as a tag. Returns null when the
        // stack is empty, the entry has no name, or no fragment has that tag.
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        Fragment fragment = null;
        if (backStackEntryCount > 0) {
            FragmentManager.BackStackEntry backStackEntry = fragmentManager.getBackStackEntryAt(backStackEntryCount - 1);
            String tag = backStackEntry.getName();
            if (tag != null)
                fragment = fragmentManager.findFragmentByTag(tag);
        }
        return fragment;
    }

    public static void pushStackAndPause(Fragment currentFragment, FragmentManager fragmentManager, int containerId, Fragment fragment, String tag) {
        // The entry is named after the current fragment's tag, which is how peekBackStack finds it
        // again. The replace pauses the current fragment, so onPause is not called here.
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(currentFragment.getTag())
                .commit();
    }

    public static void popBackStackAndResume(FragmentManager fragmentManager) {
        // The pop brings back and resumes the fragment that was pushed away, so onResume is not
        // called here.
        fragmentManager.popBackStackImmediate();
    }

    public static void popBackStackAndResume(FragmentManager fragmentManager, int desiredIndex) {
        // Pops until the count equals desiredIndex. A negative index stops at an empty stack.
        while (fragmentManager.getBackStackEntryCount() > desiredIndex && fragmentManager.getBackStackEntryCount() > 0)
            FragmentManagerHelper.popBackStackAndResume(fragmentManager);
    }
}
