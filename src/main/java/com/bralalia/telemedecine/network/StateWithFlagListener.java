/*
 * Listener receiving one Reservation and a boxed Boolean flagged value.
 */
package com.bralalia.telemedecine.network;

import com.bralalia.telemedecine.model.Reservation;

public interface StateWithFlagListener {
    void onStateFlagged(Reservation reservation, Boolean flagged);
}
