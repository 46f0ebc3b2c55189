package com.cyrotor.mobile;

import android.util.DisplayMetrics;

import org.apache.cordova.AuthenticationToken;
import org.apache.cordova.CordovaActivity;

/**
 * The methods on this class are called from page scripts through the "util" interface registered
 * by Cyrotor.
 */
public class Utilities {
	
	// Need reference in order to access the cordova windows manager
	CordovaActivity cordovaActivity;
	
	public Utilities(CordovaActivity gap) {
		cordovaActivity = gap;
	}
	
	// Returns device DPI value
	public int getDensityDpi() {
    	DisplayMetrics metrics = new DisplayMetrics();
    	cordovaActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    return metrics.densityDpi;
	}
	
	// Returns the scaling factor for the simulation relative to an assumed reference width
	public float getSimulationScaling(int screenWidth) {
    	DisplayMetrics metrics = new DisplayMetrics();
    	cordovaActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    // Make rough estimates about intented screen width
	    float diag = (float)screenWidth / metrics.densityDpi;
	    int assumedWidth;
	    if( diag < 3.0 ) {
	    	assumedWidth = 320;
	    } else if( diag > 5.0 ) {
	    	assumedWidth = 768;
	    } else {
	    	assumedWidth = 600;
	    }
	    
       // Width in dp divided by the assumed width. For example, 720 px at density 2.0 gives 360
       // dp, and 360 / 320 gives 1.125. A densityDpi of 0 would make the size estimate infinite or
       // NaN.
       float scaling = screenWidth/metrics.density/assumedWidth;
       
       // If the value is almost 1.0, just return it as such, float rounding issue
       if( Math.abs(100.0f*scaling-100.0f) < 1.0f ) {
    	   scaling = 1.0f;
       }
	    
	    return scaling;
	}
	
	// Estimates device type from screenwidth
	public String getDeviceType(int screenWidth) {
    	DisplayMetrics metrics = new DisplayMetrics();
    	cordovaActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    
	    // Make rough estimates about intented screen width
	    float diag = (float)screenWidth / metrics.densityDpi;
	    String device;
	    if( diag < 3.0 ) {
	    	device = "smartphone";
	    } else if( diag > 5.0 ) {
	    	device = "10inch";
	    } else {
	    	device = "7inch";
	    }
	    
	    return device;

	}
	
	// Add auth token for asset requests
	public void addAuthToken(String username, String password) {
		AuthenticationToken t = new AuthenticationToken();
		t.setUserName(username);
		t.setPassword(password);
		// Host and realm are left empty
		cordovaActivity.setAuthenticationToken(t, "", "");
	}

}
