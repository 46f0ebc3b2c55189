/*
 * Hosts the Cordova web app in an activity that shows its own splash dialog on each timed load,
 * exposes Utilities to page scripts as "util", and drives the options menu from page names
 * reported by script. onCreate always loads the home page; a data URL from the launch intent is
 * held until the first pageChanged call, which passes it to the page's handleOpenURL. pageChanged
 * sets the flags that onPrepareOptionsMenu applies, and each menu choice becomes a JavaScript
 * call.
 */
package com.cyrotor.mobile;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewClient;

public class Cyrotor extends CordovaActivity {	
	protected Dialog splashDialog;
	/**
	 * Menu visibility flags, reset and set by pageChanged and read by onPrepareOptionsMenu;
	 * displayMenu decides whether the menu shows at all.
	 */
	private boolean displayMenu;
	private boolean displayPlainButton;
	private boolean displaySketchedButton;
	private boolean displaySettingsButton;
	private boolean displayCalibrateGyroscope;
	private boolean displayRefreshButton;
	private boolean displayGoPageList;
	/**
	 * Launch data URL kept until the web app reports a page, so its handler script exists; null
	 * when nothing is pending.
	 */
	private String invitationUrl = null;
		
	/**
	* Called when the activity is first created.
	*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The splash resource is stored in the intent's extras, where showSplashScreen reads it.
		super.setIntegerProperty("splashscreen", R.drawable.splash);
	    super.onCreate(savedInstanceState);
	    
	    if (super.appView == null) {
	        super.init();	
	    }
	    
	    // Use the Cordova web client
	    CordovaWebViewClient webViewClient =  new CordovaWebViewClient(this, super.appView); 
        appView.setWebViewClient(webViewClient);
	    
	    // Disable caching
	    super.appView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	    super.appView.clearCache(true);
	    
	    // Init javascript utilities
	    Utilities util = new Utilities(this);
	    // Page scripts reach the Utilities methods through the global "util", e.g.
	    // util.getDensityDpi().
	    super.appView.addJavascriptInterface(util, "util");

	    // Try to load the simulation from the intent. If no simulation starts, show home page.
	    if( !tryToLoadSimulation() ) {
	    	// When tryToLoadSimulation returns true it has already loaded home, so this covers
	    	// launches without a data URL.
	    	loadHome();	    		   
	    }
	}

	@Override
	protected void showSplashScreen(final int time) {
		final Cyrotor cyrotor = this;
		Runnable runnable = new Runnable() {
		    
            @SuppressWarnings("deprecation")
			public void run() {
                
	    		Display display = getWindowManager().getDefaultDisplay(); 
	    		
	    		// Create layout showing the splash image
	    		LinearLayout root = new LinearLayout(cyrotor.getActivity());
				root.setMinimumHeight(display.getHeight());
				root.setMinimumWidth(display.getWidth());
				root.setOrientation(LinearLayout.VERTICAL);
				root.setBackgroundColor(cyrotor.getIntegerProperty("backgroundColor", Color.WHITE));
				root.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 0.0F));
				// Uses the resource id that onCreate put in the extras; this replaces the colour
				// background set just above.
				root.setBackgroundResource(getIntent().getIntExtra("splashscreen", 0));
				
				// Create and show the dialog
				splashDialog = new Dialog(cyrotor, R.style.SplashscreenDialogTheme);
				// check to see if the splash screen should be full screen
	            if ((getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
	                // Copies the activity's fullscreen state to the dialog so the status bar stays
	                // hidden over the splash.
	                splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	            }
				splashDialog.setContentView(root);
				// The back key cannot close it; only the delayed dismiss does.
				splashDialog.setCancelable(false);
				splashDialog.show();
	
				// Set Runnable to remove splash screen after the given time
				final Handler handler = new Handler();
				// The handler is made on the UI thread, so dismiss runs there, time milliseconds
				// after show; loadHome passes 5000.
				handler.postDelayed(new Runnable() {
				  public void run() {
				    splashDialog.dismiss();
				  }
				}, time);
		    }
	    };
	    // The dialog must be built and shown on the UI thread, whichever thread calls this.
	    this.runOnUiThread(runnable);
	}
	
	/**
	 * Returns true only when the intent has a data string; home is then loaded and the string
	 * queued for pageChanged rather than opened here.
	 */
	public boolean tryToLoadSimulation() {
		
		// See if the activity was started from a custom scheme or invitation url
		Intent intent = getIntent();
		if( intent != null ) {
			Log.d("Cyrotor", "Intent found");
			String url = intent.getDataString();
			if( url != null ) {
				Log.d("Cyrotor", "Application was started from the url " + url);
		    	loadHome();
		    	invitationUrl = url;
		    	return true;
			}
		}
		return false;
	}
	
	@Override
	public void loadUrl(String url, int time) {
		super.loadUrl(url, time);
		// Every timed load also shows the custom splash dialog for the same time.
		showSplashScreen(time);
	}

	public void loadHome() {
		Log.d("Cyrotor", "Load home");
		loadUrl("file:///android_asset/www/index-android.html", 5000);
	}
	
