/*
 * Failure callback: the VolleyError plus the parsed server message, possibly null.
 */
package com.bralalia.telemedecine.network;

import com.android.volley.VolleyError;

public interface ErrorCallback {

    void onError(VolleyError error, String message);

}
