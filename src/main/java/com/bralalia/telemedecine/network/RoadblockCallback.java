/*
 * Receives the roadblock reply's message, url and block flag.
 */
package com.bralalia.telemedecine.network;

public interface RoadblockCallback {

    void onRoadblockResult(String message, String url, Boolean block);

}
