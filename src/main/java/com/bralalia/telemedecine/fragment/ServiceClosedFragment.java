package com.bralalia.telemedecine.fragment;

import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ServiceClosedFragment extends i {

    /**
     * Both fields stay null until onCreateView runs.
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

    /**
     * Uses greetingText and subgreetingText, so onCreateView must have set them before these texts
     * are written.
     */
    @Override
    public void u() {
        super.u();
        TeleConsultation application = (TeleConsultation) l().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.a("ServiceClosedFragment");
        mTracker.a(new HitBuilders.d().a());

        // The two texts come from the "serviceClosedGreeting" and "serviceClosedSubgreeting"
        // entries.
        String greeting = h().getString("serviceClosedGreeting");
        String subgreeting = h().getString("serviceClosedSubgreeting");

        greetingText.setText(greeting);
        subgreetingText.setText(subgreeting);
    }
}
