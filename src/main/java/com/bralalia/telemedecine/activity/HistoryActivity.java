/*
 * Lists the patient's finished consultations, fetched again from ApiClient on every resume while a
 * spinner shows; an empty or null result shows the no-history text instead. Each row's
 * prescription and notes buttons call back into this activity's onClick. It reads the row position
 * tagged by ConsultationAdapter and opens PdfActivity for that consultation, with IS_PRESCRIPTION
 * set by which button was tapped.
 */
package com.bralalia.telemedecine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.adapter.ConsultationAdapter;
import com.bralalia.telemedecine.model.Reservation;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.network.ErrorCallback;
import com.bralalia.telemedecine.network.StateListCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class HistoryActivity extends AppCompatActivity implements View.OnClickListener {
	private TextView noHistoryText;
	private ListView historyList;
	private ConsultationAdapter adapter;

	private RelativeLayout spinnerLayout;
	private ArrayList<Reservation> consultations;

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.hold, R.anim.up_out);
	}
	
	@Override
	public void onClick(View v) {
		// The tag is set by ConsultationAdapter on each bind and indexes consultations, which must
		// be the list the adapter shows.
		int position = (int) v.getTag(R.id.key_position);
		Reservation reservation = consultations.get(position);
		
		// The two checks are separate ifs; a view with neither id opens nothing.
		if (v.getId() == R.id.prescription) {
			Intent intent = new Intent(HistoryActivity.this, PdfActivity.class);
			intent.putExtra("CONSULTATION_ID", reservation.reservationId);
			intent.putExtra("IS_PRESCRIPTION", true);
			startActivity(intent);
			overridePendingTransition(R.anim.down_in, R.anim.hold);
		}
		
		if (v.getId() == R.id.notes) {
			Intent intent = new Intent(HistoryActivity.this, PdfActivity.class);
			intent.putExtra("CONSULTATION_ID", reservation.reservationId);
			intent.putExtra("IS_PRESCRIPTION", false);
			startActivity(intent);
			overridePendingTransition(R.anim.down_in, R.anim.hold);
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        noHistoryText = (TextView) findViewById(R.id.noHistory);
        historyList = (ListView) findViewById(R.id.history);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Tracker t = ((TeleConsultation) getApplication()).getTracker();
	    t.setScreenName("History");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	    
	    // Shown before each fetch and hidden in both callbacks.
	    spinnerLayout.setVisibility(View.VISIBLE);
	    
	    // The request is sent on each resume, so returning from a PDF refreshes the list.
	    ApiClient.getInstance().getHistory(new StateListCallback() {
			@Override
			public void onStatesReceived(ArrayList<Reservation> reservations) {
				// Replaced with each response, even null, so onClick indexes the latest list.
				consultations = reservations;
				spinnerLayout.setVisibility(View.INVISIBLE);
				
				if (reservations != null && reservations.size() > 0) {
			        historyList.setVisibility(View.VISIBLE);
			        noHistoryText.setVisibility(View.INVISIBLE);

					// A fresh adapter per response binds the new list; the old rows are dropped.
					adapter = new ConsultationAdapter(HistoryActivity.this, consultations, HistoryActivity.this);
					historyList.setAdapter(adapter);

				} else {
			        historyList.setVisibility(View.INVISIBLE);
			        noHistoryText.setVisibility(View.VISIBLE);
				}
			}
	    }, new ErrorCallback() {
			@Override
			public void onError(VolleyError error, String message) {
				// On failure the list and empty text keep whatever visibility they had, so an
				// earlier list stays on screen.
				spinnerLayout.setVisibility(View.INVISIBLE);
				Toast.makeText(getBaseContext(), R.string.genericError, Toast.LENGTH_LONG).show();
			}
	    });
	}
}