	public void loadInvitation(String prototypeId, String pageId, String apiKey, String mode, String baseUrl, String pathPrefix) {
		Log.d("Cyrotor", "Load invitation prototype: " + prototypeId + " page: " + pageId + " mode: " + mode);
		try {
			loadUrl("file:///android_asset/www/index-android.html#invitation/" + prototypeId + "/" + pageId + "/" + mode + "/" + apiKey + "/" + URLEncoder.encode("https://" + baseUrl, "utf-8") + "/" + pathPrefix, 5000);
		} catch (UnsupportedEncodingException e) {
			Log.e("Cyrotor", "Exception while encoding base url", e);		    	
		}
	}
	
    public void pageChanged(final String page) {
        System.out.println("Page changed --- " + page);
        // Everything is cleared first, so a page name matching no branch leaves the menu hidden.
        displayMenu = false;
        displayPlainButton = false;
        displaySketchedButton = false;
        displaySettingsButton = false;
        displayCalibrateGyroscope = false;
        displayRefreshButton = false;
        displayGoPageList = false;

        // A simulation page shows every item except settings; "home" shows only settings, "pages"
        // and "prototypes" only refresh.
        if( page.equals("simulation") == true ) {
        	displayRefreshButton = true;
        	displayPlainButton = true;
            displaySketchedButton = true;
            displayCalibrateGyroscope = true;
            displayMenu = true;
            displayGoPageList = true;
        } else if( page.equals("home") == true ) {
        	displaySettingsButton = true;
        	displayMenu = true;
        } else if( page.equals("pages") == true || page.equals("prototypes") == true) {
        	displayMenu = true;
        	displayRefreshButton = true;        	
        }
        
        // If an invitation url is pending, hand it to the web app now
        if( invitationUrl != null ) {
        	// Backslashes are doubled before quotes are escaped so the backslashes added for
        	// quotes are not doubled too; e.g. a'b\c becomes a\'b\\c in the single-quoted string.
        	String escapedUrl = invitationUrl.replace("\\", "\\\\").replace("'", "\\'");
        	super.sendJavascript("handleOpenURL('" + escapedUrl + "');");
        	// Cleared so the URL is delivered once, on the first page change after launch.
        	invitationUrl = null;
        }
    }
    
    @SuppressWarnings("deprecation")
	public void goFullscreen() {
        // FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN, so each method clears the other
        // flag; requestLayout lays the content out again for the new window size.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        findViewById(android.R.id.content).requestLayout();
    }
    
    @SuppressWarnings("deprecation")
	public void goNonFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        findViewById(android.R.id.content).requestLayout();
    }
    
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Runs before each showing, so items follow the latest pageChanged; returning false keeps
        // the menu from opening.
        menu.findItem(R.id.menu_plain).setVisible(displayPlainButton);
        menu.findItem(R.id.menu_sketched).setVisible(displaySketchedButton);
        menu.findItem(R.id.menu_refresh).setVisible(displayRefreshButton);
        menu.findItem(R.id.menu_settings).setVisible(displaySettingsButton);
        menu.findItem(R.id.menu_calibrate_gyroscope).setVisible(displayCalibrateGyroscope);
        menu.findItem(R.id.menu_go_page_list).setVisible(displayGoPageList);
        return this.displayMenu;
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cyrotor, menu);
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Known items count as handled; any other id goes to the base class, whose answer is
    	// returned.
    	boolean consumed = true;
        if (item.getItemId() == R.id.menu_refresh) {
            Log.d("MyApp", "Refresh menu item clicked");
            onRefreshMenuItemClick();
        } else if( item.getItemId() == R.id.menu_plain ) {
            Log.d("MyApp", "Plain menu item clicked");
            onPlainMenuItemClick();
        } else if( item.getItemId() == R.id.menu_sketched ) {
            Log.d("MyApp", "Sketched menu item clicked");
            onSketchedMenuItemClick();
        } else if( item.getItemId() == R.id.menu_settings ) {
            Log.d("MyApp", "Settings menu item clicked");
            onSettingsMenuItemClick();
        } else if( item.getItemId() == R.id.menu_calibrate_gyroscope ) {
            Log.d("MyApp", "Calibrate Gyroscope menu item clicked");
            onCalibrateGyroscopeMenuItemClick();
        } else if( item.getItemId() == R.id.menu_go_page_list ) {
            Log.d("MyApp", "Go page list menu item clicked");
            onGoPageListMenuItemClick();
        } else {
        	consumed = super.onOptionsItemSelected(item);
        }    	
        return consumed;
    }
    
    public boolean onSketchedMenuItemClick() {    	
        // Each handler only queues a script call; its effect depends on the web app's current
        // view.
        super.sendJavascript("app.getCurrentView().switchSketched();");
        return true;
    }
    
    public boolean onPlainMenuItemClick() {
        super.sendJavascript("app.getCurrentView().switchPlain();");
        return true;    	
    }
    
    public boolean onCalibrateGyroscopeMenuItemClick() {
        super.sendJavascript("app.getCurrentView().calibrateGyroscope();");
        return true;
    }
    
    public void onRefreshMenuItemClick() {
        super.sendJavascript("app.getCurrentView().refresh();");
    }
    
    public void onSettingsMenuItemClick() {
        super.sendJavascript("app.navigate('settings');");
    }
    
    public void onGoPageListMenuItemClick() {
        super.sendJavascript("app.getCurrentView().goToPageList()");
    }
}
