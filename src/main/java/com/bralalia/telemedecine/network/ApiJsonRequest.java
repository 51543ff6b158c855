/*
 * Volley request that sends its parameters as a URL-encoded form body and parses the reply into a
 * JSONObject. The constructor passes a null JSON body to JsonRequest because getBody overrides it
 * with the encoded params from getParams. getHeaders adds the form content type, an Accept list
 * and, when a token is set, the Token header. Empty and two-byte replies become an empty object,
 * and a 204 whose body does not parse succeeds with a null result.
 */
package com.bralalia.telemedecine.network;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiJsonRequest extends JsonRequest<JSONObject> {
    protected Map<String, String> params;
    protected String token;

    public ApiJsonRequest(int method, String url, String token, Map<String, String> params,
                          Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, null, listener, errorListener);
        this.params = params;
        this.token = token;
    }

    /**
     * Each non-null entry becomes key=value followed by '&', in the map's iteration order, with
     * both sides URL-encoded; entries with null values are skipped. For {a=1, b=x y} it yields
     * "a=1&b=x+y&", trailing '&' included. An unknown encoding name becomes a RuntimeException.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Empty bodies (or two-byte bodies) are parsed as an empty JSON object
            if (response.data.length == 0 || response.data.length == 2) {
                byte[] json = "{}".getBytes("UTF8");
                response = new NetworkResponse(response.statusCode, json, response.headers, response.notModified);
            }
            // The charset comes from the Content-Type header, with utf-8 when none is given.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            // Reached only for a body that is not empty, not two bytes long and not a JSON object;
            // on 204 the listener then receives null.
            if (response.statusCode == 204) {
                Log.e("", "status - " + response.statusCode);
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                Log.e("", "status - " + response.statusCode);
            }
            return Response.error(new ParseError(je));
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("Content-Type", "application/x-www-form-urlencoded");
        headerParams.put("Accept", "text/javascript,application/json,*/*");
        if (this.token != null)
            headerParams.put("Token", this.token);
        return headerParams;
    }

    @Override
    protected Map<String, String> getParams() {
        return this.params;
    }

    @Override
    public byte[] getBody() {
        Map<String, String> params = getParams();
        // A null or empty map gives a null body, so no form data is sent; encoding follows
        // getParamsEncoding.
        if (params != null && params.size() > 0) {
            return encodeParams(params, getParamsEncoding());
        }
        return null;
    }
}
