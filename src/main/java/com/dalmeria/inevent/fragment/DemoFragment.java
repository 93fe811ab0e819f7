/*
 * Shows a demo overlay over DemoActivity: a label is placed from the host's searchY offset, and
 * the button closes the host activity.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.DemoActivity;
import com.dalmeria.inevent.R;

/**
 * Demo overlay fragment
 *
 */
public class DemoFragment extends Fragment {

    /* Members --------------------------------------------------------------------------------- */

    /**
     * Root view inflated from the fragment_profile_events_demo layout.
     */
    private View           rootView     = null;
    /**
     * Set in onCreateView by casting the host, so this fragment only works inside DemoActivity;
     * any other host throws ClassCastException.
     */
    private DemoActivity mainActivity = null;


    /* Methods --------------------------------------------------------------------------------- */

    /**
     * Default method for Fragment's creation.
     *
     * @param savedInstanceState Saved state of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Declares that this fragment takes part in the host's options menu.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        this.mainActivity = (DemoActivity)getActivity();
        rootView = inflater.inflate(R.layout.fragment_profile_events_demo, container, false);
        final TextView text = rootView.findViewById(R.id.search);
        final Button button = rootView.findViewById(R.id.buttonIGotIt);

        Log.d("Y", ""+this.mainActivity.searchY);
        // Puts the label 20 pixels above the host's offset; for example searchY 300 gives y = 280.
        text.setY((this.mainActivity.searchY-20));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment, which dismisses the
                // demo.
                mainActivity.finish();
            }
        });

        return rootView;
    }

}
