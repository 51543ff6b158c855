/*
 * Waiting screen shown while the consultation request looks for a doctor. While in the foreground
 * it polls the status of Session.activeReservation every ten seconds and cycles three dot images
 * once per second; onPause stops both and onResume restarts them. The poll result drives
 * navigation: a found doctor leads to VideoActivity after a four-second notice, a not-found state
 * leads to a blocking dialog, and two other states go straight back to MainActivity. The hang-up
 * button and a double back press cancel the request through the API and return to MainActivity on
 * success.
 */
package com.bralalia.telemedecine.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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
import com.bralalia.telemedecine.network.SuccessCallback;
import com.bralalia.telemedecine.utils.Session;
import com.bralalia.telemedecine.utils.TrackingHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class WaitingRoomActivity extends AppCompatActivity {

    /**
     * Set by the first back press and cleared by a delayed runnable 2000 ms later; a second press
     * while it is set cancels the request.
     */
    boolean backPressedOnce = false;
    private TextView statusText;
    private Button hangupButton;
    /**
     * Both timers are replaced on each start and cancelled in onPause and onStop; the stop methods
     * accept null, so they work before the first start.
     */
    private CountDownTimer pollTimer;
    private CountDownTimer dotsTimer;
    private ImageView dotOne;
    private ImageView dotTwo;
    private ImageView dotThree;
    private RelativeLayout spinnerLayout;
    /**
     * Holds the delayed start of the video screen, dropped once the request is cancelled or the
     * screen pauses; on resume the poll finds the doctor again and posts it anew.
     */
    private Handler videoHandler = new Handler();

    /**
     * Shows the spinner overlay while the cancel call runs. On success it drops any pending video
     * start, so a doctor found just before cannot still open VideoActivity, and returns to
     * MainActivity. On error it only hides the spinner and shows a toast, so the screen and its
     * polling keep running.
     */
    private void cancelRequest() {
        spinnerLayout.setVisibility(View.VISIBLE);
        ApiClient.getInstance().cancelDoctorRequest(Session.activeReservation.reservationId,
                new SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        videoHandler.removeCallbacksAndMessages(null);
                        spinnerLayout.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(WaitingRoomActivity.this, MainActivity.class);
                        // If MainActivity is already in the task, CLEAR_TOP finishes the
                        // activities above it, this screen included.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                },
                new ErrorCallback() {
                    @Override
                    public void onError(VolleyError error, String message) {
                        spinnerLayout.setVisibility(View.INVISIBLE);
                        // Show an error message
                        Toast.makeText(getBaseContext(), R.string.genericError, Toast.LENGTH_LONG).show();

                    }
                });

    }

    protected void stopDotsTimer() {
        if (dotsTimer != null) {
            dotsTimer.cancel();
        }
    }

    /**
     * Any running animation timer is cancelled first, so repeated onResume calls never leave two
     * timers toggling the same dots.
     */
    protected void startDotsTimer() {
        Log.e("", "timer");
        if (dotsTimer != null) {
            dotsTimer.cancel();
        }
        // Cycles the three dots once per second
        dotsTimer = new CountDownTimer(Long.MAX_VALUE, 1000) {
            public void onTick(long millisUntilFinished) {

                // Each tick moves one step through a four-step cycle read from the current
                // visibilities: all three shown becomes none, none becomes dot one, dot one
                // becomes dots one and two, and one and two become all three. The early return
                // keeps the all-three step from hiding dot three below.
                if (dotThree.getVisibility() == View.VISIBLE) {
                    Log.e("", "1");
                    dotOne.setVisibility(View.INVISIBLE);
                    dotTwo.setVisibility(View.INVISIBLE);
                } else if (dotTwo.getVisibility() == View.VISIBLE) {
                    Log.e("", "2");
                    dotOne.setVisibility(View.VISIBLE);
                    dotTwo.setVisibility(View.VISIBLE);
                    dotThree.setVisibility(View.VISIBLE);
                    return;
                } else if (dotOne.getVisibility() == View.VISIBLE) {
                    Log.e("", "3");
                    dotOne.setVisibility(View.VISIBLE);
                    dotTwo.setVisibility(View.VISIBLE);
                } else {
                    Log.e("", "4");
                    dotOne.setVisibility(View.VISIBLE);
                    dotTwo.setVisibility(View.INVISIBLE);
                }

                dotThree.setVisibility(View.INVISIBLE);

            }

            public void onFinish() {
                dotsTimer.start();
            }
        };
        dotsTimer.start();

    }

    protected void stopPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
    }

    /**
     * Cancelling first keeps a single poll loop alive across repeated resumes. A CountDownTimer
     * fires its first tick as soon as it starts, so the status is checked right on resume and then
     * at each interval.
     */
    protected void startPollTimer() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        // Polls the consultation state every ten seconds
        pollTimer = new CountDownTimer(Long.MAX_VALUE, 10000) {

            @Override
            public void onFinish() {
                pollTimer.start();
            }

            @Override
            public void onTick(long millisUntilFinished) {

                ApiClient.getInstance().getConsultationStatus(Session.activeReservation.reservationId,
                        new StateCallback() {
                            @Override
                            public void onState(Reservation reservation) {
                                // Each response replaces the session reservation, so the doctor
                                // name below and later polls or cancels read this latest copy.
                                Session.activeReservation = reservation;
                                // A state other than the ones tested here changes nothing, and
                                // polling simply continues.
                                if (reservation.state == 7) {
                                    // A doctor was found
                                    TrackingHelper trackingHelper = new TrackingHelper(WaitingRoomActivity.this.getApplicationContext());
                                    trackingHelper.trackConsultationStarted();
                                    // Polling and animation stop, so the found-doctor text stays
                                    // in place and no later poll reacts again during the
                                    // four-second notice.
                                    stopPollTimer();
                                    stopDotsTimer();
                                    String animText = getResources().getString(R.string.foundDoctor, Session.activeReservation.doctor.name);
                                    statusText.setText(animText);
                                    // Posted on videoHandler so that onPause and a successful
                                    // cancel can drop it before VideoActivity opens.
                                    videoHandler.postDelayed(new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(WaitingRoomActivity.this, VideoActivity.class);
                                            startActivity(intent);
                                        }
                                    }, 4000);
                                } else if (reservation.state == 9 || reservation.state == 12) {
                                    // No doctor was found
                                    stopPollTimer();
                                    stopDotsTimer();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(WaitingRoomActivity.this, R.style.MyDialogTheme);
                                    builder.setMessage(getResources().getString(R.string.didNotFindDoctor));
                                    // The dialog cannot be dismissed by back or by an outside
                                    // touch, so OK, which returns to MainActivity, is the only way
                                    // out.
                                    builder.setCancelable(false);
                                    builder.setTitle(getResources().getString(R.string.message));
                                    builder.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();

                                            Intent intent = new Intent(WaitingRoomActivity.this, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                        }
                                    });
                                    AlertDialog alert = builder.create();
                                    alert.setCanceledOnTouchOutside(false);
                                    alert.show();
                                } else if (reservation.state == 3 || reservation.state == 8) {
                                    // Return to the main screen
                                    Intent intent = new Intent(WaitingRoomActivity.this, MainActivity.class);
                                    // Unlike the branches above, this one leaves the timers
                                    // running; onPause stops them once MainActivity covers this
                                    // screen.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            }
                        }, new ErrorCallback() {
                            @Override
                            public void onError(VolleyError error, String message) {
                                // Ignored; the next tick polls again
                            }
                        });
            }

        };
        pollTimer.start();

    }

    /**
     * The first press only warns and sets backPressedOnce; back never closes the screen without
     * going through cancelRequest.
     */
    public void onBackPressed() {
        if (backPressedOnce) {

            cancelRequest();
        } else {
            backPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.doubleBackToExitWaitingRoom), Toast.LENGTH_LONG).show();

            // A new Handler clears the flag after 2000 ms, so presses further apart than that each
            // count as a first press.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only binds views and the hang-up button; polling and animation start in onResume, which
        // runs after onCreate.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_waiting_room_perc);

        statusText = (TextView) findViewById(R.id.textView1);
        hangupButton = (Button) findViewById(R.id.hangup);
        dotOne = (ImageView) findViewById(R.id.dot1);
        dotTwo = (ImageView) findViewById(R.id.dot2);
        dotThree = (ImageView) findViewById(R.id.dot3);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerLayout);

        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRequest();

            }
        });
    }

    @Override
    protected void onPause() {
        // Polling, the animation and a pending video start run only while the screen is in the
        // foreground. onResume restarts the first two, and the poll posts the video start again.
        stopPollTimer();
        stopDotsTimer();
        videoHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startPollTimer();
        startDotsTimer();
        // The cast requires the application object to be a TeleConsultation; the screen view is
        // sent on every resume, not just the first.
        Tracker tracker = ((TeleConsultation) getApplication()).getTracker();
        tracker.setScreenName("WaitingRoom");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        // Stops both timers again on stop; cancelling a timer that is already cancelled has no
        // effect.
        stopPollTimer();
        stopDotsTimer();
        super.onStop();
    }
}
