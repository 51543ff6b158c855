/*
 * Keeps process-wide static state: two tokens with a switch choosing between them, the active
 * reservation, and a pending-status flag.
 */
package com.bralalia.telemedecine.utils;

import com.bralalia.telemedecine.model.Reservation;

/**
 * Store global stuff
 */
public class Session {
    public static String defaultToken;
    public static String overrideToken;

    public static boolean useOverride = false;

    public static String resolveToken() {
        // The override is returned only when enabled and non-null. Otherwise defaultToken is
        // returned, and it may itself be null.
        if (useOverride && overrideToken != null)
            return overrideToken;

        return defaultToken;
    }

    public static Reservation activeReservation;

    public static boolean hasPendingStatus = false;
}
