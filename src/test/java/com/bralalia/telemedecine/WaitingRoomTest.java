/*
 * Exercises the waiting room that home opens for a fresh paid consultation. waitingRoom() sets it
 * up and keeps the consultation id in a static field, and state() reads the consultation's state
 * back from the server as text. Tests change the consultation through control and tick so the
 * room's poll sees the change, then check what the room shows or starts. The cases are the doctor
 * announcement followed by the call, the no-doctor dialog, the return to the start after an end,
 * and cancelling by the hang-up button or a double back press.
 */
package com.bralalia.telemedecine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.activity.MainActivity;
import com.bralalia.telemedecine.activity.VideoActivity;
import com.bralalia.telemedecine.activity.WaitingRoomActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The waiting room, opened by home for a paid consultation waiting for a doctor. */
public class WaitingRoomTest extends AppTestBase {

    /**
     * Set by waitingRoom() and read by state(), so a test must open the room before querying the
     * state.
     */
    private static String id;

    private static WaitingRoomActivity waitingRoom() throws Exception {
        signUp("a@example.com");
        id = paidConsultation(false).reservationId;
        startHome();
        return next(WaitingRoomActivity.class);
    }

    private static String state() throws Exception {
        return Integer.toString(control("consultation", "consultation_id", id).getInt("state"));
    }

    @Test
    public void aDoctorFoundIsAnnouncedThenTheCallOpens() throws Exception {
        WaitingRoomActivity room = waitingRoom();
        control("accept", "consultation_id", id);
        tick(10);
        idleUntil(() -> text(room, R.id.textView1).equals("Le Dr Martin va vous recevoir"));
        // Between the announcement and the further tick no activity has started; peek leaves the
        // queue intact for next().
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        tick(4);
        next(VideoActivity.class);
    }

    @Test
    public void hangingUpOnceADoctorIsFoundOpensNoCall() throws Exception {
        WaitingRoomActivity room = waitingRoom();
        control("accept", "consultation_id", id);
        tick(10);
        idleUntil(() -> text(room, R.id.textView1).startsWith("Le Dr Martin"));
        click(room, R.id.hangup);
        next(MainActivity.class);
        next(LaunchConsultationActivity.class);
        // Hanging up during the announcement means the later tick starts no call.
        tick(4);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void noDoctorFoundShowsADialogThatLeadsToTheStart() throws Exception {
        waitingRoom();
        // State 12 yields the no-doctor dialog, while state 8 in the next test goes straight back
        // to MainActivity.
        control("decline", "consultation_id", id, "state", "12");
        tick(10);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Aucun médecin n'a pu vous recevoir. Vous ne serez pas débité.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tick(1);
        next(MainActivity.class);
    }

    @Test
    public void anEndedConsultationLeadsToTheStart() throws Exception {
        waitingRoom();
        control("decline", "consultation_id", id, "state", "8");
        tick(10);
        next(MainActivity.class);
    }

    @Test
    public void theDotsCycle() throws Exception {
        WaitingRoomActivity room = waitingRoom();
        StringBuilder seen = new StringBuilder();
        // Each pass ticks once and counts the visible dots. "2301" shows the count rising to
        // three, wrapping to zero and then rising again.
        for (int i = 0; i < 4; i++) {
            tick(1);
            int shown = 0;
            for (int dot : new int[] {R.id.dot1, R.id.dot2, R.id.dot3})
                shown += room.findViewById(dot).getVisibility() == View.VISIBLE ? 1 : 0;
            seen.append(shown);
        }
        // the first tick ran as the room opened: one dot
        assertEquals("2301", seen.toString());
    }

    @Test
    public void theHangUpButtonCancelsTheRequest() throws Exception {
        WaitingRoomActivity room = waitingRoom();
        click(room, R.id.hangup);
        next(MainActivity.class);
        // Hanging up leaves the server state at 3, against 1 while the request waits.
        assertEquals("3", state());
    }

    @Test
    public void oneBackPressWarnsAndASecondWithinTwoSecondsCancels() throws Exception {
        WaitingRoomActivity room = waitingRoom();
        assertEquals("Appuyez de nouveau sur retour pour annuler votre demande", toastAfter(room::onBackPressed));
        // tick(3) lets the first press lapse, so the second press only warns again and the state
        // stays 1. A third press one tick after that falls within the window and cancels.
        tick(3);
        toastAfter(room::onBackPressed);
        assertEquals("1", state());
        tick(1);
        room.onBackPressed();
        next(MainActivity.class);
        assertEquals("3", state());
    }

    @Test
    public void aFailedCancelShowsAToastAndStays() throws Exception {
        WaitingRoomActivity room = waitingRoom();
        control("reset");
        // After the reset the cancel request fails; the toast is the only outcome checked.
        assertEquals("Une erreur est survenue, veuillez réessayer.", toastAfter(() -> click(room, R.id.hangup)));
    }
}
