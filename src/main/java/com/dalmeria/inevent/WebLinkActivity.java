/*
 * Shows a web page inside the app. onCreate takes a title and link from saved state or the intent.
 * If someone is signed in and the link's host is one of four fixed hosts, it adds their tokenID as
 * a query parameter. On a fresh start it hands title and link to a new WebLinkFragment. Back first
 * closes a full-screen custom view, then walks back through the page history, and only then
 * leaves. onActivityResult passes a picked file to the pending web upload callback, and
 * getPermissionManager returns the one PermissionsManager each activity holds.
 */
package com.dalmeria.inevent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.fragment.WebLinkFragment;
import com.dalmeria.inevent.helper.FileProviderHelper;
import com.dalmeria.inevent.helper.PermissionsManager;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.helper.Tracking;
import com.dalmeria.inevent.listener.ActionPermission;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Date;

public class WebLinkActivity extends ToolbarActivity implements ActionPermission {

  public String title;
  public String link;
  protected static final String TAG = "NotificationsActivity";
  public static final String PREFS_NAME = "com.dalmeria.inevent";

  public WebLinkFragment currentFragment = null;

  public Event currentEvent;
  public Person currentPerson;
  public Tracking tracking;
  public GlobalContents globalContents;
  private final PermissionsManager permissionsManager = new PermissionsManager();
  /**
   * Set only when someone is signed in; a null value skips the token step below.
   */
  private String tokenID;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tracking = Tracking.getInstance(this);
    setContentView(R.layout.activity_with_fragment);
    globalContents = GlobalContents.getGlobalContents(this);
    currentEvent = globalContents.getCurrentEvent();
    currentPerson = globalContents.getAuthenticatedUser();

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    if (currentPerson != null) {
      tokenID = currentPerson.getTokenID();
      tracking.track(new Tracking.Data(currentEvent.getEventID(), "screen/link", currentPerson.getPersonID(), new Date().getTime()));
    }

    if (savedInstanceState != null) {
      title = savedInstanceState.getString("title", "");
      link = savedInstanceState.getString("link", "");
    } else {
      if (getIntent() == null) {
        finish();
        return;
      }
      title = getIntent().getStringExtra("title");
      link = getIntent().getStringExtra("link");
    }

    // Append the user's token to links pointing at the app's own hosts
    try {
      URI url = new URI(link);
      if (("events-us.example".equals(url.getHost()) || "events-com.example".equals(url.getHost()) || "events-uk.example".equals(url.getHost()) || "events-hk.example".equals(url.getHost())) && tokenID != null) {
        // Worked example: with query "a=1" and token "x y" the result is "a=1&tokenID=x+y",
        // because URLEncoder turns the space into "+". With no query the result is just
        // "tokenID=x+y".
        StringBuilder query= new StringBuilder(url.getQuery()!=null? url.getQuery() : "");
        if (query.length()>0)
          query.append('&');
        query.append("tokenID=").append(URLEncoder.encode(tokenID, "UTF-8"));
        // Rebuilt from scheme, authority, path, query and fragment, so only the query changes;
        // this constructor quotes characters not allowed in each part.
        link= new URI(url.getScheme(), url.getAuthority(), url.getPath(), query.toString(), url.getFragment()).toString();
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    if (savedInstanceState == null) {
      currentFragment = WebLinkFragment.setupInstanceWithTitleAndLink(title, link);
      getSupportFragmentManager().beginTransaction().add(R.id.container, currentFragment).commit();
    } else {
      try {
        // After recreation the fragment manager has already restored the fragment, so it is looked
        // up rather than created. If the lookup or cast throws, currentFragment stays null and
        // Back goes straight to leaving the screen.
        currentFragment = (WebLinkFragment) getSupportFragmentManager().findFragmentById(R.id.container);
      } catch (Exception e) {}
    }

  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putString("title", title);
    outState.putString("link", link);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    tracking.dispatch();
  }

  @Override
  public void onBackPressed() {

    // Order of precedence: an open full-screen view is hidden first, then page history is walked,
    // then the screen closes. The slide exit runs only on the last branch.
    if (currentFragment != null && currentFragment.webChromeFullScreenClient.mCustomViewContainer != null) {
      if (currentFragment.webChromeFullScreenClient.mCustomView != null) {
        currentFragment.webChromeFullScreenClient.onHideCustomView();
      } else if (currentFragment.webview.canGoBack()) {
        currentFragment.webview.goBack();
      } else {
        super.onBackPressed();
      }
    } else if (currentFragment != null && currentFragment.webview.canGoBack()) {
      currentFragment.webview.goBack();
    } else {
      super.onBackPressed();
      GlobalContents.slideTransitionFinish(this);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public PermissionsManager getPermissionManager() {
    return this.permissionsManager;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);

    // The first request code answers a callback that takes one Uri, resolved through
    // FileProviderHelper.getPath. The other request code answers one that takes an array of Uris.
    if (requestCode == 12314) {
      // No pending callback means there is no upload to answer.
      if (mUploadMessage == null) return;

      Uri selectedMediaUri = null;
      if (intent != null && resultCode == Activity.RESULT_OK) {
        selectedMediaUri = intent.getData();
      }

      Uri path = Uri.parse(FileProviderHelper.getPath(this, selectedMediaUri));
      mUploadMessage.onReceiveValue(path);

      // Cleared so a later result cannot answer the same upload twice.
      mUploadMessage = null;

    } else if (requestCode == 24215) {
      try {
        if (mUploadMessageLollipop == null) return;

        Uri path = null;
        if (intent != null && resultCode == Activity.RESULT_OK) {
          path = intent.getData();
        }

        // A cancelled or failed pick sends null, which the web view takes as a cancelled file
        // choice.
        if (path == null) {
          mUploadMessageLollipop.onReceiveValue(null);
        } else {
          mUploadMessageLollipop.onReceiveValue(new Uri[]{path});
        }

        mUploadMessageLollipop = null;
      } catch (IllegalStateException exception) {
        exception.printStackTrace();
        mUploadMessageLollipop = null;
      }
    }
  }

}
