/*
 * Callback handing a single text string to its one method.
 */
package com.bralalia.telemedecine.network;

public interface TextCallback {
    void onText(String text);
}
