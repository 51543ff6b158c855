/*
 * Shows a closed-service message whose two lines come from the "serviceClosedGreeting" and
 * "serviceClosedSubgreeting" arguments. The views are found in onCreateView and filled in
 * onResume, after a screen view is logged.
 */
package com.bralalia.telemedecine.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ServiceClosedFragment extends Fragment {

    /**
     * These fields are public and are null until onCreateView has run.
     */
    public TextView greetingText;
    public TextView subgreetingText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_opening_hours_perc, container, false);

        greetingText = (TextView) rootView.findViewById(R.id.textView);
        subgreetingText = (TextView) rootView.findViewById(R.id.textView2);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        TeleConsultation application = (TeleConsultation) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName("ServiceClosedFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The texts are re-read from the arguments on every resume. A missing key passes null to
        // setText, and null arguments would throw here.
        String greeting = getArguments().getString("serviceClosedGreeting");
        String subgreeting = getArguments().getString("serviceClosedSubgreeting");

        greetingText.setText(greeting);
        subgreetingText.setText(subgreeting);
    }
}
