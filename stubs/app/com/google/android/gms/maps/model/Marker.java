// Stand-in for the Google Maps API (a map renderer, not rebuilt here): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
}
