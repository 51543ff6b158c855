/*
 * Argument-free callback that signals a completed request, as cancelDoctorRequest does.
 */
package com.bralalia.telemedecine.network;

public interface SuccessCallback {
    void onSuccess();
}
