/*
 * Callback that receives the server's response code and result text after a cache write request.
 */
package com.dm.mmc.cache.inf;

public interface OnMemcacheDataUpdateOverListener {
    void onUpdateOver(int operationCode, String apiCallResult);
}
