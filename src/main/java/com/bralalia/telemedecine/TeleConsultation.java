/*
 * At process start, sets up the ApiClient singleton with the application context and keeps the
 * Analytics instance that builds one shared screen tracker on first use.
 */
package com.bralalia.telemedecine;

import android.app.Application;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.network.ApiClient;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class TeleConsultation extends Application {
	private static Tracker tracker;
	private static GoogleAnalytics analytics;

	protected void initServices() {
		ApiClient.getInstance(this.getApplicationContext());
	}
	
	/**
	 * Static and synchronized, so all screens share one tracker; onCreate must already have set
	 * analytics.
	 */
	synchronized public Tracker getTracker() {
		if (tracker == null) {
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		return tracker;
	}
	
	public void onCreate() {
		super.onCreate();
		initServices();
		analytics = GoogleAnalytics.getInstance(this);
	}
}
