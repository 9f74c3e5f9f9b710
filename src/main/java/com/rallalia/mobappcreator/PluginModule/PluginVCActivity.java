package com.rallalia.mobappcreator.PluginModule;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.FileUtils;
import com.rallalia.mobappcreator.HelperClasses.NotificationsHelper;
import com.rallalia.mobappcreator.HelperClasses.SystemUiHelper.SystemUiHelper;
import com.rallalia.mobappcreator.HelperClasses.UploadHandler;
import com.rallalia.mobappcreator.HelperClasses.Unpacker;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.Location.CurrentLocationListener;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.QrScanner.QrScannerActivity;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WSResponse;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_144990_147622.R;
import com.special.ResideMenu.ResideMenu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance shows one section. Pushed and modal pages are further instances of this same class
 * with the same section_pos, a "page" extra and a non-zero navigation_type. Implementing
 * IResideMenuCallback lets the side menu and the reside menu report item clicks to
 * onSideNavigationItemClick.
 */
public class PluginVCActivity extends AppCompatActivity implements IResideMenuCallback {
    /**
     * Application-wide state from Utils.getAppConfig. It supplies the section list, the config,
     * device data, the stored location and the media player section.
     */
    private MainConfig appState;
    /**
     * Hosts the section page. Every native reply to the page is a javascript: URL loaded into this
     * view, so replies must run on the UI thread.
     */
    private WebView wv;
    /**
     * Shared by retrieveFileTask and by the showloading and hideloading commands. showloading
     * dismisses whatever instance is stored before it creates a new one.
     */
    private ProgressDialog progressDialog;
    private JSONConfig config;
    private JSONSections section;
    private Drawable iconDraw;
    private Drawable navbarDraw;
    private Drawable backgroundDraw;
    /**
     * The raw "page" extra. When it is null or empty, the section's initial URL inside the section
     * folder is used. When it is non-empty, closestartupmodule leaves a flag for the screen
     * beneath.
     */
    private String bundle_weburl;
    private FlyMediaPlayerView flmp;
    /**
     * Position in appState's section list. onPageFinished also uses it as an index into the
     * filtered JSON sections, and every pushed or modal copy receives it unchanged.
     */
    private int section_pos;
    private String weburl;
    /**
     * 0 for a normal launch, 1 for pages opened by navigate.push or the openapp fallback, 2 for
     * navigate.modal. It decides the title, whether a side menu is built and which animation
     * onBackPressed plays.
     */
    private int navigation_type;
    /**
     * Folder under the private "mobappcreator_store" directory that holds the unpacked section. It
     * is "<sectionID>_pluginvc", or the shared "_supermodule" folder.
     */
    private String pluginVC_dirname;
    /**
     * Absolute path of the local page file. It is empty for a remote page, and an empty value
     * skips both the existence check and the download decision.
     */
    private String plugin_filename;
    /**
     * Set to true once plugin_filename is found on disk, in onCreate and again after a download.
     * initView reads it to choose between loading the page and showing the not-found toast.
     */
    boolean flag_file_exists;

    /**
     * Options menu saved by onCreateOptionsMenu. Until then it is null, and right-button commands
     * that arrive earlier are silently dropped.
     */
    private Menu menu;
    private PopupWindow popupWindow;
    /**
     * Optional section ID from the launcher. Its section's name replaces the title, and it is
     * added to the page's mbSection as real_sectionID.
     */
    private String real_section_id;
    /**
     * Drawer widgets serve menu type "4" and the reside menu serves menu type "24". Only the set
     * matching the configured type is created and the rest stay null, so onBackPressed,
     * onOptionsItemSelected and onPostCreate check for null before using them.
     */
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ResideMenu resideMenu;
    private ActionBarDrawerToggle toggle;

    /**
     * MIME filter and media source from the bridge's getmedia command. They are kept in fields
     * because they are used only later, in initCameraServices, after the storage and camera
     * permission chain completes.
     */
    private String getmedia_type;
    private String getmedia_source;

    /**
     * Number from the last tel command. It is kept in a field so initCallServices can dial it
     * after the CALL_PHONE permission result arrives asynchronously.
     */
    private String tel;
    /**
     * Registered at most once, in initLocationServices, and unregistered in onDestroy.
     */
    private CurrentLocationListener currentLocationListener;

    /**
     * Request code for the onShowFileChooser picker. It differs from Controller.FILE_SELECTED (4)
     * and from the 2, 10 and 30 codes, so onActivityResult can route every result by code alone.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * At most one of the two handlers is non-null. The getmedia commands create a CameraHandler
     * and clear mUploadHandler, and the legacy openFileChooser does the reverse, so a
     * FILE_SELECTED result reaches only the handler that started it.
     */
    private CameraHandler mCameraHandler;
    private UploadHandler mUploadHandler;
    /**
     * "file:" URI string of the photo file made in onShowFileChooser. It is returned to the page
     * when the camera answers RESULT_OK without an Intent.
     */
    private String mCameraPhotoPath;
    /**
     * Pending callback from onShowFileChooser. onActivityResult answers it, or a newer chooser
     * request answers it with null, and it is set back to null afterwards.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Longest side in pixels for images returned by getmedia. setcameraresolution replaces it, and
     * a value that does not parse as an integer leaves it unchanged.
     */
    private int mMaxPhotoResolution = 640; // default value is 640

    /**
     * Prefixes compared against the lower-cased openapp scheme to pick a package whose
     * installation is checked. A scheme matching none of them skips the installed check entirely.
     */
    private static final String FB_SCHEME = "fb://";
    private static final String TWITTER_SCHEME = "twitter://";
    private static final String WHATSAPP_SCHEME = "whatsapp://";
    private static final String INSTAGRAM_SCHEME = "instagram://";
    private static final String PINTEREST_SCHEME = "pinterest://";

    /**
     * Its isShowing, show and hide are driven only by the bridge's togglenavigationbar command.
     */
    SystemUiHelper uiHelper;

