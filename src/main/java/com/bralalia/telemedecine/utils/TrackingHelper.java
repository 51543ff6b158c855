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

/**
 * Sends each event to both Google Analytics and the AppEventsLogger, and keeps first-time flags in
 * the private "DOC" preferences file.
 */
public class TrackingHelper {

    private Tracker tracker;
    private Context context;

    public TrackingHelper(Context context) {
        this.context = context;
    }


    /**
     * Synchronized so concurrent first calls build only one tracker; every later call returns that
     * same instance.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.a(context);
            tracker = analytics.a(R.xml.global_tracker);
        }
        return tracker;
    }


     /**
      * A null referrer still sends the event, with an empty value in its place.
      */
     public void trackNewInstall(String referrer) {
         HitBuilders.a tracker;
         if (referrer == null)
             tracker = new HitBuilders.a().a("action").b("new_install").c("");
         else
             tracker = new HitBuilders.a().a("action").b("new_install").c(referrer);


         // The same event name goes to Analytics first, then to the AppEventsLogger.
         getTracker().a(tracker.a());
         GoogleAnalytics.a(context).f();

         AppEventsLogger logger = AppEventsLogger.a(context);
         logger.a("new_install");
         logger.b();
     }

     /**
      * commit() writes synchronously and returns whether the write succeeded.
      */
     public Boolean markFirstSignupTapPassed() {
         SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
         SharedPreferences.Editor editor = settings.edit();
         editor.putBoolean("passedFirstTimeSignupTapPrefKey", true);
         return editor.commit();
     }

     public void trackFirstSignupTap(String nextCheckpoint) {
         HitBuilders.a tracker;
         if (nextCheckpoint == null)
             tracker = new HitBuilders.a().a("action").b("first_signup_tap").c("");
         else
             tracker = new HitBuilders.a().a("action").b("first_signup_tap").c(nextCheckpoint);


         getTracker().a(tracker.a());
         GoogleAnalytics.a(context).f();

         AppEventsLogger logger = AppEventsLogger.a(context);
         logger.a("first_signup_tap");
         logger.b();
     }

     /**
      * Stays false until markFirstSignupTapPassed() stores true under the same key.
      */
     public Boolean hasPassedFirstSignupTap() {
         SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
         return settings.getBoolean("passedFirstTimeSignupTapPrefKey", false);
     }

     public void trackSignupStarted(String onStep) {
         HitBuilders.a tracker;
         if (onStep == null)
             tracker = new HitBuilders.a().a("action").b("signup_started").c("");
         else
             tracker = new HitBuilders.a().a("action").b("signup_started").c(onStep);


         getTracker().a(tracker.a());
         GoogleAnalytics.a(context).f();

         AppEventsLogger logger = AppEventsLogger.a(context);
         logger.a("signup_started");
         logger.b();
     }

    /**
     * Pairs with hasPassedFirstTime(). Renaming either key string makes existing installs read
     * false again.
     */
    public Boolean markFirstTimePassed() {
        SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("passedFirstTimePrefKey", true);
        return editor.commit();
    }

    /**
     * Besides its own event, this also logs fb_mobile_complete_registration with registration
     * method "android".
     */
    public void trackSignupComplete(String nextCheckpoint) {
        HitBuilders.a tracker;
        if (nextCheckpoint == null)
            tracker = new HitBuilders.a().a("action").b("signup_complete").c("");
        else
            tracker = new HitBuilders.a().a("action").b("signup_complete").c(nextCheckpoint);


        getTracker().a(tracker.a());
        GoogleAnalytics.a(context).f();

        AppEventsLogger logger = AppEventsLogger.a(context);
        logger.a("signup_complete");

        Bundle parameters = new Bundle();
        parameters.putString("fb_registration_method", "android");
        logger.a("fb_mobile_complete_registration", parameters);

        logger.b();
    }

    public Boolean hasPassedFirstTime() {
        SharedPreferences settings = context.getSharedPreferences("DOC", Activity.MODE_PRIVATE);
        return settings.getBoolean("passedFirstTimePrefKey", false);
    }

    /**
     * Pairs with hasPassedFirstStat(), so the key string must match in both.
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
        getTracker().a(new HitBuilders.a().a("action").b("first_login").a());
        GoogleAnalytics.a(context).f();

        AppEventsLogger logger = AppEventsLogger.a(context);
        logger.a("first_login");
        logger.b();
    }

    public void trackReservationRequested() {
        getTracker().a(new HitBuilders.a().a("action").b("reservation_requested").a());
        GoogleAnalytics.a(context).f();

        AppEventsLogger logger = AppEventsLogger.a(context);
        logger.a("reservation_requested");
        logger.b();
    }

    public void trackDoctorRequested() {
        getTracker().a(new HitBuilders.a().a("action").b("doctor_requested").a());
        GoogleAnalytics.a(context).f();

        AppEventsLogger logger = AppEventsLogger.a(context);
        logger.a("doctor_requested");
        logger.b();
    }

    public void trackConsultationStarted() {
        getTracker().a(new HitBuilders.a().a("action").b("consultation_started").a());
        GoogleAnalytics.a(context).f();

        AppEventsLogger logger = AppEventsLogger.a(context);
        logger.a("consultation_started");
        logger.b();
    }
}
