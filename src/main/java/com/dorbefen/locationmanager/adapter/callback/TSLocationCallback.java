package com.dorbefen.locationmanager.adapter.callback;

import com.dorbefen.locationmanager.location.TSLocation;

/**
 * Receives either a location or an integer error code from a location request.
 */
public interface TSLocationCallback {
    void onLocation(TSLocation location);
    void onError(Integer error);
}
