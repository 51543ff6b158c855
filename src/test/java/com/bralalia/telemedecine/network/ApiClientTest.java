/*
 * Tests rules that ApiClient's calls share, through ApiClient itself and through ApiJsonRequest
 * directly. errorOf() sends a status query and captures the HTTP status and parsed message that
 * reach the ErrorCallback. That shows which errors carry a server message and which ones sign the
 * client out. One test interleaves poll and non-poll calls and waits for the non-poll answers.
 * parse() runs bodies through parseNetworkResponse to check how empty, short, valid and invalid
 * bodies come out.
 */
package com.bralalia.telemedecine.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.bralalia.telemedecine.AppTestBase;
import com.bralalia.telemedecine.model.Reservation;

import org.json.JSONObject;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules every call of ApiClient rests on, through its own calls against the stand-in. */
public class ApiClientTest extends AppTestBase {

    /** What ErrorCallback got: the HTTP status and the message. */
    private static Object[] errorOf(String consultationId) throws Exception {
        // got[0] stays null until a callback runs, and success records 200, so the wait ends on
        // either outcome.
        final Object[] got = {null, null};
        ApiClient.getInstance().getConsultationStatus(consultationId, reservation -> got[0] = 200,
                (error, message) -> { got[0] = error.networkResponse.statusCode; got[1] = message; });
        idleUntil(() -> got[0] != null);
        return got;
    }

    @Test
    public void errorCallbackGetsTheServersMessageOrNullWithoutOne() throws Exception {
        final String[] message = {null};
        ApiClient.getInstance().signIn("nobody@example.com", "x", response -> {}, (error, m) -> message[0] = m);
        idleUntil(() -> message[0] != null);
        assertEquals("E-mail ou mot de passe incorrect.", message[0]);

        signUp("a@example.com");
        // the stand-in's plain-text 500, as a web server answers when its code fails
        Object[] got = errorOf("abc");
        assertEquals(500, got[0]);
        // A non-JSON error body gives a null message rather than the raw text.
        assertNull(got[1]);
    }

    @Test
    public void only401And403SignOut() throws Exception {
        signUp("a@example.com");
        String theirs = paidConsultation(false).reservationId;
        // An unknown id gives 404 and keeps the session, while another patient's consultation
        // gives 403 and signs the client out.
        assertEquals(404, errorOf("99")[0]);
        assertTrue(ApiClient.getInstance().isLoggedIn());

        signUp("b@example.com");
        assertEquals(403, errorOf(theirs)[0]);
        assertFalse(ApiClient.getInstance().isLoggedIn());
    }

    /** A poll cancels only the earlier polls of its kind: a call sent just before still gets its answer. */
    @Test
    public void aPollCancelsNoOtherCall() throws Exception {
        signUp("a@example.com");
        ApiClient api = ApiClient.getInstance();
        final Reservation[] made = {null, null};
        // createConsultation is followed at once by the waiting-time poll, and the consultation's
        // answer must still arrive.
        api.createConsultation(0, false, (r, refundable) -> made[0] = r, (error, message) -> {});
        api.getWaitingTime((open, greeting, subgreeting, seconds, offer, notify, ongoing) -> {}, (error, message) -> {});
        idleUntil(() -> made[0] != null);
        // addCoupon goes out just before a status poll, and made[1] being set shows that the poll
        // left the coupon call alone.
        api.addCoupon("BIENVENUE", made[0].reservationId, (r, valid) -> made[1] = r, (error, message) -> {});
        api.getConsultationStatus(made[0].reservationId, r -> {}, (error, message) -> {});
        idleUntil(() -> made[1] != null);
        final String[] sent = {null};
        // The same check again, with resetPassword followed by the home-ETA poll.
        api.resetPassword("a@example.com", message -> sent[0] = message, (error, message) -> {});
        api.getHomeEta(text -> {}, (error, message) -> {});
        idleUntil(() -> sent[0] != null);
    }

    private static JSONObject parse(int status, String body) {
        // A null token, body and callbacks are enough here because only parsing is exercised.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.GET, "http://127.0.0.1/", null, null, null, null);
        Response<JSONObject> response = request.parseNetworkResponse(
                new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0, Collections.emptyList()));
        return response.isSuccess() ? response.result : null;
    }

    @Test
    public void emptyAndTwoByteBodiesParseAsEmptyObjects() throws Exception {
        // Bodies of length 0 or 2 ("ok") parse as an empty object and a JSON body parses normally.
        // Other text fails whatever the status, 204 included.
        assertEquals(0, parse(200, "").length());
        assertEquals(0, parse(200, "ok").length());
        assertEquals("b", parse(200, "{\"a\":\"b\"}").getString("a"));
        assertNull(parse(200, "not json"));
        assertNull(parse(204, "not json"));
    }

    @Test
    public void aTokenHeaderGoesOnlyWithAToken() throws Exception {
        // The Token header is added only when a token is passed: null gives no header, and "t"
        // gives Token: t.
        assertFalse(new ApiJsonRequest(Request.Method.GET, "http://127.0.0.1/", null, null, null, null).getHeaders().containsKey("Token"));
        assertEquals("t", new ApiJsonRequest(Request.Method.GET, "http://127.0.0.1/", "t", null, null, null).getHeaders().get("Token"));
    }
}
