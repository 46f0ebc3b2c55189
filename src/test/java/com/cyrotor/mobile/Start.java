package com.cyrotor.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, under Robolectric, and prints the URL that its web view
 * loaded: mvn -q test -Dtest=Start [-Dlink=cyrotor://...]. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String link = System.getProperty("link");
		// Without a link the launcher intent is used; with one, a VIEW intent limited to this
		// package so that only the app's own activity can answer it.
		Intent intent = link == null
				? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
		// The activity comes from the manifest, not a hard-coded class.
		String activity = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Activity app = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class), intent).setup().get();
		// Prints null if nothing was loaded.
		System.out.println("Loaded " + shadowOf((WebView) app.findViewById(100)).getLastLoadedUrl());
	}
}
