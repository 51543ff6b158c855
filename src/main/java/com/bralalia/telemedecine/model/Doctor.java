package com.bralalia.telemedecine.model;

import org.json.JSONObject;

public class Doctor {
    public String doctorId;
    public String name;
    public String specialty;
    public String imageUrl;
    public int gender;
    public String stripeAccountId;
    public String rpps;

    /**
     * Every field is read with opt calls, so absent keys never throw. A missing gender reads as 0.
     */
    public Doctor(JSONObject jo) {
        doctorId = jo.optString("id");
        name = jo.optString("name");
        specialty = jo.optString("specialty");
        // Stays null when the address is absent or a JSON null, so callers can test for null.
        imageUrl = jo.isNull("image_url") ? null : jo.optString("image_url");
        gender = jo.optInt("gender");
        stripeAccountId = jo.optString("stripe_account_id");
        rpps = jo.optString("rpps");
    }
}
