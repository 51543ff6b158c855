/*
 * Home screen that, while resumed, polls the server every 10 seconds and either opens the waiting
 * room or shows a fragment for the result: a call to resume, an active reservation, the
 * service-closed notice, a booking offer, or a launch-call offer with the wait in seconds. On each
 * tick it also shows or hides a persistent no-network Snackbar. The booking sheet creates a
 * consultation, stores it in Session.activeReservation and opens CguActivity with the refund and
 * reservation flags. A local "logout-notification" broadcast, listened for from onCreate until
 * onDestroy, restarts MainActivity in a new cleared task.
 */
package com.bralalia.telemedecine.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.fragment.ActiveReservationFragment;
import com.bralalia.telemedecine.fragment.LaunchCallFragment;
import com.bralalia.telemedecine.fragment.ReservationFragment;
import com.bralalia.telemedecine.fragment.ResumeCallFragment;
import com.bralalia.telemedecine.fragment.ServiceClosedFragment;
import com.bralalia.telemedecine.model.Reservation;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.network.ErrorCallback;
import com.bralalia.telemedecine.network.StateWithFlagListener;
import com.bralalia.telemedecine.network.WaitingTimeCallback;
import com.bralalia.telemedecine.utils.Session;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class LaunchConsultationActivity extends AppCompatActivity {
	private Button logoutButton;
	private Button historyButton;
    protected RelativeLayout spinnerLayout;

	private CountDownTimer pollTimer;
	private Snackbar networkSnackbar;
	
	/**
	 * CLEAR_TASK with NEW_TASK removes every activity in the task, this one included, before
	 * MainActivity starts.
	 */
	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent startIntent = new Intent(LaunchConsultationActivity.this, MainActivity.class);
			startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(startIntent);
			overridePendingTransition(R.anim.down_in, R.anim.hold );
		}
	};

	public void startVideo() {
		Intent videoIntent = new Intent(this, VideoActivity.class);
		startActivity(videoIntent);
	}
	
	/**
	 * dependentType goes to the server unchanged; the sheet passes 0 for self and 3 for a dependent.
	 */
	protected void startConsultation(final BottomSheetDialog sheet, int dependentType, final Boolean isReservation) {
		// The sheet closes before the request, and the spinner covers the screen until a callback
		// hides it.
		sheet.dismiss();
		spinnerLayout.setVisibility(View.VISIBLE);
		ApiClient.getInstance().createConsultation(dependentType, isReservation, new StateWithFlagListener() {
			@Override
			public void onStateFlagged(Reservation reservation, Boolean flag) {
				spinnerLayout.setVisibility(View.INVISIBLE);
				
				// CguActivity reads the reservation from Session, so it must be stored before the
				// intent starts.
				Session.activeReservation = reservation;
				
				Intent intent = new Intent(LaunchConsultationActivity.this, CguActivity.class);
				// The server's flag picks the refund wording in CguActivity; isReservation is
				// passed through to PaymentActivity.
				intent.putExtra("refundable", flag);
				intent.putExtra("reservation", isReservation);
				startActivity(intent);
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}, new ErrorCallback() {
			@Override
			public void onError(VolleyError error, String message) {
				spinnerLayout.setVisibility(View.INVISIBLE);
				Toast.makeText(getBaseContext(), R.string.genericError, Toast.LENGTH_LONG).show();
			}
		});
	}	

	/**
	 * Each call inflates a fresh sheet; its two choices differ only in the dependentType sent, and
	 * isReservation is carried unchanged.
	 */
	public void showBookingSheet(final Boolean isReservation) {
		View sheetContent = getLayoutInflater().inflate(R.layout.sheet, null);
		final BottomSheetDialog sheet = new BottomSheetDialog(this);
		sheet.setContentView(sheetContent);
			
		TextView selfView = (TextView) sheetContent.findViewById(R.id.self); 
		TextView dependentView = (TextView) sheetContent.findViewById(R.id.dependent6); 
		TextView cancelView = (TextView) sheetContent.findViewById(R.id.cancel);
		
		selfView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startConsultation(sheet, 0, isReservation);
			}
		});
		
		dependentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startConsultation(sheet, 3, isReservation);
			}
		});

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sheet.dismiss();
			}
		});
		sheet.show();
	}
	
	protected void stopPolling() {
		// Cancelling leaves pollTimer set; a later startPolling cancels it again and replaces it.
		if (pollTimer != null) {
			pollTimer.cancel();
		}
	}
	
	protected void startPolling() {
		// Any earlier timer is cancelled first, so two resumes never leave two timers polling.
		if (pollTimer != null) {
			pollTimer.cancel();
		}
		
		// The huge duration with a 10000 ms interval keeps it ticking every 10 seconds, and
		// onFinish restarts the same timer if the duration ever ends.
		pollTimer = new CountDownTimer(Long.MAX_VALUE, 10000) {
			@Override
			public void onFinish() {
				pollTimer.start();
			}
			
			@Override
			public void onTick(long millisUntilFinished) {
				int networkStatus = ApiClient.getNetworkType(LaunchConsultationActivity.this);
				if (networkStatus == ApiClient.NETWORK_CONNECTED) {
					// The Snackbar is built once and reused: a connected tick dismisses it if
					// showing, any other status shows it if hidden, so repeated ticks don't stack
					// bars.
					if (networkSnackbar != null && networkSnackbar.isShown()) {
						networkSnackbar.dismiss();
					}
				} else {
					if (networkSnackbar == null) {
						networkSnackbar = Snackbar.make(findViewById(R.id.fragment_container), Html.fromHtml(getResources().getString(R.string.noNetwork)), Snackbar.LENGTH_INDEFINITE);
						networkSnackbar.getView().setBackgroundColor(ContextCompat.getColor(LaunchConsultationActivity.this, R.color.docDarkRed));
					}
					if (! networkSnackbar.isShown()) {
						networkSnackbar.show();
					}
				}
				
				ApiClient.getInstance().getWaitingTime(new WaitingTimeCallback() {
					@Override
					public void onWaitingTime(Boolean serviceOpen, String closedHeader, String closedSubheader, int seconds, Boolean offerNotification, String notifyMessage, Reservation reservation) {
						// Order of checks: a returned reservation decides alone; without one, a
						// closed service wins, then seconds <= 0, then a positive wait. For
						// example, an open service with seconds 0 gives ReservationFragment, and
						// seconds 300 gives LaunchCallFragment with "300".
						Fragment newFragment = null;

						if (reservation != null) {
							// Stored before the state check, so Session holds the reservation even
							// for a state that is then ignored.
							Session.activeReservation = reservation;
							
							if (reservation.state == 4 ||
								reservation.state == 1) {
								Intent intent = new Intent(LaunchConsultationActivity.this, WaitingRoomActivity.class);
								startActivity(intent);
								// Starting the waiting room pauses this screen, and onPause stops
								// polling; the current fragment is left unchanged.
								return;
							} else if (reservation.state == 7) {
								newFragment = new ResumeCallFragment();
							} else if (reservation.state == 11 &&
								reservation.reservedUntil != null) {
								newFragment = new ActiveReservationFragment();
							} else {
								// An unknown state only logs and keeps the fragment already shown.
								Log.e("", "====> Unhandled fetchWaitingTime");
								return;
							}
						} else if (! serviceOpen) {
							newFragment = new ServiceClosedFragment();
							Bundle args = new Bundle();
							args.putString("serviceClosedGreeting", closedHeader);
							args.putString("serviceClosedSubgreeting", closedSubheader);
							newFragment.setArguments(args);
						} else if (seconds <= 0) {
							newFragment = new ReservationFragment();
						} else {
							newFragment = new LaunchCallFragment();
							Bundle args = new Bundle();
							args.putString("waitingTime", Integer.toString(seconds));
							newFragment.setArguments(args);
						}
						
						// Every successful poll replaces the fragment, even when the result is
						// unchanged, and also when it answers after this screen was stopped.
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, newFragment).commitAllowingStateLoss();
					}
				}, new ErrorCallback() {
					// Failed polls are ignored; the next tick simply tries again.
					@Override
					public void onError(VolleyError error, String message) {
					}
				});
			}
		};
		pollTimer.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_consultation);
        
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);
        
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        ApiClient.getInstance();
        broadcastManager.registerReceiver(logoutReceiver, new IntentFilter("logout-notification"));

        if (findViewById(R.id.fragment_container) != null) {
            // Only add the first fragment on a fresh start; a restored state keeps its own
            if (savedInstanceState == null) {
                LaunchCallFragment firstFragment = new LaunchCallFragment();
                Bundle args = new Bundle();
                // The first fragment shows a wait of "5" until the first successful poll replaces
                // it.
                args.putString("waitingTime", "5");
                firstFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, firstFragment).commit();
            }
        }

        logoutButton = (Button) findViewById(R.id.logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This handler doesn't navigate itself; leaving the screen happens in
				// logoutReceiver when the broadcast arrives.
				ApiClient.getInstance().logout();
			}
		});
		
		historyButton = (Button) findViewById(R.id.history);
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent historyIntent = new Intent(LaunchConsultationActivity.this, HistoryActivity.class);
				startActivity(historyIntent);
				overridePendingTransition(R.anim.down_in, R.anim.hold);
			}
		});
		
	}

	@Override
    protected void onDestroy() {
        // Paired with the registration in onCreate, so the receiver lives exactly as long as this
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
        super.onDestroy();
    }

	@Override
	protected void onPause() {
		// Polling runs only between onResume and onPause; onStop cancels again, which is harmless.
		stopPolling();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Polling restarts on each resume, replacing any timer left from before.
		startPolling();
		
		Tracker t = ((TeleConsultation) getApplication()).getTracker();
	    t.setScreenName("LaunchConsultation");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onStop() {
		stopPolling();
		super.onStop();
	}

}
