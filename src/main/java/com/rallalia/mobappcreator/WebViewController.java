/*
 * Shows one app section in a WebView, either as base64 HTML from the launching intent merged into
 * an asset template, or as a remote page loaded from a URL. onCreate reads the section index and
 * content from intent extras, styles the window and action bar from the shared app config, builds
 * one of three menu styles by menu type, then configures the WebView for the chosen mode. For
 * remote pages, uploads and downloads pass through a permission chain: initStorageServicesWrapper,
 * then initCameraServicesWrapper for uploads, then initUpload or initDownload.
 * onRequestPermissionsResult resumes the chain after each prompt, and onActivityResult hands
 * picked files back to the page. Pending callbacks and download details wait in fields between
 * these asynchronous steps, and the lifecycle methods sync cookies and show or hide the floating
 * player.
 */
package com.rallalia.mobappcreator;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.UploadHandler;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.ResideMenu.InitResideMenu;
import com.rallalia.mobappcreator.SideMenu.InitSideMenu;
import com.rallalia.mobappcreator.TabMenu.TabMenu;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_144990_147622.R;
import com.special.ResideMenu.ResideMenu;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements IResideMenuCallback so that both the reside menu and the side drawer report taps to
 * onSideNavigationItemClick.
 */
public class WebViewController extends AppCompatActivity implements IResideMenuCallback {
    /**
     * Entry of the shared sections list at section_pos; its colors, header, footer and scaling
     * settings drive most of onCreate.
     */
    private JSONSections section;
    private JSONConfig config;
    private MainConfig appState;
	private Drawable iconDraw;
	private Drawable backgroundDraw;
    private Drawable navbarDraw;
	private ProgressDialog progressDialog;
	/**
	 * A non-empty value selects remote-page mode; otherwise data holds base64 HTML and the inline
	 * mode is used.
	 */
	private String weburl;
	private String data;
    private ResideMenu resideMenu;
	private FlyMediaPlayerView flmp;
    /**
     * Only assigned for menu type "4"; onOptionsItemSelected and onPostCreate touch it only under
     * that same type check.
     */
    private ActionBarDrawerToggle toggle;
    private DrawerLayout   mDrawerLayout;
    private ListView       mDrawerList;

	@SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appState = Utils.getAppConfig(this);
        // The extras decide the mode: section_pos indexes the sections list, html_url names a page
        // to load, and html_data carries base64 HTML used when html_url is null or empty.
        Bundle extras = getIntent().getExtras();
        section_pos = extras.getInt("section_pos");
        data = extras.getString("html_data");
        weburl = extras.getString("html_url");
        config = appState.getWs().getConfig();
        section = appState.getWs().getSections().get(section_pos);
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
        getSupportActionBar().setLogo(iconDraw);

		// The wait dialog appears only in remote-page mode, since only that mode's client
		// dismisses it in onPageFinished; it stays cancelable so the user can close it if the page
		// never finishes.
		if (weburl != null && ! weburl.equals("")) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(section.getWaitingMessage());
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
        // Menu type "0" uses the tab layout; every other type uses the plain layout, and among
        // those only "24" (reside menu) and "4" (side drawer) add a menu.
        if (config.getMenuType().equals("0")) {
            setContentView(R.layout.webviewcontroller_tab);
            TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
            new TabMenu(this, appState, mTabHost).setupViews(section_pos);
        } else {
            setContentView(R.layout.webviewcontroller);
            if (config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
                if (config.getMenuType().equals("24")) {
                    getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
                    InitResideMenu rsm = new InitResideMenu(this, section_pos);
                    resideMenu = rsm.getResideMenu();
                    resideMenu.attachToActivity(this);
                    rsm.setupMenu(Utils.getMenuItems(appState));
                    // Both menu kinds report taps back here, so navigation always ends in
                    // onSideNavigationItemClick.
                    rsm.setMenuClickCallback(this);
                } else {
                    mDrawerLayout = (DrawerLayout) this.findViewById(R.id.drawer_layout);
                    mDrawerList = (ListView)this.findViewById(R.id.list_slidermenu);
                    InitSideMenu sm = new InitSideMenu(this, mDrawerLayout, mDrawerList, section_pos);
                    sm.setupMenu(Utils.getMenuItems(appState));
                    sm.setMenuClickCallback(this);
                    toggle = sm.getActionBarDrawerToggle();
                }
            }
        }
		final RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            main_view.setBackground(backgroundDraw);
        else
            main_view.setBackgroundDrawable(backgroundDraw);

		// Cookie syncing starts here; onResume stops the background sync and onPause forces a
		// sync, so cookies set by pages are written out when the screen leaves the foreground.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();

