/*
 * Shows the consent step for Session.activeReservation, which must be set before launch. It shows
 * the pre-assigned doctor's identity, the price with refund wording chosen by the "refundable"
 * extra, and a CGU acceptance line. Ticking the box, or tapping the line, enables the continue
 * button, which opens PaymentActivity and passes on the "reservation" flag this screen was given.
 */
package com.bralalia.telemedecine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.utils.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class CguActivity extends AppCompatActivity {
	private TextView doctorIdentityText;
	private TextView consentText;
	private TextView acceptText;
	private CheckBox acceptCheckBox;
	private Button continueButton;

	/**
	 * Plays left_in/right_out on exit, mirroring the right_in/left_out used when going forward.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cgu_perc);
        
        doctorIdentityText = (TextView) findViewById(R.id.textView1);
        consentText = (TextView) findViewById(R.id.textView2);
        acceptText = (TextView) findViewById(R.id.accept);
        continueButton = (Button) findViewById(R.id.go);
        acceptCheckBox = (CheckBox) findViewById(R.id.checkBox1);
        
        // In state 10 the doctor line keeps its layout text; in any other state preAssignedDoctor
        // must be non-null.
        if (Session.activeReservation.state != 10) {
            doctorIdentityText.setText(getResources().getString(R.string.doctorIdentification, Session.activeReservation.preAssignedDoctor.name, Session.activeReservation.preAssignedDoctor.rpps));        	
        }
        
        Bundle extras = getIntent().getExtras();
        // getExtras() is null when the launcher puts no extras; LaunchConsultationActivity always
        // puts "refundable" and "reservation".
        boolean isRefundable = extras.getBoolean("refundable");
        // amount is in cents: 2500 shows as "25", and 2550 keeps its cents, as "25.50" or "25,50".
        int amount = Session.activeReservation.amount;
        String price = amount % 100 == 0 ? Integer.toString(amount / 100) : String.format("%.2f", amount / 100.0);
        if (isRefundable) {
        	consentText.setText(getResources().getString(R.string.consent2Refund, price));
        } else {
        	consentText.setText(getResources().getString(R.string.consent2, price));
        }
	
		// The button's enabled state follows each change of the box, whether it comes from a tap
		// on the box or on the text.
		acceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				continueButton.setEnabled(isChecked);
			}
		});
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CguActivity.this, PaymentActivity.class);
				// Read again from the launching intent; a missing key gives false.
				intent.putExtra("reservation", getIntent().getExtras().getBoolean("reservation"));
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		});
				
		Spanned cguString = Html.fromHtml("J'accepte les <a href=https://clinic.example/cgu>CGU</a> et je consens à l'acte de téléconsultation.");
		acceptText.setText(cguString);
		acceptText.setClickable(true);
		// LinkMovementMethod is what makes the CGU anchor in the HTML respond to taps.
		acceptText.setMovementMethod(new LinkMovementMethod());
		acceptText.setLinkTextColor(ContextCompat.getColor(this.getBaseContext(), R.color.docBlack));
		acceptText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling the box fires its change listener, so this also flips the continue
				// button.
				acceptCheckBox.setChecked(! acceptCheckBox.isChecked());
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Get tracker.
	    Tracker t = ((TeleConsultation) getApplication()).getTracker();
	    // Reported as screen "Cgu" on each resume, not only on first display.
	    t.setScreenName("Cgu");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	    
	}
}
