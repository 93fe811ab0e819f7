package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.listener.BackPressedListener;

/**
 * Asks for the NFC card of the person chosen in NfcSyncActivity. The activity reads the tag and
 * syncs it.
 */
public class NfcSyncFragment extends Fragment implements BackPressedListener {

    private Person person;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nfc_sync, container, false);

        // The activity sets the person before it adds or re-attaches this fragment.
        if (person != null) {
            ((TextView) view.findViewById(R.id.name)).setText(person.getName());
        }

        return view;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
