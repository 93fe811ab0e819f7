/*
 * Base activity that, once a layout is set, finds the shared toolbar, tab strip, bottom bar and
 * root views, colors them for contrast against the toolbar background, and exposes them as fields
 * to subclasses. The contrast color computed in setContentView is kept and reused by
 * onPrepareOptionsMenu to tint menu items through ToolbarColorizeHelper, so setContentView must
 * run before the menu is prepared. It also offers a keyboard visibility callback based on layout
 * heights and forwards activity results to the Facebook callback manager when one is set.
 */
package com.dalmeria.inevent.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.facebook.CallbackManager;

import java.lang.ref.WeakReference;

import mbanje.kurt.fabbutton.FabButton;

public class ToolbarActivity extends AppCompatActivity
{
	public Toolbar toolbar;
	public TabLayout tablayout;
	public BottomNavigationView bottomBarNav;

	public CoordinatorLayout coordinatorLayout;

	private View toolbarShadow;

	/**
	 * Null until setContentView finds a toolbar with a ColorDrawable background;
	 * onPrepareOptionsMenu skips tinting while it is null.
	 */
	private Integer contrastForColor;

	public Fragment currentFragment;

	protected View layoutEmpty;
	protected View layoutNoNetwork;
	protected TextView textEmptyText;

	public Tracking tracking;

	public FabButton fabWheel;
	public FloatingActionButton fab;

	public View rootView;
	public DrawerLayout mDrawerLayout;

	public FrameLayout mNavigationDrawerLayout;

	public boolean toSendMessage = false;

	public ValueCallback<Uri> mUploadMessage;
	public ValueCallback<Uri[]> mUploadMessageLollipop;

	public UnavailableContent unavailableContentHandler;

	/**
	 * Null by default; once a subclass sets it, onActivityResult passes every result on to it.
	 */
	public CallbackManager fbCallbackManager = null;

	private ClipboardManager clipboardManager = null;
	private ClipboardManager.OnPrimaryClipChangedListener clipChangedListener;

	public ToolbarActivity()
	{

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	public void setEmptyText(String emptyText)
	{
		if(textEmptyText == null)
			return;

		textEmptyText.setText(emptyText);
	}

	@Override
		public void setContentView(int mLayout)
		{
			// Each view is looked up only after super.setContentView and may be null when the
			// layout lacks that id, so the code below checks before use.
			super.setContentView(mLayout);

			toolbar = findViewById(R.id.toolbar);
			tablayout = findViewById(R.id.tablayout);
			bottomBarNav = findViewById(R.id.bottomBar);

			coordinatorLayout = findViewById(R.id.coordinatorLayout);

			toolbarShadow = findViewById(R.id.toolbarShadow);

			if(toolbar != null)
			{
				try
				{
					// A toolbar tagged "inverse" keeps its own title color. The cast throws when
					// the background is not a ColorDrawable, and the empty catch then leaves
					// contrastForColor and the title color unchanged.
					if(toolbar.getTag() == null || !toolbar.getTag().toString().equals("inverse"))
					{
						contrastForColor = ColorUtil.getBestContrastForColor(this, ((ColorDrawable)toolbar.getBackground()).getColor());
						toolbar.setTitleTextColor(contrastForColor);
					}
				}
				catch (Exception e)
				{
				}

				// The status bar gets a darker shade of the actionBarBackground resource color,
				// not of the toolbar's actual background.
				GlobalContents.setStatusBarColor(this, ColorUtil.calculatePrimaryDark(ContextCompat.getColor(this, R.color.actionBarBackground)));
				setSupportActionBar(toolbar);
			}

			if(tablayout != null)
			{
				if(toolbar != null)
					try
					{
						// The tab strip copies the toolbar's background and uses the contrast
						// color for both normal and selected tab text, whatever the toolbar's tag.
						contrastForColor = ColorUtil.getBestContrastForColor(this, ((ColorDrawable)toolbar.getBackground()).getColor());

						tablayout.setBackgroundColor(((ColorDrawable)toolbar.getBackground()).getColor());
						tablayout.setTabTextColors(contrastForColor, contrastForColor);
						tablayout.setSelectedTabIndicatorColor(contrastForColor);
					}
					catch (Exception e)
					{
					}
			}

			rootView = findViewById(R.id.rootView);

			// Layouts without a rootView id fall back to the coordinator layout, which may itself
			// be null.
			if(rootView == null)
				rootView = coordinatorLayout;

			tracking = Tracking.getInstance(this);
			// Runs for every layout, with or without a toolbar, after the toolbar branch.
			GlobalContents.setStatusBarColor(this);
		}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean defaultValue = super.onPrepareOptionsMenu(menu);

		// Menu icons are tinted only when a non-inverse toolbar got a contrast color; the return
		// value of super is passed through unchanged.
		if(toolbar != null && (toolbar.getTag() == null || (toolbar.getTag() != null && !toolbar.getTag().toString().equals("inverse"))))
		{
			if(contrastForColor != null)
				ToolbarColorizeHelper.colorizeToolbar(menu, toolbar, contrastForColor, this);
		}

		return defaultValue;
	}

