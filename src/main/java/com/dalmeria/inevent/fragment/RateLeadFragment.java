/*
 * Asks the user to rate a lead and sends the rating to the sponsor service over the event bus.
 * onCreateView fills the header, headline and photo from the fragment arguments and keeps the
 * person ID. The Done button posts a QualifyLeadEvent, and the two @Subscribe handlers react to
 * its success or failure while the fragment is resumed.
 */
package com.dalmeria.inevent.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.Event;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.SnackbarHelper;
import com.dalmeria.inevent.service.SponsorService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RateLeadFragment extends Fragment {

    public static final String TAG = RateLeadFragment.class.getName();

    /**
     * Argument keys read in onCreateView; a missing string argument becomes empty, and a missing
     * person ID becomes 0.
     */
    public static final String NAME_ARG = "name";
    public static final String HEADLINE_ARG = "headLine";
    public static final String PHOTO_URL_ARG = "photoUrl";
    public static final String PERSON_ID_ARG = "personId";

    /**
     * Stays null when the fragment has no arguments.
     */
    private Integer personId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_rate_lead, container, false);
        Button btnDone = (Button) rootView.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBtnDoneClick();
            }
        });

        TextView txtRateHeader = (TextView) rootView.findViewById(R.id.txtRateHeader);
        TextView txtHeadline = (TextView) rootView.findViewById(R.id.txtHeadline);
        ImageView imgPhoto = (ImageView) rootView.findViewById(R.id.imgPhoto);

        Bundle arguments = getArguments();

        if (arguments != null) {
            String name = arguments.getString(NAME_ARG, "");
            String headline = arguments.getString(HEADLINE_ARG, "");
            String photoUrl = arguments.getString(PHOTO_URL_ARG, "");
            this.personId = arguments.getInt(PERSON_ID_ARG, 0);

            // With no name argument, the header is formatted with an empty name.
            txtRateHeader.setText(String.format(getString(R.string.rate_header), name));
            txtHeadline.setText(headline);

            // The image loader is called only for a non-empty URL; otherwise imgPhoto is left
            // untouched.
            if (!photoUrl.isEmpty()) {
                GlobalContents.getGlobalContents(getActivity())
                        .getImageLoader(photoUrl, imgPhoto);
            }
        }


        return rootView;
    }

    /**
     * Builds the request from the bar's current value. The rating is truncated to an int, so 3.5
     * stars becomes 3. The lead is sent as a new Person that carries only its ID, together with
     * the signed-in user and the current event from GlobalContents.
     */
    public void onBtnDoneClick() {
        View view = getView();
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        int rating = (int)ratingBar.getRating();

        Person person = new Person();
        person.setPersonID(this.personId);

        Event event = GlobalContents.getGlobalContents(getActivity()).getCurrentEvent();
        Person authenticatedPerson = GlobalContents.getGlobalContents(getActivity()).getAuthenticatedUser();
        SponsorService.QualifyLeadEvent event1 = new SponsorService.QualifyLeadEvent(authenticatedPerson, person, event, rating);
        EventBus.getDefault().post(event1);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLeadQualifiedEvent(SponsorService.LeadQualifiedEvent event) {
        // On success, a snackbar confirms the result and the back press leaves this screen.
        SnackbarHelper.make(getView(),
                getString(R.string.lead_qualified));

        getActivity().onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQualifyLeadEventError(SponsorService.QualifyLeadEventError event){
        SnackbarHelper.make(getView(),
                getString(R.string.snackbar_text_network_error));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here pairs with the unregister in onPause, so results posted while the
        // fragment is not resumed are not handled here.
        EventBusHelper.register(EventBus.getDefault(), this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(EventBus.getDefault(), this);

    }
}
