// Stand-in for the Google Maps API (a map renderer, not rebuilt here): only the members the app calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
