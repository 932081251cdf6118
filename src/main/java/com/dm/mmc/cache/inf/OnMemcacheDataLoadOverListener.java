/*
 * Callback that runs when a cache reload attempt ends, whether or not data was fetched.
 */
package com.dm.mmc.cache.inf;

public interface OnMemcacheDataLoadOverListener {
    void onLoadOver();
}
