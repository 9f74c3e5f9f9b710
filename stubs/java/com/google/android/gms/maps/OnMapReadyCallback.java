// Stand-in for Google Maps (play-services-maps renders only through Google Play services, which no
// machine here has): a plain renderer that lists the markers and the camera as text rows.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
