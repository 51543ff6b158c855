/*
 * Covers what the home screen shows and where it leads, as set by server settings that control
 * changes before or during a test. waitFor is how most tests read home's state: it waits until the
 * fragment container holds a given fragment class. tick lets time pass so the periodic polls pick
 * up changed settings. book() opens a booking sheet from a button and picks one of its choices.
 * The booking tests then check the CguActivity extras and Session.activeReservation.
 */
package com.bralalia.telemedecine;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.activity.CguActivity;
import com.bralalia.telemedecine.activity.HistoryActivity;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.activity.VideoActivity;
import com.bralalia.telemedecine.activity.WaitingRoomActivity;
import com.bralalia.telemedecine.fragment.ActiveReservationFragment;
import com.bralalia.telemedecine.fragment.LaunchCallFragment;
import com.bralalia.telemedecine.fragment.ReservationFragment;
import com.bralalia.telemedecine.fragment.ResumeCallFragment;
import com.bralalia.telemedecine.fragment.ServiceClosedFragment;
import com.bralalia.telemedecine.model.Reservation;
import com.bralalia.telemedecine.utils.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends AppTestBase {

    private static void waitFor(LaunchConsultationActivity home, Class<? extends Fragment> shown) throws Exception {
        // isInstance is also false while the container is empty, so the wait holds until the
        // expected fragment is actually attached.
        idleUntil(() -> shown.isInstance(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container)));
    }

    @Test
    public void closedServiceShowsTheGreetings() throws Exception {
        // Opening and closing hours of 0 give the closed state, and the greeting formats both as
        // 00h00.
        control("settings", "open_from", "0", "open_until", "0");
        LaunchConsultationActivity home = home("a@example.com");
        waitFor(home, ServiceClosedFragment.class);
        assertTrue(screen(home).contains("Le service est fermé.\nNos médecins vous reçoivent de 00h00 à 00h00."));
    }

    @Test
    public void aWaitShowsTheWaitAndNoDoctorOffersAReservation() throws Exception {
        control("settings", "doctors_on_duty", "2");
        LaunchConsultationActivity home = home("a@example.com");
        // With two doctors on duty the wait is shown in seconds. Dropping to zero and letting the
        // poll run then swaps home to the reservation fragment.
        idleUntil(() -> screen(home).contains("environ 300 secondes"));
        control("settings", "doctors_on_duty", "0");
        tick(10);
        waitFor(home, ReservationFragment.class);
    }

    @Test
    public void aPollAnsweredAfterHomeIsLeftStillReplacesTheFragment() throws Exception {
        control("settings", "doctors_on_duty", "0");
        LaunchConsultationActivity home = home("a@example.com");
        waitFor(home, ReservationFragment.class);
        control("settings", "doctors_on_duty", "2");
        tick(10);
        click(home, R.id.history);
        // home stops before the poll answers
        next(HistoryActivity.class);
        // The poll's answer is still applied to home's fragment manager after home has stopped
        // behind the history screen.
        waitFor(home, LaunchCallFragment.class);
    }

    @Test
    public void anOngoingCallCanBeResumed() throws Exception {
        signUp("a@example.com");
        // An accepted consultation that has not ended makes home offer to resume the call, and
        // startCall then opens the video screen.
        control("accept", "consultation_id", paidConsultation(false).reservationId);
        LaunchConsultationActivity home = startHome();
        waitFor(home, ResumeCallFragment.class);
        assertTrue(screen(home).contains("Dr Martin\nMédecine générale"));
        click(home, R.id.startCall);
        next(VideoActivity.class);
    }

    @Test
    public void aPaidReservationShowsItsEndTime() throws Exception {
        signUp("a@example.com");
        Reservation reservation = paidConsultation(true);
        LaunchConsultationActivity home = startHome();
        waitFor(home, ActiveReservationFragment.class);
        // Only the hour and minute of reservedUntil appear in the message.
        String until = new SimpleDateFormat("HH:mm").format(reservation.reservedUntil);
        assertTrue(screen(home).contains("Mme Durand, vous êtes attendue : le médecin vous appellera avant " + until + "."));
    }

    @Test
    public void aPaidConsultationWaitingForADoctorOpensTheWaitingRoom() throws Exception {
        signUp("a@example.com");
        paidConsultation(false);
        startHome();
        // Home sends a paid consultation that is still waiting straight to the waiting room, with
        // no click.
        next(WaitingRoomActivity.class);
    }

    @Test
    public void noNetworkShowsTheRedSnackbarUntilTheNetworkIsBack() throws Exception {
        LaunchConsultationActivity home = home("a@example.com");
        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; setting null makes the device
        // look offline.
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tick(10);
        assertTrue(screen(home).contains("Pas de connexion internet"));
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        tick(11);
        // The snackbar appears after a tick with no network and is gone once the network is back
        // and another tick has passed.
        assertFalse(screen(home).contains("Pas de connexion internet"));
    }

    private static void book(LaunchConsultationActivity home, int button, int choice) throws Exception {
        // The button exists only once the matching fragment is attached, so the click waits for
        // it.
        idleUntil(() -> home.findViewById(button) != null);
        click(home, button);
        // The sheet is the latest dialog shown, and picking any of its choices dismisses it.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        sheet.findViewById(choice).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void bookingNowForMyselfOpensTheConsent() throws Exception {
        LaunchConsultationActivity home = home("a@example.com");
        book(home, R.id.startCall, R.id.self);
        CguActivity consent = next(CguActivity.class);
        // Booking now marks the consultation refundable and not a reservation; booking later for a
        // dependent gives the reverse.
        assertTrue(consent.getIntent().getBooleanExtra("refundable", false));
        assertFalse(consent.getIntent().getBooleanExtra("reservation", true));
        // Booking fills Session.activeReservation before consent opens: here forDependent is false
        // and the state reads 10.
        assertFalse(Session.activeReservation.forDependent);
        assertEquals(10, Session.activeReservation.state);
    }

    @Test
    public void bookingLaterForADependentOpensTheConsent() throws Exception {
        control("settings", "doctors_on_duty", "0");
        LaunchConsultationActivity home = home("a@example.com");
        waitFor(home, ReservationFragment.class);
        book(home, R.id.reservation, R.id.dependent6);
        CguActivity consent = next(CguActivity.class);
        assertFalse(consent.getIntent().getBooleanExtra("refundable", true));
        assertTrue(consent.getIntent().getBooleanExtra("reservation", false));
        assertTrue(Session.activeReservation.forDependent);
    }

    @Test
    public void cancelClosesTheSheetAndAnErrorShowsAToast() throws Exception {
        LaunchConsultationActivity home = home("a@example.com");
        // Cancel must also close the sheet, which book checks. The reset that follows makes the
        // next booking attempt fail with the generic toast.
        book(home, R.id.startCall, R.id.cancel);
        control("reset");
        assertEquals("Une erreur est survenue, veuillez réessayer.", toastAfter(() -> {
            try {
                book(home, R.id.startCall, R.id.self);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void historyButtonOpensTheHistory() throws Exception {
        LaunchConsultationActivity home = home("a@example.com");
        click(home, R.id.history);
        next(HistoryActivity.class);
    }
}
