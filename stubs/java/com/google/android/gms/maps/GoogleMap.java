// Stand-in for Google Maps (play-services-maps renders only through Google Play services, which no
// machine here has): a plain renderer that lists the markers and the camera as text rows.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the markers and the camera and shows them in its view. As on a real map, the camera's
 * listener hears of each change later, on the main thread, starting with the first layout.
 */
public final class GoogleMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final TextView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraChangeListener cameraListener;

    GoogleMap(TextView view) {
        this.view = view;
        render();
        cameraChanged();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        render();
        return marker;
    }

    public void setIndoorEnabled(boolean enabled) {
    }

    /**
     * Ignored here; Google Maps needs location permission for this.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera);
        render();
        cameraChanged();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /**
     * Jumps at once and finishes before returning; Google Maps animates over durationMs and calls
     * back later.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null)
            callback.onFinish();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraListener = listener;
    }

    private void cameraChanged() {
        handler.post(new Runnable() {
            public void run() {
                if (cameraListener != null)
                    cameraListener.onCameraChange(camera);
            }
        });
    }

    private void render() {
        StringBuilder rows = new StringBuilder("Camera: " + camera.target + " zoom " + camera.zoom);
        for (Marker marker : markers)
            rows.append("\nMarker: ").append(marker.getTitle()).append(" - ").append(marker.getSnippet()).append(" ").append(marker.getPosition());
        view.setText(rows);
    }
}
