/*
 * Callback receiving one Reservation, used by the waiting room's status poll.
 */
package com.bralalia.telemedecine.network;

import com.bralalia.telemedecine.model.Reservation;

public interface StateCallback {
    void onState(Reservation reservationStatus);
}
