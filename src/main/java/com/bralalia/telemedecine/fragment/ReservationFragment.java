/*
 * Shows a single reservation button. On tap, it asks the hosting LaunchConsultationActivity to
 * open its booking sheet with the flag set to true. It logs a screen view to the application
 * tracker each time the fragment resumes. It reads no arguments and no Session state.
 */
package com.bralalia.telemedecine.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ReservationFragment extends Fragment {

    private Button reservationButton;

    /**
     * An empty public constructor is kept so the framework can recreate the fragment.
     */
    public ReservationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservation_perc, container, false);

        reservationButton = (Button) rootView.findViewById(R.id.reservation);

        // getActivity() must be a LaunchConsultationActivity, or the tap throws ClassCastException. This
        // passes true, where LaunchCallFragment passes false.
        reservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LaunchConsultationActivity) getActivity()).showBookingSheet(true);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cast requires the application to be a TeleConsultation.
        TeleConsultation application = (TeleConsultation) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName("ReservationFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
