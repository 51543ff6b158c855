/*
 * Runs one form as a small state machine: the field step decides which inputs and buttons showStep
 * reveals, and the click listeners read step to choose the next server call. Sign-in takes two
 * calls, the credentials and then a mailed code. Sign-up takes three, and each success moves step
 * forward, while each failure goes through the shared errorCallback, which hides the spinner and
 * shows a toast. onCreate binds every view before any listener can run and records the
 * first-install event once. It then asks checkRoadblock whether the app may go on, and only that
 * answer sends a signed-in patient home.
 */
package com.bralalia.telemedecine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.TeleConsultation;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.network.ErrorCallback;
import com.bralalia.telemedecine.network.RoadblockCallback;
import com.bralalia.telemedecine.network.TextCallback;
import com.bralalia.telemedecine.utils.TrackingHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONObject;

/**
 * Launcher. Signed in, it goes on to the home screen once the roadblock check lets it; signed out,
 * it shows the sign-in form, which also holds the three sign-up steps and the password reset.
 */
public class MainActivity extends AppCompatActivity {
	// The form's steps, in the order the visibilities in showStep rely on.
	private static final int STEP_SIGNIN = 0;
	private static final int STEP_AUTH_CODE = 1;
	private static final int STEP_SIGNUP_ONE = 2;
	private static final int STEP_SIGNUP_TWO = 3;
	private static final int STEP_SIGNUP_THREE = 4;

	/**
	 * Starts at sign-in, but onCreate never calls showStep, so until the first change of step the
	 * layout's own visibilities decide what is shown.
	 */
	private int step = STEP_SIGNIN;
	/**
	 * Filled only for a signed-out start, from getHomeEta; a failure leaves the layout's text.
	 */
	private TextView etaText;
	private EditText emailEdit;
	private EditText phoneEdit;
	private EditText codeEdit;
	private EditText passwordEdit;
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText dobEdit;
	private View genderGroup;
	private RadioButton maleButton;
	private Button signinButton;
	private Button signupButton;
	private Button resetButton;
	protected RelativeLayout spinnerLayout;
	/**
	 * Its once-only flags are seen by other TrackingHelper instances as well, as the tests check,
	 * so each once-only event is sent once, not once per activity.
	 */
	private TrackingHelper trackingHelper;

