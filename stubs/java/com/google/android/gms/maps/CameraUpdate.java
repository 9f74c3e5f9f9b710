// Stand-in for Google Maps (play-services-maps renders only through Google Play services, which no
// machine here has): a plain renderer that lists the markers and the camera as text rows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A move of the camera: from the current position to the next. */
public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current);
}
