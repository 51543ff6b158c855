/*
 * Drives MainActivity and the home screen through the AppTestBase helpers against the test server.
 * It covers signing in, signing up, error toasts, password reset and signing out. Accounts are
 * made through ApiClient by signUp and then signed out when a test must start on the form. Mailed
 * codes and texts are read back with control("outbox", ...). Tests wait with idleUntil, next or
 * toastAfter, except the poll test, which moves the main looper's clock with tick.
 */
package com.bralalia.telemedecine;

import android.app.Activity;
import android.view.View;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.activity.MainActivity;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.utils.TrackingHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTestBase {

    /**
     * Only VISIBLE counts as shown; GONE and INVISIBLE both count as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void signInAsksForTheMailedCodeThenGoesHome() throws Exception {
        signUp("paul@example.com");
        // Signing out makes the launcher show the form instead of going home. Because signUp went
        // through ApiClient and not the screen, the first-login flag is still unset.
        ApiClient.getInstance().logout();
        TrackingHelper tracking = new TrackingHelper(RuntimeEnvironment.getApplication());
        assertFalse(tracking.hasPassedFirstTime());

        Activity main = launch();
        type(main, R.id.email, "paul@example.com");
        type(main, R.id.password, "secret");
        click(main, R.id.signin);
        // The code field appears only when sign-in succeeds and showStep moves to STEP_AUTH_CODE.
        idleUntil(() -> shown(main, R.id.code));
        type(main, R.id.code, control("outbox", "email", "paul@example.com").getString("code"));
        // The same button now verifies the code instead of sending the credentials again.
        click(main, R.id.signin);
        next(LaunchConsultationActivity.class);
        assertTrue(ApiClient.getInstance().isLoggedIn());
        assertTrue(tracking.hasPassedFirstTime());
    }

    @Test
    public void signUpTakesThreeStepsOnTheSameScreen() throws Exception {
        Activity main = launch();
        click(main, R.id.signup);
        // The first-tap flag is set during the click itself, before any request.
        assertTrue(new TrackingHelper(main).hasPassedFirstSignupTap());
        type(main, R.id.email, "lea@example.com");
        type(main, R.id.phone, "0611223344");
        click(main, R.id.signup);
        // The code field appearing shows that step one succeeded and step two is on screen.
        idleUntil(() -> shown(main, R.id.code));
        type(main, R.id.code, control("outbox", "email", "lea@example.com").getString("code"));
        click(main, R.id.signup);
        idleUntil(() -> shown(main, R.id.firstName));
        // The password is typed at step three, where showStep shows that field again.
        type(main, R.id.password, "motdepasse");
        type(main, R.id.firstName, "Léa");
        type(main, R.id.lastName, "Petit");
        type(main, R.id.dob, "1990-05-04");
        click(main, R.id.signup);
        next(LaunchConsultationActivity.class);
        assertTrue(ApiClient.getInstance().isLoggedIn());
    }

    @Test
    public void wrongOrEmptyInputShowsTheServersMessage() throws Exception {
        Activity main = launch();
        assertEquals("Veuillez remplir tous les champs.", toastAfter(() -> click(main, R.id.signin)));
        type(main, R.id.email, "nobody@example.com");
        type(main, R.id.password, "wrong");
        assertEquals("E-mail ou mot de passe incorrect.", toastAfter(() -> click(main, R.id.signin)));
        // A refused sign-in leaves the form at STEP_SIGNIN, with no code field.
        assertFalse(shown(main, R.id.code));
    }

    @Test
    public void resetPasswordShowsTheServersMessage() throws Exception {
        signUp("marc@example.com");
        ApiClient.getInstance().logout();
        Activity main = launch();
        type(main, R.id.email, "marc@example.com");
        assertEquals("Un e-mail vous a été envoyé à marc@example.com.", toastAfter(() -> click(main, R.id.reset)));
        // The reset call also leaves a mail in the server's outbox, checked here by its opening
        // words.
        assertTrue(control("outbox", "email", "marc@example.com").getString("text").startsWith("Choisissez un nouveau mot de passe"));
    }

    @Test
    public void logoutButtonReturnsToSignIn() throws Exception {
        LaunchConsultationActivity home = home("anne@example.com");
        click(home, R.id.logout);
        next(MainActivity.class);
        assertFalse(ApiClient.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedTokenOnThePollSignsOut() throws Exception {
        home("anne@example.com");
        // Resetting the server drops the saved token, and tick(10) lets the home screen's timer
        // send its next request. The refused token then signs the patient out and launches
        // MainActivity.
        control("reset");
        tick(10);
        next(MainActivity.class);
        assertFalse(ApiClient.getInstance().isLoggedIn());
    }
}
