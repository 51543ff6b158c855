/*
 * Callback handing a single message string to its one method.
 */
package com.bralalia.telemedecine.network;

public interface StringCallback {
    void onMessage(String message);
}
