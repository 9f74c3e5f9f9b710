/*
 * Shows a list of places as map markers under an action bar styled from the app configuration. The
 * places come from parallel string lists in the launching intent. onCreate reads the extras and
 * config, picks a layout by menu type, then asks for coarse location permission. Once that
 * permission is granted, directly or through onRequestPermissionsResult, initLocationServices
 * registers a network location listener and requests the map asynchronously, and onMapReady places
 * the markers and frames the camera. The minified media player view is shown when the app's media
 * section is not -1 and is hidden on pause, and onDestroy unregisters the location listener.
 */
package com.rallalia.mobappcreator.Maps;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.Location.CurrentLocationListener;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobappcreator.app_144990_147622.R;

import java.util.ArrayList;

public class MapViewController extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady delivers the map; setUpMapIfNeeded uses the null check to
     * request it only once.
     */
    private GoogleMap mMap;
    private MainConfig appState;
    private JSONConfig config;
    private JSONSections section;
    private Drawable iconDraw, navbarDraw;
    private int section_pos;
    private String title;
    /**
     * Four parallel lists read from the intent and indexed together; setUpMap loops over the size
     * of the longitude list, so the other three need at least that many entries.
     */
    private ArrayList<String> map_data_lat, map_data_lng, map_data_address, map_data_title;
    private FlyMediaPlayerView flmp;
    /**
     * Created only in initLocationServices, so it stays null when permission is never granted;
     * onDestroy relies on that null check.
     */
    private CurrentLocationListener currentLocationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = this.getIntent().getExtras();
        section_pos = b.getInt("section_pos");
        title = b.getString("title");
        map_data_lng = b.getStringArrayList("map_data_lng");
        map_data_lat = b.getStringArrayList("map_data_lat");
        map_data_address = b.getStringArrayList("map_data_address");
        map_data_title = b.getStringArrayList("map_data_title");

        appState = Utils.getAppConfig(this);
        this.config = appState.getWs().getConfig();
        // section_pos is used both to pick the section here and to tell TabMenu which tab is
        // current, so it must be a valid index into the sections list.
        this.section = appState.getWs().getSections().get(section_pos);

        this.iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, this.config.getIcon(), 0, -1));

        // If the section adds nothing after the '#', the app-wide navigation bar color is used
        // instead; a section value of FF0000 gives "#FF0000".
        String navBarColor = "#" + this.section.getNavigationBarColor();
        if (navBarColor.equals("#")) {
            navBarColor = "#" + this.config.getNavigationBarColor();
        }
        this.getSupportActionBar().setLogo(iconDraw);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so both
        // configured colors must be valid hex color strings.
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        this.getSupportActionBar().setTitle(title);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //Do we have a custom Background?
        if (!this.config.getAppNavBarAndroidImage().equals("")) {
            this.navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, this.config.getAppNavBarAndroidImage(), 1, -1));
            // Set after the color background, so a configured image replaces the color.
            this.getSupportActionBar().setBackgroundDrawable(this.navbarDraw);
        }

        // Menu type "0" uses the layout with a TabHost and builds the tab menu around it; any
        // other value uses the plain map layout.
        if (this.config.getMenuType().equals("0")) {
            setContentView(R.layout.map_v2_view_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else {
            setContentView(R.layout.map_v2_view);
        }
        // Must run after setContentView, because it can reach setUpMapIfNeeded, which looks up the
        // map fragment in the inflated layout, and showFlyPlayer finds the player view the same
        // way.
        initLocationServicesWrapper();
        showFlyPlayer();
    }

    /**
     * getMapAsync returns at once and later calls onMapReady, which sets mMap and places the
     * markers.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFrag =  ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map));
            mapFrag.getMapAsync(this);
        }
    }

    /**
     * Takes one of three paths: with permission already held it starts location services at once;
     * otherwise it requests the permission, first showing an explanation dialog when Android asks
     * for one. Request code 0 is matched in onRequestPermissionsResult.
     */
    private void initLocationServicesWrapper() {
        int hasPermission = ContextCompat.checkSelfPermission(getBaseContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // don't have permission yet
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Only OK goes on to the permission request; Cancel just closes the dialog, so
                // location services and the map are not set up.
                new AlertDialog.Builder(this)
                        .setMessage(R.string.location_permission)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(MapViewController.this,
                                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                                0);
                                    }
                                }).setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            }
        } else {
            initLocationServices();
        }
    }

    private void initLocationServices() {
        LocationManager locationManager = (LocationManager)
                this.getSystemService(Context.LOCATION_SERVICE);
        currentLocationListener = new CurrentLocationListener(getBaseContext());
        // Network-based updates arrive at most every 10000 ms and only after a move of 10 m. The
        // listener is removed in onDestroy.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, currentLocationListener);
        // Map setup comes after the permission check, which setMyLocationEnabled in setUpMap
        // requires.
        setUpMapIfNeeded();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[]  grantResults) {
        switch (requestCode) {
            case 0:
                // A request that is interrupted can return empty results, so the length is checked
                // before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //use location service since we have location permission
                    initLocationServices();
                } else {
                    //no location permission.  let's try our best without location
                    Toast.makeText(this, "GPS Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Any other request code is handed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();
    }
    /**
     * Adds a marker for each entry whose coordinates parse, then frames the camera: one marker
     * centers on the lat and lng last parsed, at zoom 14; two or more fit the bounds of all
     * markers; none leaves the camera where it is.
     */
    private void setUpMap() {
        int markerCount = 0;
        double lat = 0, lng = 0;
        // Collect the marker positions into LatLngBounds.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < map_data_lng.size(); i++) {
            // An entry with a null latitude is skipped and gets no marker.
            if (map_data_lat.get(i) == null) { continue; }
            try {
                lat = Double.parseDouble(map_data_lat.get(i));
                lng = Double.parseDouble(map_data_lng.get(i));

                Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).title(map_data_title.get(i)).snippet(map_data_address.get(i)));
                builder.include(marker.getPosition());

                markerCount += 1;
            } catch (NumberFormatException e) {
            }
        }

        mMap.setIndoorEnabled(true);
        mMap.setMyLocationEnabled(true);
        if (markerCount != 0) {
            if (markerCount == 1) {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
                // Zooms to level 14, animated over 1500 ms, with no completion callback.
                mMap.animateCamera(CameraUpdateFactory.zoomTo(14), 1500, null);
            } else {
                // Create a cameraUpdate to fit the map around all the markers.
                // We use LatLngBounds to make sure all the markers you want to have visible are between the uper right and uper left corners.

                LatLngBounds bounds = builder.build();
                final int padding = 10; // offset from edges of the map in pixels
                // newLatLngBounds with only a padding needs the map to have been laid out, so the
                // update is applied from the first camera-change callback rather than straight
                // away.
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        mMap.animateCamera(cu);
                        // Removing the listener makes the framing run only once, so later user
                        // pans are not snapped back.
                        mMap.setOnCameraChangeListener(null);
                    }
                });
            }
        }
    }//setUpMap

    /**
     * Looks up the player view on first use, then initializes it, forces playback of the given
     * song index, and toggles the player.
     */
    public void startFlyPlayer(int curSong) {
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    public void showFlyPlayer() {
        // if no player has ever been started skip it
        if (appState.getMpSection() == -1) { return; }

        // Only the first call initializes and shows the minified player; once flmp is set, later
        // calls do nothing.
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; goto parent activity.
                this.onBackPressed();
                break;
        }
        // Returns true for every item, including ones it does not handle.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Conf retrieval if app was as background
        if (appState.wasInBackground) {
            // AppState is in background, recheck the application's configuration
            new AsyncConfRetrieve(this).execute();
        }
        // Stop activity transition timer
        appState.stopActivityTransitionTimer();
        // Show the minified player if it isn't set up yet
        if (flmp == null) {
            showFlyPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Activity was paused, start Activity transition timer
        appState.startActivityTransitionTimer();
        if (flmp != null) {
            // The player view is only hidden here; onResume does not show it again, because flmp
            // is no longer null by then.
            flmp.hidePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in initLocationServices, so location updates do not keep
        // arriving after the activity is destroyed.
        if (currentLocationListener != null) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(currentLocationListener);
        }
    }
}
