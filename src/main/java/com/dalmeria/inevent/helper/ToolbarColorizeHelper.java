/*
 * Applies one color to everything drawn on a toolbar: menu item icons, the navigation icon, action
 * buttons, the overflow button, search view parts, title and subtitle. Some targets exist only
 * after layout, so action buttons are tinted in a Runnable posted to their ActionMenuView, and the
 * overflow button in a one-shot global layout listener on the window's decor view. Every icon goes
 * through changeDrawableColor, which tints a mutated wrapper.
 */
package com.dalmeria.inevent.helper;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmeria.inevent.R;

import java.util.ArrayList;

public class ToolbarColorizeHelper
{
    public static void colorizeToolbar(Menu menu, Toolbar toolbarView, final int toolbarIconsColor, final Activity activity)
    {
        // Tints the icons held by menu items; a menu with no visible items is skipped here, yet
        // the search view step below still runs for it.
        if(menu != null && menu.hasVisibleItems())
        {
            // tint the icons of the menu items
            final int numberOfMenuItems = menu.size();

            for(int i = 0; i < numberOfMenuItems; i++)
            {
                final MenuItem item = menu.getItem(i);

                if(item != null)
                    changeDrawableColor(item.getIcon(), toolbarIconsColor);
            }
        }

        Drawable drawable = toolbarView.getNavigationIcon();

        if(drawable != null)
            changeDrawableColor(drawable, toolbarIconsColor);

        // change color of action items (if they're non-overflow items)
        for(int i = 0; i < toolbarView.getChildCount(); i++)
        {
            final View v = toolbarView.getChildAt(i);
            // Action buttons are child views of the ActionMenuView, created during layout, so
            // their tint is posted to run after the current pass; both the text color and each
            // non-null compound drawable get the color.
            if(v instanceof ActionMenuView)
            {
                v.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (v != null)
                        {
                            for (int j = 0; j < ((ActionMenuView)v).getChildCount(); j++)
                            {
                                final View innerView = ((ActionMenuView)v).getChildAt(j);

                                if (innerView instanceof ActionMenuItemView)
                                {
                                    ActionMenuItemView itemView = ((ActionMenuItemView)innerView);

                                    itemView.setTextColor(toolbarIconsColor);

                                    for (int k = 0; k < itemView.getCompoundDrawables().length; k++)
                                    {
                                        if (itemView.getCompoundDrawables()[k] != null)
                                        {
                                            changeDrawableColor(itemView.getCompoundDrawables()[k], toolbarIconsColor);

                                            itemView.setTextColor(toolbarIconsColor);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }

            // Called once per toolbar child, not only for the ActionMenuView, so several overflow
            // listeners can be registered; each one removes itself after tinting.
            setOverflowButtonColor(activity, toolbarIconsColor);
        }

        if(menu != null)
        {
            // The search field text and its search, close, go and magnifier icons are found by
            // appcompat view ids; any that are absent are skipped.
            MenuItem searchItem = menu.findItem(R.id.item_search);

            if(searchItem != null)
            {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

                if (searchView != null)
                {
                    EditText editText = searchView.findViewById(R.id.search_src_text);

                    if (editText != null)
                        editText.setTextColor(toolbarIconsColor);

                    ImageView searchButton = searchView.findViewById(R.id.search_button);

                    if (searchButton != null)
                        changeDrawableColor(searchButton.getDrawable(), toolbarIconsColor);

                    ImageView searchCloseButton = searchView.findViewById(R.id.search_close_btn);

                    if (searchCloseButton != null)
                        changeDrawableColor(searchCloseButton.getDrawable(), toolbarIconsColor);

                    ImageView searchGoButton = searchView.findViewById(R.id.search_go_btn);

                    if (searchGoButton != null)
                        changeDrawableColor(searchGoButton.getDrawable(), toolbarIconsColor);

                    ImageView searchMagIcon = searchView.findViewById(R.id.search_mag_icon);

                    if (searchMagIcon != null)
                        changeDrawableColor(searchMagIcon.getDrawable(), toolbarIconsColor);
                }
            }
        }

        // colors title and subtitle, if any
        toolbarView.setTitleTextColor(toolbarIconsColor);
        toolbarView.setSubtitleTextColor(toolbarIconsColor);
    }

    private static void setOverflowButtonColor(final Activity activity, final int color)
    {
        // The overflow button is found by its content description, the appcompat overflow
        // description string, rather than by an id.
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup)activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                // Until a view with that description exists, the listener stays registered and
                // retries on the next layout pass; the first match is cast to ImageView.
                if(outViews.isEmpty())
                    return;

                ImageView overflow = (ImageView)outViews.get(0);
                ToolbarColorizeHelper.changeDrawableColor(overflow.getDrawable(), color);
                ToolbarColorizeHelper.removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }

    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener)
    {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }

    /**
     * mutate gives the wrapped drawable its own state, so the tint does not spread to other
     * drawables loaded from the same resource; null icons are ignored.
     */
    private static void changeDrawableColor(Drawable icon, int newColor)
    {
        if(icon != null)
        {
            Drawable mDrawable = DrawableCompat.wrap(icon);

            if(mDrawable != null)
            {
                mDrawable = mDrawable.mutate();
                DrawableCompat.setTint(mDrawable, newColor);
                mDrawable.invalidateSelf();
            }
        }
    }
}
