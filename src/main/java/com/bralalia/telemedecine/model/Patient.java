/*
 * Holds the patient fields read from a JSON object and derives the form of address used in
 * greetings.
 */
package com.bralalia.telemedecine.model;

import org.json.JSONObject;

public class Patient {
    public String patientId;
    public String lastName;
    public int gender;

    public Patient(JSONObject jo) {
        this.patientId = jo.optString("id");
        this.lastName = jo.optString("last_name");
        // optInt gives 0 when "gender" is missing, so such a patient gets "Mme" from salutation.
        this.gender = jo.optInt("gender");
    }

    /**
     * Resolves the patient salutation: Mr for gender 1, otherwise Mme
     */
    public String salutation() {
        return (gender == 1) ? "Mr" : "Mme";
    }
}
