/*
 * Sends a typed message to the server. The click listener trims the text, ignores it if empty,
 * disables the button and calls send, which picks the request from the TARGET extra. A person
 * target goes through News.createForPerson, while other targets build a news.create request by
 * hand; both are handed the same DefAPI built around the SendMessage delegate. On HTTP 200 that
 * delegate finishes with FOR_SEND_MESSAGE_OK; otherwise it shows an error and re-enables the
 * button.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.News;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.network.HttpClientHelper;

import org.json.JSONObject;

import retrofit2.Response;

/**
 * Writes a message to the attendees of the current event, of one lecture or to one person. The
 * "TARGET" extra is Constants.MESSAGE_EVENT, MESSAGE_ACTIVITY (with the lecture id in "LECTURE") or
 * MESSAGE_PERSON (with the person id in "PERSON"). A sent message returns FOR_SEND_MESSAGE_OK.
 */
public class SendMessageActivity extends ToolbarActivity {

  private EditText editMessage;
  private View sendMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_send_message);
    getSupportActionBar().setTitle(R.string.dialog_send_message_title);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    editMessage = (EditText) findViewById(R.id.editMessage);
    sendMessage = findViewById(R.id.sendMessage);
    sendMessage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Because of the trim, a message of only spaces counts as empty and sends nothing.
        String message = editMessage.getText().toString().trim();
        if (!message.isEmpty()) {
          // Disabled before the request so repeated taps cannot send duplicates. Only the
          // delegate's failure branch enables it again, while success finishes the activity.
          sendMessage.setEnabled(false);
          send(message);
        }
      }
    });
  }

  private void send(String message) {
    GlobalContents globalContents = GlobalContents.getGlobalContents(this);
    Person user = globalContents.getAuthenticatedUser();
    String eventID = String.valueOf(globalContents.getCurrentEvent().getEventID());
    DefAPI api = new DefAPI(new SendMessage());

    // A missing TARGET falls back to an event-wide message.
    int target = getIntent().getIntExtra("TARGET", Constants.MESSAGE_EVENT);
    if (target == Constants.MESSAGE_PERSON) {
      // A missing PERSON extra is sent as the string "-1".
      News.createForPerson(user.getTokenID(), eventID, String.valueOf(getIntent().getIntExtra("PERSON", -1)), message, api);
      return;
    }

    // Routing goes in query parameters and the message text goes in the POST body. For an
    // event-wide message no activityID is added.
    HttpClientHelper client = new HttpClientHelper(DefAPI.HOST);
    client.addParamForGet("action", "news.create");
    client.addParamForGet("tokenID", user.getTokenID());
    client.addParamForGet("eventID", eventID);
    if (target == Constants.MESSAGE_ACTIVITY) {
      client.addParamForGet("activityID", String.valueOf(getIntent().getIntExtra("LECTURE", -1)));
    }
    client.addParamForPost("message", message);
    api.newRequest(client, DefAPI.POST, api.getDelegateReceiver());
  }

  class SendMessage extends Delegate {
    @Override
    public void requestResults(boolean hasInternet, Response<String> response, JSONObject result, String value) {
      // hasInternet is tested first, so response.code() is never read when there was no
      // connection. Any status other than 200 counts as failure.
      if (hasInternet && response.code() == 200) {
        ToastHelper.make(R.string.toastMessageSent, SendMessageActivity.this);
        setResult(Constants.FOR_SEND_MESSAGE_OK);
        finish();
      } else {
        ToastHelper.make(R.string.toastNetworkError, SendMessageActivity.this);
        sendMessage.setEnabled(true);
      }
    }

    @Override
    public Context getContext() {
      return SendMessageActivity.this;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      // Up finishes directly, without the slide-out transition the other screens apply.
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
