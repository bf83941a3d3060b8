// Stand-in for the Google Maps API (a map renderer, not rebuilt here): only the members the app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        return this;
    }
}
