/*
 * Callback receiving one Reservation together with a boxed Boolean flag.
 */
package com.bralalia.telemedecine.network;

import com.bralalia.telemedecine.model.Reservation;

public interface StateWithFlagCallback {
    void onStateWithFlag(Reservation reservationStatus, Boolean flag);
}
