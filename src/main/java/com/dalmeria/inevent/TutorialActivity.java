/*
 * Runs the first-run tutorial. onCreate marks the tutorial as seen in shared preferences, then
 * fills a ViewPager with five TutorialFragment pages built from string resources. Pages reach the
 * pager through the static viewPager field, so a tap on a page moves to the next one. The last
 * page shows a ready button, and the toolbar's enter action does the same job: both open
 * MainActivity and finish the tutorial. Back is swallowed, so those two paths are the only way
 * out, and isFirstTime lets other screens check the flag before launching this one.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.helper.ToolbarActivity;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends ToolbarActivity {

  private TutorialAdapter pagerAdapter;
  /**
   * Static so that the static nested fragment class can reach the pager without a reference to its
   * activity; onDestroy clears it only when it still belongs to this instance.
   */
  private static ViewPager viewPager;

  /**
   * Reads the flag that onCreate writes. It returns true until the tutorial has been opened once,
   * because true is the default for a missing key. Both use the package name as the preferences
   * file name.
   */
  public static boolean isFirstTime(final Context context) {
    return context.getSharedPreferences(TutorialActivity.class.getPackage().getName(), Context.MODE_PRIVATE).getBoolean(".first.time.", true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Written as soon as the tutorial opens rather than on completion. commit writes
    // synchronously, so the flag is stored before any page appears.
    getSharedPreferences(TutorialActivity.class.getPackage().getName(), Context.MODE_PRIVATE).edit().putBoolean(".first.time.", false).commit(); // Not first time anymore

    setContentView(R.layout.activity_tutorial);

    TutorialActivity.viewPager = (ViewPager) findViewById(R.id.pager);
    List<Fragment> fragments = new ArrayList<>();
    // An empty image argument makes this page show its ImageView instead of the symbol text.
    fragments.add(TutorialFragment.newInstance(
        "",
        getString(R.string.tutorial_title_0),
        getString(R.string.tutorial_text_0), false));
    // The first argument is set as the text of the page's symbol view, not loaded as an image.
    fragments.add(TutorialFragment.newInstance(
        getString(R.string.md_schedule),
        getString(R.string.tutorial_title_1),
        getString(R.string.tutorial_text_1), false));
    fragments.add(TutorialFragment.newInstance(
        getString(R.string.md_public),
        getString(R.string.tutorial_title_2),
        getString(R.string.tutorial_text_2), false));
    fragments.add(TutorialFragment.newInstance(
        getString(R.string.md_people),
        getString(R.string.tutorial_title_3),
        getString(R.string.tutorial_text_3), false));
    // Only this last page passes true, so only it shows the ready button.
    fragments.add(TutorialFragment.newInstance(
        getString(R.string.md_done),
        getString(R.string.tutorial_title_4),
        getString(R.string.tutorial_text_4), true));

    // The adapter keeps these exact instances; position n returns fragments.get(n), and the count
    // is the list size, five here.
    this.pagerAdapter = new TutorialAdapter(getSupportFragmentManager(), fragments);
    TutorialActivity.viewPager.setAdapter(this.pagerAdapter);

    GlobalContents.setStatusBarColor(this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.tutorial, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    //noinspection SimplifiableIfStatement
    if (id == R.id.action_enter) {
      startActivity(new Intent(TutorialActivity.this, MainActivity.class));
      finish();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    // Back navigation is disabled during the tutorial
  }

  @Override
  protected void onDestroy() {
    // getContext() is the activity the pager was inflated in. Comparing it with this keeps the
    // field intact if a newer tutorial instance has already stored its own pager.
    if (TutorialActivity.viewPager != null && TutorialActivity.viewPager.getContext() == this) {
      TutorialActivity.viewPager = null;
    }
    super.onDestroy();
  }

  class TutorialAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;

    public TutorialAdapter(FragmentManager fm, List<Fragment> fragments) {
      super(fm);
      this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
      return this.fragments.get(position);
    }

    @Override
    public int getCount() {
      return this.fragments.size();
    }
  }

  public static class TutorialFragment extends Fragment {

    /**
     * Values travel in the arguments Bundle so the framework can rebuild the fragment with the
     * same content after recreation.
     */
    public static TutorialFragment newInstance(String img, String title, String text, boolean showButton) {
      Bundle bundle = new Bundle();
      bundle.putString("img", img);
      bundle.putString("title", title);
      bundle.putString("text", text);
      bundle.putBoolean("showButton", showButton);

      TutorialFragment fragment = new TutorialFragment();
      fragment.setArguments(bundle);
      return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
      Bundle arguments = getArguments();
      ImageView imageImg = (ImageView) rootView.findViewById(R.id.imageReal);
      TextView imageSymbol = (TextView) rootView.findViewById(R.id.image);
      TextView title = (TextView) rootView.findViewById(R.id.title);
      TextView text = (TextView) rootView.findViewById(R.id.text);
      TextView buttonReady = (TextView) rootView.findViewById(R.id.buttonReady);

      // An empty string selects the real image. Any other value becomes the symbol's text, and the
      // image view keeps whatever visibility the layout gives it.
      if (arguments.getString("img").equals("")) {
        imageImg.setVisibility(View.VISIBLE);
        imageSymbol.setVisibility(View.GONE);
      } else {
        imageSymbol.setText(arguments.getString("img"));
      }
      title.setText(arguments.getString("title"));
      // The text resource is used as a format string: for example, a text containing %s gets the
      // app name in that place.
      text.setText(String.format(arguments.getString("text"), this.getString(R.string.app_name)));

      if (arguments.getBoolean("showButton")) {
        buttonReady.setVisibility(View.VISIBLE);
        buttonReady.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            // Acts only when the finger lifts and consumes that event; every other action returns
            // false.
            if (event.getAction() == MotionEvent.ACTION_UP) {
              Intent intent = new Intent(TutorialFragment.this.getActivity(), MainActivity.class);
              TutorialFragment.this.getActivity().startActivity(intent);
              TutorialFragment.this.getActivity().finish();
              return true;
            }
            return false;
          }
        });
      }

      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // On the last page this asks for one past the end; ViewPager limits the index to its
          // page count, so the tap then has no visible effect.
          TutorialActivity.viewPager.setCurrentItem(TutorialActivity.viewPager.getCurrentItem() + 1);
        }
      });

      return rootView;
    }
  }

}
