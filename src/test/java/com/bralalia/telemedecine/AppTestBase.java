package com.bralalia.telemedecine;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.volley.Response;
import com.bralalia.telemedecine.activity.LaunchConsultationActivity;
import com.bralalia.telemedecine.model.Reservation;
import com.bralalia.telemedecine.network.ApiClient;
import com.bralalia.telemedecine.utils.Session;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.host.AppHost;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests' one helper: the app started as AppHost starts it, against a fresh clinic stand-in
 * that is open all day, and the few steps every flow takes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The activity in front, paused and stopped when the next one comes, as on a device. */
    private static ActivityController<? extends Activity> front;

    @BeforeClass
    public static void startBackend() throws Exception {
        AppHost.startBackend();
    }

    @Before
    public void startApp() throws Exception {
        AppHost.startProviders();
        control("reset");
        control("settings", "open_from", "0", "open_until", "24");
        ApiClient.getInstance().logout();
        Session.activeReservation = null;
        front = null;
    }

    public static Activity launch() throws Exception {
        front = AppHost.launch();
        return front.get();
    }

    /** A control call to the stand-in: the doctor's side, the outbox, the clinic's settings. */
    public static JSONObject control(String call, String... params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("api.baseUrl") + "control/" + call).openConnection();
        connection.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < params.length; i += 2)
            body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    public static void idleUntil(BooleanSupplier condition) throws Exception {
        AppHost.idleUntil(condition);
    }

    /** Waits for the next activity the app starts, checks its class, and creates it from the intent. */
    public static <T extends Activity> T next(Class<T> type) throws Exception {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (front != null)
            front.pause().stop();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        front = controller;
        return controller.get();
    }

    /** Lets the main looper's clock run, as the timers of the screens need. */
    public static void tick(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    public static String screen(Activity activity) {
        return AppHost.screen(activity);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static String toastAfter(Runnable action) throws Exception {
        ShadowToast.reset();
        action.run();
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** An account made through ApiClient's three sign-up calls, signed in, its token saved. */
    public static void signUp(String email) throws Exception {
        final String[] token = {null};
        ApiClient api = ApiClient.getInstance();
        api.signUpStepOne(email, "0600000000", null, response -> token[0] = "", (error, message) -> {});
        idleUntil(() -> token[0] != null);
        token[0] = null;
        api.signUpStepTwo(email, control("outbox", "email", email).getString("code"), response -> token[0] = "", (error, message) -> {});
        idleUntil(() -> token[0] != null);
        token[0] = null;
        api.signUpStepThree(email, "secret", "Jeanne", "Durand", 2, "1980-01-01", (Response.Listener<String>) t -> token[0] = t, (error, message) -> {});
        idleUntil(() -> token[0] != null);
    }

    /** A consultation of the signed-in patient made and paid through ApiClient, the bank accepting. */
    public static Reservation paidConsultation(boolean reservation) throws Exception {
        control("settings", "accept_charges", "true");
        final Reservation[] made = {null, null};
        ApiClient.getInstance().createConsultation(0, reservation, (r, refundable) -> made[0] = r, (error, message) -> {});
        idleUntil(() -> made[0] != null);
        ApiClient.getInstance().createCharge("src_test", made[0].reservationId, r -> made[1] = r, (error, message) -> {});
        idleUntil(() -> made[1] != null);
        return made[1];
    }

    /** The signed-in patient starts the app: the launcher opens home. */
    public static LaunchConsultationActivity startHome() throws Exception {
        launch();
        return next(LaunchConsultationActivity.class);
    }

    public static LaunchConsultationActivity home(String email) throws Exception {
        signUp(email);
        return startHome();
    }
}
