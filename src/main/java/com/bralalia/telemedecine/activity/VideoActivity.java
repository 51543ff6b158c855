/*
 * Connects to the room named in Session.activeReservation with that reservation's patient token as
 * soon as the screen is created, and shows its doctor's name. The reservation in Session must
 * therefore hold a room name, a patient token and a doctor before this activity starts. Hanging up
 * reports the end to the server first; the room and the screen are left only after it answers.
 */
package com.bralalia.telemedecine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.network.ErrorCallback;
import com.bralalia.telemedecine.network.SuccessCallback;
import com.bralalia.telemedecine.utils.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import stubs.video.VideoRoom;

/**
 * The call with the doctor of Session.activeReservation, in the room the server named for it.
 */
public class VideoActivity extends AppCompatActivity {
	private TextView doctorNameText;
	private Button hangupButton;
	private RelativeLayout spinnerLayout;
	/**
	 * Connected in onCreate and disconnected only in hangUp's success path.
	 */
	private VideoRoom room;

	/**
	 * Only a successful end leaves the call; on an error the call stays.
	 */
	private void hangUp() {
		spinnerLayout.setVisibility(View.VISIBLE);
		ApiClient.getInstance().endConsultation(Session.activeReservation.reservationId, new SuccessCallback() {
			@Override
			public void onSuccess() {
				spinnerLayout.setVisibility(View.INVISIBLE);
				// The room is left before MainActivity is started.
				room.disconnect();
				Intent intent = new Intent(VideoActivity.this, MainActivity.class);
				// CLEAR_TOP closes this screen and any others above an existing MainActivity.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		}, new ErrorCallback() {
			@Override
			public void onError(VolleyError error, String message) {
				spinnerLayout.setVisibility(View.INVISIBLE);
				// The server's message is ignored here; the toast is always the generic one, and
				// the room stays connected.
				Toast.makeText(getBaseContext(), R.string.genericError, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);

		doctorNameText = (TextView) findViewById(R.id.doctorName);
		hangupButton = (Button) findViewById(R.id.hangup);
		spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);

		// Joins the room before the hang-up button is wired, so the call is live as soon as the
		// screen shows.
		room = VideoRoom.connect(Session.activeReservation.roomName, Session.activeReservation.patientToken);
		doctorNameText.setText(getResources().getString(R.string.resumeConsultationDr, Session.activeReservation.doctor.name));

		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUp();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Tracker t = ((TeleConsultation) getApplication()).getTracker();
		t.setScreenName("Video");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
