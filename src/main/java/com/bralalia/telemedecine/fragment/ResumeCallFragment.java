/*
 * Lets the patient rejoin a consultation with the doctor of the current reservation. onCreateView
 * only finds the views and wires the button to the activity's startVideo. onResume logs a screen
 * view, then fills the avatar, name and specialty from Session.activeReservation.doctor. Because
 * these fields are read on every resume, they follow whatever reservation the session holds at
 * that moment. That reservation and its doctor must be non-null by then.
 */
package com.bralalia.telemedecine.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.network.RequestQueues;
import com.bralalia.telemedecine.utils.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ResumeCallFragment extends Fragment {

    private NetworkImageView avatarView;
    private TextView doctorNameText;
    private TextView doctorSpecialtyText;
    private Button startCallButton;

    /**
     * An empty public constructor is kept so the framework can recreate the fragment.
     */
    public ResumeCallFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_resume_call_perc, container, false);

        avatarView = (NetworkImageView) rootView.findViewById(R.id.avatar);
        doctorNameText = (TextView) rootView.findViewById(R.id.doctorName);
        doctorSpecialtyText = (TextView) rootView.findViewById(R.id.doctorSpecialty);
        startCallButton = (Button) rootView.findViewById(R.id.startCall);

        // getActivity() must be a LaunchConsultationActivity, or the tap throws ClassCastException.
        startCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LaunchConsultationActivity) getActivity()).startVideo();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        TeleConsultation application = (TeleConsultation) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        mTracker.setScreenName("ResumeCallFragment");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        /* update with current active reservation */
        if (Session.activeReservation.doctor.imageUrl != null) {
            // The image loader comes from the shared RequestQueues instance obtained for this
            // context.
            ImageLoader mImageLoader = RequestQueues.getInstance(getContext()).getImageLoader();
            avatarView.setImageUrl(Session.activeReservation.doctor.imageUrl, mImageLoader);
        }
        // The doctor's name is substituted into the resumeConsultationDr format string.
        doctorNameText.setText(getResources().getString(R.string.resumeConsultationDr, Session.activeReservation.doctor.name));
        doctorSpecialtyText.setText(Session.activeReservation.doctor.specialty);
    }
}
