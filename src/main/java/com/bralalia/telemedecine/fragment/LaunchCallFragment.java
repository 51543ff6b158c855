/*
 * Offers to start a call. It shows the estimated waiting time passed in as the "waitingTime"
 * argument and, on tap, asks the hosting activity to show its booking sheet. It logs a screen view
 * on each resume. Arguments must be set before onCreateView, because getArguments() is
 * dereferenced directly and null arguments would throw.
 */
package com.bralalia.telemedecine.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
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

public class LaunchCallFragment extends Fragment {

    private Button startCallButton;
    private TextView etaText;

    /**
     * An empty public constructor lets the framework recreate the fragment, and its input then
     * comes back only through the arguments bundle.
     */
    public LaunchCallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_launch_call_perc, container, false);

        startCallButton = (Button) rootView.findViewById(R.id.startCall);
        etaText = (TextView) rootView.findViewById(R.id.eta);

        // A missing "waitingTime" key gives null, which is passed into the homeEta format string
        // unchanged.
        String eta = getArguments().getString("waitingTime");

        String etaString = getResources().getString(R.string.homeEta, eta);
        etaText.setText(etaString);

        // getActivity() must be a LaunchConsultationActivity, or the tap throws ClassCastException. This
        // passes false, where ReservationFragment passes true for the same call.
        startCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LaunchConsultationActivity) getActivity()).showBookingSheet(false);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The application must be a TeleConsultation for the cast to succeed, and the tracker it
        // returns is shared by all these fragments.
        TeleConsultation application = (TeleConsultation) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName("LaunchCallFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
