/*
 * Checks what launch() leads to. A first start records the new-install stat and, when signed out,
 * shows the sign-in form and the home ETA from the server. When signed in it goes home with the
 * API token loaded. A min_version of 2.0 blocks the start with a dialog whose button opens the
 * update page.
 */
package com.bralalia.telemedecine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.utils.TrackingHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void signedOutShowsTheSignInFormAndTheHomeEta() throws Exception {
        TrackingHelper tracking = new TrackingHelper(RuntimeEnvironment.getApplication());
        assertFalse(tracking.hasPassedFirstStat());
        Activity main = launch();
        // the new-install event goes once, on the install's first start
        assertTrue(tracking.hasPassedFirstStat());
        idleUntil(() -> ! text(main, R.id.eta).isEmpty());
        assertEquals("Un médecin disponible dans 10 min.", text(main, R.id.eta));
        assertTrue(screen(main).contains("Se connecter"));
        // After a tick with no dialog and no started activity, a signed-out start stays on the
        // main screen: no version block and no move to home.
        tick(1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signedInGoesHomeWithTheTokenLoaded() throws Exception {
        LaunchConsultationActivity home = home("jeanne@example.com");
        // the first poll is an authenticated call: it answers only with the token loaded
        idleUntil(() -> screen(home).contains("600 secondes"));
        assertTrue(ApiClient.getInstance().isLoggedIn());
    }

    @Test
    public void anOldVersionIsBlockedWithALinkToTheUpdate() throws Exception {
        control("settings", "min_version", "2.0");
        launch();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cette version n'est plus prise en charge. Installez la version 2.0.", shadowOf(dialog).getMessage().toString());
        // The positive button starts an ACTION_VIEW intent for the update page; the tick lets that
        // start happen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick(1);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://clinic.example/app/android", intent.getDataString());
    }
}