		showFlyPlayer();

		String title = section.getName();
	
		// An empty section color yields just "#", which triggers the fallback; for example section
		// "" and config "FF0000" give "#FF0000". A configured nav bar image set below replaces
		// either color.
		String navBarColor = "#" + section.getNavigationBarColor();
		if (navBarColor.equals("#"))
			navBarColor = "#" + config.getNavigationBarColor();
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (! config.getAppNavBarAndroidImage().equals("")) {
            navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
            getSupportActionBar().setBackgroundDrawable(navbarDraw);
        }

		final Resources resources = getResources();
		if (section.getHeader() != null && ! section.getHeader().equals("")) {
			final ImageView headerImage = (ImageView) findViewById(R.id.header_img);
			// The configured height is in dp and is converted to pixels for this screen; for
			// example "50" on a display with density 2.0 gives 100 px.
			headerImage.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getHeaderHeight()), resources.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, section.getHeader(), 1, section_pos), R.drawable.pixel);
			if (section.getHeaderLink() != null && ! section.getHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (section.getHeaderLink().startsWith("youtube:")) {
							String[] separated = section.getHeaderLink().split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url), WebViewController.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else if (section.getHeaderLink().startsWith("mobileapp://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getHeaderLink()));
							try {
								// For menu types "0", "4" and "24" the app link replaces this
								// screen with no transition; for other types it stacks on top.
								// When no activity handles the link, the exception is swallowed
								// and the tap does nothing.
								if (config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
									// Close all views above the target before launching it
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0,0);
									finish();
								} else {
									startActivity(intent);
								}
							} catch (ActivityNotFoundException e) {
							}
						} else {
							Intent browserIntent = new Intent(WebViewController.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", section.getHeaderLink());
							browserIntent.putExtras(bundle);
							WebViewController.this.startActivity(browserIntent);
						}
					}
				});
			}
		}
		// Footer setup mirrors the header: same height conversion, placeholder image and three-way
		// link handling.
		if (section.getFooter() != null && ! section.getFooter().equals("")) {
			final ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
			footerImage.getLayoutParams().height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(section.getFooterHeight()), resources.getDisplayMetrics());
			UrlImageViewHelper.setUrlDrawable(footerImage, Utils.makeImageURL(appState, section.getFooter(), 1, section_pos), R.drawable.pixel);
			if (section.getFooterLink() != null && ! section.getFooterLink().equals("")) {
				footerImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (section.getFooterLink().startsWith("youtube:")) {
							String[] separated = section.getFooterLink().split(":");
							String url = "ytv://" + separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url), WebViewController.this, OpenYouTubePlayerActivity.class);
							startActivity(lVideoIntent);
						} else if (section.getFooterLink().startsWith("mobileapp://")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(section.getFooterLink()));
							try {
								if (config.getMenuType().equals("0") || config.getMenuType().equals("4") || config.getMenuType().equals("24")) {
									// Close all views above the target before launching it
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									overridePendingTransition(0,0);
									finish();
								} else {
									startActivity(intent);
								}
							} catch (ActivityNotFoundException e) {
							}
						} else {
							Intent browserIntent = new Intent(WebViewController.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", section.getFooterLink());
							browserIntent.putExtras(bundle);
							WebViewController.this.startActivity(browserIntent);
						}
					}
				});
			}
		}
		wv = (WebView) findViewById(R.id.webview);
		// A plain client keeps navigation inside the view until one of the two branches below
		// installs its own client.
		wv.setWebViewClient(new WebViewClient());
		wv.getSettings().setSupportZoom(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			wv.getSettings().setBuiltInZoomControls(true);
			wv.getSettings().setDisplayZoomControls(false);
		}
		if (section.getScalesPageToFit().equals("1")) {
			wv.getSettings().setLoadWithOverviewMode(true);
			wv.getSettings().setUseWideViewPort(true);
		}
		wv.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From API 16 on, pages loaded from file URLs may not read other files or other
            // origins.
            wv.getSettings().setAllowFileAccessFromFileURLs(false);
            wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setDatabaseEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        	wv.getSettings().setDatabasePath("/data/data/" + wv.getContext().getPackageName() + "/databases/");
		if (weburl == null || weburl.equals("")) {
			// Inline mode: html_data is base64 of UTF-8 HTML and is decoded before being placed
			// into the template.
			byte[] bytes = Base64.decode(data, Base64.DEFAULT);  
			try {
				data = new String(bytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
			int size = 0;  
			byte[] buffer = null;  
			try  
			{  
				// The template asset is read whole into a buffer sized by available(), then each
				// __name__ placeholder is replaced with the matching config value.
				InputStream inputStream = getAssets().open("htmlBodyWebView.txt");  
				size = inputStream.available();  
				buffer = new byte[size];  
				inputStream.read(buffer);  
				inputStream.close();  
			} catch (IOException e) {
			}  
			String html = new String(buffer);
			html = html.replace("__fontName__", config.getDescriptionFont());
			html = html.replace("__fontSize__", config.getDescriptionFontSize());
			html = html.replace("__fontColor__", config.getDescriptionFontColor());
			html = html.replace("__linkColor__", config.getLinkFontColor());
			// From Honeycomb on the body is transparent so the section background shows through;
			// older versions paint the odd-row color instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				html = html.replace("__bodyColor__", "transparent");
			else
				html = html.replace("__bodyColor__", config.getRowOddColor());
			html = html.replace("__borderColor__", config.getBorderColor());
			html = html.replace("__htmlContent__", data);
			wv.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (url.startsWith("whatsapp://")) {
						Uri uri = Uri.parse(url);
						String msg = uri.getQueryParameter("text");
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						sendIntent.setType("text/plain");
						sendIntent.setPackage("com.whatsapp");
						startActivity(sendIntent);
					} else {
    					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
   						browserIntent.setData(Uri.parse(url));
   						startActivity(browserIntent);
					}
					return true;
				}
			});
			// A null base URL loads the generated HTML with no origin, so relative links in it
			// have nothing to resolve against.
			wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		} else {
			wv.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url){
              		if (url.startsWith("whatsapp://")){
						Uri uri = Uri.parse(url);
						String msg = uri.getQueryParameter("text");
	    				Intent sendIntent = new Intent();
	    				sendIntent.setAction(Intent.ACTION_SEND);
	    				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
	    				sendIntent.setType("text/plain");
	    				sendIntent.setPackage("com.whatsapp");
						startActivity(sendIntent);
						return true;
              		} else {
                		return false;
              		}
                }
                public void onPageFinished(WebView view, String url) {
                    // After each page finishes, a script hides the first element of one class and
                    // an element with one id, then cookies are synced and the wait dialog is
                    // closed.
                    wv.loadUrl("javascript:(function() { document.getElementsByClassName('aclb')[0].style.display = 'none';document.getElementById('u_0_c').style.display = 'none';})()");
					CookieSyncManager.getInstance().sync();
					if (! weburl.equals(""))
						progressDialog.dismiss();
				}
            });
			wv.setWebChromeClient(new WebChromeClient() {
				// Legacy file chooser entry points
				public void openFileChooser(ValueCallback<Uri> uploadMsg) {
					// The older chooser overloads chain down with defaults: no accept type becomes
					// "", and no capture value becomes "filesystem".
					openFileChooser(uploadMsg, "");
				}

				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
                    openFileChooser(uploadMsg, acceptType, "filesystem");
				}

				public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
					// Only one Lollipop-style callback is held, so an older pending one is
					// answered with null first; otherwise the page would wait on it forever.
					if (mFilePathCallback != null) {
						mFilePathCallback.onReceiveValue(null);
					}
					mFilePathCallback = filePathCallback;
                    // Request code INPUT_FILE_REQUEST_CODE (1) marks the chooser with a Uri[]
                    // callback; the path ends in onActivityResult.
                    initStorageServicesWrapper(INPUT_FILE_REQUEST_CODE);
					return true;
				}
				
				public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
					mAcceptType = acceptType;
                    mCapture = capture;
					mUploadMessage = uploadMsg;
                    // Request code 3 marks the older single-Uri chooser, which initUpload hands to
                    // UploadHandler.
                    initStorageServicesWrapper(3);
				}
			});
			wv.setDownloadListener(new DownloadListener() {
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
					// Before Gingerbread the download is handed to a viewer intent; later versions
					// keep the details in fields, because the storage permission prompt may come
					// first, and use request code 2.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setType(mimetype);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} else {
						downloadURL = url;
						downloadContent = contentDisposition;
						downloadMime = mimetype;
						initStorageServicesWrapper(2);
					}
				}
			});
			// Loads the remote page; the wait dialog shown earlier stays up until onPageFinished.
			wv.loadUrl(weburl);
		}
		// Below Jelly Bean the view is fully transparent; later versions use alpha 1 of 255, which
		// is almost invisible black.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			wv.setBackgroundColor(Color.TRANSPARENT);
		else
    		wv.setBackgroundColor(Color.argb(1, 0, 0, 0));

        // Once setup is done, an async task is started with the key "sectionID" and this section's
        // id.
        new AsyncEventRegister(this, "sectionID", section.getSectionID()).execute();
    }

    // Download functions
    private String downloadURL;
    private String downloadContent;
    private String downloadMime;

    /**
     * Uses the fields saved by the download listener. The file name is guessed from the URL,
     * Content-Disposition and reported MIME type, and the MIME type is then derived again from
     * that name's extension. The file lands in the public Downloads folder and, from Honeycomb on,
     * the media scanner sees it and a notification stays after completion.
     */
    private void initDownload() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadURL));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        String fileName = URLUtil.guessFileName(downloadURL, downloadContent, downloadMime);
        String fileMimeType = getMimeType(fileName);
        request.setMimeType(fileMimeType);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    // File Upload Functions
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Exactly one of the two callbacks is used per chooser: this one on the Lollipop path,
     * mUploadMessage on the older path.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private UploadHandler mUploadHandler;
    private String mCameraPhotoPath;
    private String mAcceptType;
    private String mCapture;
    /**
     * Also used as the permission request code, so onRequestPermissionsResult and onActivityResult
     * can tell the Lollipop chooser apart from codes 2 and 3.
     */
    public final static int INPUT_FILE_REQUEST_CODE = 1;

    /**
     * Code 1 builds a system chooser that can pick any openable content and, when possible, take a
     * photo; any other code goes to UploadHandler with the saved accept type and capture values.
     */
    private void initUpload(int requestCode) {
        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            // Camera capture image intent
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera option is offered only if some activity can capture images and a target
            // file could be created; otherwise the chooser lists content pickers alone.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                     photoFile = createImageFile();
                     takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                 } catch (IOException ex) {
                 }
                 // Continue only if the File was successfully created
                 if (photoFile != null) {
                     // The path is kept in a field so onActivityResult can check whether the
                     // camera wrote a photo there.
                     mCameraPhotoPath = photoFile.getAbsolutePath();
                     takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                             Uri.fromFile(photoFile));
                 } else {
                     takePictureIntent = null;
                 }
            }

            final Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");

            Intent[] intentArray;
            if (takePictureIntent != null) {
                intentArray = new Intent[]{takePictureIntent};
            } else {
                intentArray = new Intent[0];
            }

            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            // The result comes back in onActivityResult under INPUT_FILE_REQUEST_CODE.
            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
        } else {
            mUploadHandler = new UploadHandler(new Controller());
            mUploadHandler.openFileChooser(mUploadMessage, mAcceptType, mCapture);
        }
    }

    // Permission Handlers
    private boolean preAprovedPerm = false;

    /**
     * First step of the permission chain for codes 1, 2 and 3. With storage granted, downloads (2)
     * start at once and uploads go on to the camera check; otherwise the prompt's result returns
     * through onRequestPermissionsResult with the same code.
     */
    private void initStorageServicesWrapper(final int requestCode) {
        int result = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains the request first. Cancel
            // drops the action and leaves any pending WebView callback unanswered.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.storage_permission)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(WebViewController.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            if (requestCode == 2)
                initDownload();
            else
                initCameraServicesWrapper(requestCode);
        }
    }

    /**
     * Second step for uploads only. Setting preAprovedPerm before the camera check means a later
     * grant result is read as the camera's answer.
     */
    private void initCameraServicesWrapper(final int requestCode) {
        preAprovedPerm = true;
        int result = ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CAMERA);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                new AlertDialog.Builder(this)
                    .setMessage(R.string.photo_permission)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(WebViewController.this, new String[]{Manifest.permission.CAMERA}, requestCode);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
            }
        } else {
            initUpload(requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Trace for code 1 with neither permission held: storage is granted while preAprovedPerm
        // is false, so the camera check runs and sets it to true; the camera grant then finds it
        // true, clears it and starts initUpload.
        switch (requestCode) {
            case INPUT_FILE_REQUEST_CODE:
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // If this request has been preapproved skipping intermediate request
                    if (preAprovedPerm) {
                        preAprovedPerm = false;
                        initUpload(requestCode);
                    } else {
                        initCameraServicesWrapper(requestCode);
                    }
                } else {
                    // preAprovedPerm is set once storage is granted, so this denial is the camera's
                    Toast.makeText(this, preAprovedPerm ? "Camera Access Denied" : "Storage Access Denied", Toast.LENGTH_SHORT).show();
                    preAprovedPerm = false;
                    // The page's chooser is answered with nothing, so that it can open again
                    if (requestCode == INPUT_FILE_REQUEST_CODE) {
                        mFilePathCallback.onReceiveValue(null);
                        mFilePathCallback = null;
                    } else {
                        mUploadMessage.onReceiveValue(null);
                    }
                }
                break;
            case 2:
                // Download code 2 needs storage only, so a grant goes straight to initDownload
                // using the saved fields.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDownload();
                } else {
                    Toast.makeText(this, "Storage Access Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Gives UploadHandler this activity for the older single-Uri chooser; FILE_SELECTED is the
     * request code whose result onActivityResult forwards to the handler.
     */
    public class Controller implements UploadHandler.Controller {
        public final static int FILE_SELECTED = 4;

        public Activity getActivity() {
            return WebViewController.this;
        }
    }

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss stamp and "_"; createTempFile adds unique
     * characters and ".jpg" in the public Pictures folder.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName,".jpg",storageDir);
        return imageFile;
    }

    /**
     * Maps the extension to a MIME type; for example "report.pdf" gives "pdf" and then
     * "application/pdf". An unknown or missing extension gives null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results arrive in one of two ways: FILE_SELECTED from UploadHandler, or
        // INPUT_FILE_REQUEST_CODE from the chooser built in initUpload while a Uri[] callback is
        // pending.
        if (requestCode == Controller.FILE_SELECTED) {
            if(mUploadHandler != null) {
                mUploadHandler.onResult(resultCode, intent);
            }
        } else if (requestCode == INPUT_FILE_REQUEST_CODE && mFilePathCallback != null) {
            Uri[] results = null;
            if (resultCode != Activity.RESULT_OK) {
                results = null;
            } else {
                // A non-empty file at the saved camera path means the camera was used; otherwise
                // the picked content's URI from the result intent is used. A cancelled result
                // sends null.
                boolean photoTaken = false;
                if (mCameraPhotoPath != null) {
                    File f = new File(mCameraPhotoPath);
                    if (f.exists() && f.length() > 0)
                        photoTaken = true;
                }
                if (photoTaken) {
                    results = new Uri[]{Uri.parse("file:" + mCameraPhotoPath)};
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // The callback is always answered and cleared, so the page can open the chooser again.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

	/**
	 * Package-private index into the shared sections list; also passed to the menus and image URL
	 * helpers so they know the current section.
	 */
	int section_pos;
	private WebView wv;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first walks the WebView's own history and only leaves the screen when there
		// is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
        // itemId is an index into the same sections list as section_pos.
        JSONSections curSection = appState.getWs().getSections().get(itemId);
		// A section of type "RadioVC" starts the floating player at the first song and keeps this
		// screen; any other section opens through ModuleLauncher with no transition, and this
		// screen finishes.
		if (curSection.getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			// Close all views above the target before launching it
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0,0);
			finish();
		}
	}

	/**
	 * Binds the player view on first use, then starts playback from curSong; forced play makes the
	 * toggle start the player.
	 */
	public void startFlyPlayer(int curSong) {
        if (flmp == null)
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);

        flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	public void showFlyPlayer() {
		// -1 means no media section is recorded. The player is bound only once, so repeated calls
		// from onResume do nothing after the first.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onBackPressed() {
        // With the reside menu ("24"), back first closes an open menu; the type check keeps
        // resideMenu from being read under other menu types, where it is never set.
        if (config.getMenuType().equals("24") && resideMenu.isOpened()) {
            resideMenu.closeMenu();
        } else {
		    super.onBackPressed();
        }
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // For the side drawer ("4") the toggle handles the home button first; if it consumes the
        // tap, nothing else runs.
        if (config.getMenuType().equals("4") && toggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                // With the reside menu, home opens it from the left; under other menu types home
                // acts as back. Every item reports as handled.
                if (config.getMenuType().equals("24"))
                    resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
                else
                    onBackPressed();
                break;
        }

        return true;
    }

	public boolean dispatchTouchEvent(MotionEvent ev) {
    	// Under menu type "24" every touch goes through the reside menu, which needs the events
    	// for its swipe handling.
    	if (config.getMenuType().equals("24"))
			return resideMenu.dispatchTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer state once the activity is created.
        if (config.getMenuType().equals("4"))
            toggle.syncState();
    }

	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().stopSync();
		// After a return from background, the app config is fetched again in the background.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		// Paired with startActivityTransitionTimer in onPause, so moving between screens stops the
		// timer that started as the last screen paused.
		appState.stopActivityTransitionTimer();
        if (flmp == null)
            showFlyPlayer();
	}

	public void onPause() {
		super.onPause();
		// Cookies are written out on pause, and the floating player is hidden until onResume shows
		// it again.
		CookieSyncManager.getInstance().sync();
		appState.startActivityTransitionTimer();
		if (flmp != null)
			flmp.hidePlayer();
	}
}
