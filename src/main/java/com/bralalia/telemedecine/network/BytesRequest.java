package com.bralalia.telemedecine.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Fetches a raw byte body and keeps the response headers for the caller.
 */
class BytesRequest extends Request<byte[]> {

    public Map<String, String> responseHeaders;
    protected String token;
    private Map<String, String> params;
    private final Response.Listener<byte[]> listener;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the HTTP method to use
     * @param url           URL to fetch the resource at
     * @param token         the request token
     * @param listener      Listener to receive the response
     * @param errorListener Error listener
     * @param params        the request parameters
     */
    public BytesRequest(int method, String url, String token, Response.Listener<byte[]> listener,
                        Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        this.token = token;
        // Byte responses are never cached.
        setShouldCache(false);
        this.listener = listener;
        this.params = params;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {

        // Replaced by every response, so it only holds the headers of the latest one.
        responseHeaders = response.headers;

        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() {
        HashMap<String, String> headerParams = new HashMap<String, String>();

        // Only a Token header is sent. No Content-Type is set here.
        if (this.token != null)
            headerParams.put("Token", this.token);

        return headerParams;
    }

    /**
     * Volley's default getBody form-encodes these params. Null or empty params send no body.
     */
    @Override
    protected Map<String, String> getParams() {
        return this.params;
    }
}
