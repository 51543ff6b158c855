/*
 * Wraps the patient app's HTTP calls to a telemedicine backend behind one shared instance, built
 * from the first Context passed to getInstance(Context). Each public call builds a parameter map
 * and an endpoint URL under baseUrl, wraps them in an ApiJsonRequest or BytesRequest with success
 * and error listeners, and adds it to a RequestQueues queue with a single 15-second attempt.
 * Success listeners turn JSON fields into Reservation objects or plain values for the caller's
 * callback. Error listeners pull a "message" field out of the error body and pass it, or null, to
 * ErrorCallback. The session token is kept in the "DOC" shared preferences and copied into the
 * token field by loadToken; calls that send that field run logout on a 401 or 403, which clears
 * both copies and broadcasts "logout-notification".
 */
package com.bralalia.telemedecine.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bralalia.telemedecine.model.Reservation;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {

    /**
     * Values returned by getNetworkType; NETWORK_NONE is also what it returns for any active
     * network that is neither Wi-Fi nor mobile.
     */
    public static int NETWORK_NONE=0;
    public static int NETWORK_CONNECTED=1;

    /**
     * Read once per instance from the api.baseUrl system property, with the literal as fallback;
     * each endpoint path is appended directly, as in baseUrl + "api/mobile/v1/signin/", so the
     * value must end with a slash.
     */
    private String baseUrl = System.getProperty("api.baseUrl", "https://api.clinic.example/");

    /**
     * Shared by every caller; it stays null until getInstance(Context) has run.
     */
    private static ApiClient instance = null;
    /**
     * The Context from the first getInstance(Context) call; it backs every preference read, queue
     * lookup, file write and broadcast in this class.
     */
    private Context context;
    /**
     * In-memory copy of the stored token, sent by the calls that pass it to their request; only
     * loadToken sets it and only logout clears it, so after saveToken it keeps its old value until
     * loadToken runs.
     */
    private String token;

    private ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Returns the instance without creating it, so it gives null if getInstance(Context) was never
     * called.
     */
    public static ApiClient getInstance(){
        return instance;
    }

    /**
     * Builds the instance on the first call only; later calls return the same object and ignore
     * the Context they pass.
     */
    public static ApiClient getInstance(Context context) {
        if(instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    /**
     * Returns the error body, decoded as UTF-8, as a JSONObject, or null if it isn't valid JSON.
     */
    private JSONObject parseJson(byte[] jsonData) {
        // Extract a JSONObject from the raw bytes parameter we got
        try
        {
            // Any failure while decoding or parsing, including null bytes, is caught here and
            // becomes a null result.
            return new JSONObject(new String(jsonData, StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            Log.e("Patient APP", "Failed extractJsonFromData");
            return null;
        }
    }

    /**
     * Adds a request to the main queue with a 15,000 ms timeout, zero retries and a backoff
     * multiplier of 1.0, so a request that times out fails at once and is not sent again.
     */
    private void enqueueWithTimeout(Request request) {
        RequestQueue queue = RequestQueues.getInstance(context).getMainQueue();
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                1.0F));
        // Access the RequestQueue through your singleton class.
        queue.add(request);
    }

    /**
     * Looks only at the type of the active network: with Wi-Fi or mobile it returns
     * NETWORK_CONNECTED, and with no active network or any other type, such as Ethernet, it
     * returns NETWORK_NONE.
     */
    public static int getNetworkType(Context context) {
        int result = NETWORK_NONE;
        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no default network, which leaves the result at NETWORK_NONE.
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork != null) {
            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = NETWORK_CONNECTED;
            } else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = NETWORK_CONNECTED;
            }
        }
        return result;
    }

    /**
     * Same single-attempt policy as enqueueWithTimeout; getDefaultQueue returns the main queue, so
     * these requests share one queue with all the others and can be found there by the cancelAll
     * filters the polling calls use.
     */
    private void enqueueDefault(Request request) {
        RequestQueue queue = RequestQueues.getInstance(context).getDefaultQueue();
        request.setRetryPolicy(new DefaultRetryPolicy(
            15000,
            0,
            1.0F));
        queue.add(request);
    }

    /**
     * Used by the two file downloads; it uses the same queue and the same single 15-second attempt
     * as enqueueDefault.
     */
    private void enqueueBinary(Request request) {
        RequestQueue queue = RequestQueues.getInstance(context).getDefaultQueue();
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                0,
                1.0F));
        queue.add(request);
    }

    /**
     * Writes the token synchronously with commit and returns whether it reached storage; it leaves
     * the token field alone, which is why the callers follow it with loadToken.
     */
    protected Boolean saveToken(String token) {
        SharedPreferences prefs = context.getSharedPreferences("DOC", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        return editor.commit();
    }

    /**
     * Ends the session locally: removes the stored token, clears the field and notifies in-app
     * receivers. The return value reflects only the preference write, and the broadcast is sent
     * even when that write fails.
     */
    public Boolean logout() {
        SharedPreferences prefs = context.getSharedPreferences("DOC", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Putting null under a key removes it in SharedPreferences, so getToken then returns null
        // and isLoggedIn returns false.
        editor.putString("token", null);
        boolean commit = editor.commit();
        token = null;
        broadcastLogout();
        return commit;
    }

    // ----------------------------------------------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------------------------------------------

    public void signIn(String email, String password, final Response.Listener<JSONObject> listener, final ErrorCallback errorCallback ) {
        // signIn stores nothing itself; in this class tokens are saved only by signUpStepThree and
        // verifyAuthCode.
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);

        String url = baseUrl + "api/mobile/v1/signin/";

        // A null token means the request goes out without one; Volley delivers both listeners on
        // the main thread for a standard queue.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, null, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient APP", " successfully logged in");
                // The caller receives the whole JSON reply unparsed.
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // message stays null when there is no HTTP response at all, as on a timeout or
                // with no connection, or when the body has no readable "message" string.
                String message = null;
                if (error.networkResponse != null) {
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        // getString throws when jsonObject is null or the key is missing, and the
                        // catch below absorbs both cases, leaving message null.
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                    // Logs the email, the HTTP status and the parsed message, or null when none
                    // was found.
                    Log.e("Patient APP", "Login error with user " + email + " Code :" + error.networkResponse.statusCode + "Message: " + message);
                }
                // Called in every failure case, whether or not a body was present, so the caller
                // always learns of the error exactly once.
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void signUpStepOne(String email, String phoneNum, String attribution, final Response.Listener<JSONObject> listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("phone", phoneNum);
        params.put("signup_platform", Integer.toString(2));
        // attribution is optional: when it is null the key is left out of the map entirely.
        if(attribution != null){
            params.put("attribution",attribution);
        }

        String url = baseUrl + "api/mobile/v1/signup_1/";

        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, null, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient APP", " successfully signup1 ");
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                    Log.e("Patient APP", "Login error with user " + email + " Code :" + error.networkResponse.statusCode + "Message: " + message);
                }
                // Same rule as signIn: no logout branch, since this request carries no token, and
                // message is null whenever the body could not be read.
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void signUpStepTwo(String email, String activationCode, final Response.Listener<JSONObject> listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        // The activation code is sent under the key "password"; this request has no key of its own
        // for it.
        params.put("password", activationCode);

        String url = baseUrl + "api/mobile/v1/signup_2/";

        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, null, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient APP", " successfully signup2 ");
                listener.onResponse(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                    Log.e("Patient APP", "Login error with user " + email + " Code :" + error.networkResponse.statusCode + "Message: " + message);
                }
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void signUpStepThree(String email, String password, String firstName, String lastName, int gender, String dob, final Response.Listener<String> listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        // gender is sent as its decimal string, so 1 becomes "1"; dob goes out exactly as the
        // caller formatted it.
        params.put("gender",Integer.toString(gender));
        params.put("dob",dob);
        String url = baseUrl + "api/mobile/v1/signup_3/";

        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, null, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String token = response.optString("token");
                // saveToken must come before loadToken, because loadToken reads back from the
                // preferences rather than from this local variable; after both, calls made from
                // inside the listener already send the new token.
                saveToken(token);
                loadToken();
                // The listener gets only the token string, not the JSON reply.
                listener.onResponse(token);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                    Log.e("Patient APP", "Login error with user " + email + " Code :" + error.networkResponse.statusCode + "Message: " + message);
                }
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void checkRoadblock(final RoadblockCallback listener, final ErrorCallback errorCallback){
        Map<String, String> params = new HashMap<String, String>();
        String url = baseUrl + "api/mobile/v1/roadblock/";
        try {
            // If the package lookup fails, the version key is left out and the request is still
            // sent with platform alone.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            params.put("version", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("", "Can't get package version");
        }

        params.put("platform","android");
        // The token argument is null, so this check does not depend on a stored session.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, null, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Missing fields fall back to the opt getters' defaults; a reply without "block"
                // reports block as false.
                String message = response.optString("message");
                String url = response.optString("url");
                Boolean block = response.optBoolean("block");
                // block is autoboxed from optBoolean's primitive, so the listener never receives
                // null for it.
                listener.onRoadblockResult(message, url, block);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No logout branch here, since the request carries no token.
                String message = null;
                if (error.networkResponse != null) {
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }

                }
                errorCallback.onError(error, message);
            }
        });
        enqueueWithTimeout(request);
    }

    public void createConsultation(int dependentType, Boolean isReservation, final StateWithFlagListener listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dependent_type", Integer.toString(dependentType));
        // Boolean.toString takes a primitive, so isReservation is unboxed here and a null argument
        // throws NullPointerException before anything is sent; true becomes "true".
        params.put("is_reservation", Boolean.toString(isReservation));

        String url = baseUrl + "api/mobile/v1/create_consultation/";

        // Sends the token field, which holds whatever loadToken last read, or null if it never ran
        // in this process.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, token, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Reservation reservation = null;

                // consultation may be absent, in which case the listener gets a null Reservation;
                // refundable defaults to false when missing.
                JSONObject consultationObj = response.optJSONObject("consultation");
                Boolean refundable = response.optBoolean("refundable");
                if (consultationObj != null) {
                    reservation = new Reservation(consultationObj);
                }
                // The listener receives both values even when the consultation is missing, so it
                // must accept a null Reservation.
                listener.onStateFlagged(reservation, refundable);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    // On 401 or 403 the local session is cleared and the logout broadcast sent
                    // before errorCallback is called.
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                // logout commits synchronously, so by the time errorCallback runs after a 401 or
                // 403, isLoggedIn already reports false.
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void getHistory(final StateListCallback listener, final ErrorCallback errorCallback ) {
        String url = baseUrl + "api/mobile/v1/history/";

        // GET with no parameters, only the token.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.GET, url, token, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<Reservation> outList = new ArrayList<Reservation>();

                // Entries that are not JSON objects are skipped, so [{...}, 5, {...}] yields two
                // reservations; a missing or non-array "consultations" gives an empty list, never
                // null.
                JSONArray consultations = response.optJSONArray("consultations");

                if (consultations != null) {
                    int len = consultations.length();
                    for (int i=0;i<len;i++){
                        JSONObject consultation = consultations.optJSONObject(i);
                        if (consultation != null) {
                            outList.add(new Reservation(consultation));
                        }
                    }
                }
                // The list is passed even when empty, so the listener cannot tell an empty history
                // from a reply without the array.
                listener.onStatesReceived(outList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        // As in createConsultation, a 401 or 403 ends the local session before the
                        // error is reported.
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void getWaitingTime(final WaitingTimeCallback listener, final ErrorCallback errorCallback ) {
        RequestQueue queue = RequestQueues.getInstance(context).getDefaultQueue();
        // Cancels only earlier waiting-time polls. The default queue is the main queue, which also
        // carries the calls sent through enqueueWithTimeout.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // Matches by substring, so any URL containing "/waiting_time/" is cancelled,
                // whoever queued it; a cancelled Volley request delivers neither its response nor
                // its error, so only the newest poll reports back.
                return request.getUrl().contains("/waiting_time/");
            }
        });

        String url = baseUrl + "api/mobile/v1/waiting_time/";

        // Carries the token, so a 401 or 403 on a poll logs the user out like the other
        // authenticated calls.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.GET, url, token, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Reservation ongoingConsultation = null;
                // ongoing_consultation is optional; when it is absent the listener gets null for
                // it.
                JSONObject consultationObj = response.optJSONObject("ongoing_consultation");

                if (consultationObj != null) {
                    ongoingConsultation = new Reservation(consultationObj);
                }
                // Every field uses an opt getter, so absent keys fall back to false, 0 or an empty
                // string; a reply holding only is_open true gives waitingTime 0 and
                // offerNotification false.
                Boolean isOpen = response.optBoolean("is_open");
                String closedGreeting = response.optString("service_closed_greeting");
                String closedSubgreeting = response.optString("service_closed_subgreeting");
                String message = response.optString("message");
                int waitingTime = response.optInt("waiting_time");
                Boolean offerNotification = response.optBoolean("offer_notification");
                String notifyMessage = response.optString("notify_message");
                // Arguments follow the order of WaitingTimeCallback.onWaitingTime.
                listener.onWaitingTime(isOpen, closedGreeting, closedSubgreeting, waitingTime, offerNotification, notifyMessage,
                        ongoingConsultation);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });

        // Goes through enqueueDefault, the same queue that cancelAll above searched, so the filter
        // also catches the previous poll.
        enqueueDefault(request);
    }

    public void getHomeEta(final TextCallback listener, final ErrorCallback errorCallback) {

        RequestQueue queue = RequestQueues.getInstance(context).getDefaultQueue();
        // Cancels only earlier home ETA requests, as getWaitingTime does with its polls.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request.getUrl().contains("/home_eta/");
            }
        });
        String url = baseUrl + "api/mobile/v1/home_eta/";

        // Sent with a null token, and its error handler has no 401/403 logout branch.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.GET, url, null, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The listener gets the next_available_slot value as text, not a number.
                String message = response.optString("next_available_slot");
                listener.onText(message);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }

                }
                errorCallback.onError(error, message);
            }
        });

        enqueueDefault(request);
    }

    public void createCharge(String sourceId, String consultationId, final StateCallback listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source_id", sourceId);
        params.put("consultation_id", consultationId);
        params.put("platform", "android");

        String url = baseUrl + "api/mobile/v1/create_charge/";

        // Carries the token; the reply's consultation, if there is one, becomes a Reservation for
        // the listener.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, token, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Reservation reservation = null;

                JSONObject consultationObj = response.optJSONObject("consultation");

                if (consultationObj != null) {
                    reservation = new Reservation(consultationObj);
                }
                // Called even when the reply has no consultation, with a null Reservation.
                listener.onState(reservation);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });

        // Charges and coupons go through enqueueWithTimeout; their URLs match none of the
        // cancelAll filters used for the polls, so those filters never cancel them.
        enqueueWithTimeout(request);
    }

    public void addCoupon(String coupon, String consultationId, final StateWithFlagCallback listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();

        params.put("coupon", coupon);
        params.put("consultation_id", consultationId);

        String url = baseUrl + "api/mobile/v1/add_coupon/";

        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, token, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Reservation reservation = null;

                JSONObject consultationObj = response.optJSONObject("consultation");
                // is_valid_coupon defaults to false when missing, and the listener gets the
                // Reservation and that flag together even when the Reservation is null.
                Boolean isValid = response.optBoolean("is_valid_coupon");
                if (consultationObj != null) {
                    reservation = new Reservation(consultationObj);
                }
                listener.onStateWithFlag(reservation,isValid);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void getConsultationStatus(String consultationId, final StateCallback listener, final ErrorCallback errorCallback ) {
        // Fetched here only for the cancel; the new request is added to this same queue later by
        // enqueueDefault.
        RequestQueue queue = RequestQueues.getInstance(context).getDefaultQueue();
        // Cancels only earlier status polls before each status poll, as getWaitingTime does.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // The pattern ends in '?' because this endpoint takes its id in the query string,
                // as in api/mobile/v1/consultation_status?consultation_id=42; a pending poll is
                // cancelled whatever consultation id it was for.
                return request.getUrl().contains("/consultation_status?");
            }
        });

        String url = baseUrl + "api/mobile/v1/consultation_status?consultation_id="+consultationId;

        ApiJsonRequest request = new ApiJsonRequest(Request.Method.GET, url, token, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Reservation reservation = null;
                JSONObject consultationObj = response.optJSONObject("consultation");

                if (consultationObj != null) {
                    reservation = new Reservation(consultationObj);
                }
                listener.onState(reservation);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {

                    // A rejected token during polling ends the session here too, before
                    // errorCallback runs.
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }

                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });

        enqueueDefault(request);
    }

    public void endConsultation(String consultationId, final SuccessCallback listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("consultation_id", consultationId);
        String url = baseUrl + "api/mobile/v1/end_consultation/";
        // Only the HTTP outcome matters: the reply body is ignored and onSuccess takes no
        // arguments.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, token, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void cancelDoctorRequest(String consultationId, final SuccessCallback listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("consultation_id", consultationId);
        String url = baseUrl + "api/mobile/v1/cancel_doctor_request/";
        // Same shape as endConsultation, differing only in the endpoint.
        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, token, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                listener.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });

        enqueueWithTimeout(request);
    }

    public void downloadNotes(String consultationId, final StringCallback listener, final ErrorCallback errorCallback) {
        RequestQueue queue = RequestQueues.getInstance(context).getPendingQueue();
        // The filter accepts every request, so this cancels everything the pending queue holds,
        // whatever its URL.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        String url = baseUrl + "api/mobile/v1/consultation/notes?consultation_id="+consultationId;

        // Sends the token like the JSON calls, but the reply arrives as raw bytes rather than
        // parsed JSON.
        BytesRequest request = new BytesRequest(Request.Method.GET, url, token, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {

                // A null body ends here without calling either callback; otherwise the bytes
                // replace any earlier notes.pdf, since MODE_PRIVATE opens the file for overwrite,
                // not append.
                if (response != null) {
                    // the stream is closed, and the error reported, even when a write fails
                    try (FileOutputStream fos = context.openFileOutput("notes.pdf", Context.MODE_PRIVATE)) {
                        // write downloaded reply to file
                        fos.write(response);

                        // tell the listener where the downloaded file was saved
                        String message = context.getFileStreamPath("notes.pdf").getAbsolutePath();
                        // An exception thrown by the write or by the listener itself is caught
                        // below, so a throwing listener is also reported through errorCallback.
                        listener.onMessage(message);
                    } catch (Exception e) {
                        // Wrapping the exception in a VolleyError lets the caller use one error
                        // path; that error has no networkResponse, so there is no status code and
                        // the message is null.
                        errorCallback.onError(new VolleyError(e), null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = null;
                // The error body of a failed download is still parsed as JSON for its message.
                if (error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        }, null);

        enqueueBinary(request);
    }

    public void downloadPrescription(String consultationId, final StringCallback listener, final ErrorCallback errorCallback) {
        RequestQueue queue = RequestQueues.getInstance(context).getPendingQueue();
        // As in downloadNotes, the filter matches every request on the pending queue.
        queue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        String url = baseUrl + "api/mobile/v1/consultation/prescription?consultation_id="+consultationId;

        BytesRequest request = new BytesRequest(Request.Method.GET, url, token, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {

                // Mirrors downloadNotes, writing prescription.pdf in the app's private files
                // directory and passing its absolute path to the listener.
                if (response != null) {
                    // the stream is closed, and the error reported, even when a write fails
                    try (FileOutputStream fos = context.openFileOutput("prescription.pdf", Context.MODE_PRIVATE)) {
                        // write downloaded reply to file
                        fos.write(response);

                        // tell the listener where the downloaded file was saved
                        String message = context.getFileStreamPath("prescription.pdf").getAbsolutePath();
                        listener.onMessage(message);
                    } catch (Exception e) {
                        errorCallback.onError(new VolleyError(e), null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                String message = null;
                if (error.networkResponse != null) {
                    if(error.networkResponse.statusCode == 401 || error.networkResponse.statusCode == 403) {
                        logout();
                    }
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        }, null);

        enqueueBinary(request);
    }

    public void resetPassword(String email, final Response.Listener<String> listener, final ErrorCallback errorCallback ) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);

        String url = baseUrl + "api/mobile/v1/reset_password/";

        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, null, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient APP", " successfully resetPassword");
                // The listener gets the server's message text rather than the JSON reply.
                String message = response.optString("message");
                listener.onResponse(message);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });
        // No token is sent, and a 401 or 403 here does not log the user out.
        enqueueWithTimeout(request);
    }

    public void verifyAuthCode(String email, String password, String authCode, final Response.Listener<String> listener, final ErrorCallback errorCallback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("password", password);
        params.put("auth_code", authCode);

        String url = baseUrl + "api/mobile/v1/auth_code/";

        ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, null, params, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Patient APP", " successfully verified auth code");
                // As in signUpStepThree, the token is stored and then reloaded into the field
                // before the listener runs, so calls made from the listener send it.
                String authToken = response.optString("token");
                saveToken(authToken);
                loadToken();
                listener.onResponse(authToken);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String message = null;
                if (error.networkResponse != null) {
                    JSONObject jsonObject = parseJson(error.networkResponse.data);
                    try {
                        message = jsonObject.getString("message");
                    } catch (Exception ex) {
                        Log.e("Patient APP", "Failed parsing error message");
                    }
                }
                errorCallback.onError(error, message);
            }
        });
        enqueueWithTimeout(request);
    }

    protected void broadcastLogout() {
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // for the action "logout-notification" get it.
        Intent intent = new Intent("logout-notification");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Checks the stored preference rather than the token field, so it can be true while the field
     * is still null until loadToken runs.
     */
    public Boolean isLoggedIn() {
        return (getToken() != null);
    }

    /**
     * Reads the preferences on every call; it returns null when no token was saved or after logout
     * removed it.
     */
    public String getToken() {
        SharedPreferences prefs = context.getSharedPreferences("DOC", Context.MODE_PRIVATE);
        return prefs.getString("token", null);
    }

    /**
     * Must run once after startup when a session is already saved, since the constructor leaves
     * token null and every authenticated request reads the field.
     */
    public void loadToken() {
        token = getToken();
    }
}
