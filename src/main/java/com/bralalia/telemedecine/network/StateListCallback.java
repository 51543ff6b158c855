/*
 * Callback receiving a list of Reservation objects in one call.
 */
package com.bralalia.telemedecine.network;

import java.util.ArrayList;

import com.bralalia.telemedecine.model.Reservation;

public interface StateListCallback {
    void onStatesReceived(ArrayList<Reservation> statesList);
}
