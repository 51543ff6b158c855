package com.bralalia.telemedecine.fragment;

import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LaunchCallFragment extends i {

    private Button startCallButton;
    private TextView etaText;

    public LaunchCallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_launch_call_perc, container, false);

        startCallButton = (Button) rootView.findViewById(R.id.startCall);
        etaText = (TextView) rootView.findViewById(R.id.eta);

        // Reads the "waitingTime" entry as a string and inserts it unchanged into the homeEta
        // text.
        String eta = h().getString("waitingTime");

        String etaString = m().getString(R.string.homeEta, eta);
        etaText.setText(etaString);

        // l() must be a LaunchConsultationActivity, or the tap throws ClassCastException. This
        // passes false, where ReservationFragment passes true for the same call.
        startCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LaunchConsultationActivity) l()).showBookingSheet(Boolean.valueOf(false));
            }
        });
        return rootView;
    }

    @Override
    public void u() {
        super.u();

        TeleConsultation application = (TeleConsultation) l().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.a("LaunchCallFragment");
        mTracker.a(new HitBuilders.d().a());
    }

}
