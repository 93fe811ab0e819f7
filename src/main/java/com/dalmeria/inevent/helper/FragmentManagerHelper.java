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
        // again. onPause is called directly because it is not otherwise triggered here.
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .addToBackStack(currentFragment.getTag())
                .commit();
        currentFragment.onPause();
    }

    public static void popBackStackAndResume(FragmentManager fragmentManager) {
        // Peek before popping, because after the pop the entry is gone. The fragment resumed is
        // the one that was pushed away.
        Fragment fragment = peekBackStack(fragmentManager);
        fragmentManager.popBackStackImmediate();
        if (fragment != null)
            fragment.onResume();
    }

    public static void popBackStackAndResume(FragmentManager fragmentManager, int desiredIndex) {
        // Pops until the count equals desiredIndex. A negative index stops at an empty stack.
        while (fragmentManager.getBackStackEntryCount() > desiredIndex && fragmentManager.getBackStackEntryCount() > 0)
            FragmentManagerHelper.popBackStackAndResume(fragmentManager);
    }
}
