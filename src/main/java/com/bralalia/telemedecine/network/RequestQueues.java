/*
 * Holds the app's Volley request queues and an image loader as one lazily built shared object. The
 * constructor creates three separate queues, each from Volley.newRequestQueue with its own
 * dispatcher threads, and an ImageLoader on the main queue backed by a small in-memory bitmap
 * cache. getMainQueue and getDefaultQueue return the same queue, so requests sent through either
 * can be cancelled together by one filter.
 */
package com.bralalia.telemedecine.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class RequestQueues {
    private static RequestQueues instance;

    private RequestQueue pendingQueue;
    private RequestQueue mainQueue;
    private RequestQueue secondaryQueue;
    private ImageLoader imageLoader;

    private RequestQueues(Context context) {
        this.mainQueue = Volley.newRequestQueue(context);
        this.secondaryQueue = Volley.newRequestQueue(context);
        this.pendingQueue = Volley.newRequestQueue(context);

        this.imageLoader = new ImageLoader(mainQueue,
                new ImageLoader.ImageCache() {
                    // LruCache counts entries by default, so this keeps at most 10 bitmaps keyed
                    // by URL and evicts the least recently used.
                    private final LruCache<String, Bitmap>
                            cache = new LruCache<String, Bitmap>(10);

                    @Override
                    public Bitmap getBitmap(String url) {
                        return cache.get(url);
                    }
                    @Override
                    public void putBitmap(String url, Bitmap bitmap) {
                        cache.put(url, bitmap);
                    }
                });
    }

    /**
     * The first Context passed builds the queues; later calls return the existing object and
     * ignore theirs.
     */
    public static RequestQueues getInstance(Context context) {
        if (instance == null) {
            instance = new RequestQueues(context);
        }
        return instance;
    }

    public RequestQueue getPendingQueue() {
        return pendingQueue;
    }

    public RequestQueue getMainQueue() {
        return mainQueue;
    }

    public RequestQueue getDefaultQueue() {
        return mainQueue;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }
}
