/*
 * Sends funnel events to Google Analytics and the Facebook app-events logger, and stores
 * first-time checkpoints in the private "DOC" shared preferences. Each track method builds an
 * "action" event, sends it through the lazily created tracker, and asks Analytics to dispatch
 * local hits at once. It then logs the same name to a new Facebook logger and flushes it. The mark
 * and has methods pair on three keys: mark commits true, and has reads it back with false as the
 * default. The stored context backs every call.
 */
package com.bralalia.telemedecine.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.bralalia.patientapp.R;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TrackingHelper {

    private Tracker tracker;
    private Context context;

    public TrackingHelper(Context context) {
        this.context = context;
    }


    /**
     * Synchronized so that concurrent first calls create one tracker, configured from the
     * global_tracker XML resource. Later calls return that cached instance.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }


     public void trackNewInstall(String referrer) {
         HitBuilders.EventBuilder eventBuilder;
         // A null referrer is sent as an empty label, so the event carries a label in both
         // branches.
         if (referrer == null)
             eventBuilder = new HitBuilders.EventBuilder().setCategory("action").setAction("new_install").setLabel("");
         else
             eventBuilder = new HitBuilders.EventBuilder().setCategory("action").setAction("new_install").setLabel(referrer);


         getTracker().send(eventBuilder.build());
         // dispatchLocalHits sends every hit queued in the local store now, not only this event,
         // instead of waiting for periodic dispatch.
         GoogleAnalytics.getInstance(context).dispatchLocalHits();

         // A new logger is made for each call, and flush sends its buffered event immediately.
         AppEventsLogger logger = AppEventsLogger.newLogger(context);
         logger.logEvent("new_install");
         logger.flush();
     }

     public Boolean markFirstSignupTapPassed() {
         // The same file name and mode are used by every preference method here, so each mark and
         // has pair sees the same key.
         SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putBoolean("passedFirstTimeSignupTapPrefKey", true);
         // commit writes synchronously and returns whether the write succeeded, boxed into a
         // Boolean.
         return editor.commit();
     }

     /**
      * Same pattern as trackNewInstall, with a null nextCheckpoint sent as an empty label.
      */
     public void trackFirstSignupTap(String nextCheckpoint) {
         HitBuilders.EventBuilder eventBuilder;
         if (nextCheckpoint == null)
             eventBuilder = new HitBuilders.EventBuilder().setCategory("action").setAction("first_signup_tap").setLabel("");
         else
             eventBuilder = new HitBuilders.EventBuilder().setCategory("action").setAction("first_signup_tap").setLabel(nextCheckpoint);


         getTracker().send(eventBuilder.build());
         GoogleAnalytics.getInstance(context).dispatchLocalHits();

         AppEventsLogger logger = AppEventsLogger.newLogger(context);
         logger.logEvent("first_signup_tap");
         logger.flush();
     }

     /**
      * Returns false until markFirstSignupTapPassed has committed its key.
      */
     public Boolean hasPassedFirstSignupTap() {
         SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
         return settings.getBoolean("passedFirstTimeSignupTapPrefKey", false);
     }

     /**
      * A null onStep becomes an empty label, as in the other labelled events.
      */
     public void trackSignupStarted(String onStep) {
         HitBuilders.EventBuilder eventBuilder;
         if (onStep == null)
             eventBuilder = new HitBuilders.EventBuilder().setCategory("action").setAction("signup_started").setLabel("");
         else
             eventBuilder = new HitBuilders.EventBuilder().setCategory("action").setAction("signup_started").setLabel(onStep);


         getTracker().send(eventBuilder.build());
         GoogleAnalytics.getInstance(context).dispatchLocalHits();

         AppEventsLogger logger = AppEventsLogger.newLogger(context);
         logger.logEvent("signup_started");
         logger.flush();
     }

    /**
     * Writes the key that hasPassedFirstTime reads.
     */
    public Boolean markFirstTimePassed() {
        SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("passedFirstTimePrefKey", true);
        return editor.commit();
    }

    /**
     * Follows the labelled-event pattern and also logs a second Facebook event before flushing.
     */
    public void trackSignupComplete(String nextCheckpoint) {
        HitBuilders.EventBuilder eventBuilder;
        if (nextCheckpoint == null)
            eventBuilder = new HitBuilders.EventBuilder().setCategory("action").setAction("signup_complete").setLabel("");
        else
            eventBuilder = new HitBuilders.EventBuilder().setCategory("action").setAction("signup_complete").setLabel(nextCheckpoint);


        getTracker().send(eventBuilder.build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("signup_complete");

        // The standard registration event carries the registration method parameter, fixed to
        // "android". Both events go out in the single flush below.
        Bundle parameters = new Bundle();
        parameters.putString("fb_registration_method", "android");
        logger.logEvent("fb_mobile_complete_registration", parameters);

        logger.flush();
    }

    /**
     * Returns false until markFirstTimePassed has committed.
     */
    public Boolean hasPassedFirstTime() {
        SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
        return settings.getBoolean("passedFirstTimePrefKey", false);
    }

    /**
     * The third flag, read back by hasPassedFirstStat.
     */
    public Boolean markFirstStatPassed() {
        SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("passedFirstTimeStatPrefKey", true);
        return editor.commit();
    }

    public Boolean hasPassedFirstStat() {
        SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
        return settings.getBoolean("passedFirstTimeStatPrefKey", false);
    }

    public void trackFirstLogin() {
        // These unlabelled events set only category and action. Otherwise they dispatch and flush
        // like the labelled ones.
        getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("first_login").build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("first_login");
        logger.flush();
    }

    public void trackReservationRequested() {
        getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("reservation_requested").build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("reservation_requested");
        logger.flush();
    }

    /**
     * Same unlabelled send, dispatch and flush sequence, under the name "doctor_requested".
     */
    public void trackDoctorRequested() {
        getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("doctor_requested").build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("doctor_requested");
        logger.flush();
    }

    /**
     * Same sequence again, for "consultation_started".
     */
    public void trackConsultationStarted() {
        getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("consultation_started").build());
        GoogleAnalytics.getInstance(context).dispatchLocalHits();

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        logger.logEvent("consultation_started");
        logger.flush();
    }
}
