/*
 * Shows a one-line status for the session's active reservation. onCreateView inflates the layout
 * and fills a gendered greeting string with the patient's salutation, last name and the
 * reservation's end time. onResume reports a screen view to the application's analytics tracker.
 * Session.activeReservation and its patient must be non-null before the view is created, since
 * both are dereferenced without checks.
 */
package com.bralalia.telemedecine.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.utils.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;

public class ActiveReservationFragment extends Fragment {

    private TextView statusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reservation_active_perc, container, false);

        statusText = (TextView) rootView.findViewById(R.id.textView);

        Resources res = getResources();

        // reservedUntil is formatted as 24-hour hours and minutes in the device's default time
        // zone, so a reservation ending at 14:05 local time shows "14:05".
        String endHour = new SimpleDateFormat("HH:mm").format(Session.activeReservation.reservedUntil);

        int localStringId;
        // Gender 1 picks the male string. Any other value picks the female one, including 0 from a
        // missing JSON field, which matches Patient.salutation.
        if (Session.activeReservation.patient.gender == 1)
            localStringId = R.string.ongoingReservationMale;
        else
            localStringId = R.string.ongoingReservationFemale;

        String greeting = res.getString(localStringId,
                Session.activeReservation.patient.salutation(),
                Session.activeReservation.patient.lastName,
                endHour);

        statusText.setText(greeting);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity's application must be a TeleConsultation, or this cast throws on every
        // resume.
        TeleConsultation application = (TeleConsultation) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName("ActiveReservationFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
