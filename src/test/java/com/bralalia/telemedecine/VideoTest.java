/*
 * Reaches the call as a patient does. call() signs up, pays for a consultation and lets home open
 * the waiting room. It then has the doctor accept through control and ticks until the room
 * announces the doctor and starts VideoActivity. The consultation id is kept in a static field so
 * tests can query or change that consultation on the server afterwards.
 */
package com.bralalia.telemedecine;

import com.bralalia.patientapp.R;
import com.bralalia.telemedecine.activity.HistoryActivity;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.activity.MainActivity;
import com.bralalia.telemedecine.activity.VideoActivity;
import com.bralalia.telemedecine.activity.WaitingRoomActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The call, opened by the waiting room once a doctor accepts. */
public class VideoTest extends AppTestBase {

    /**
     * Set by call() and shared by the tests of this class, so a test must run call() before
     * reading it.
     */
    private static String id;

    private static VideoActivity call() throws Exception {
        signUp("a@example.com");
        id = paidConsultation(false).reservationId;
        startHome();
        WaitingRoomActivity room = next(WaitingRoomActivity.class);
        control("accept", "consultation_id", id);
        tick(10);
        idleUntil(() -> text(room, R.id.textView1).startsWith("Le Dr Martin"));
        // The announcement comes first, and only a later tick opens the call.
        tick(4);
        return next(VideoActivity.class);
    }

    @Test
    public void hangingUpEndsTheConsultationWhichThenIsInTheHistory() throws Exception {
        VideoActivity video = call();
        assertEquals("Dr Martin", text(video, R.id.doctorName));
        click(video, R.id.hangup);
        next(MainActivity.class);
        // Hanging up ends the consultation on the server, whose state then reads 8, and the
        // history then lists it.
        assertEquals(8, control("consultation", "consultation_id", id).getInt("state"));
        LaunchConsultationActivity home = next(LaunchConsultationActivity.class);
        click(home, R.id.history);
        HistoryActivity history = next(HistoryActivity.class);
        idleUntil(() -> screen(history).contains("Dr Martin"));
    }

    @Test
    public void aFailedHangUpShowsAToastAndTheCallStays() throws Exception {
        VideoActivity video = call();
        // Declining the consultation behind the call makes the hang-up request fail, so the call
        // screen and its hang-up button stay.
        control("decline", "consultation_id", id);
        assertEquals("Une erreur est survenue, veuillez réessayer.", toastAfter(() -> click(video, R.id.hangup)));
        assertTrue(screen(video).contains("Raccrocher"));
    }
}
