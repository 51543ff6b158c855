/*
 * Builds a reservation from a JSON object. It converts second-based timestamps to Date and nests
 * Patient and Doctor objects when they are present.
 */
package com.bralalia.telemedecine.model;

import java.util.Date;

import org.json.JSONObject;

public class Reservation {
    public String reservationId;
    public int state;
    public int waitingTime;
    public String roomName;
    public String patientToken;
    public int amount;
    public Boolean forDependent;
    public Date reservedUntil;

    public Boolean hasPrescription;
    public Boolean hasDoctorNotes;
    public Date endedOn;

    public Patient patient;
    public Doctor doctor;
    public Doctor preAssignedDoctor;

    public Reservation(JSONObject jo) {
        reservationId = jo.optString("id");
        state = jo.optInt("state");
        waitingTime = jo.optInt("waiting_time");
        roomName = jo.optString("room_name");
        patientToken = jo.optString("patient_token");
        amount = jo.optInt("amount");
        // optBoolean returns false for a missing field, so these Boolean fields are autoboxed and
        // never null after construction.
        forDependent = jo.optBoolean("for_dependent");
        // The field holds seconds and is multiplied by 1000 in long arithmetic, so 1500 becomes
        // 1500000 ms after the epoch. A missing field gives the epoch itself, not null.
        reservedUntil = new Date(jo.optLong("reserved_until") * 1000);

        hasPrescription = jo.optBoolean("has_prescription");
        hasDoctorNotes = jo.optBoolean("has_doctor_notes");
        endedOn = new Date(jo.optLong("ended_on") * 1000);

        // Nested objects are built only when the key holds a JSON object. Otherwise patient,
        // doctor and preAssignedDoctor stay null, which code reading Session.activeReservation has
        // to allow for.
        if (jo.optJSONObject("patient") != null)
            patient = new Patient(jo.optJSONObject("patient"));

        if (jo.optJSONObject("doctor") != null)
            doctor = new Doctor(jo.optJSONObject("doctor"));

        if (jo.optJSONObject("pre_assigned_doctor") != null)
            preAssignedDoctor = new Doctor(jo.optJSONObject("pre_assigned_doctor"));
    }
}
