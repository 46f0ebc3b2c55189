/*
 * Cordova plugin that takes the "pageChanged" action from page script and passes the first
 * argument, the page name, to Cyrotor.pageChanged. Returns true only on that success; another
 * action, an empty name or a JSON error sends an error reply and returns false.
 */
package com.cyrotor.mobile.plugin;

import com.cyrotor.mobile.Cyrotor;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class PageChanged extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        try {
            if( action.equals("pageChanged") == true ) {            	
                String page = args.getString(0);
                // The cast below needs the hosting activity to be a Cyrotor.
                if (page != null && page.length() > 0) { 
    				((Cyrotor)cordova.getActivity()).pageChanged(page);
    				callbackContext.success();
                    return true;
                } else {
                    callbackContext.error("PageChanged Plugin: Page not found");
                }
            } else {
                callbackContext.error("PageChanged Plugin: Invalid action");
            }
        } catch (JSONException e) {
            callbackContext.error("PageChanged Plugin: JSON Exception: " + e.getMessage());
        }
        return false;
    }
}
