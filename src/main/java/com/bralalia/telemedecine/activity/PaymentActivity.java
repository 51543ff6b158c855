/*
 * Reads the amount and reservation id from the shared Session.activeReservation, and each
 * successful coupon or charge answer replaces that object, so showPrice and the next screens see
 * the server's latest copy. Paying has two stages. CardProcessor.createSource turns the card
 * fields into a source id on the device, and createCharge is sent only if that does not throw. The
 * boolean extra "reservation" in the launching intent decides where a paid charge leads, and both
 * server calls report failures through the shared errorCallback.
 */
package com.bralalia.telemedecine.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.model.Reservation;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.network.ErrorCallback;
import com.bralalia.telemedecine.network.StateCallback;
import com.bralalia.telemedecine.network.StateWithFlagCallback;
import com.bralalia.telemedecine.utils.Session;
import com.bralalia.telemedecine.utils.TrackingHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import stubs.billing.CardProcessor;

/**
 * Pays Session.activeReservation, with an optional coupon first. A consultation now goes on to the
 * waiting room; a reservation goes back to the home screen.
 */
public class PaymentActivity extends AppCompatActivity {
	/**
	 * Redrawn by showPrice after every accepted coupon.
	 */
	private TextView priceText;
	private EditText couponEdit;
	private EditText cardNumberEdit;
	private EditText expiryEdit;
	private EditText cvcEdit;
	private Button addCouponButton;
	private Button payButton;
	protected RelativeLayout spinnerLayout;

	private ErrorCallback errorCallback = new ErrorCallback() {
		@Override
		public void onError(VolleyError error, String message) {
			spinnerLayout.setVisibility(View.INVISIBLE);
			if (message != null) {
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), R.string.genericError, Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void finish() {
		super.finish();
		// Leaving slides the opposite way to the right_in/left_out used when this screen opens the
		// next one.
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	protected void showPrice() {
		// amount is in cents, shown as CguActivity does: cents only when there are some.
		int amount = Session.activeReservation.amount;
		// For example, 2500 shows "25", 2550 shows "25.50" and 2505 shows "25.05". String.format
		// here uses the device's default locale, so the decimal separator follows it.
		priceText.setText(getResources().getString(R.string.price, amount % 100 == 0 ? Integer.toString(amount / 100) : String.format("%.2f", amount / 100.0)));
	}

	protected void pay() {
		String sourceId;
		try {
			sourceId = CardProcessor.createSource(cardNumberEdit.getText().toString(), expiryEdit.getText().toString(), cvcEdit.getText().toString());
		} catch (IllegalArgumentException e) {
			Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			return;
		}

		// The spinner appears only once the card has passed the local check.
		spinnerLayout.setVisibility(View.VISIBLE);
		ApiClient.getInstance().createCharge(sourceId, Session.activeReservation.reservationId, new StateCallback() {
			@Override
			public void onState(Reservation reservation) {
				spinnerLayout.setVisibility(View.INVISIBLE);
				// Stored before navigating, so the next screen reads the charged reservation.
				Session.activeReservation = reservation;

				TrackingHelper trackingHelper = new TrackingHelper(getApplicationContext());
				// A missing "reservation" key reads as false and leads to the waiting room.
				if (getIntent().getExtras().getBoolean("reservation")) {
					trackingHelper.trackReservationRequested();
					// Home polls again and shows the active reservation.
					Intent intent = new Intent(PaymentActivity.this, MainActivity.class);
					// With CLEAR_TOP, an existing MainActivity in the back stack is brought
					// forward and the screens above it, this one included, are closed.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					trackingHelper.trackDoctorRequested();
					Intent intent = new Intent(PaymentActivity.this, WaitingRoomActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			}
		}, errorCallback);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);

		priceText = (TextView) findViewById(R.id.price);
		couponEdit = (EditText) findViewById(R.id.coupon);
		cardNumberEdit = (EditText) findViewById(R.id.cardNumber);
		expiryEdit = (EditText) findViewById(R.id.expiry);
		cvcEdit = (EditText) findViewById(R.id.cvc);
		addCouponButton = (Button) findViewById(R.id.addCoupon);
		payButton = (Button) findViewById(R.id.pay);
		spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);

		// Shows the price from the session before any coupon is tried.
		showPrice();

		addCouponButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinnerLayout.setVisibility(View.VISIBLE);
				ApiClient.getInstance().addCoupon(couponEdit.getText().toString(), Session.activeReservation.reservationId, new StateWithFlagCallback() {
					@Override
					public void onStateWithFlag(Reservation reservation, Boolean isValid) {
						spinnerLayout.setVisibility(View.INVISIBLE);
						// A refused coupon leaves Session.activeReservation and the shown price as
						// they were.
						if (isValid) {
							Session.activeReservation = reservation;
							showPrice();
						} else {
							Toast.makeText(getBaseContext(), R.string.invalidCoupon, Toast.LENGTH_LONG).show();
						}
					}
				}, errorCallback);
			}
		});

		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		Tracker t = ((TeleConsultation) getApplication()).getTracker();
		t.setScreenName("Payment");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
