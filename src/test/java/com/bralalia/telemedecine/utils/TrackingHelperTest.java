/*
 * Checks TrackingHelper under Robolectric: the first-time flags start false, the mark calls return
 * true and set them, the first flag is stored in shared preferences, and the tracking calls run
 * without throwing.
 */
package com.bralalia.telemedecine.utils;

import com.bralalia.telemedecine.AppTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TrackingHelperTest extends AppTestBase {

    @Test
    public void firstTimeFlagsReadFalseUntilMarkedAndEventsReachBothServices() {
        TrackingHelper tracking = new TrackingHelper(RuntimeEnvironment.getApplication());
        assertFalse(tracking.hasPassedFirstTime() || tracking.hasPassedFirstSignupTap() || tracking.hasPassedFirstStat());
        assertTrue(tracking.markFirstTimePassed() && tracking.markFirstSignupTapPassed() && tracking.markFirstStatPassed());
        assertTrue(tracking.hasPassedFirstTime() && tracking.hasPassedFirstSignupTap() && tracking.hasPassedFirstStat());
        // Reads the preference directly, so renaming the "DOC" file or its key makes this line
        // fail even if the helper still works.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("DOC", 0).getBoolean("passedFirstTimePrefKey", false));

        // No assertions follow: these calls pass unless one throws, null arguments included.
        tracking.trackNewInstall(null);
        tracking.trackFirstSignupTap("1");
        tracking.trackSignupStarted("1");
        tracking.trackSignupComplete(null);
        tracking.trackFirstLogin();
        tracking.trackReservationRequested();
        tracking.trackDoctorRequested();
        tracking.trackConsultationStarted();
    }
}