	/**
	 * Shows the server's message when there is one, else the generic error.
	 */
	private ErrorCallback errorCallback = new ErrorCallback() {
		@Override
		public void onError(VolleyError error, String message) {
			// Hides the spinner before the toast so the form can be used again after a failure.
			spinnerLayout.setVisibility(View.INVISIBLE);
			if (message != null) {
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), R.string.genericError, Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Opens the home screen in a new task, as the logout receiver opens this one.
	 */
	protected void goHome() {
		Intent intent = new Intent(MainActivity.this, LaunchConsultationActivity.class);
		// CLEAR_TASK with NEW_TASK removes this activity from the back stack, so Back from home
		// does not reopen the sign-in form.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);
	}

	/**
	 * For example, STEP_SIGNUP_ONE (2) shows email (2 <= 2), phone and the sign-up button, and
	 * hides code, password, sign-in and reset. STEP_AUTH_CODE (1) shows email, code, password and
	 * sign-in, and hides sign-up.
	 */
	protected void showStep(int newStep) {
		step = newStep;
		// Email is hidden from sign-up step two onwards, but signUp still reads emailEdit, so the
		// address typed at step one carries through.
		emailEdit.setVisibility(step <= STEP_SIGNUP_ONE ? View.VISIBLE : View.GONE);
		phoneEdit.setVisibility(step == STEP_SIGNUP_ONE ? View.VISIBLE : View.GONE);
		codeEdit.setVisibility(step == STEP_AUTH_CODE || step == STEP_SIGNUP_TWO ? View.VISIBLE : View.GONE);
		// Password is visible while signing in and again at sign-up step three, where the new
		// password is chosen; steps one and two hide it.
		passwordEdit.setVisibility(step <= STEP_AUTH_CODE || step == STEP_SIGNUP_THREE ? View.VISIBLE : View.GONE);
		firstNameEdit.setVisibility(step == STEP_SIGNUP_THREE ? View.VISIBLE : View.GONE);
		lastNameEdit.setVisibility(step == STEP_SIGNUP_THREE ? View.VISIBLE : View.GONE);
		genderGroup.setVisibility(step == STEP_SIGNUP_THREE ? View.VISIBLE : View.GONE);
		dobEdit.setVisibility(step == STEP_SIGNUP_THREE ? View.VISIBLE : View.GONE);
		signinButton.setVisibility(step <= STEP_AUTH_CODE ? View.VISIBLE : View.GONE);
		// Hidden only during the code step, so there the sign-in button, which then verifies the
		// code, is the single action offered.
		signupButton.setVisibility(step != STEP_AUTH_CODE ? View.VISIBLE : View.GONE);
		resetButton.setVisibility(step == STEP_SIGNIN ? View.VISIBLE : View.GONE);
	}

	/**
	 * Success here does not sign the patient in; it moves to the code step, and the email and
	 * password stay in their fields for verifyAuthCode.
	 */
	protected void signIn() {
		spinnerLayout.setVisibility(View.VISIBLE);
		ApiClient.getInstance().signIn(emailEdit.getText().toString(), passwordEdit.getText().toString(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				spinnerLayout.setVisibility(View.INVISIBLE);
				showStep(STEP_AUTH_CODE);
			}
		}, errorCallback);
	}

	protected void verifyAuthCode() {
		spinnerLayout.setVisibility(View.VISIBLE);
		// Sends the same email and password again together with the code the user typed.
		ApiClient.getInstance().verifyAuthCode(emailEdit.getText().toString(), passwordEdit.getText().toString(), codeEdit.getText().toString(), new Response.Listener<String>() {
			@Override
			public void onResponse(String token) {
				spinnerLayout.setVisibility(View.INVISIBLE);
				// Check, track, then mark, so the first-login event is sent once.
				if (! trackingHelper.hasPassedFirstTime()) {
					trackingHelper.trackFirstLogin();
					trackingHelper.markFirstTimePassed();
				}
				goHome();
			}
		}, errorCallback);
	}

	/**
	 * Picks the call from step: 2 sends step one, 3 sends step two, and anything else sends step
	 * three. The sign-up listener calls this only when step >= STEP_SIGNUP_ONE, so in practice the
	 * else is STEP_SIGNUP_THREE.
	 */
	protected void signUp() {
		spinnerLayout.setVisibility(View.VISIBLE);
		if (step == STEP_SIGNUP_ONE) {
			ApiClient.getInstance().signUpStepOne(emailEdit.getText().toString(), phoneEdit.getText().toString(), null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					spinnerLayout.setVisibility(View.INVISIBLE);
					// The label is the step now reached: the first tap sends "1", this "2", and
					// step two's success "3".
					trackingHelper.trackSignupStarted(Integer.toString(2));
					showStep(STEP_SIGNUP_TWO);
				}
			}, errorCallback);
		} else if (step == STEP_SIGNUP_TWO) {
			ApiClient.getInstance().signUpStepTwo(emailEdit.getText().toString(), codeEdit.getText().toString(), new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					spinnerLayout.setVisibility(View.INVISIBLE);
					trackingHelper.trackSignupStarted(Integer.toString(3));
					showStep(STEP_SIGNUP_THREE);
				}
			}, errorCallback);
		} else {
			// Gender 1 is a man, as Patient.salutation reads it.
			int gender = maleButton.isChecked() ? 1 : 2;
			ApiClient.getInstance().signUpStepThree(emailEdit.getText().toString(), passwordEdit.getText().toString(),
					firstNameEdit.getText().toString(), lastNameEdit.getText().toString(), gender, dobEdit.getText().toString(), new Response.Listener<String>() {
				@Override
				public void onResponse(String token) {
					spinnerLayout.setVisibility(View.INVISIBLE);
					trackingHelper.trackSignupComplete(null);
					goHome();
				}
			}, errorCallback);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		etaText = (TextView) findViewById(R.id.eta);
		emailEdit = (EditText) findViewById(R.id.email);
		phoneEdit = (EditText) findViewById(R.id.phone);
		codeEdit = (EditText) findViewById(R.id.code);
		passwordEdit = (EditText) findViewById(R.id.password);
		firstNameEdit = (EditText) findViewById(R.id.firstName);
		lastNameEdit = (EditText) findViewById(R.id.lastName);
		genderGroup = findViewById(R.id.gender);
		maleButton = (RadioButton) findViewById(R.id.male);
		dobEdit = (EditText) findViewById(R.id.dob);
		signinButton = (Button) findViewById(R.id.signin);
		signupButton = (Button) findViewById(R.id.signup);
		resetButton = (Button) findViewById(R.id.reset);
		spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);
		// Every listener and callback below uses these fields, so the lookups must come first.
		trackingHelper = new TrackingHelper(getApplicationContext());
		// The new-install event is sent only while its flag is unset, and the flag is set right
		// after.
		if (! trackingHelper.hasPassedFirstStat()) {
			trackingHelper.trackNewInstall(null);
			trackingHelper.markFirstStatPassed();
		}

		final ApiClient apiClient = ApiClient.getInstance();
		// A signed-in start restores the saved token; a signed-out start only fetches the ETA
		// text.
		if (apiClient.isLoggedIn()) {
			apiClient.loadToken();
		} else {
			apiClient.getHomeEta(new TextCallback() {
				@Override
				public void onText(String text) {
					etaText.setText(text);
				}
			}, new ErrorCallback() {
				@Override
				public void onError(VolleyError error, String message) {
				}
			});
		}

		// A signed-in patient goes home only once the check lets the app go on.
		apiClient.checkRoadblock(new RoadblockCallback() {
			@Override
			public void onRoadblockResult(String message, final String url, Boolean block) {
				// setCancelable(false) stops Back and outside taps from closing the dialog, and
				// this branch never calls goHome, so a signed-in patient stays on this screen.
				if (block) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.MyDialogTheme);
					builder.setMessage(message);
					builder.setCancelable(false);
					builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
					});
					builder.create().show();
				} else if (apiClient.isLoggedIn()) {
					goHome();
				}
			}
		}, new ErrorCallback() {
			@Override
			public void onError(VolleyError error, String message) {
				// A failed check still lets a signed-in patient through, so only an answer with
				// block set holds them here.
				if (apiClient.isLoggedIn()) {
					goHome();
				}
			}
		});

		signinButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button sends the credentials at STEP_SIGNIN and the code at
				// STEP_AUTH_CODE.
				if (step == STEP_AUTH_CODE) {
					verifyAuthCode();
				} else {
					signIn();
				}
			}
		});

		signupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From STEP_SIGNUP_ONE onwards the button submits the current step. From sign-in
				// it only opens step one without calling the server.
				if (step >= STEP_SIGNUP_ONE) {
					signUp();
					return;
				}
				// The first-tap event goes out once, while the sign-up-started event with "1" is
				// sent on every opening of step one.
				if (! trackingHelper.hasPassedFirstSignupTap()) {
					trackingHelper.trackFirstSignupTap(Integer.toString(1));
					trackingHelper.markFirstSignupTapPassed();
				}
				trackingHelper.trackSignupStarted(Integer.toString(1));
				showStep(STEP_SIGNUP_ONE);
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				spinnerLayout.setVisibility(View.VISIBLE);
				// Sends only the email field; the server's reply text is shown as it comes.
				ApiClient.getInstance().resetPassword(emailEdit.getText().toString(), new Response.Listener<String>() {
					@Override
					public void onResponse(String message) {
						spinnerLayout.setVisibility(View.INVISIBLE);
						Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
					}
				}, errorCallback);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A screen view named "Main" is sent on every resume, not only on creation.
		Tracker t = ((TeleConsultation) getApplication()).getTracker();
		t.setScreenName("Main");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
