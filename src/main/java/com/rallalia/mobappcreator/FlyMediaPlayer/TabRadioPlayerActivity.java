/*
 * An activity that shows a radio player section, styled from the app config and wrapped in the
 * navigation that the config's menu type selects: "0" gives a tab host, "4" a drawer, "24" a
 * reside menu, and any other value shows the player alone. onCreate reads the section index from
 * the intent, applies colors and images, builds the menu, records the section in shared app state
 * with setMpSection and starts playback. Menu clicks either retarget the player to another
 * "RadioVC" section or hand off to ModuleLauncher. Back, home, touch and post-create handling
 * branch on the same menu type string, because resideMenu is set only for "24" and toggle only for
 * "4". onPause hides the player and starts the transition timer, and onResume stops it.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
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

public class TabRadioPlayerActivity extends AppCompatActivity implements IResideMenuCallback
{
	private ResideMenu resideMenu;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle toggle;	    
	private MainConfig appState;
	private JSONConfig config;
	private JSONSections section;
	private Drawable backgroundDraw, navbarDraw, iconDraw;
	private ProgressBar progressBar;
	private FlyMediaPlayerView flmp;
	private Button play;
	/**
	 * Index into the config's section list, taken from the "section_pos" extra and used for every
	 * per-section lookup.
	 */
	private int section_pos;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is absent, so a missing extra selects the first section.
        section_pos = extras.getInt("section_pos");
        
    	appState = Utils.getAppConfig(TabRadioPlayerActivity.this);
    	config = appState.getWs().getConfig();	    	
    	section = appState.getWs().getSections().get(section_pos);
    	
    	// Main icon
    	iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getIcon(), 0, -1));
        
        // Set background
    	backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
    	// Config colors are stored without the hash, so one is prepended; for example "FF0000"
    	// becomes "#FF0000" for parseColor.
    	ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
    	getWindow().setBackgroundDrawable(colorDrawable);

        // set the title, color and icon
        getSupportActionBar().setLogo(iconDraw);
        String title = section.getName();                	
    	String color = "#" + section.getNavigationBarColor();
    	// An empty section color leaves just "#", which falls back to the app-wide navigation bar
    	// color.
    	if (color.equals("#"))
    		color = "#" + config.getNavigationBarColor();
    	getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(color))); 
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // set a navbar image if applicable
    	if (!config.getAppNavBarAndroidImage().equals(""))
    	{
    		// A configured navbar image replaces the color drawable set just above.
    		navbarDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getAppNavBarAndroidImage(), 1, -1));
    		getSupportActionBar().setBackgroundDrawable(navbarDraw);
    	}
        
	    // Setup Tab View Layout if Tab menu specified
	    if (config.getMenuType().equals("0"))
	    {		    
		    // The tab layout is used only for menu type "0", and TabMenu is told which section is
		    // current.
		    setContentView(R.layout.radioplayer_tab);
		    TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		    TabMenu tbm = new TabMenu(TabRadioPlayerActivity.this, appState, mTabHost);	
    		tbm.setupViews(section_pos);
	    }
	    else	// side menu type, we just show the radio player
	    {
	    	// All other menu types use the plain player layout; a drawer or reside menu is added
	    	// only for "4" or "24".
	    	setContentView(R.layout.radioplayer);	
	    	// For sidemenu, setup side menu (4 is a drawer, 24 is a reside menu)
	    	if (config.getMenuType().equals("4") || config.getMenuType().equals("24"))
	    	{
	    		if (config.getMenuType().equals("24"))
	    		{
	    			getSupportActionBar().setHomeAsUpIndicator(R.drawable.sidemenu_icon);
	    			// The reside menu attaches to this activity and reports clicks back through
	    			// onSideNavigationItemClick via the callback.
	    			InitResideMenu rsm = new InitResideMenu(TabRadioPlayerActivity.this, section_pos);
	    			resideMenu = rsm.getResideMenu();
		        	resideMenu.attachToActivity(this);
	    			rsm.setupMenu(Utils.getMenuItems(appState));	    			
	    			rsm.setMenuClickCallback(this);
	    		}
	    		else
	    		{
	    			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);	
	    			mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
	    			InitSideMenu sm = new InitSideMenu(TabRadioPlayerActivity.this, mDrawerLayout, mDrawerList, section_pos);
	    			sm.setupMenu(Utils.getMenuItems(appState));	    			
	    			sm.setMenuClickCallback(this);
	    			// Kept so that onOptionsItemSelected and onPostCreate can use it; both read it
	    			// only for type "4".
	    			toggle = sm.getActionBarDrawerToggle();	    			
	    		}
	    	}
	    }
	    
        // set the section background on the main view
	    RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
	    // setBackground exists from API 16, so older releases use the deprecated
	    // setBackgroundDrawable, hence the SuppressWarnings on onCreate.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
       	 main_view.setBackgroundDrawable(backgroundDraw);
        else
       	 main_view.setBackground(backgroundDraw);
	    
	    // get radioplayer control stuff from layout
	    play = (Button)findViewById(R.id.play);
	    // The play button and progress bar start hidden.
	    play.setVisibility(View.GONE);
	    progressBar = (ProgressBar)findViewById(R.id.marker_progress);
	    progressBar.setVisibility(View.GONE);
	      	    
	    // remember which section owns the player
	    appState.setMpSection(section_pos);
	    // force play if we have just travelled back to it
	    startFlyPlayer(0);
	}
	
	@Override
	public void onSideNavigationItemClick(int itemId) 
	{
		// Called when someone selects a menu item.  Notify another activity if picked.
		JSONSections s = appState.getWs().getSections().get(itemId);
		// A "RadioVC" choice stays in this activity: it records the new section and restarts the
		// player from track 0 without relaunching.
		if (s.getType().equals("RadioVC"))
		{
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		}
		else
		{
			// Other section types go through ModuleLauncher with the chosen index; CLEAR_TOP plus
			// finish removes this activity from the back stack, and overridePendingTransition(0,
			// 0) suppresses the animation.
			Intent intent = new Intent(TabRadioPlayerActivity.this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
		    // needed so other activities in history will be wiped
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		    	
		    startActivity(intent);
		    overridePendingTransition(0, 0);
		    finish();
		}
	}

    /**
     * The view is looked up once and cached in flmp, then initialised, marked for forced play,
     * given curSong as its track index and toggled. onCreate and menu clicks both pass 0.
     */
    public void startFlyPlayer(int curSong)
    {
		if (flmp == null)
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
    	
    	flmp.initPlayer();
    	flmp.setForcePlay(true);    	
    	flmp.setCurrentSongIndex(curSong);    	
        flmp.togglePlayer();
    }
    
	/*
	 * the player section must be set before we call, otherwise nothing is shown
	 */
    public void showFlyPlayer()
    {
    	// -1 in getMpSection marks that no section owns the player. Because onCreate binds flmp
    	// through startFlyPlayer, this path runs only while flmp is still null.
    	if ((appState.getMpSection() != -1) && (flmp == null))
    	{  		
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view); 				
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
    	}
    }
	
    @Override
	public void onBackPressed()
	{
		// For type "24", a back press first closes an open reside menu instead of leaving.
		if (config.getMenuType().equals("24") && resideMenu.isOpened())
		{
			resideMenu.closeMenu();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean result = true;		
		
		// For type "4", the drawer toggle consumes the home tap. Otherwise home opens the reside
		// menu for "24" or acts as back. result is true on every path.
		if (config.getMenuType().equals("4") && toggle.onOptionsItemSelected(item))
		{
            // sidemenu activated
		}
		else
		{
            switch (item.getItemId())
            {
                case android.R.id.home:
	               	if (config.getMenuType().equals("24"))
	               	{
	               		resideMenu.openMenu(ResideMenu.DIRECTION_LEFT);
	               	}
	               	else
	               	{
	               		onBackPressed();
	               	}
                    break;
                default:
                    result = true;
            }
		}
        return result;    	
    }
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
    	// With a reside menu, touches are routed through resideMenu instead of the default
    	// dispatch.
    	return (!config.getMenuType().equals("24")) ? super.dispatchTouchEvent(ev) : resideMenu.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // syncState runs after onPostCreate so that the drawer indicator matches any restored
        // drawer state.
        if (config.getMenuType().equals("4"))    // Now we can activate the sliding menu
        	toggle.syncState();
    }

	@Override
    protected void onResume()
	{
		super.onResume();
	    	
    	// When the app returns from the background, the config is fetched again asynchronously.
    	if (appState.wasInBackground)
    		new AsyncConfRetrieve(TabRadioPlayerActivity.this).execute();
    	
        // This pairs with startActivityTransitionTimer in onPause, bracketing each switch between
        // activities.
        appState.stopActivityTransitionTimer();
	    
        if (flmp == null)
        	showFlyPlayer();
	}
	
    @Override
    public void onPause()
    {
    	super.onPause();
        appState.startActivityTransitionTimer();
        if (flmp != null)
        {
        	// The player view is hidden while the activity is paused.
        	flmp.hidePlayer();
        }
    }
}