    /**
     * Builds the screen from the launching Intent and the app configuration, then either loads the
     * page or starts retrieveFileTask to fetch it. getExtras is dereferenced without a check, so
     * the launcher must always pass extras, with at least "section_pos".
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        appState = Utils.getAppConfig(this);

        Bundle b = getIntent().getExtras();
        section_pos = b.getInt("section_pos");
        bundle_weburl = b.getString("page");
        navigation_type = b.getInt("navigation_type", 0);
        // startup_section defaults to false. When it is true, neither the tab menu nor a side menu
        // is built, whatever the configured menu type.
        Boolean startup_section = b.getBoolean("startup_section", false);

        // The section is taken straight from the list by position, so section_pos must be in range
        // for appState's section list.
        this.section = appState.getWs().getSections().get(section_pos);
        real_section_id = b.getString("real_section_id");

        config = appState.getWs().getConfig();

        // Example: a section with ID "77" unpacks into "<store>/77_pluginvc", where <store> is the
        // app's private "mobappcreator_store" directory.
        pluginVC_dirname = this.section.getSectionID() + "_pluginvc";
        plugin_filename = "";
        flag_file_exists = false;

        uiHelper = new SystemUiHelper(this, 1,
                      0);

        // Sections that use the super module share one "_supermodule" folder, so all of them read
        // pages from the same unpacked archive, and retrieveFileTask replaces that folder for all
        // of them.
        if (this.section.getUseSuperModule().equals("1"))
           pluginVC_dirname = "_supermodule";

        if (bundle_weburl != null && !bundle_weburl.equals("")) {
            if (FileUtils.isLocal(bundle_weburl))
            {
               plugin_filename = getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + bundle_weburl;
               weburl = "file://" + plugin_filename;
            } else
               weburl = bundle_weburl;
        } else {
           plugin_filename = getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + this.section.getInitialURL();
           weburl = "file://" + plugin_filename;
        }

        // Only the existence check drops the query; weburl keeps it. With the example above the
        // file tested is "<store>/77_pluginvc/detail.html". A remote page leaves plugin_filename
        // empty and skips the check.
        if (!plugin_filename.equals("")) {
           if (plugin_filename.indexOf("?") > -1)
               plugin_filename = plugin_filename.substring(0,plugin_filename.indexOf("?"));
           File file = new File(plugin_filename);
           if (file.exists()) {
               flag_file_exists = true;
           }
        }

        // Set the bar's icon and background
        iconDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState,Utils.makeImageURL(appState,config.getIcon(),0,-1));
        backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),appState,section_pos);
        // The configured colour is stored as hex digits without "#". Example: "FFFFFF" becomes
        // "#FFFFFF" for Color.parseColor.
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+config.getBackgroundColor()));
        this.getWindow().setBackgroundDrawable(bgDrawColor);

        // Set the logo and hide the action bar if the section asks for it
        getSupportActionBar().setLogo(iconDraw);

        // A hide flag of "1" hides the bar. The title, colour and logo calls further down still
        // run on the hidden bar.
        if (section.getHideNavBar().equals("1"))
           getSupportActionBar().hide();

        // Set the content view
        if (config.getMenuType().equals("0") && !startup_section) {
           // Menu type "0" uses the tab layout driven by TabMenu for the current section. Startup
           // sections always take the plain layout instead.
           setContentView(R.layout.webviewcontroller_tab);
           TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);

           TabMenu tbm = new TabMenu(this,appState,mTabHost);
           tbm.setupViews(section_pos);
        } else {
           // Plain layout. A side menu is added only for menu types "4" and "24" on a normal
           // launch, so pushed pages, modal pages and startup sections get none, and the home
           // button then acts as back.
           setContentView(R.layout.webviewcontroller);

           // Setup the Side Menu
           if ((config.getMenuType().equals("4") || config.getMenuType().equals("24")) && !startup_section && navigation_type != 1 && navigation_type != 2) {
              // Menu type "24" attaches a reside menu to this activity with left swipes disabled,
              // so the left menu is opened from the home button in onOptionsItemSelected. Item
              // clicks come back through onSideNavigationItemClick.
              if (config.getMenuType().equals("24")) {
                  getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);

                  // attach to current activity;
                  InitResideMenu rsm = new InitResideMenu(this,section_pos);
                  resideMenu = rsm.getResideMenu();
                  resideMenu.attachToActivity(this);

                  rsm.setupMenu(Utils.getMenuItems(appState));

                  rsm.setMenuClickCallback(this);
                  resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_LEFT);
              } else {
                  // Menu type "4" builds a drawer menu. Its toggle is kept for onPostCreate, which
                  // syncs the indicator, and for onOptionsItemSelected, which gives the toggle the
                  // first chance to handle the home button.
                  mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
                  mDrawerList = (ListView)findViewById(R.id.list_slidermenu);
                  InitSideMenu sm = new InitSideMenu(this,mDrawerLayout,mDrawerList,section_pos);
                  sm.setupMenu(Utils.getMenuItems(appState));
                  sm.setMenuClickCallback(this);
                  toggle = sm.getActionBarDrawerToggle();
              }
           }
        }

        RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
        // setBackground exists from Jelly Bean on; older versions use the deprecated
        // setBackgroundDrawable, which has the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
           main_view.setBackground(backgroundDraw);
        else
           main_view.setBackgroundDrawable(backgroundDraw);

        // Before Lollipop, CookieSyncManager must be created before getInstance, which
        // onPageFinished, onResume and onPause use to sync cookies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
           CookieSyncManager.createInstance(this);
           CookieSyncManager.getInstance().startSync();
        }

        String title = section.getName();
        // When the launcher names a real section, its name is used for the title, looked up
        // through getSectionPos.
        if (real_section_id != null) {
           // Overriding name with real_section_id's name
           JSONSections real_section = appState.getWs().getSections().get(appState.getSectionPos(real_section_id));
           title = real_section.getName();
        }

        // An empty section colour yields just "#", so the config colour is used instead. Example:
        // section "" and config "1E88E5" give "#1E88E5".
        String navBarColor = "#" + section.getNavigationBarColor();
        if (navBarColor.equals("#")) // Is empty
           navBarColor = "#" + config.getNavigationBarColor();
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));

        // Pushed and modal pages start with an empty title until the page sends settitle.
        if (navigation_type == 0)
           getSupportActionBar().setTitle(title);
        else
           getSupportActionBar().setTitle("");

        // Enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A configured nav bar image replaces the colour drawable set just above.
        if (!config.getAppNavBarAndroidImage().equals("")) {
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState,Utils.makeImageURL(appState,config.getAppNavBarAndroidImage(),1,-1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }

        wv = (WebView)findViewById(R.id.webview);

        // showFlyPlayer shows the minified player only when its conditions hold. Otherwise flmp
        // stays null, and onResume tries again later.
        showFlyPlayer();

        // Now let's start the guts
        Resources r = getResources();

        // The header height is given in dp and converted to pixels for the current screen density.
        // Example: "50" on a 2.0 density screen gives 100 px.
        if (section.getHeader() != null && !section.getHeader().equals("")) // Is custom Header defined?
        {
           ImageView headerImage = (ImageView)findViewById(R.id.header_img);

           // convert header height to pixels
           headerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getHeaderHeight()), r.getDisplayMetrics());

           // The image loads asynchronously, with R.drawable.pixel shown until it arrives.
           UrlImageViewHelper.setUrlDrawable(headerImage,Utils.makeImageURL(appState,section.getHeader(),1, section_pos),R.drawable.pixel);

           if (section.getHeaderLink() != null && !section.getHeaderLink().equals("")) // If header link defined
           {
              headerImage.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v)
                  {
                     // The link is read from the section when the image is clicked, not when the
                     // listener is attached.
                     if (section.getHeaderLink().startsWith("youtube:")) // Is this a YouTube link?
                     {
                        String[] separated = section.getHeaderLink().split(":");
                        String url = "ytv://" + separated[1];

                        Intent lVideoIntent = new Intent(null, Uri.parse(url),PluginVCActivity.this, OpenYouTubePlayerActivity.class);
                        startActivity(lVideoIntent);
                     } else if (section.getHeaderLink().startsWith("mobileapp://")) // Is this a cmd?
                     {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));
                        try {
                            // With menu types "0", "4" and "24" the target replaces this screen:
                            // CLEAR_TOP, no animation, and this activity finishes. Other menu
                            // types simply stack the target on top. If no app can handle the link,
                            // it is ignored.
                            if (config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
                               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                               startActivity(intent);
                               overridePendingTransition(0,0);
                               finish();
                           } else
                               startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                           /* n00p Do nothing... */
                        }
                     } else { // Assuming is an HTML link
                        // WebBrowserView receives the address under the "html_url" extra.
                        Intent i = new Intent(PluginVCActivity.this, WebBrowserView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("html_url",section.getHeaderLink());
                        i.putExtras(bundle);
                        startActivity(i);
                     }
                  }
              });
           }
        }

        if (section.getFooter() != null && !section.getFooter().equals("")) // Is custom Footer defined?
        {
           // The footer mirrors the header: the same dp-to-pixel sizing, placeholder and link
           // rules, applied to the footer's own fields.
           ImageView footerImage = (ImageView)findViewById(R.id.footer_img);

           // convert footer height to pixels
           footerImage.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getFooterHeight()), r.getDisplayMetrics());

           UrlImageViewHelper.setUrlDrawable(footerImage,Utils.makeImageURL(appState,section.getFooter(),1,section_pos),R.drawable.pixel);

           if (section.getFooterLink() != null && !section.getFooterLink().equals("")) // If footer link defined
           {
              footerImage.setOnClickListener(new View.OnClickListener() {
                  public void onClick(View v)
                  {
                     if (section.getFooterLink().startsWith("youtube:")) // Is this a YouTube link?
                     {
                        String[] separated = section.getFooterLink().split(":");
                        String url = "ytv://" + separated[1];

                        Intent lVideoIntent = new Intent(null, Uri.parse(url),PluginVCActivity.this, OpenYouTubePlayerActivity.class);
                        startActivity(lVideoIntent);
                     } else if (section.getFooterLink().startsWith("mobileapp://")) // Is this a cmd?
                     {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));
                        try {
                            // As with the header, these menu types replace this screen with the
                            // target and finish; a link no app can handle is ignored.
                            if (config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
                               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                               startActivity(intent);
                               overridePendingTransition(0,0);
                               finish();
                           } else
                               startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                           /* n00p Do nothing... */
                        }
                     } else { // Assuming is an HTML link
                        Intent i = new Intent(PluginVCActivity.this, WebBrowserView.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("html_url",section.getFooterLink());
                        i.putExtras(bundle);
                        startActivity(i);
                     }
                  }
              });
           }
        }

        // Download first when a local page is expected but missing, or when there is no URL at
        // all. retrieveFileTask calls initView itself after a successful unpack. Remote pages, and
        // local files already on disk, load at once.
        if ((!plugin_filename.equals("") && !flag_file_exists) || weburl == null || weburl.equals("")) {
           new retrieveFileTask(this).execute();
        } else
           initView();

        // Fire off the event registration out of the UI thread
        new AsyncEventRegister(this,"sectionID",section.getSectionID()).execute();
    }

    /**
     * Configures the WebView and, if the page is available, installs the command handling,
     * download, chrome and JavaScript bridge before loading weburl. onCreate calls it directly, or
     * retrieveFileTask.onPostExecute calls it, both on the UI thread.
     */
    private void initView() {
        // A plain client is set first so the view works even in the not-found branch, where the
        // custom client below is never installed.
        wv.setWebViewClient(new WebViewClient());
        wv.getSettings().setSupportZoom(true);

        // Built-in zoom controls exist from Honeycomb on. Pinch zoom stays enabled while the
        // on-screen zoom buttons are hidden.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            wv.getSettings().setBuiltInZoomControls(true);
            wv.getSettings().setDisplayZoomControls(false);
        }

        // Scale-to-fit flag "1" lays the page out at its viewport width and starts zoomed out so
        // the whole width fits on screen.
        if (section.getScalesPageToFit().equals("1")) {
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setUseWideViewPort(true);
        }

        // Allow the user to use the WebView on this controller!
        wv.getSettings().setJavaScriptEnabled(true);
        // DOM storage and the database API let page scripts keep data between loads. Before KitKat
        // the database path has to be given explicitly, here under the app's own data folder.
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
          wv.getSettings().setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
           // From Jelly Bean on, pages loaded from file URLs may read other file URLs and make
           // requests to any origin. Earlier versions keep their defaults.
           wv.getSettings().setAllowFileAccessFromFileURLs(true);
           wv.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // From Lollipop on, WebView refuses third-party cookies unless they are enabled for each
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
          CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);

        // The same availability test as in onCreate, evaluated again because a download may have
        // updated flag_file_exists since then.
        if ((!plugin_filename.equals("") && !flag_file_exists) || weburl == null || weburl.equals("")) {
           Toast.makeText(this, R.string.content_not_found, Toast.LENGTH_LONG).show();
        } else {
           wv.setWebViewClient(new WebViewClient() {
               @Override
               public void onPageFinished(WebView view, String url) {
                   CookieSyncManager.getInstance().sync();
                   if (!weburl.equals("")) {
                       // The full app configuration JSON stored under "appConfig". An empty or
                       // invalid value makes the JSONObject constructor throw; the catch below
                       // then skips all three globals, but the JavaScript variables and
                       // mbDeviceReady still run.
                       String appConfig = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).getString("appConfig", "");
                       // mbDevice describes the device: OS version, app version, platform, model,
                       // language, device ID and hash.
                       JSONObject jsonDevice = new JSONObject();
                       try {
                           jsonDevice.put("version", appState.getOsVersion());
                           jsonDevice.put("appversion", appState.getAppVersion());
                           jsonDevice.put("platform", "Android");
                           jsonDevice.put("model", appState.getDeviceInfo());
                           jsonDevice.put("language", Locale.getDefault().getLanguage());
                           jsonDevice.put("UDID", appState.getDeviceID());
                           jsonDevice.put("hash", appState.getHash());

                           JSONObject jsonConfig = new JSONObject(appConfig);
                           // Sections are filtered to valid module types and joined in the order
                           // sections, sections_startup, sections_off, and the entry at
                           // section_pos is read from that combined list. The lookup therefore
                           // relies on appState's list using the same order and filter. Example:
                           // sections [A, X, B], where X's type is not valid, and startup [S] give
                           // [A, B, S], and position 2 is S.
                           JSONArray jsonSections = concatArray(
                                   FilterJSONSection(jsonConfig.getJSONArray("sections")),
                                   FilterJSONSection(jsonConfig.getJSONArray("sections_startup")),
                                   FilterJSONSection(jsonConfig.getJSONArray("sections_off")));

                           // mbConfig, mbSection and mbDevice become page globals holding JSON
                           // object literals.
                           view.loadUrl("javascript:mbConfig=" + jsonConfig.getJSONObject("config").toString());
                           JSONObject jsonSection = (JSONObject)jsonSections.get(section_pos);
                           // real_sectionID is added only to the copy sent to the page.
                           if (real_section_id != null)
                               jsonSection.put("real_sectionID", real_section_id);
                           view.loadUrl("javascript:mbSection=" + jsonSection.toString());
                           view.loadUrl("javascript:mbDevice=" + jsonDevice.toString());
                       } catch (JSONException e) {
                           e.printStackTrace();
                       }

                       // Each non-empty line of the section's JavaScript variables runs as its own
                       // javascript: URL. They run after the globals and before mbDeviceReady, so
                       // they can use those globals.
                       Scanner scanner = new Scanner(section.getJsVariables());
                       while (scanner.hasNextLine()) {
                           String line = scanner.nextLine();
                           if (!line.equals(""))
                              view.loadUrl("javascript:" + line);
                       }
                       scanner.close();

                       // The page's signal that every global and variable line has been applied.
                       view.loadUrl("javascript:mbDeviceReady()");
                   }
               }

               @SuppressWarnings("deprecation")
               @Override
               public boolean shouldOverrideUrlLoading(WebView view, String url) {
                   if (url.toLowerCase().startsWith("mobileapp://")) {
                       Uri uri = Uri.parse(url);
                       if (uri.getHost().equals("settitle")) {
                           String title = uri.getQueryParameter("title");
                           getSupportActionBar().setTitle(title);
                       } else if (uri.getHost().equals("share")) {
                           String text = uri.getQueryParameter("text");
                           String link = uri.getQueryParameter("link");
                           // createShareIntent uses "text" as the subject and title and "link",
                           // converted from HTML, as the body.
                           startActivity(createShareIntent(text,link));
                       } else if (uri.getHost().equals("sms")) {
                           String to = uri.getQueryParameter("to");
                           String body = uri.getQueryParameter("body");
                           // Opens an SMS composer addressed to "to" with "body" prefilled.
                           // Example: to=555 gives the URI "sms:555".
                           Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+to));
                           i.putExtra("sms_body", body);
                           startActivity(i);
                       } else if (uri.getHost().equals("mail")) {
                           String to = uri.getQueryParameter("to");
                           String subject = uri.getQueryParameter("subject");
                           String body = uri.getQueryParameter("body");
                           Intent i = new Intent(android.content.Intent.ACTION_SEND);
                           // The mail Intent goes through a chooser with an empty title, with
                           // recipient, subject and body as extras.
                           i.setType("plain/text");
                           i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
                           i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                           i.putExtra(android.content.Intent.EXTRA_TEXT, body);
                           startActivity(Intent.createChooser(i,""));
                       } else if (uri.getHost().equals("tel")) {
                           // The number is stored before the permission check because a granted
                           // permission may arrive later, in onRequestPermissionsResult.
                           tel = uri.getQueryParameter("tel");
                           initCallServicesWrapper();
                       } else if (uri.getHost().equals("getpreference")) {
                           String key = uri.getQueryParameter("key");
                           SharedPreferences prefs = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
                           String value = prefs.getString("mobileapp://" + key, null);
                           if (value == null)
                              view.loadUrl("javascript:mbDidFailGetPreference('" + key + "','Key not set')");
                           else
                              view.loadUrl("javascript:mbDidSuccessGetPreference('" + key + "'," + JSONObject.quote(value) + ")");
                       } else if (uri.getHost().equals("setpreference")) {
                           String key = uri.getQueryParameter("key");
                           String value = uri.getQueryParameter("value");
                           SharedPreferences.Editor editor = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit();
                           editor.putString("mobileapp://" + key, value);
                           // commit writes synchronously and returns false when the write fails,
                           // which selects the failure callback.
                           boolean editor_result = editor.commit();
                           if (editor_result)
                              view.loadUrl("javascript:mbDidSuccessSetPreference('" + key + "')");
                           else
                              view.loadUrl("javascript:mbDidFailSetPreference('" + key + "','Could not write to persistent storage')");
                       } else if (uri.getHost().equals("showloading")) {
                           // Only one loading dialog exists at a time. It cannot be cancelled by
                           // the user, so the page must send hideloading. From Lollipop on, its
                           // window background is transparent around the custom layout, which is
                           // applied after show.
                           if (progressDialog != null)
                              progressDialog.dismiss();
                           progressDialog = new ProgressDialog(PluginVCActivity.this);
                           progressDialog.setCancelable(false);
                           progressDialog.setIndeterminate(false);
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                              progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                           progressDialog.show();
                           progressDialog.setContentView(R.layout.progress_dialog_style);
                       } else if (uri.getHost().equals("hideloading")) {
                           // hide keeps the dialog object, which the next showloading dismisses
                           // before creating a new one.
                           if (progressDialog != null)
                              progressDialog.hide();
                       } else if (uri.getHost().equals("opensection")) {
                           // ModuleLauncher opens the section whose position getSectionPos returns
                           // for the given ID.
                           String sectionID = uri.getQueryParameter("sectionID");
                           Intent intent = new Intent(PluginVCActivity.this, ModuleLauncher.class);
                           intent.putExtra("section_pos", appState.getSectionPos(sectionID));
                           startActivity(intent);
                       } else if (uri.getHost().equals("showmessage")) {
                           String title = uri.getQueryParameter("title");
                           String message = uri.getQueryParameter("message");
                           // A native alert that cannot be dismissed by tapping outside; only its
                           // OK button closes it.
                           DialogFragment newFragment = pushMessageDialog.newInstance(title, message);
                           newFragment.setCancelable(false);
                           newFragment.show(getSupportFragmentManager(), "native_alert");
                       } else if (uri.getHost().equals("getlocation")) {
                           initLocationServicesWrapper();
                       } else if (uri.getHost().equals("openapp")) {
                           // A scheme matching one of the prefix constants selects the package
                           // mapped to it. If that package is installed, the scheme is tried first
                           // and the package's launcher Intent is the fallback. A scheme with no
                           // mapped prefix, or an uninstalled package, tries the scheme and, if
                           // nothing handles it, opens "url" as a pushed page of this section.
                           String scheme = uri.getQueryParameter("scheme");
                           String default_url = uri.getQueryParameter("url");
                           String default_package = "";
                           if (scheme.toLowerCase().startsWith(FB_SCHEME))
                              default_package = "com.facebook.katana";
                           else if (scheme.toLowerCase().startsWith(TWITTER_SCHEME))
                              default_package = "com.twitter.android";
                           else if (scheme.toLowerCase().startsWith(WHATSAPP_SCHEME))
                              default_package = "com.whatsapp";
                           else if (scheme.toLowerCase().startsWith(INSTAGRAM_SCHEME))
                              default_package = "com.instagram.android";
                           else if (scheme.toLowerCase().startsWith(PINTEREST_SCHEME))
                              default_package = "com.pinterest";

                           boolean app_installed = false;
                           if (!default_package.equals(""))
                           {
                              PackageManager pm = getPackageManager();
                              try {
                                  // getPackageInfo throws NameNotFoundException for a package that
                                  // is not installed, which leaves app_installed false.
                                  pm.getPackageInfo(default_package, PackageManager.GET_ACTIVITIES);
                                  app_installed = true;
                              } catch (PackageManager.NameNotFoundException e) {
                              }
                           }

                           Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                           intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                           if (app_installed)
                           {
                              Intent launchIntent = getPackageManager().getLaunchIntentForPackage(default_package);

                              try {
                                  startActivity(intent);
                              } catch (ActivityNotFoundException e) {
                                  startActivity(launchIntent);
                              }
                           } else {
                              try {
                                  startActivity(intent);
                              } catch (ActivityNotFoundException e) {
                                  Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
                                  i.putExtra("section_pos", section_pos);
                                  i.putExtra("page", default_url);
                                  i.putExtra("navigation_type", 1);
                                  PluginVCActivity.this.startActivity(i);
                                  overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                              }
                           }
                       } else if (uri.getHost().equals("navigate.push")) {
                           // Opens a copy of this activity for the same section with the given
                           // page and navigation_type 1. The page goes through the same
                           // local-or-remote rule in onCreate, and back plays the matching
                           // push-right animation.
                           String page = uri.getQueryParameter("page");
                           Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
                           i.putExtra("section_pos", section_pos);
                           i.putExtra("page", page);
                           i.putExtra("navigation_type", 1);
                           PluginVCActivity.this.startActivity(i);
                           overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
                       } else if (uri.getHost().equals("navigate.modal")) {
                           // Same as navigate.push but with navigation_type 2 and the push-up
                           // animation, so back plays push-down.
                           String page = uri.getQueryParameter("page");
                           Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
                           i.putExtra("section_pos", section_pos);
                           i.putExtra("page", page);
                           i.putExtra("navigation_type", 2);
                           PluginVCActivity.this.startActivity(i);
                           overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
                       } else if (uri.getHost().equals("closestartupmodule")) {
                           // This path only returns RESULT_OK and finishes. It leaves no
                           // closestartupmodule_flag, unlike the bridge's version of the command.
                           Intent returnIntent = new Intent();
                           setResult(PluginVCActivity.RESULT_OK,returnIntent);
                           finish();
                       } else if (uri.getHost().equals("closeloginmoduleandopensection")) {
                           // Opens the named section and then finishes this screen, so back does
                           // not return here.
                           String sectionID = uri.getQueryParameter("sectionID");
                           Intent intent = new Intent(PluginVCActivity.this, ModuleLauncher.class);
                           intent.putExtra("section_pos", appState.getSectionPos(sectionID));
                           startActivity(intent);
                           finish();
                       } else if (uri.getHost().equals("navigate.back")) {
                           PluginVCActivity.this.onBackPressed();
                       } else if (uri.getHost().equals("authenticateFB")) {
                           // The activity is started for result with code 2, and onActivityResult
                           // passes its token or error back to the page.
                           String appId = uri.getQueryParameter("client_id");
                           String redirect_uri = uri.getQueryParameter("redirect_uri");
                           String permissions = uri.getQueryParameter("scope");
                           Intent i = new Intent(PluginVCActivity.this, FBAuthenticationActivity.class);
                           Bundle bundle = new Bundle();
                           bundle.putInt("section_pos",section_pos);
                           bundle.putString("appId",appId);
                           bundle.putString("redirect_uri",redirect_uri);
                           bundle.putString("permissions",permissions);
                           i.putExtras(bundle);
                           PluginVCActivity.this.startActivityForResult(i,2);
                           overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
                       } else if (uri.getHost().equals("getmedia")) {
                           String type = uri.getQueryParameter("type");
                           String source = uri.getQueryParameter("source");
                           mCameraHandler = new CameraHandler(new Controller());
                           mUploadHandler = null;
                           if (source.equals("library") || source.equals("all")) // Should we handle 'all' better?
                              source = "filesystem";
                           else if (source.equals("video"))
                              source = "camcorder";
                           else
                              source = "camera";
                           if (type.equals("photo"))
                              type = "image/*";
                           else if (type.equals("video"))
                              type = "video/*";
                           else
                              type = "";
                           mCameraHandler.openFileChooser(type,source);
                       } else if (uri.getHost().equals("setcameraresolution")) {
                           // The resolution applies to images returned after this call.
                           String resolution = uri.getQueryParameter("resolution");
                           try {
                              mMaxPhotoResolution = Integer.parseInt(resolution);
                           } catch (NumberFormatException e)
                           {
                           }
                       } else if (uri.getHost().equals("addrightbuttonimage")) {
                           // imgSrc is resolved inside the section folder. Menu item 0, created in
                           // onCreateOptionsMenu, is enabled and given the decoded icon; tapping
                           // it calls mbTapRightButton.
                           String imgSrc = uri.getQueryParameter("imgSrc");
                           showMenuOption(0);
                           setMenuOptionIcon(0, getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + imgSrc);
                       } else if (uri.getHost().equals("addrightbuttontext")) {
                           // Enables menu item 0 and sets its text; tapping it calls
                           // mbTapRightButton in the page.
                           String title = uri.getQueryParameter("title");
                           showMenuOption(0);
                           setMenuOptionTitle(0,title);
                       } else if (uri.getHost().equals("getqr")) {
                           // The scanner's result returns under request code 10.
                           Intent intent = new Intent(PluginVCActivity.this, QrScannerActivity.class);
                           startActivityForResult(intent, 10);
                       }
                   } else if (!FileUtils.isLocal(url) && !TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(weburl).getHost())) {
                       // Another site's page opens in the browser screen, away from the bridge
                       Intent i = new Intent(PluginVCActivity.this, WebBrowserView.class);
                       i.putExtra("html_url", url);
                       startActivity(i);
                   } else { // If not our command schema
                       // Loading the URL explicitly keeps it in this WebView with the same client
                       // and bridge, so onPageFinished injects the globals again.
                       view.loadUrl(url); // We reload the URL...

                       // Only for files, set the background to TRANSPARENT
                       if (url.startsWith("file://")) {
                           // File pages get an almost transparent background (alpha 1 of 255) from
                           // Jelly Bean on and a fully transparent one before, so the layout
                           // background behind the view shows through. Remote pages get white.
                           if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                              wv.setBackgroundColor(Color.TRANSPARENT);
                           else
                              wv.setBackgroundColor(Color.argb(1,0,0,0));
                       } else // otherwise WHITE
                          wv.setBackgroundColor(Color.WHITE);
                   }
                   // Returning true means the WebView never starts this navigation itself.
                   return true;
               }
           });

           // Before Gingerbread there is no DownloadManager, so the file is handed to any app that
           // views its type.
           wv.setDownloadListener(new DownloadListener() {
              @Override
              public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                  // Without a DownloadManager, hand the file over to another app
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                      Intent intent = new Intent(Intent.ACTION_VIEW);
                      intent.setType(mimetype);
                      intent.setData(Uri.parse(url));
                      startActivity(intent);
                  } else {
                      // The file is named with URLUtil.guessFileName and typed from that name's
                      // extension. Example: a response for report.pdf is saved as
                      // Downloads/report.pdf with type application/pdf. From Honeycomb on, the
                      // file is also offered to the media scanner and a notification stays after
                      // completion.
                      DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                          request.allowScanningByMediaScanner();
                          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                      }
                      String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                      String fileMimeType = getMimeType(fileName);

                      request.setMimeType(fileMimeType);
                      request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

                      DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                      dm.enqueue(request);
                  }
              }
           });

           wv.setWebChromeClient(new WebChromeClient() {
              // Returning true consumes every console message, so the default handler does not log
              // them.
              public boolean onConsoleMessage(ConsoleMessage cm) {
                 return true;
              }

              // legacy file upload callback
              @SuppressWarnings("unused")
              public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                  // The legacy chain fills in an empty accept type and then "filesystem" as the
                  // capture value.
                  openFileChooser(uploadMsg, ""); // calling below method
              }

              // legacy file upload callback with accept type
              @SuppressWarnings("unused")
              public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                  openFileChooser(uploadMsg, acceptType, "filesystem"); // calling below method
              }

              // legacy file upload callback with accept type and capture
              @SuppressWarnings("unused")
              public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                  // Legacy pickers go through UploadHandler. Clearing mCameraHandler keeps
                  // onActivityResult from passing the same FILE_SELECTED result to a camera
                  // handler as well.
                  mUploadHandler = new UploadHandler(new Controller());
                  mCameraHandler = null;
                  mUploadHandler.openFileChooser(uploadMsg, acceptType, capture);
              }

              // file upload callback (public method)
              @SuppressWarnings("all")
              public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                  // A callback still pending from an earlier chooser is answered with null, so
                  // that request finishes before the new one is stored.
                  if (mFilePathCallback != null) {
                      mFilePathCallback.onReceiveValue(null);
                  }
                  mFilePathCallback = filePathCallback;

                  // The camera option is offered only if some app can capture images and the
                  // target file could be created.
                  Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                  if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                      // create the file where the photo should go
                      File photoFile = null;
                      try {
                          photoFile = createImageFile();
                          takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                      } catch (IOException ex) {
                          // Error occurred while creating the File
                      }

                      // continue only if the file was successfully created
                      if (photoFile != null) {
                          // The "file:" string is what onActivityResult returns when the camera
                          // sends back no Intent.
                          mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                          takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                  Uri.fromFile(photoFile));
                      } else {
                          takePictureIntent = null;
                      }
                  }

                  // The main chooser entry picks an existing image; the camera Intent, when
                  // present, is added as an extra entry.
                  Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                  contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                  contentSelectionIntent.setType("image/*");

                  Intent[] intentArray;
                  if (takePictureIntent != null) {
                      intentArray = new Intent[]{takePictureIntent};
                  } else {
                      intentArray = new Intent[0];
                  }

                  Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                  chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                  chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                  chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                  // The result comes back under INPUT_FILE_REQUEST_CODE and is delivered to
                  // mFilePathCallback.
                  startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                  return true;
              }
          });

           wv.addJavascriptInterface(new MbJavaScriptInterface(),"MbAndroid");
           wv.loadUrl(weburl);
        }

        // Only for files, set the background to TRANSPARENT
        if (weburl.startsWith("file://")) {
            // Applied even when the page is missing, because it depends only on weburl.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
               wv.setBackgroundColor(Color.TRANSPARENT);
            else
               wv.setBackgroundColor(Color.argb(1,0,0,0));
        }
    }

    /**
     * Returns the MIME type for the extension that MimeTypeMap finds in the name. A name without a
     * known extension gives null, and the download request receives that null unchanged.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Bridge object whose sendCmd page scripts call directly. It handles the same commands as
     * shouldOverrideUrlLoading, plus togglenavigationbar, clearcache, remotenotifications, oauth,
     * youtube and createevent. The calls arrive on a WebView background thread, not the UI thread,
     * so view, title and dialog work is posted with runOnUiThread.
     */
    class MbJavaScriptInterface {
        @JavascriptInterface
        public void sendCmd(String url) {
           if (url.toLowerCase().startsWith("mobileapp://")) {
               Uri uri = Uri.parse(url);
               // The title is captured in a final local because it is applied later, on the UI
               // thread.
               if (uri.getHost().equals("settitle")) {
                   final String title = uri.getQueryParameter("title");
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           getSupportActionBar().setTitle(title);
                       }
                   });
               } else if (uri.getHost().equals("share")) {
                   String text = uri.getQueryParameter("text");
                   String link = uri.getQueryParameter("link");
                   // "text" becomes the subject and title and "link" the HTML body, as in the URL
                   // handler.
                   startActivity(createShareIntent(text,link));
               } else if (uri.getHost().equals("sms")) {
                   String to = uri.getQueryParameter("to");
                   String body = uri.getQueryParameter("body");
                   Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+to));
                   i.putExtra("sms_body", body);
                   startActivity(i);
               } else if (uri.getHost().equals("mail")) {
                   String to = uri.getQueryParameter("to");
                   String subject = uri.getQueryParameter("subject");
                   String body = uri.getQueryParameter("body");
                   Intent i = new Intent(android.content.Intent.ACTION_SEND);
                   i.setType("plain/text");
                   i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {to});
                   i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                   i.putExtra(android.content.Intent.EXTRA_TEXT, body);
                   startActivity(Intent.createChooser(i, ""));
               } else if (uri.getHost().equals("tel")) {
                   // The number is stored here; the permission check and the call run on the UI
                   // thread.
                   tel = uri.getQueryParameter("tel");
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                          initCallServicesWrapper();
                       }
                   });
               } else if (uri.getHost().equals("getpreference")) {
                   // The preference is read on the bridge thread. Only the reply is posted,
                   // because loadUrl must run on the UI thread.
                   final String key = uri.getQueryParameter("key");
                   SharedPreferences prefs = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
                   final String value = prefs.getString("mobileapp://" + key, null);
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if (value == null)
                               wv.loadUrl("javascript:mbDidFailGetPreference('" + key + "','Key not set')");
                           else
                               wv.loadUrl("javascript:mbDidSuccessGetPreference('" + key + "'," + JSONObject.quote(value) + ")");
                       }
                   });
               } else if (uri.getHost().equals("setpreference")) {
                   // commit runs on the bridge thread, and its result is captured for the reply
                   // posted to the UI thread.
                   final String key = uri.getQueryParameter("key");
                   String value = uri.getQueryParameter("value");
                   SharedPreferences.Editor editor = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit();
                   editor.putString("mobileapp://" + key, value);
                   final boolean editor_result = editor.commit();
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if (editor_result)
                               wv.loadUrl("javascript:mbDidSuccessSetPreference('" + key + "')");
                           else
                               wv.loadUrl("javascript:mbDidFailSetPreference('" + key + "','Could not write to persistent storage')");
                       }
                   });
               } else if (uri.getHost().equals("showloading")) {
                   // Same single-dialog handling as the URL version, moved to the UI thread
                   // because dialogs cannot be built on the bridge thread.
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if (progressDialog != null)
                              progressDialog.dismiss();
                           progressDialog = new ProgressDialog(PluginVCActivity.this);
                           progressDialog.setCancelable(false);
                           progressDialog.setIndeterminate(false);
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                              progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                           progressDialog.show();
                           progressDialog.setContentView(R.layout.progress_dialog_style);
                       }
                   });
               } else if (uri.getHost().equals("hideloading")) {
                   // hide leaves the dialog object for the next showloading to dismiss.
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if (progressDialog != null)
                              progressDialog.hide();
                       }
                   });
               } else if (uri.getHost().equals("opensection")) {
                   // Opens the section whose position getSectionPos returns for the given ID.
                   String sectionID = uri.getQueryParameter("sectionID");
                   Intent intent = new Intent(PluginVCActivity.this, ModuleLauncher.class);
                   intent.putExtra("section_pos", appState.getSectionPos(sectionID));
                   startActivity(intent);
               } else if (uri.getHost().equals("showmessage")) {
                   String title = uri.getQueryParameter("title");
                   String message = uri.getQueryParameter("message");
                   // The fragment is shown through the support fragment manager under the tag
                   // "native_alert".
                   DialogFragment newFragment = pushMessageDialog.newInstance(title, message);
                   newFragment.setCancelable(false);
                   newFragment.show(getSupportFragmentManager(), "native_alert");
               } else if (uri.getHost().equals("getlocation")) {
                   // Location permission and the immediate reply both happen on the UI thread.
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                          initLocationServicesWrapper();
                       }
                   });
               } else if (uri.getHost().equals("openapp")) {
                   // Same package selection and fallbacks as the URL version. Only the final
                   // fallback, which opens "url" as a pushed page, is posted to the UI thread.
                   String scheme = uri.getQueryParameter("scheme");
                   final String default_url = uri.getQueryParameter("url");
                   String default_package = "";
                   if (scheme.toLowerCase().startsWith(FB_SCHEME))
                      default_package = "com.facebook.katana";
                   else if (scheme.toLowerCase().startsWith(TWITTER_SCHEME))
                      default_package = "com.twitter.android";
                   else if (scheme.toLowerCase().startsWith(WHATSAPP_SCHEME))
                      default_package = "com.whatsapp";
                   else if (scheme.toLowerCase().startsWith(INSTAGRAM_SCHEME))
                      default_package = "com.instagram.android";
                   else if (scheme.toLowerCase().startsWith(PINTEREST_SCHEME))
                      default_package = "com.pinterest";

                   boolean app_installed = false;
                   if (!default_package.equals(""))
                   {
                      PackageManager pm = getPackageManager();
                      try {
                          pm.getPackageInfo(default_package, PackageManager.GET_ACTIVITIES);
                          app_installed = true;
                      } catch (PackageManager.NameNotFoundException e) {
                      }
                   }

                   Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   if (app_installed)
                   {
                      Intent launchIntent = getPackageManager().getLaunchIntentForPackage(default_package);

                      try {
                          startActivity(intent);
                      } catch (ActivityNotFoundException e) {
                          startActivity(launchIntent);
                      }
                   } else {
                      try {
                          startActivity(intent);
                      } catch (ActivityNotFoundException e) {
                          runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
                                  i.putExtra("section_pos", section_pos);
                                  i.putExtra("page", default_url);
                                  i.putExtra("navigation_type", 1);
                                  PluginVCActivity.this.startActivity(i);
                                  overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                              }
                          });
                      }
                   }
               } else if (uri.getHost().equals("navigate.push")) {
                   // Opens a copy of this activity for the same section with navigation_type 1, on
                   // the UI thread.
                   final String page = uri.getQueryParameter("page");
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
                           i.putExtra("section_pos", section_pos);
                           i.putExtra("page", page);
                           i.putExtra("navigation_type", 1);
                           PluginVCActivity.this.startActivity(i);
                           overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                       }
                   });
               } else if (uri.getHost().equals("togglenavigationbar")) {
                   // Each call flips the helper between showing and hiding.
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           if (uiHelper.isShowing())
                              uiHelper.hide();
                           else
                              uiHelper.show();
                       }
                   });
               } else if (uri.getHost().equals("navigate.modal")) {
                   // Modal copy with navigation_type 2 and the push-up animation.
                   final String page = uri.getQueryParameter("page");
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           Intent i = new Intent(PluginVCActivity.this, PluginVCActivity.class);
                           i.putExtra("section_pos", section_pos);
                           i.putExtra("page", page);
                           i.putExtra("navigation_type", 2);
                           PluginVCActivity.this.startActivity(i);
                           overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                       }
                   });
               } else if (uri.getHost().equals("closestartupmodule")) {
                   // A pushed or modal page, one with a non-empty bundle_weburl, leaves
                   // closestartupmodule_flag in the store before finishing. onResume of the screen
                   // it uncovers finds the flag, clears it and also finishes with RESULT_OK, so
                   // both screens close. The first screen of a section, which has no page extra,
                   // just finishes.
                   runOnUiThread(new Runnable() {
                       public void run() {
                           if (bundle_weburl != null && !bundle_weburl.equals("")) {
                               SharedPreferences sharedPref = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE);
                               if (sharedPref != null)
                                   sharedPref.edit().putBoolean("closestartupmodule_flag", true).commit();
                           }
                           Intent returnIntent = new Intent();
                           setResult(PluginVCActivity.RESULT_OK, returnIntent);
                           finish();
                       }
                   });
               } else if (uri.getHost().equals("closeloginmoduleandopensection")) {
                   // Opens the named section and finishes this screen.
                   String sectionID = uri.getQueryParameter("sectionID");
                   Intent intent = new Intent(PluginVCActivity.this, ModuleLauncher.class);
                   intent.putExtra("section_pos", appState.getSectionPos(sectionID));
                   startActivity(intent);
                   finish();
               } else if (uri.getHost().equals("clearcache")) {
                   // Sets forceAppFilesDownload in the shared store. The page is told only on
                   // success; a failed commit sends no reply.
                   final boolean editor_result = getSharedPreferences("mobappcreator_store", Context.MODE_PRIVATE).edit().putBoolean("forceAppFilesDownload", true).commit();
                   runOnUiThread(new Runnable() {
                       public void run() {
                           if (editor_result)
                              wv.loadUrl("javascript:mbDidSuccessClearCache()");
                       }
                   });
               } else if (uri.getHost().equals("remotenotifications")) {
                   // Before KitKat the notification check is skipped and success is always
                   // reported.
                   runOnUiThread(new Runnable() {
                       public void run() {
                           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                               if (NotificationsHelper.isNotificationEnabled(PluginVCActivity.this))
                                   wv.loadUrl("javascript:mbDidSuccessRemoteNotifications()");
                               else
                                   wv.loadUrl("javascript:mbDidFailRemoteNotifications()");
                           } else
                               wv.loadUrl("javascript:mbDidSuccessRemoteNotifications()");
                       }
                   });
               } else if (uri.getHost().equals("navigate.back")) {
                   runOnUiThread(new Runnable() {
                       public void run() {
                           PluginVCActivity.this.onBackPressed();
                       }
                   });
               } else if (uri.getHost().equals("authenticateFB")) {
                   // Same request as the URL version, started on the UI thread. Its result comes
                   // back under code 2.
                   final String appId = uri.getQueryParameter("client_id");
                   final String redirect_uri = uri.getQueryParameter("redirect_uri");
                   final String permissions = uri.getQueryParameter("scope");
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           Intent i = new Intent(PluginVCActivity.this, FBAuthenticationActivity.class);
                           Bundle bundle = new Bundle();
                           bundle.putInt("section_pos", section_pos);
                           bundle.putString("appId", appId);
                           bundle.putString("redirect_uri", redirect_uri);
                           bundle.putString("permissions", permissions);
                           i.putExtras(bundle);
                           PluginVCActivity.this.startActivityForResult(i, 2);
                           overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                       }
                   });
               } else if (uri.getHost().equals("oauth")) {
                   // Every OAuth parameter is forwarded to OAuthenticationActivity. Its result
                   // comes back under code 30 and reaches the page as mbDidSuccessOAuth or
                   // mbDidFailOAuth.
                   final String method = uri.getQueryParameter("method");
                   final String oauth_url = uri.getQueryParameter("url");
                   final String post_body = uri.getQueryParameter("post_body");
                   final String redirect_uri = uri.getQueryParameter("redirect_uri");
                   final String token_name = uri.getQueryParameter("token_name");
                   runOnUiThread(new Runnable() {
                       @Override
                       public void run() {
                           Intent i = new Intent(PluginVCActivity.this, OAuthenticationActivity.class);
                           Bundle bundle = new Bundle();
                           bundle.putInt("section_pos", section_pos);
                           bundle.putString("oauth_url", oauth_url);
                           bundle.putString("redirect_uri", redirect_uri);
                           bundle.putString("token_name", token_name);
                           bundle.putString("post_body", post_body);
                           bundle.putString("method", method);
                           i.putExtras(bundle);
                           PluginVCActivity.this.startActivityForResult(i, 30);
                           overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
                       }
                   });
               } else if (uri.getHost().equals("getmedia")) {
                   // Same type and source mapping as the URL version, but the results are stored
                   // in getmedia_type and getmedia_source. The picker opens only at the end of the
                   // storage and camera permission chain, in initCameraServices.
                   String type = uri.getQueryParameter("type");
                   final String source = uri.getQueryParameter("source");
                   mCameraHandler = new CameraHandler(new Controller());
                   mUploadHandler = null;

                   if (source.equals("library") || source.equals("all")) // Should we handle 'all' better?
                      getmedia_source = "filesystem";
                   else if (source.equals("video"))
                      getmedia_source = "camcorder";
                   else
                      getmedia_source = "camera";
                   if (type.equals("photo"))
                      getmedia_type = "image/*";
                   else if (type.equals("video"))
                      getmedia_type = "video/*";
                   else
                      getmedia_type = "";

                   runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          initStorageServicesWrapper();
                      }
                   });
               } else if (uri.getHost().equals("setcameraresolution")) {
                   // Non-numeric values are ignored and the previous limit stays.
                   String resolution = uri.getQueryParameter("resolution");
                   try {
                      mMaxPhotoResolution = Integer.parseInt(resolution);
                   } catch (NumberFormatException e)
                   {
                   }
               } else if (uri.getHost().equals("addrightbuttonimage")) {
                   // Icon decoding and the menu change happen on the UI thread; the path is
                   // resolved inside the section folder.
                   final String imgSrc = uri.getQueryParameter("imgSrc");
                   runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          showMenuOption(0);
                          setMenuOptionIcon(0,getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + pluginVC_dirname + "/" + imgSrc);
                      }
                   });
               } else if (uri.getHost().equals("addrightbuttontext")) {
                   // Enables menu item 0 and sets its title on the UI thread.
                   final String title = uri.getQueryParameter("title");
                   runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          showMenuOption(0);
                          setMenuOptionTitle(0,title);
                      }
                   });
               } else if (uri.getHost().equals("getqr")) {
                   Intent intent = new Intent(PluginVCActivity.this, QrScannerActivity.class);
                   startActivityForResult(intent, 10);
               } else if (uri.getHost().equals("youtube")) {
                   String videoID = uri.getQueryParameter("videoID");
                   Intent lVideoIntent = new Intent(null, Uri.parse("ytv://" + videoID),PluginVCActivity.this, OpenYouTubePlayerActivity.class);
                   startActivity(lVideoIntent);
               } else if (uri.getHost().equals("createevent")) {
                   // Dates must match "MM/dd/yyyy hh:mm a" in US English: month first, 12-hour
                   // clock, AM or PM marker. If either date fails to parse, the stack trace is
                   // printed and nothing opens.
                   String title = uri.getQueryParameter("title");
                   String startDate = uri.getQueryParameter("startDate");
                   String endDate = uri.getQueryParameter("endDate");
                   String address = uri.getQueryParameter("address");

                   SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
                   Date startParsedDate = null;
                   Date endParsedDate = null;
                   try {
                      startParsedDate = df.parse(startDate);
                      endParsedDate = df.parse(endDate);
                   }catch (ParseException e) {
                       e.printStackTrace();
                       return;
                   }

                   // One Calendar is reused: set to the start for beginTime, then to the end for
                   // endTime, both in milliseconds since the epoch, for the calendar's edit
                   // screen.
                   Calendar cal = Calendar.getInstance();
                   cal.setTime(startParsedDate);
                   Intent intent = new Intent(Intent.ACTION_EDIT);
                   intent.setType("vnd.android.cursor.item/event");
                   intent.putExtra("beginTime", cal.getTimeInMillis());
                   cal.setTime(endParsedDate);
                   intent.putExtra("endTime", cal.getTimeInMillis());
                   intent.putExtra("eventLocation", address);
                   intent.putExtra("title", title);
                   startActivity(intent);
               }
           }
        }
    }

    /**
     * Dials tel at once when CALL_PHONE is already granted. Otherwise it requests the permission
     * with request code 1, first showing the call_permission explanation when the system says a
     * rationale is due. onRequestPermissionsResult dials if the permission is granted.
     */
    private void initCallServicesWrapper()
    {
       int hasPermission = ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.CALL_PHONE);

       // Check if the permissions have or not been granted, if not request them
       if (hasPermission != PackageManager.PERMISSION_GRANTED)
       {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.CALL_PHONE)) {

              new AlertDialog.Builder(this)
                  .setMessage(R.string.call_permission)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Prompt the user once explanation has been shown
                          ActivityCompat.requestPermissions(PluginVCActivity.this,
                                  new String[]{android.Manifest.permission.CALL_PHONE},
                                  1);
                      }
                  })
                  .setNegativeButton(R.string.cancel, null)
                  .create()
                  .show();


          } else {
              ActivityCompat.requestPermissions(this,
                      new String[] {android.Manifest.permission.CALL_PHONE},
                      1);
          }
       } else
          initCallServices();
    }

    /**
     * ACTION_CALL places the call directly rather than opening the dialer, which is why CALL_PHONE
     * is checked first.
     */
    private void initCallServices()
    {
       Intent i = new Intent(Intent.ACTION_CALL);
       i.setData(Uri.parse("tel:" + tel));
       startActivity(i);
    }

    /**
     * Same pattern as the call wrapper for ACCESS_COARSE_LOCATION, with request code 0 leading to
     * initLocationServices.
     */
    private void initLocationServicesWrapper()
    {
       int hasPermission = ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);

       // Check if the permissions have or not been granted, if not request them
       if (hasPermission != PackageManager.PERMISSION_GRANTED)
       {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

              new AlertDialog.Builder(this)
                  .setMessage(R.string.location_permission)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Prompt the user once explanation has been shown
                          ActivityCompat.requestPermissions(PluginVCActivity.this,
                                  new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                                  0);
                      }
                  })
                  .setNegativeButton(R.string.cancel, null)
                  .create()
                  .show();


          } else {
              ActivityCompat.requestPermissions(this,
                      new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION},
                      0);
          }
       } else
          initLocationServices();
    }

    /**
     * Registers a network-provider listener only once, with a 10000 ms minimum interval and a 10 m
     * minimum distance. It then answers the page at once from appState's stored coordinates.
     * Exactly 0,0 counts as no fix, so a first call can fail before any position is stored.
     */
    private void initLocationServices()
    {
       LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
       if (currentLocationListener == null) {
          currentLocationListener = new CurrentLocationListener(getBaseContext());
          locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, currentLocationListener);
       }

       if (appState.getLat() == 0 && appState.getLng() == 0)
           wv.loadUrl("javascript:mbDidFailGetLocation('Location not available')");
       else
           wv.loadUrl("javascript:mbDidSuccessGetLocation('"+appState.getLat()+"','"+appState.getLng()+"')");
    }

    /**
     * Storage is asked first, with request code 2. A grant, now or in onRequestPermissionsResult,
     * continues to the camera check, so getmedia needs both permissions before the picker opens.
     */
    private void initStorageServicesWrapper()
    {
       int hasPermission = ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

       // Check if the permissions have or not been granted, if not request them
       if (hasPermission != PackageManager.PERMISSION_GRANTED)
       {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

              new AlertDialog.Builder(this)
                  .setMessage(R.string.storage_permission)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Prompt the user once explanation has been shown
                          ActivityCompat.requestPermissions(PluginVCActivity.this,
                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                  2);
                      }
                  })
                  .setNegativeButton(R.string.cancel, null)
                  .create()
                  .show();


          } else {
              ActivityCompat.requestPermissions(this,
                      new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      2);
          }
       } else
          initCameraServicesWrapper();
    }

    /**
     * Camera permission uses request code 3. Once it is granted, initCameraServices opens the
     * picker.
     */
    private void initCameraServicesWrapper()
    {
       int hasPermission = ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.CAMERA);

       // Check if the permissions have or not been granted, if not request them
       if (hasPermission != PackageManager.PERMISSION_GRANTED)
       {
          if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              android.Manifest.permission.CAMERA)) {

              new AlertDialog.Builder(this)
                  .setMessage(R.string.photo_permission)
                  .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Prompt the user once explanation has been shown
                          ActivityCompat.requestPermissions(PluginVCActivity.this,
                                  new String[]{android.Manifest.permission.CAMERA},
                                  3);
                      }
                  })
                  .setNegativeButton(R.string.cancel, null)
                  .create()
                  .show();


          } else {
              ActivityCompat.requestPermissions(this,
                      new String[] {android.Manifest.permission.CAMERA},
                      3);
          }
       } else
          initCameraServices();
    }

    /**
     * Opens the picker with the type and source saved by the bridge's getmedia. If a legacy upload
     * has replaced the camera handler in the meantime, nothing happens.
     */
    private void initCameraServices()
    {
       if (mCameraHandler != null)
          mCameraHandler.openFileChooser(getmedia_type,getmedia_source);
    }

    /**
     * Request codes 0 to 3 belong to this class; any other code goes to the superclass. Each
     * request asks for a single permission, so only the first result is read. A grant resumes the
     * step that asked, and a refusal shows a short toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0: // Location
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initLocationServices();
                else
                    Toast.makeText(this, "GPS Denied", Toast.LENGTH_SHORT).show();
                break;
            case 1: // Phone call
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initCallServices();
                else
                    Toast.makeText(this, "Call Denied", Toast.LENGTH_SHORT).show();
                break;
            case 2: // Storage, then camera
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initCameraServicesWrapper();
                else
                    Toast.makeText(this, "Storage Access Denied", Toast.LENGTH_SHORT).show();
                break;
            case 3: // Camera
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    initCameraServices();
                else
                    Toast.makeText(this, "Camera Access Denied", Toast.LENGTH_SHORT).show();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Routes results by request code. FILE_SELECTED goes to whichever upload or camera handler is
     * set; 2 and 30 carry authentication tokens or errors; 10 carries a scanned code;
     * INPUT_FILE_REQUEST_CODE answers the WebView chooser. Any other code, or code 1 with no
     * callback pending, goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Controller.FILE_SELECTED) {
            if (mUploadHandler != null)
                mUploadHandler.onResult(resultCode, intent);
            if (mCameraHandler != null)
                mCameraHandler.onResult(resultCode, intent);
        } else if (requestCode == 2) { // Facebook authentication
            // The token from the authentication screen goes to the page inside single quotes. A
            // cancel with an error description calls the failure function instead.
            if (resultCode == RESULT_OK) {
                String appToken = intent.getStringExtra("appToken");
                if (appToken != null && !appToken.equals(""))
                    wv.loadUrl("javascript:mbDidSuccessAuthenticationFB('" + appToken + "')");
            } else if (intent != null) {
                String error_desc = intent.getStringExtra("error_desc");
                if (error_desc != null && !error_desc.equals(""))
                    wv.loadUrl("javascript:mbDidFailAuthenticationFB('" + error_desc + "')");
            }
        } else if (requestCode == 30) { // OAuth
            // Same token-or-error pattern for the screen started by the oauth command.
            if (resultCode == RESULT_OK) {
                String appToken = intent.getStringExtra("appToken");
                if (appToken != null && !appToken.equals(""))
                    wv.loadUrl("javascript:mbDidSuccessOAuth('" + appToken + "')");
            } else if (intent != null) {
                String error_desc = intent.getStringExtra("error_desc");
                if (error_desc != null && !error_desc.equals(""))
                    wv.loadUrl("javascript:mbDidFailOAuth('" + error_desc + "')");
            }
        } else if (requestCode == 10) { // QR scanner
            if (resultCode == RESULT_OK) {
                // The scanned text is Base64-encoded from UTF-8 on one line so it fits inside a
                // single-quoted JavaScript argument. Example: "hi" is sent as "aGk=", together
                // with the reported code type.
                String data = intent.getStringExtra("data");
                String codeType = intent.getStringExtra("codeType");
                if (data != null && !data.equals("")) {
                    String base64EncodedData = null;
                    try {
                        base64EncodedData = Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    wv.loadUrl("javascript:mbDidSuccessGetQR('" + base64EncodedData + "','" + codeType + "')");
                }
            } else if (intent != null) {
                String error_desc = intent.getStringExtra("error_desc");
                if (error_desc != null && !error_desc.equals(""))
                    wv.loadUrl("javascript:mbDidFailGetQR('" + error_desc + "')");
            }
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            // A cancelled picker leaves results null, and that null is still delivered so the
            // WebView request finishes. With RESULT_OK, a missing Intent means the camera wrote to
            // mCameraPhotoPath; otherwise the picked item's data string is used.
            Uri[] results = null;
            if (resultCode == RESULT_OK) {
                if (intent == null) {
                    // No data returned, so the photo was taken with the camera
                    if (mCameraPhotoPath != null)
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            // Cleared so the next chooser request does not answer this finished callback again.
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Creates an empty, uniquely named JPEG in the public Pictures folder. createTempFile adds
     * random digits after the "JPEG_<timestamp>_" prefix and throws IOException if the file cannot
     * be made.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Handles one getmedia request. openFileChooser picks an Intent from the MIME type and media
     * source and starts it under Controller.FILE_SELECTED. onResult turns the picked or captured
     * image into a scaled Base64 JPEG for mbDidSuccessGetMedia.
     */
    private class CameraHandler {

       private Controller mController;
       /**
        * Where the camera was told to write. It is reset for each chooser and set again by every
        * createCameraIntent call.
        */
       private String mCameraFilePath;
       private boolean mHandled;
       /**
        * Set when the first Intent could not be started and the generic chooser was launched
        * instead. While it is set, onResult skips one cancelled result.
        */
       private boolean mCaughtActivityNotFoundException;

       public CameraHandler(Controller controller) {
           mController = controller;
       }

       String getFilePath() {
           return mCameraFilePath;
       }

       boolean handled() {
           return mHandled;
       }

       public void onResult(int resultCode, Intent intent) {

           if (resultCode == RESULT_CANCELED && mCaughtActivityNotFoundException) {
               // Couldn't resolve an activity, we are going to try again so skip
               // this result.
               mCaughtActivityNotFoundException = false;
               return;
           }

           // A URI is taken only from a successful result that carries an Intent; anything else
           // starts as null.
           Uri data = (intent == null || resultCode != RESULT_OK)
                   ? null : intent.getData();

           // As we ask the camera to save the result of the user taking
           // a picture, the camera application does not return anything other
           // than RESULT_OK. So we need to check whether the file we expected
           // was written to disk in the in the case that we
           // did not get an intent returned but did get a RESULT_OK. If it was,
           // we assume that this result has came back from the camera.

           if (data == null && (intent == null || (intent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) && resultCode == RESULT_OK) {
             // Applies when the result is OK but carries no URI: either no Intent at all, or, from
             // Lollipop on, an Intent without data. The expected camera file is used if it exists
             // and is announced to the media scanner so it appears in the gallery.
             File cameraFile = new File(mCameraFilePath);
             if (cameraFile.exists()) {
                 data = Uri.fromFile(cameraFile);
                 // Broadcast to the media scanner that we have a new photo
                 // so it will be added into the gallery for the user.
                 mController.getActivity().sendBroadcast(
                         new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
             }
           }

           if (data != null) {
              // FileUtils.getPath turns the URI into a file path for decoding. The bitmap is
              // reduced to mMaxPhotoResolution, compressed as JPEG, encoded as Base64 and passed
              // as the first argument, with an empty second one.
              String filepath = FileUtils.getPath(mController.getActivity(),data);
              Bitmap bm = getScaledBitmapFromFile(filepath);

              if (bm != null) { // null for a file that is not an image
                 String base64EncodedFile = encodeTobase64(bm);
                 wv.loadUrl("javascript:mbDidSuccessGetMedia('" + base64EncodedFile + "','')");
              }

              // mHandled is set, and the retry flag cleared, whenever data arrived, even when the
              // file was not an image and nothing was sent to the page.
              mHandled = true;
              mCaughtActivityNotFoundException = false;
           }
       }

       public void openFileChooser(String acceptType, String capture) {
           // Parse the accept type to see if we should force the use of the
           // camera.

           String []params = acceptType.split(";");
           String mimeType = params[0];

           String mediaSource = "filesystem";
           if (capture.length() > 0) {
               mediaSource = capture;
           }

           if (capture.equals("filesystem")) {
               for (String p : params) {
                   String[] keyValue = p.split("=");
                   if (keyValue.length == 2) {
                       // Process key=value parameters
                       if ("capture".equals(keyValue[0])) {
                           mediaSource = keyValue[1];
                       }
                   }
               }
           }

           // Clean up the camera file name
           mCameraFilePath = null;

           // According to the spec, media capture shall only be used if the
           // resulting input will be a file. Not sure what that means in
           // with regards to the Android file chooser but we are going to do
           // our best here and make sure that we follow the spec as far as
           // we can.
           if (mimeType.equals("image/*")) {
               // Specified 'image/*' as type, can either support camera
               // or filesystem
               if (mediaSource.equals("camera")) {
                   // For images, the camera opens alone when the source is camera. Otherwise a
                   // chooser opens with the image picker as its main entry and the camera as an
                   // extra entry.
                   startActivity(createCameraIntent());
               } else {
                   Intent chooser = createChooserIntent(createCameraIntent());
                   chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("image/*"));
                   startActivity(chooser);
               }
           } else if (mimeType.equals("video/*")) {
               // Specified 'video/*' as type, can either support camcorder
               // or filesystem
               if (mediaSource.equals("camcorder")) {
                   // Video follows the same pattern, with the camcorder as the direct or extra
                   // option.
                   startActivity(createCamcorderIntent());
               } else {
                   Intent chooser = createChooserIntent(createCamcorderIntent());
                   chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("video/*"));
                   startActivity(chooser);
               }
           } else if (mimeType.equals("audio/*")) {
               // Specified 'audio/*' as type, can either support microphone
               // or filesystem
               if (mediaSource.equals("microphone")) {
                   // Audio follows the same pattern, with the sound recorder used for the
                   // "microphone" source.
                   startActivity(createSoundRecorderIntent());
               } else {
                   Intent chooser = createChooserIntent(createSoundRecorderIntent());
                   chooser.putExtra(Intent.EXTRA_INTENT, createOpenableIntent("audio/*"));
                   startActivity(chooser);
               }
           } else {
               // Any other type, including the empty one from getmedia, opens the generic chooser.
               startActivity(createDefaultOpenableIntent());
           }
       }

       /**
        * Inside CameraHandler, every startActivity call resolves to this method. It starts the
        * Intent for result under FILE_SELECTED so onActivityResult can pass the outcome to
        * onResult. If no app handles the Intent, it retries once with the generic chooser, and it
        * shows a toast if that fails too.
        */
       private void startActivity(Intent intent) {
           try {
               mController.getActivity().startActivityForResult(intent, Controller.FILE_SELECTED);
           } catch (ActivityNotFoundException e) {
               // No installed app was able to handle the intent that
               // we sent, so fallback to the default file chooser.
               try {
                   mCaughtActivityNotFoundException = true;
                   mController.getActivity().startActivityForResult(createDefaultOpenableIntent(), Controller.FILE_SELECTED);
               } catch (ActivityNotFoundException e2) {
                   // Nothing can return us a file, so file upload is disabled.
                   Toast.makeText(mController.getActivity(), "File upload disabled", Toast.LENGTH_LONG).show();
               }
           }
       }

       /**
        * The generic chooser accepts any openable file and adds camera, camcorder and recorder
        * entries. Because it calls createCameraIntent, it also sets a fresh mCameraFilePath.
        */
       private Intent createDefaultOpenableIntent() {
           // Create and return a chooser with the default OPENABLE
           // actions including the camera, camcorder and sound
           // recorder where available.
           Intent i = new Intent(Intent.ACTION_GET_CONTENT);
           i.addCategory(Intent.CATEGORY_OPENABLE);
           i.setType("*/*");
           Intent chooser = createChooserIntent(createCameraIntent(), createCamcorderIntent(), createSoundRecorderIntent());
           chooser.putExtra(Intent.EXTRA_INTENT, i);
           return chooser;
       }

       /**
        * Callers put the main Intent into the returned chooser as EXTRA_INTENT. The given Intents
        * become extra entries, and the title comes from R.string.select_file.
        */
       private Intent createChooserIntent(Intent... intents) {
           Intent chooser = new Intent(Intent.ACTION_CHOOSER);
           chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
           chooser.putExtra(Intent.EXTRA_TITLE, mController.getActivity().getResources().getString(R.string.select_file));
           return chooser;
       }

       private Intent createOpenableIntent(String type) {
           Intent i = new Intent(Intent.ACTION_GET_CONTENT);
           i.addCategory(Intent.CATEGORY_OPENABLE);
           i.setType(type);
           return i;
       }

       /**
        * Each call picks a new path, browser-photos/<current millis>.jpg under the public DCIM
        * folder, creating the folder if needed. The camera receives a FileProvider URI with
        * authority "<package>.fileprovider". From Lollipop on, the URI is also set as ClipData
        * with write permission granted, so the camera app may write to it.
        */
       private Intent createCameraIntent() {
           Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

           File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

           File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photos");
           cameraDataDir.mkdirs();

           mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";

           Uri output = FileProvider.getUriForFile(PluginVCActivity.this, getPackageName() + ".fileprovider", new File(mCameraFilePath));
           cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);

           if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
               cameraIntent.setClipData(ClipData.newRawUri(null,output));
               cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
           }
           return cameraIntent;
       }

       private Intent createCamcorderIntent() {
           return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
       }

       private Intent createSoundRecorderIntent() {
           return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
       }

       /**
        * JPEG at quality 80, Base64-encoded on one line so the result can sit inside a single
        * JavaScript string argument.
        */
       @SuppressWarnings("deprecation")
       public String encodeTobase64(Bitmap image) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            String imageEncoded = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            return imageEncoded;
       }

       /**
        * Returns the largest power of two that keeps both halved dimensions above the requested
        * size. Example: 4000x3000 with 640x640 halves to 2000x1500; the loop gives 2, then 4 (1000
        * and 750 both still exceed 640), and stops at 4 because 500 does not, so the image decodes
        * at 1000x750.
        */
       public int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
           // Raw height and width of image
           final int height = options.outHeight;
           final int width = options.outWidth;
           int inSampleSize = 1;

           if (height > reqHeight || width > reqWidth) {

               final int halfHeight = height / 2;
               final int halfWidth = width / 2;

               // Calculate the largest inSampleSize value that is a power of 2 and keeps both
               // height and width larger than the requested height and width.
               while ((halfHeight / inSampleSize) > reqHeight
                       && (halfWidth / inSampleSize) > reqWidth) {
                   inSampleSize *= 2;
               }
           }

           return inSampleSize;
       }

       /**
        * Two passes: the first decode reads only the image bounds, and the second decodes the
        * pixels at the sample size computed for mMaxPhotoResolution on both sides.
        */
       public Bitmap decodeSampledBitmapFromFile(String imagefile)
       {
           // First decode with inJustDecodeBounds=true to check dimensions
           final BitmapFactory.Options options = new BitmapFactory.Options();
           options.inJustDecodeBounds = true;
           BitmapFactory.decodeFile(imagefile, options);

           // Calculate inSampleSize
           options.inSampleSize = calculateInSampleSize(options, mMaxPhotoResolution, mMaxPhotoResolution);

           // Decode bitmap with inSampleSize set
           options.inJustDecodeBounds = false;
           return BitmapFactory.decodeFile(imagefile, options);
       }

       /**
        * Sampling only gets within a factor of two, so an image still too large is scaled so that
        * its longer side equals mMaxPhotoResolution, keeping the aspect ratio. Example with 640:
        * 1000x750 has ratio 1.33 and becomes 640x480; 750x1000 has ratio 0.75 and becomes 480x640.
        * A file that cannot be decoded returns null.
        */
       private Bitmap getScaledBitmapFromFile(String filePath) {
            Bitmap bm = decodeSampledBitmapFromFile(filePath);
            if (bm == null)
                return null;
            int bmOriginalWidth = bm.getWidth();
            int bmOriginalHeight = bm.getHeight();
            if (bmOriginalWidth > mMaxPhotoResolution || bmOriginalHeight > mMaxPhotoResolution) {
                double originalWidthToHeightRatio = 1.0 * bmOriginalWidth / bmOriginalHeight;
                int newWidth;
                int newHeight;
                if (originalWidthToHeightRatio > 1.0) {
                    newHeight = (int) (mMaxPhotoResolution / originalWidthToHeightRatio);
                    newWidth = mMaxPhotoResolution;
                } else {
                    newHeight = mMaxPhotoResolution;
                    newWidth = (int) (mMaxPhotoResolution * originalWidthToHeightRatio);
                }
                bm = Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
            }
            return bm;
        }
    }

    /**
     * Adapter that gives UploadHandler and CameraHandler this activity. FILE_SELECTED is the
     * request code their pickers use, and onActivityResult routes it to them.
     */
    public class Controller implements UploadHandler.Controller {

       public static final int FILE_SELECTED = 4;
       public Activity getActivity() {
           return PluginVCActivity.this;
       }
    }

    /**
     * A static nested fragment keeps no hidden reference to the activity. Title and message travel
     * in the arguments Bundle, so the fragment manager can recreate the dialog after a
     * configuration change.
     */
    public static class pushMessageDialog extends DialogFragment
    {
        /**
         * Stores the title and message as fragment arguments instead of fields.
         */
        private static pushMessageDialog newInstance(String title, String message)
        {
            pushMessageDialog frag = new pushMessageDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            args.putString("title", title);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Builds the alert from the stored arguments. The OK button's listener does nothing, and
         * pressing the button still closes the dialog.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {
            String message = getArguments().getString("message");
            String title = getArguments().getString("title");
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.icon)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                       /* n00p Do nothing... */
                    }
                }
            )
            .create();
            return dialog;
        }
    }

    /**
     * Builds a chooser whose main entry is an rfc822 email Intent. It queries every activity that
     * handles text/plain ACTION_SEND. A package whose name contains "android.email" becomes the
     * email Intent's target. Packages matching the listed substrings get explicit, labelled text
     * Intents added as extra entries. Callers pass the short text as title and the HTML link text
     * as body.
     */
    private Intent createShareIntent(String title,String html_data)
    {
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        // The body is converted from HTML to plain text. Example: "<b>Hi</b>" is sent as "Hi".
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        emailIntent.putExtra(Intent.EXTRA_TITLE, title);
        emailIntent.setType("message/rfc822");

        PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");

        Intent openInChooser = Intent.createChooser(emailIntent, "");

        List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            String packageName = ri.activityInfo.packageName;
            if(packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms") || packageName.contains("android.gm") || packageName.contains("whatsapp") || packageName.contains("skype")) {
                Intent shareIntent = new Intent();
                shareIntent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
                // Packages containing "android.gm" also get the subject, title and email type,
                // like the main email Intent.
                if(packageName.contains("android.gm")) {
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
                    shareIntent.putExtra(Intent.EXTRA_TITLE, title);
                    shareIntent.setType("message/rfc822");
                }
                intentList.add(new LabeledIntent(shareIntent, packageName, ri.loadLabel(pm), ri.icon));
            }
        }
        // Every collected labelled Intent appears in the chooser next to the email entry, with its
        // app's label and icon.
        LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        return openInChooser;
    }

    /**
     * Items whose section type is "RadioVC" stay on this screen: they become the player section
     * and start playing from the first song. Any other item replaces this screen with
     * ModuleLauncher for that section, with CLEAR_TOP and no animation.
     */
    @Override public void onSideNavigationItemClick(int itemId) {
       if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC"))
       {
           appState.setMpSection(itemId);
           startFlyPlayer(0);
       } else
       {
           Intent intent =  new Intent(PluginVCActivity.this, ModuleLauncher.class);
           intent.putExtra("section_pos", itemId);
           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           startActivity(intent);
           overridePendingTransition(0,0);
           finish();
       }
    }

    /**
     * Looks up the player view on first use, then starts playback at the given song index, forcing
     * play.
     */
    public void startFlyPlayer(int curSong)
    {
       if (flmp == null)
          flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);

       flmp.initPlayer();
       flmp.setForcePlay(true);
       flmp.setCurrentSongIndex(curSong);
       flmp.togglePlayer();
    }

    /**
     * Shows the minified player once per instance, and only when the section allows player
     * controls and a player section has been chosen (anything but -1).
     */
    public void showFlyPlayer()
    {
       // Player NOT disabled for this section && RadioVC is ON && Player NOT initialized already
       if (section.getPlayerControlDisabled().equals("0") && appState.getMpSection() != -1 && flmp == null) {
           flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
           flmp.initPlayer();
           flmp.showMinifiedPlayer();
       }
    }

    /**
     * An open reside menu is closed first. Otherwise the screen goes back, then reverse animations
     * are applied: push-right for pushed pages (1) and push-down for any other non-zero type.
     * overridePendingTransition follows super.onBackPressed so it applies to the finishing
     * transition.
     */
    @Override public void onBackPressed() {
        if (config.getMenuType().equals("24") && resideMenu != null &&  resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
            // Set the ANIMATION depending on how the user came here previously
            int in_anim = 0;
            int out_anim = 0;
            if (navigation_type != 0) {
                if (navigation_type == 1) {
                    in_anim = R.anim.push_right_in;
                    out_anim = R.anim.push_right_out;
                } else {
                    in_anim = R.anim.push_down_in;
                    out_anim = R.anim.push_down_out;
                }
            }

            super.onBackPressed();
            if (popupWindow != null) {
                popupWindow.dismiss();
            }

            // Setting animation
            if (navigation_type != 0)
                overridePendingTransition(in_anim,out_anim);
        }
    }

    /**
     * With menu type "4" the drawer toggle gets the home button first. Otherwise home opens the
     * reside menu for type "24" or goes back, and item 0 calls mbTapRightButton in the page. The
     * method always returns true.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        if (!(config.getMenuType().equals("4") && toggle != null && toggle.onOptionsItemSelected(item))) {
            // Handle item selection
            if (item.getItemId() == android.R.id.home) {
                if (config.getMenuType().equals("24") && resideMenu != null)
                    resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
                else
                    onBackPressed();
            } else if (item.getItemId() == 0)
            {
               wv.loadUrl("javascript:mbTapRightButton()");
            }
        }

        return true;
    }

    /**
     * Adds one action item with id 0, always shown, disabled and untitled, until the page fills it
     * with addrightbuttonimage or addrightbuttontext. The findItem check avoids a second copy when
     * the menu is rebuilt with the same object.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        if (menu.findItem(0) == null)
        {
           MenuItemCompat.setShowAsAction(menu.add(0,0,0,"").setEnabled(false),MenuItem.SHOW_AS_ACTION_ALWAYS |
                           MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        return true;
    }

    /**
     * Ignored until onCreateOptionsMenu has stored the menu.
     */
    private void setMenuOptionTitle(int id,String title) {
        if (this.menu != null)
        {
           MenuItem item = this.menu.findItem(id);
           item.setTitle(title);
        }
    }

    /**
     * Decodes the icon at a sample size for a square of Utils.getRelativeHeight(appState, 24)
     * pixels. Example: a 200x200 file with a 48 px target halves to 100, gives factor 2 (100 >
     * 48), then 4 (50 > 48), and stops at 4 because 25 is not above 48, so the icon decodes at
     * 50x50.
     */
    private void setMenuOptionIcon(int id,String iconFile) {
        if (this.menu != null)
        {
           int icon_size = Utils.getRelativeHeight(appState,24);

           final BitmapFactory.Options options = new BitmapFactory.Options();
           options.inJustDecodeBounds = true;
           BitmapFactory.decodeFile(iconFile, options);

           // Calculate inSampleSize
           options.inSampleSize = calculateInSampleSize(options, icon_size, icon_size);

           // Decode bitmap with inSampleSize set
           options.inJustDecodeBounds = false;
           Drawable d = new BitmapDrawable(this.getResources(),BitmapFactory.decodeFile(iconFile, options));

           MenuItem item = this.menu.findItem(id);
           item.setIcon(d);
        }
    }

    private void hideMenuOption(int id) {
        if (this.menu != null) {
           this.menu.findItem(id).setVisible(false);
        }
    }

    /**
     * Only enables the item; it does not change visibility.
     */
    private void showMenuOption(int id) {
        if (this.menu != null) {
           this.menu.findItem(id).setEnabled(true);
        }

    }

    /**
     * Syncs the drawer indicator with the drawer's state once the activity is fully created.
     */
    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (config.getMenuType().equals("4") && toggle != null)
            toggle.syncState();
    }

    /**
     * Each resume calls mbViewWillAppear in the page, fetches the configuration again if the app
     * was in the background, stops the transition timer that onPause started, and retries showing
     * the player.
     */
    @SuppressWarnings("deprecation")
    @Override protected void onResume()
    {
      super.onResume();

      CookieSyncManager.getInstance().stopSync();

      SharedPreferences sharedPref = getSharedPreferences("mobappcreator_store",Context.MODE_PRIVATE);
      // The flag is left by a closed pushed or modal page through closestartupmodule. It is
      // cleared before finishing, so only this one further screen closes, with RESULT_OK.
      if (sharedPref.getBoolean("closestartupmodule_flag", false))
      {
         sharedPref.edit().putBoolean("closestartupmodule_flag", false).commit();
         Intent returnIntent = new Intent();
         setResult(PluginVCActivity.RESULT_OK,returnIntent);
         finish();
      }

      wv.loadUrl("javascript:mbViewWillAppear()");

      // Was in background
      if (appState.wasInBackground) {
         // AsyncConfRetrieve runs only when appState says the app came back from the background.
         new AsyncConfRetrieve(this).execute();
      }
      appState.stopActivityTransitionTimer();

      if (flmp == null)
          showFlyPlayer();
    }

    /**
     * Each pause flushes cookies, calls mbViewWillDisappear in the page, starts the transition
     * timer that onResume stops, and hides the player.
     */
    @SuppressWarnings("deprecation")
    @Override public void onPause()
    {
       super.onPause();

       CookieSyncManager.getInstance().sync();
       wv.loadUrl("javascript:mbViewWillDisappear()");
       appState.startActivityTransitionTimer();

       if (flmp != null)
          flmp.hidePlayer();
    }

    /**
     * Stops the location updates registered in initLocationServices, if any, when the screen is
     * destroyed.
     */
    @Override protected void onDestroy()
    {
       super.onDestroy();

       if (currentLocationListener != null)
          ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(currentLocationListener);
    }

    /**
     * Same power-of-two rule as in CameraHandler, used for menu icons. Example: a 100x100 image
     * with a 48 px target halves to 50, and since 50 > 48 the factor becomes 2; then 25 is not
     * above 48, so it decodes at 50x50.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

           final int halfHeight = height / 2;
           final int halfWidth = width / 2;

           // Calculate the largest inSampleSize value that is a power of 2 and keeps both
           // height and width larger than the requested height and width.
           while ((halfHeight / inSampleSize) > reqHeight
                   && (halfWidth / inSampleSize) > reqWidth) {
               inSampleSize *= 2;
           }
        }

        return inSampleSize;
    }

    /**
     * Appends the elements of each array in argument order into a new array. Example: [A, B] and
     * [C] give [A, B, C].
     */
    private JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

    // Keeps only the sections whose type is a valid module
    private JSONArray FilterJSONSection(JSONArray arr)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
           JSONObject jsonSection = (JSONObject) arr.get(i);
           // A section without "type" makes get throw JSONException, which ends the onPageFinished
           // setup before any global is sent.
           if (Arrays.asList(WSResponse.VALID_MODULES).contains(jsonSection.get("type"))) {
             result.put(arr.get(i));
           }
        }
        return result;
    }

    /**
     * Fetches the section's zip archive off the UI thread, replaces the section folder with its
     * contents and then calls initView. It shows a waiting dialog for the duration of the
     * download.
     */
    private class retrieveFileTask extends AsyncTask<Void, Integer, Void> {
        private Context mContext;
        private boolean download_ok;

        public retrieveFileTask(Context context){
            download_ok = true;
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // The dialog can be cancelled with back, and the download keeps running after it is
            // closed.
            progressDialog = new ProgressDialog(PluginVCActivity.this);
            progressDialog.setMessage(section.getWaitingMessage());
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected Void doInBackground(Void... theparams) {
            synchronized (this) {

                // By default the file comes from the server's file API, with the device ID, hash
                // and the section's zip name as parameters. A super-module section downloads the
                // configured super module URL instead.
                String file_url = "https://admin.appbuilder.example/api/v3/?m=getFile&user=" + appState.getDeviceID() + "&hash=" + appState.getHash() + "&file=" + section.getWebsiteZipFile();

                File base_dir = mContext.getDir("mobappcreator_store", Context.MODE_PRIVATE);

                if (section.getUseSuperModule().equals("1")) // If Section is using SUPERMODULE
                  file_url = config.getSuperModule();

                // Construct temporal filename
                URL url = null;
                try {
                    url = new URL(file_url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                // Names come from the URL's path and query, with "/", "." and "=" replaced by "_".
                // Example: file part "/pack/site.zip" gives the final name "_pack_site_zip" and
                // the temp name "<appID>._pack_site_zip".
                String filename = config.getAppID() + "." + url.getFile().replace("/", "_").replace(".", "_").replace("=", "_");

                File file = new File(base_dir + "/" + filename);

                // Get the final filename
                String final_filename = url.getFile().replace("/", "_").replace(".", "_").replace("=", "_");
                File final_file = new File(base_dir + "/" + final_filename);

                // Deleting the files if previously exists
                if (file.exists())
                   file.delete();
                // Old temp and final copies are deleted so the existence check after the download
                // can only see a fresh file.
                if (final_file.exists()) {
                   final_file.delete();
                }

                // Downloading the file to temp name
                boolean result = Utils.downloadFile(mContext,config,file_url);
                // downloadFile reports failure as false. Unzipping then runs only if the
                // temp-named file exists.
                if (result == false)
                   download_ok = false;
                else
                {
                   if (file.exists()) // The file downloaded and exists?
                   {
                      Unpacker unpacker = new Unpacker();

                      InputStream is = null;
                      try {
                          is = new FileInputStream(base_dir + "/" + filename);
                      } catch (FileNotFoundException e) {
                          e.printStackTrace();
                      }

                      // The section folder is deleted recursively before unzipping, so no file
                      // from an older archive survives.
                      File dir = new File(base_dir + "/" + pluginVC_dirname);
                      if (dir.exists()) {
                           Utils.deleteRecursive(dir);
                      }

                      // Unpacks into the section folder; a false result marks the whole download
                      // as failed.
                      result = unpacker.unzipPack(base_dir + "/" + pluginVC_dirname + "/",is);

                      if (!result) // There was a problem decompressing the file >> Fail
                          download_ok = false;
                   }
                }

                // The rename runs only when every earlier step succeeded, and its own result then
                // decides download_ok.
                if (download_ok) // Everything went ok, then rename
                {
                   result = Utils.renameDownloadedFile(base_dir,config.getAppID(),file_url);
                }
                if (!result)
                   download_ok = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The file is checked again on success, with the query stripped. initView still shows
            // the not-found toast if the archive did not contain the expected page. Failure shows
            // the could_not_obtain_data toast and loads nothing.
            progressDialog.dismiss();
            if (download_ok) {
               if (!plugin_filename.equals("")) {
                   if (plugin_filename.indexOf("?") > -1)
                       plugin_filename = plugin_filename.substring(0,plugin_filename.indexOf("?"));

                   File file = new File(plugin_filename);
                   if (file.exists()) {
                       flag_file_exists = true;
                   }
               }
               initView();
            } else {
                Toast.makeText(PluginVCActivity.this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
            }
        }
    }
}
