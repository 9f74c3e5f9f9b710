// Stand-in for Google Maps (play-services-maps renders only through Google Play services, which no
// machine here has): a plain renderer that lists the markers and the camera as text rows.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(target, current.zoom);
            }
        };
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(current.target, zoom);
            }
        };
    }

    /** Centres on the bounds, at the largest whole zoom whose 256-pixel world tiles span them. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        // Padding is ignored here; Google Maps insets the fitted bounds by it, in pixels.
        return new CameraUpdate() {
            CameraPosition apply(CameraPosition current) {
                double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
                double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
                double span = Math.max(latSpan * 2, lngSpan);
                float zoom = span <= 0 ? 21 : (float) Math.min(21, Math.floor(Math.log(360 / span) / Math.log(2)));
                return new CameraPosition(bounds.getCenter(), zoom);
            }
        };
    }
}
