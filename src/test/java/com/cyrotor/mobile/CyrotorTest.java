/*
 * Robolectric tests that start the Cyrotor activity and check the web view it builds, the splash
 * dialog, the deep link and invitation URLs, the options menu and the Utilities object exposed to
 * JavaScript. Several tests talk to the native side the way cordova.js does, by calling the chrome
 * client's onJsPrompt directly. openBridge() must run first, because messages() and report() embed
 * the secret it obtains. Menu tests create the menu once and then call onPrepareOptionsMenu after
 * each page change to read which items are visible.
 */
package com.cyrotor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.WebSettings;

import com.cyrotor.mobile.plugin.PageChanged;

import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CyrotorTest {
	private static final String HOME = "file:///android_asset/www/index-android.html";

	private Cyrotor app;
	private CordovaWebView web;
	/**
	 * Stays 0 until openBridge() parses the gap_init answer into it.
	 */
	private int secret;

	private void start(Intent intent) {
		app = Robolectric.buildActivity(Cyrotor.class, intent).setup().get();
		// The web view is found under the fixed id 100 and cast to CordovaWebView so that tests
		// can reach its plugin manager.
		web = (CordovaWebView) app.findViewById(100);
	}

	/** Plays cordova.js: a prompt that the web view's chrome client answers. */
	private String prompt(String message, String defaultValue) {
		// The receiver does nothing; the chrome client's answer is read back afterwards through
		// getStringResult.
		JsPromptResult result = new JsPromptResult(r -> { });
		shadowOf(web).getWebChromeClient().onJsPrompt(web, HOME, message, defaultValue, result);
		return result.getStringResult();
	}

	/** Turns the bridge on, as cordova.js does once the page has loaded. */
	private void openBridge() {
		// Integer.parseInt throws if the answer to gap_init is not a number, so a bridge that
		// failed to start fails the test here.
		secret = Integer.parseInt(prompt("", "gap_init:0"));
	}

	/** What the page has been sent since it last asked. */
	private String messages() {
		return prompt("0", "gap_poll:" + secret);
	}

	/** A PageChanged call from the page; returns the native side's answer. */
	private String report(String action, String args) {
		// The call id "PageChanged1" comes back in the answer, for example "S01 PageChanged1" on
		// success or "F09 PageChanged1 ..." on failure.
		return prompt(args, "gap:[" + secret + ",\"PageChanged\",\"" + action + "\",\"PageChanged1\"]");
	}

	private Menu menu() {
		Menu menu = new RoboMenu(app);
		app.onCreateOptionsMenu(menu);
		return menu;
	}

	private String visibleItems(Menu menu) {
		// A false result means the activity shows no menu at all, which is reported as "no menu"
		// rather than as an empty string.
		if (!app.onPrepareOptionsMenu(menu)) {
			return "no menu";
		}
		String visible = "";
		for (int i = 0; i < menu.size(); i++) {
			// Each visible title is followed by ';', so one visible Settings item gives
			// "Settings;".
			visible += menu.getItem(i).isVisible() ? menu.getItem(i).getTitle() + ";" : "";
		}
		return visible;
	}

	@Test
	public void startLoadsHomeWithUtilitiesAndPageChanged() {
		start(new Intent(Intent.ACTION_MAIN));
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
		assertEquals(CordovaWebViewClient.class, shadowOf(web).getWebViewClient().getClass());
		assertEquals(WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
		// The Utilities object must be registered under the name "util", which later tests use to
		// fetch it again.
		assertTrue(shadowOf(web).getJavascriptInterface("util") instanceof Utilities);
		assertTrue(web.pluginManager.getPlugin("PageChanged") instanceof PageChanged);
	}

	@Test
	public void splashFillsTheDisplayAndGoesAfterItsTime() {
		start(new Intent(Intent.ACTION_MAIN));
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		assertEquals(R.style.SplashscreenDialogTheme, ((ContextThemeWrapper) splash.getContext()).getThemeResId());
		View image = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.splash, shadowOf(image.getBackground()).getCreatedFromResId());
		// The splash image is stretched to at least the full display height.
		assertEquals(app.getWindowManager().getDefaultDisplay().getHeight(), image.getMinimumHeight());
		// The first splash is shown while the activity is not yet fullscreen, so its window lacks
		// FLAG_FULLSCREEN.
		assertEquals(0, splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The splash is still showing at 4999 ms and is gone at exactly 5000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
		assertTrue(splash.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertFalse(splash.isShowing());

		// Once the activity is fullscreen, the dialog that loadHome shows carries FLAG_FULLSCREEN
		// as well.
		app.goFullscreen();
		app.loadHome();
		assertTrue((ShadowDialog.getLatestDialog().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void linkIsHandedToThePageOnceEscaped() {
		// The link has an apostrophe and a backslash so that the test can check how both are
		// escaped.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("cyrotor://open/it's\\here")));
		assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
		openBridge();
		String first = report("pageChanged", "[\"home\"]") + messages();
		// The page receives it\'s\\here inside single quotes, so the JavaScript string it builds
		// matches the link's text.
		assertTrue(first, first.contains("handleOpenURL('cyrotor://open/it\\'s\\\\here');"));
		// A second home report brings no handleOpenURL, so the link is delivered only once.
		String second = report("pageChanged", "[\"home\"]") + messages();
		assertFalse(second, second.contains("handleOpenURL"));
	}

	@Test
	public void invitationLoadsItsFragment() {
		start(new Intent(Intent.ACTION_MAIN));
		app.loadInvitation("proto1", "page2", "key3", "sketched", "cyrotor.com/api", "v1");
		assertEquals(HOME + "#invitation/proto1/page2/sketched/key3/https%3A%2F%2Fcyrotor.com%2Fapi/v1",
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pageReportsChangeTheMenuAndBadOnesAnswerWithAnError() {
		start(new Intent(Intent.ACTION_MAIN));
		openBridge();
		Menu menu = menu();
		// Before the page reports any page, the menu stays hidden.
		assertEquals("no menu", visibleItems(menu));
		assertTrue(report("pageChanged", "[\"home\"]").contains("S01 PageChanged1"));
		assertEquals("Settings;", visibleItems(menu));

		// An empty page name, an unknown action and a missing argument each fail with their own
		// message.
		assertTrue(report("pageChanged", "[\"\"]").contains("F09 PageChanged1 sPageChanged Plugin: Page not found"));
		assertTrue(report("showPage", "[\"simulation\"]").contains("F09 PageChanged1 sPageChanged Plugin: Invalid action"));
		assertTrue(report("pageChanged", "[]").contains("F09 PageChanged1 sPageChanged Plugin: JSON Exception"));
		// Failed reports leave the menu as it was.
		assertEquals("Settings;", visibleItems(menu));

		// An unknown page name hides the menu again.
		report("pageChanged", "[\"somewhere\"]");
		assertEquals("no menu", visibleItems(menu));
	}

	@Test
	public void menuShowsTheItemsOfEachPage() {
		start(new Intent(Intent.ACTION_MAIN));
		Menu menu = menu();
		app.pageChanged("simulation");
		assertEquals("Refresh;Plain;Sketched;Page list;Calibrate gyroscope;", visibleItems(menu));
		app.pageChanged("home");
		assertEquals("Settings;", visibleItems(menu));
		app.pageChanged("pages");
		assertEquals("Refresh;", visibleItems(menu));
		app.pageChanged("prototypes");
		assertEquals("Refresh;", visibleItems(menu));
	}

	@Test
	public void menuItemsSendTheirCallsToThePage() {
		start(new Intent(Intent.ACTION_MAIN));
		openBridge();
		Menu menu = menu();
		int[] items = { R.id.menu_refresh, R.id.menu_plain, R.id.menu_sketched, R.id.menu_calibrate_gyroscope,
				R.id.menu_go_page_list, R.id.menu_settings };
		String[] calls = { "app.getCurrentView().refresh();", "app.getCurrentView().switchPlain();",
				"app.getCurrentView().switchSketched();", "app.getCurrentView().calibrateGyroscope();",
				"app.getCurrentView().goToPageList()", "app.navigate('settings');" };
		for (int i = 0; i < items.length; i++) {
			assertTrue(app.onOptionsItemSelected(menu.findItem(items[i])));
			// Each menu item queues its JavaScript call, which is the last message the page
			// receives, after a "J" marker.
			assertTrue(messages().endsWith("J" + calls[i]));
		}
	}

	@Test
	public void fullscreenSetsOneFlagAndClearsTheOther() {
		start(new Intent(Intent.ACTION_MAIN));
		// Masking with both flags shows that each call clears the flag it does not set.
		int both = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
		app.goFullscreen();
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, app.getWindow().getAttributes().flags & both);
		app.goNonFullscreen();
		assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, app.getWindow().getAttributes().flags & both);
	}

	@Test
	public void screenFiguresFollowTheWidthInInches() {
		start(new Intent(Intent.ACTION_MAIN));
		Utilities util = (Utilities) shadowOf(web).getJavascriptInterface("util");
		// Robolectric's default density is 160 dpi, which fixes the pixel thresholds below.
		assertEquals(160, util.getDensityDpi());
		// 160 dpi: below 480 px is under 3 inches, above 800 px over 5
		assertEquals("smartphone", util.getDeviceType(479));
		assertEquals("7inch", util.getDeviceType(480));
		assertEquals("7inch", util.getDeviceType(800));
		assertEquals("10inch", util.getDeviceType(801));
		// The scaling divides the width by a base width for each device type: 320 for a
		// smartphone, 600 for 7 inch and 768 for 10 inch.
		assertEquals(479f / 320, util.getSimulationScaling(479), 1e-6);
		assertEquals(480f / 600, util.getSimulationScaling(480), 1e-6);
		assertEquals(800f / 600, util.getSimulationScaling(800), 1e-6);
		assertEquals(801f / 768, util.getSimulationScaling(801), 1e-6);
		// A width of 323 gives exactly 1.0 rather than 323/320, while 324 gives 324/320, so
		// smartphone scaling only starts between the two.
		assertEquals(1.0f, util.getSimulationScaling(323), 0f);
		assertEquals(324f / 320, util.getSimulationScaling(324), 1e-6);
	}

	@Test
	public void signInAnswersAnyHostsAuthRequest() {
		start(new Intent(Intent.ACTION_MAIN));
		((Utilities) shadowOf(web).getJavascriptInterface("util")).addAuthToken("ann", "secret");
		String[] answer = new String[1];
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String username, String password) {
				answer[0] = username + ":" + password;
			}
		};
		// Only one host and realm are tried here; the stored token is passed to proceed as the
		// user name and password.
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "cyrotor.com", "Prototypes");
		assertEquals("ann:secret", answer[0]);
	}
}
