/*
 * Shows the signed-in person's name and username and offers a sign-out action. Tapping that action
 * opens a confirmation dialog whose title is formatted with the app name. Confirming posts an
 * InEvent.UnauthorizedEvent on the default EventBus and leaves the sign-out itself to that event's
 * subscribers, while declining only closes the dialog.
 */
package com.dalmeria.inevent.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;

import org.greenrobot.eventbus.EventBus;

public class LoginInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_info, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        GlobalContents globalContents = GlobalContents.getGlobalContents(getActivity());

        TextView textName = (TextView) rootView.findViewById(R.id.textName);
        TextView textUsername = (TextView) rootView.findViewById(R.id.textUsername);

        View actionSignOut = rootView.findViewById(R.id.actionSignOut);

        Person person = globalContents.getAuthenticatedUser();

        // With no authenticated user the text views keep their layout defaults, but the sign-out
        // action is still wired below.
        if (person != null) {
            textName.setText(person.getName());
            textUsername.setText(person.getUsername());
        }

        actionSignOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
                        .setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The event is posted before the dialog is dismissed; this
                                // fragment clears no user data itself.
                                EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.buttonNo), null)
                        .show();
            }
        });

    }
}
