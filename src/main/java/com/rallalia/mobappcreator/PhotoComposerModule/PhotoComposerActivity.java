/*
 * Screen for a photo composer section: it styles itself from the app config, lets the user take a
 * photo or pick one from the gallery, and passes the chosen file path on to
 * PhotoComposerImageActivity. onCreate reads the section index from the intent, then applies
 * colours, background and action bar, and picks a layout and menu by menu type ("0" tabs, "4"
 * native drawer, "24" reside menu). It then shows the floating media player and asks for
 * external-storage write permission. The camera and gallery buttons only get listeners, and the
 * picture folder is only created, once that permission is held. Capture paths and the folder are
 * kept in the static App holder, so they outlive a single activity instance.
 */
package com.rallalia.mobappcreator.PhotoComposerModule;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.FileUtils;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_144990_147622.R;
import com.special.ResideMenu.ResideMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoComposerActivity extends AppCompatActivity implements IResideMenuCallback {

    //load appState to get information necessary to get server information
    private MainConfig appState;
    private Drawable navbarDraw, backgroundDraw, iconDraw;
    private JSONConfig config;
    private JSONSections section;
    private int section_pos;
    /**
     * Each request code tells onActivityResult which of the two launched activities is returning.
     */
    static final int PICK_IMAGE = 868;

    private FlyMediaPlayerView flmp;


    // native android drawer implementation
    private ListView mDrawerList;
    private ActionBarDrawerToggle toggle;

    private DrawerLayout mDrawerLayout;

    //import ResideMenuLibrary
    private ResideMenu resideMenu;

    private ImageButton openCamera, openGalery;

    static final int REQUEST_IMAGE_CAPTURE = 9292;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*Load configuration from file*/
        Bundle extras = getIntent().getExtras();
        // The intent must carry extras, otherwise getExtras returns null; a missing "section_pos"
        // key reads as 0, which selects the first section.
        section_pos = extras.getInt("section_pos");
        appState = Utils.getAppConfig(this);
        config = appState.getWs().getConfig();
        section = appState.getWs().getSections().get(section_pos);
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext()
                , appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));

        String title = section.getName();
        // An empty section colour gives just "#", so the app-wide colour is used instead; for
        // example section "" plus config "1A2B3C" gives "#1A2B3C".
        String navBarColor = "#" + section.getNavigationBarColor();
        if (navBarColor.equals("#")) {
            navBarColor = "#" + config.getNavigationBarColor();
        }

        //get background
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

        //Load background color

        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);

        //Load navigation bar
        getSupportActionBar().setLogo(iconDraw);

        // This colour background is replaced on the next lines by the configured nav bar image
        // whenever that image name is non-empty.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!config.getAppNavBarAndroidImage().equals("")) {
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
                    Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(),
                            1, -1));

            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }

        //Load menu

        if (config.getMenuType().equals("0")) { //use tabs
            // The tab layout is used only for menu type "0"; every other type uses the plain
            // layout below.
            setContentView(R.layout.photo_composer_view_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            TabMenu tbm = new TabMenu(this, appState, mTabHost);
            tbm.setupViews(section_pos);
        } else { //use the new side menus or use a legacy style menu
            setContentView(R.layout.photo_composer_view);
            // resideMenu is set only for type "24" and toggle only for "4"; other types get no
            // menu. onBackPressed, onOptionsItemSelected, dispatchTouchEvent and onPostCreate test
            // the same type before using these fields.
            if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
                if (config.getMenuType().equals("24")) {//use SideMenuRE
                    //home button as menu icon
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);

                    InitResideMenu rsm = new InitResideMenu(this, section_pos);
                    resideMenu = rsm.getResideMenu();
                    // The reside menu must be attached before its items are set up and before
                    // dispatchTouchEvent starts routing touches to it.
                    resideMenu.attachToActivity(this);
                    rsm.setupMenu(Utils.getMenuItems(appState));
                    rsm.setMenuClickCallback(this);
                } else { //use native drawer/android style
                    // load slide menu items
                    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

                    // Loading sidemenu in a list view
                    InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
                    sm.setupMenu(Utils.getMenuItems(appState));
                    sm.setMenuClickCallback(this); //set the callback
                    // The drawer toggle is kept so onOptionsItemSelected and onPostCreate can
                    // forward home taps and sync its icon state.
                    toggle = sm.getActionBarDrawerToggle();
                }
            }
        }

        /*Apply view properties according to  configuration*/

        // seet the background
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists from API 16; older devices use the deprecated setBackgroundDrawable
        // with the same drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            main_view.setBackground(backgroundDraw);
        else
            main_view.setBackgroundDrawable(backgroundDraw);

        showFlyPlayer();

        //init resources
        this.initViews();
        // This must follow initViews, because granting the permission calls initListener, which
        // dereferences the two buttons.
        this.initStorageServicesWrapper();
        // Any bitmap left in the shared static holder from an earlier visit is dropped each time
        // this screen is created.
        if (App.bitmap != null)
            App.bitmap = null;

        //use AsyncTask for registering event click statistics
        new AsyncEventRegister(this, "sectionID",
                section.getSectionID()).execute();
    }

    public void initViews() {
        openCamera = (ImageButton) findViewById(R.id.cameraBtn);
        openGalery = (ImageButton) findViewById(R.id.galleryBtn);
    }

    /**
     * Called only from initStorageServices, so both buttons do nothing until storage permission is
     * granted.
     */
    public void initListener() {
        openCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Above LOLLIPOP_MR1 means API 23 or newer; both branches build the same
                // FileProvider-based capture intent.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    takeAPicture();
                } else {
                    takeAPictureBelowLollipop();
                }

            }
        });
        openGalery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectPicture();
            }
        });
    }

    private void initStorageServicesWrapper() {
        int hasStoragePermission = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
            initStorageServices();
        } else {
            // When the system advises a rationale, an explanatory dialog is shown first and the
            // request is made only if the user presses OK; otherwise the permission is requested
            // directly. Both paths use request code 0, which onRequestPermissionsResult handles.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.storage_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(PhotoComposerActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        0);
            }
        }
    }

    /**
     * Listeners are attached before the folder exists, but a button can only be pressed after this
     * method returns on the UI thread.
     */
    private void initStorageServices() {
        this.initListener();
        this.CreateDirectoryForPictures();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // grantResults can be empty when the permission request is interrupted, which is
                // treated the same as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // if allowed
                    initStorageServices();
                } else { // if not allowed
                    Toast.makeText(this, "Storage Access Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    private void takeAPicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture gets its own file, named by its time stamp. App._dir must already have been
        // set by CreateDirectoryForPictures.
        App._file = new File(App._dir, String.format("myPhoto_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())));
        // The authority package name + ".fileprovider" must match a FileProvider declared in the
        // app manifest, or getUriForFile throws.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", App._file));
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    private void takeAPictureBelowLollipop() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        App._file = new File(App._dir, String.format("myPhoto_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date())));
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", App._file));
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }


    private void CreateDirectoryForPictures() {
        // Photos go into a subfolder of the shared public Pictures directory; the result of mkdirs
        // is not checked.
        App._dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"MobAppCreator_PhotoEditor");
        if (!App._dir.exists()) {
            App._dir.mkdirs();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean callImageActivity = false;
        Bundle extras = new Bundle();
        // A capture counts only on RESULT_OK; the photo is the file set in App._file before the
        // camera was launched.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(App._file);
            mediaScanIntent.setData(contentUri);
            // The media scanner broadcast makes the new photo show up in gallery apps.
            this.sendBroadcast(mediaScanIntent);
            extras.putString("image", App._file.getPath());
            callImageActivity = true;

        } else if (requestCode == PICK_IMAGE) {
            // For a gallery pick, the content Uri is resolved to a file system path through the
            // DATA column. A pick with no such path (no row, no column, no cursor) opens nothing.
            if (data != null) {                                // Check that we didnt return empty handed
                if (data.getData() != null) {
                    Uri _uri = data.getData();
                    String imageFilePath = FileUtils.getPath(this, _uri);
                    if (imageFilePath != null) {
                        extras.putString("image", imageFilePath);
                        callImageActivity = true;
                    }
                }
            }
        }

        // section_pos is always added, but the bundle is only sent when a path was found.
        extras.putInt("section_pos", section_pos);

        if (callImageActivity == true) { // Call the normal image activity
            Intent i = new Intent(this, PhotoComposerImageActivity.class);
            i.putExtras(extras);
            startActivity(i);
        }

        // The super call runs after the next activity has been started, for every request code.
        super.onActivityResult(requestCode, resultCode, data);
    }


    private void selectPicture() {

        // ACTION_PICK on the external images collection returns a content Uri, which
        // onActivityResult turns into a path.
        Intent i = new Intent(
                Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, PICK_IMAGE);
    }



    // SideMenuRE
    @Override
    public void onSideNavigationItemClick(int itemPos) {

        // This local hides the field with the same name and refers to the tapped menu item, not to
        // this screen's section.
        final JSONSections section = appState.getWs().getSections().get(itemPos); //get section

        //check if section is the media player
        if (section.getType().equals("RadioVC")) {
            appState.setMpSection(itemPos);
            startFlyPlayer(0); //start the current media player
        } else { //start activity based on selection
            Intent intent = new Intent(this, ModuleLauncher.class);
            intent.putExtra("section_pos", itemPos);
            // CLEAR_TOP with a zero transition and finish() replaces this screen with the chosen
            // section without animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * The view is looked up only the first time, but initPlayer runs on every call; force play
     * keeps playback going after rotation.
     */
    public void startFlyPlayer(int curSong) {
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }

        flmp.initPlayer();

        flmp.setForcePlay(true); //force play after roating
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();

    }

    public void showFlyPlayer() {
        // start the player if configured and not already set in the current activity to be started.

        if (appState.getMpSection() == -1) { //player is not configured
            return;
        }
        // The minified player is set up only while flmp is still null, so repeat calls from
        // onResume do nothing once it exists.
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onBackPressed() {
        if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else
            super.onBackPressed();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //call action bar toggle
        if (config.getMenuType().equals("4")) {
            // In drawer mode the toggle handles the home icon first; when it consumes the tap, the
            // switch below is skipped.
            if (toggle.onOptionsItemSelected(item)) {
                return true;
            }
        }

        switch (item.getItemId()) {
            // Home opens the reside menu from the left for type "24" and acts as back for the
            // other types; every item reports true.
            case android.R.id.home:
                if (config.getMenuType().equals("24")) { //Residemenu
                    resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
                } else {
                    onBackPressed();
                }
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // For type "24" every touch goes through the reside menu so it can detect swipe gestures.
        return config.getMenuType().equals("24") ? resideMenu.dispatchTouchEvent(ev) : super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (config.getMenuType().equals("4")) {  //nativeSideMenu
            // Sync the toggle state after onRestoreInstanceState has occurred.
            toggle.syncState();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a return from background, the configuration is fetched again asynchronously.
        if (appState.wasInBackground) { //get latest version of configuration
            new AsyncConfRetrieve(this).execute();
        }

        // This pairs with startActivityTransitionTimer in onPause, using state shared through
        // appState.
        appState.stopActivityTransitionTimer();
        if (flmp == null) {
            showFlyPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();

        if (flmp != null) {
            // The floating player is hidden whenever this screen is paused.
            flmp.hidePlayer();
        }
    }

    /**
     * These are static, so they are shared by every instance in the process: _dir is set by
     * CreateDirectoryForPictures, _file by each capture, and bitmap is cleared in onCreate.
     */
    public static class App {
        public static Bitmap bitmap;
        public static File _file;
        public static File _dir;
    }

}
