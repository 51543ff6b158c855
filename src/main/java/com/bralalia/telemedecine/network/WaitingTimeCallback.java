/*
 * Receives the parsed waiting-time reply: service state, closed texts, wait, notification offer
 * and ongoing consultation.
 */
package com.bralalia.telemedecine.network;

import com.bralalia.telemedecine.model.Reservation;

public interface WaitingTimeCallback {

    void onWaitingTime(Boolean isOpen, String closedGreeting, String closedSubgreeting, int waitingTime, Boolean offerNotification, String notifyMessage,
                       Reservation ongoingConsultation);

}
