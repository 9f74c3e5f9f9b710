/*
 * Robolectric tests of MapViewController, using helpers from RunningApp. openMap serves a config
 * with a MapVC section built from lat/lng pairs, plus a WebVC section, and opens the screen. The
 * map fragment's view is a TextView that lists the camera and markers, and the assertions compare
 * that text. The tests cover marker parsing and camera fitting, location kept in the app until
 * onDestroy, the permission rationale and refusal, and the tab bar, mini player, reload and home
 * button.
 */
package com.rallalia.mobappcreator;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mobappcreator.app_144990_147622.R;
import com.rallalia.mobappcreator.Maps.MapViewController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapTest extends RunningApp {
    /**
     * Places are given as lat, lng pairs, so the count must be even. i steps by 2, so the second
     * place is titled "Place 2" with address "Street 2".
     */
    private MapViewController openMap(String... places) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < places.length; i += 2)
            list.put(new JSONObject().put("lat", places[i]).put("lng", places[i + 1]).put("title", "Place " + i).put("address", "Street " + i));
        // The map section comes first, so it is section 0.
        serve(sections(section("1", "MapVC", "Places", "navigationBarColor", "795548", "places", list),
                section("2", "WebVC", "Home", "html", base64("x"))));
        return open();
    }

    /**
     * The text the map fragment's view shows for its camera and markers.
     */
    private static String map(MapViewController screen) {
        return ((TextView) screen.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void withLocationEachParsedPlaceGetsAMarkerAndTheListenerKeepsThePosition() throws Exception {
        grantLocation();
        MapViewController screen = openMap("40.4", "-3.7", "north", "-3.7");
        // Only one marker: "north" is not a number, so that place is dropped. A single marker puts
        // the camera on it at zoom 14.
        assertEquals("Camera: (40.4, -3.7) zoom 14.0\nMarker: Place 0 - Street 0 (40.4, -3.7)", map(screen));
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(41.39);
        here.setLongitude(2.17);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        // The app keeps the latest fix the screen's location listener received.
        assertEquals(41.39, app().getLat(), 0);
        assertEquals(2.17, app().getLng(), 0);
        // After onDestroy, a new fix at latitude 48.85 leaves 41.39 in place, which shows the
        // listener was removed.
        ReflectionHelpers.callInstanceMethod(screen, "onDestroy");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        here.setLatitude(48.85);
        // Stamps the fix with the current elapsed time before it is sent again.
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41.39, app().getLat(), 0);
    }

    @Test
    public void withoutMarkersTheCameraStaysWhereItIs() throws Exception {
        grantLocation();
        // Neither "x" nor "y" parses, so there are no markers and the camera stays at its start,
        // (0, 0) at zoom 2.
        assertEquals("Camera: (0.0, 0.0) zoom 2.0", map(openMap("x", "y")));
    }

    @Test
    public void severalMarkersAreFittedOnTheFirstCameraChangeOnly() throws Exception {
        grantLocation();
        MapViewController screen = openMap("40", "-4", "42", "2");
        // Markers at (40, -4) and (42, 2) are fitted together. The centre is ((40+42)/2, (-4+2)/2)
        // = (41.0, -1.0), at zoom 5.
        assertTrue(map(screen), map(screen).startsWith("Camera: (41.0, -1.0) zoom 5.0\n"));
        GoogleMap googleMap = ReflectionHelpers.getField(screen, "mMap");
        // A later camera move to (1, 1) keeps zoom 5, which shows the fit is not applied again.
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(1, 1)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(map(screen).startsWith("Camera: (1.0, 1.0) zoom 5.0\n"));
    }

    @Test
    public void locationAfterTheRationaleSetsUpTheMapAndRefusalSaysGpsDenied() throws Exception {
        // With a rationale due and no permission, a dialog comes first and the map is not set up
        // yet.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        MapViewController screen = openMap("40.4", "-3.7");
        assertNull(ReflectionHelpers.getField(screen, "mMap"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button leads to a request for coarse location.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // A refusal shows "GPS Denied" and leaves mMap null.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("GPS Denied", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(screen, "mMap"));
        grantLocation();
        // Once the permission is granted and the result reports it, the map is set up with the
        // marker.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map(screen).contains("Marker: Place 0"));
    }

    @Test
    public void theBarTabsUpAndTheMiniPlayer() throws Exception {
        grantLocation();
        // config is the served config object; menuType "0" gives this screen a tab bar.
        config.put("menuType", "0");
        // With a player section set, the mini player shows while the screen is resumed, and
        // onPause hides it.
        app().setMpSection(1);
        MapViewController screen = openMap("40.4", "-3.7");
        assertEquals("Places", screen.getSupportActionBar().getTitle());
        assertEquals("0", ((TabHost) screen.findViewById(android.R.id.tabhost)).getCurrentTabTag());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.fly_player_view).getVisibility());
        screen.onPause();
        assertEquals(View.GONE, screen.findViewById(R.id.fly_player_view).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        // After three idle seconds a renamed config is served, and onResume leaves the app holding
        // the new name.
        serve(sections(section("1", "MapVC", "Renamed")));
        ReflectionHelpers.callInstanceMethod(screen, "onResume");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Renamed", app().getWs().getSections().get(0).getName());
        // The home button finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