	public void setToolbarTitle(String title)
	{
	}

	public void setToolbarSubtitle(String subtitle)
	{
	}

	public void setBottomBarVisibility(int visibility)
	{
		if(bottomBarNav != null)
			bottomBarNav.setVisibility(visibility);
	}

	public void setToolbarShadowVisibility(final int visibility)
	{
		if(toolbarShadow != null)
			toolbarShadow.setVisibility(visibility);
	}

	/**
	 * The background becomes the tab strip color and the indicator takes the header text color;
	 * setTabLayoutRegular switches back to the action bar color background with the tab strip
	 * color as indicator.
	 */
	public void setTabLayoutInverse()
	{
		TabLayout tablayout = findViewById(R.id.tablayout);

		if(tablayout != null)
		{
			tablayout.setBackgroundResource(R.color.tabStripColor);
			tablayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.textHeader));
		}
	}

	public void setTabLayoutRegular()
	{
		TabLayout tablayout = findViewById(R.id.tablayout);

		if(tablayout != null)
		{
			tablayout.setBackgroundResource(R.color.actionBarBackground);
			tablayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.tabStripColor));
		}
	}

	public void setOnKeyboardDisplayListener(final OnKeyboardDisplayListener keyboardDisplayListener)
	{
		// Each call adds another global layout listener, and it fires on every layout pass, so
		// onShow or onHide can be called many times in a row for the same state.
		if(coordinatorLayout != null)
		{
			coordinatorLayout.getViewTreeObserver().addOnGlobalLayoutListener
			(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					// The root view height minus the coordinator height is compared to 200dp in
					// pixels; at density 3.0 that is 600 px, so a 700 px gap reports onShow and a
					// 100 px gap reports onHide.
					@Override
					public void onGlobalLayout()
					{
						// a height difference above 200dp is taken as the soft keyboard being shown
						if(coordinatorLayout.getRootView().getHeight() - coordinatorLayout.getHeight() > dpToPx(ToolbarActivity.this, 200))
						{
							keyboardDisplayListener.onShow();
						}
						else
						{
							keyboardDisplayListener.onHide();
						}
					}

					private float dpToPx(Context context, float valueInDp)
					{
						return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, context.getResources().getDisplayMetrics());
					}
				}
			);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Exceptions from the callback manager are caught here so they do not propagate out of
		// onActivityResult.
		if(fbCallbackManager != null)
		{
			try
			{
				fbCallbackManager.onActivityResult(requestCode, resultCode, data);
			}
			catch (Exception e){}
		}
	}

	public static abstract class OnKeyboardDisplayListener
	{
		public abstract void onShow();
		public abstract void onHide();
	}

	/**
	 * Appends an attribution suffix to whatever plain text is copied. Writing the new clip fires
	 * this listener again, so lock blocks re-entry and is cleared one second later through the
	 * handler. The references are weak so the listener does not keep the context or clipboard
	 * alive.
	 */
	private static class AppClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener
	{
		private WeakReference<ClipboardManager> clipboardManager;
		private WeakReference<Context> context;
		private Boolean lock = false;

		/**
		 * Built with the no-argument constructor, so it posts to the Looper of the thread that
		 * creates the listener, and that thread must have one.
		 */
		private Handler handler = new Handler();

		public AppClipChangedListener(Context context, ClipboardManager clipboardManager)
		{
			this.context = new WeakReference<Context>(context);
			this.clipboardManager = new WeakReference<ClipboardManager>(clipboardManager);
		}

		@Override
		public void onPrimaryClipChanged()
		{
			if(!lock)
			{
				if (clipboardManager != null && clipboardManager.get() != null && context.get() != null)
				{
					// Only the first clip item is read; an item without text is left as it is but
					// still starts the one-second lock.
					if (clipboardManager.get().getPrimaryClip().getItemCount() > 0)
					{
						lock = true;

						CharSequence text = clipboardManager.get().getPrimaryClip().getItemAt(0).getText();

						if (text != null)
						{
							ClipData clip = ClipData.newPlainText("simple text", text +" - via "+context.get().getString(R.string.app_name)+" - powered by InEvent");
							clipboardManager.get().setPrimaryClip(clip);
						}

						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								lock = false;
							}
						}, 1000);
					}
				}
			}
		}
	}
}
