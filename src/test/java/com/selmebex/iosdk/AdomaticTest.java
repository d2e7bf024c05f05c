/*
 * Exercises Adomatic's fullscreen ad and more-games calls against a local AdServer, with
 * DwarfTowerActivity as the running game. setUp sends JDK HTTPS traffic through the server's
 * proxy, trusts its certificate, routes AsyncTask work to a paused executor and starts the game.
 * requestAd runs the background request and then the main looper, so the ad page lands in a
 * WebView that PageEngine records. The tests then drive that WebView's client by hand and check
 * the query the server saw, when the ad is attached to the content view and how links close it.
 */
package com.selmebex.iosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import adserver.AdServer;

import com.selmebex.dwarftower.DwarfTowerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Conscrypt is left out, so HTTPS here runs on the JDK's own providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdomaticTest.PageEngine.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AdomaticTest
{
	/** The page engine's part: remembers the WebView that a page was loaded into. */
	@Implements(WebView.class)
	public static class PageEngine extends ShadowWebView
	{
		/**
		 * Static so requestAd can read it after the looper runs; setUp resets it to null, so a
		 * test never sees a WebView from an earlier test.
		 */
		static WebView sLoaded;
		@RealObject
		WebView mReal;

		@Implementation
		@Override
		protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
		{
			// The super call keeps Robolectric's record of the load, which tests read through
			// getLastLoadDataWithBaseURL.
			super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
			sLoaded = mReal;
		}
	}

	private AdServer mServer;
	private Activity mGame;
	private final PausedExecutorService mBackground = new PausedExecutorService();

	@Before
	public void setUp() throws Exception
	{
		mServer = new AdServer();
		// With these properties, HttpsURLConnection sends its CONNECT to the AdServer's local
		// port, which tunnels it to the HTTPS server whatever host the URL names.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(mServer.port()));
		// The default factory trusts the server's certificate; tearDown clears only the proxy
		// properties and leaves this factory set.
		HttpsURLConnection.setDefaultSSLSocketFactory(mServer.trust());
		// Installed before the game is created, so any AsyncTask that Adomatic starts waits for
		// runAll.
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
		PageEngine.sLoaded = null;
		// setup takes the game through create, start and resume, and its onCreate registers it
		// with Iosdk.
		mGame = Robolectric.buildActivity(DwarfTowerActivity.class).setup().get();
		// The udid the server receives comes from this ANDROID_ID, which the first test checks as
		// "device 7".
		Settings.Secure.putString(mGame.getContentResolver(), Settings.Secure.ANDROID_ID, "device 7");
	}

	@After
	public void tearDown() throws Exception
	{
		mServer.stop();
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** The game's calls; the WebView that the ad page was loaded into, or null. */
	private WebView requestAd(String product)
	{
		Adomatic.init(product, "key 1");
		Adomatic.requestFullscreenAd("DE");
		// The order matters: the background request runs first, and its result reaches the main
		// thread only when the looper idles, which is where the page gets loaded.
		mBackground.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return PageEngine.sLoaded;
	}

	/**
	 * Reports the page as loaded, which is the point where the ad gets attached to the screen, as
	 * the first test shows.
	 */
	private static WebViewClient finish(WebView ad)
	{
		WebViewClient client = shadowOf(ad).getWebViewClient();
		client.onPageFinished(ad, "about:blank");
		return client;
	}

	private View content()
	{
		// android.R.id.content is the activity's content frame, which the ad is expected to join.
		return mGame.findViewById(android.R.id.content);
	}

	@Test
	public void fullscreenAdShowsOnceOverTheGame()
	{
		WebView ad = requestAd("Dwarf Tower");
		Map<String, String> query = mServer.lastQuery();
		assertEquals("Dwarf Tower", query.get("product"));
		// Joining the five fields gives one assertion that shows every mismatch at once.
		assertEquals("android|phone|device 7|key 1|DE", query.get("os") + "|" + query.get("devicetype") + "|"
			+ query.get("udid") + "|" + query.get("secretKey") + "|" + query.get("testcountry"));
		assertTrue(Integer.parseInt(query.get("width")) > 0 && Integer.parseInt(query.get("height")) > 0);
		assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("Dwarf Tower for your phone"));
		// The page is loaded but not attached: the ad joins the view tree only after
		// onPageFinished.
		assertNull(ad.getParent());

		WebViewClient client = finish(ad);
		assertSame(content(), ad.getParent());
		// The close link is consumed and detaches the ad, and a later onPageFinished must not
		// attach it again, so the ad shows only once.
		assertTrue(client.shouldOverrideUrlLoading(ad, "null:close"));
		assertNull(ad.getParent());
		client.onPageFinished(ad, "about:blank");
		assertNull(ad.getParent());
	}

	@Test
	@Config(qualifiers = "w600dp-h960dp")
	public void largeScreenAsksForTabletAd()
	{
		requestAd("Dwarf Tower");
		assertEquals("tablet", mServer.lastQuery().get("devicetype"));
	}

	@Test
	public void noAdWithoutAnAnswer() throws Exception
	{
		// An empty product makes the server answer 400, and after stop the connection fails;
		// neither case loads a page.
		assertNull(requestAd(""));
		mServer.stop();
		assertNull(requestAd("Dwarf Tower"));
	}

	@Test
	public void adLinksOpenTheirAddressAndClose()
	{
		// Each pair is the link the ad follows and the ACTION_VIEW data it must open: market links
		// pass through unchanged, external becomes http and externals becomes https.
		String[][] links = {{"market://details?id=x", "market://details?id=x"},
			{"external://example.org/a", "http://example.org/a"}, {"externals://example.org/b", "https://example.org/b"}};
		for(String[] link : links)
		{
			WebView ad = requestAd("Dwarf Tower");
			assertTrue(finish(ad).shouldOverrideUrlLoading(ad, link[0]));
			Intent view = shadowOf(mGame).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW + " " + link[1], view.getAction() + " " + view.getDataString());
			assertNull(ad.getParent());
		}
		WebView ad = requestAd("Dwarf Tower");
		// A load error detaches the ad as well.
		finish(ad).onReceivedError(ad, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://example.org");
		assertNull(ad.getParent());
	}

	@Test
	public void moreGamesOpensBrowserWhenOneIsInstalled() throws Exception
	{
		Adomatic.init("Dwarf Tower", "key 1");
		Method moreGames = Adomatic.class.getDeclaredMethod("requestMoreGames", String.class);
		moreGames.setAccessible(true);
		moreGames.invoke(null, "ios");
		// With no activity handling https VIEW intents, the call starts nothing.
		assertNull(shadowOf(mGame).getNextStartedActivity());

		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		// Registering a browser with an https VIEW filter makes the same call start an activity.
		shadowOf(mGame.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(mGame.getPackageManager()).addIntentFilterForActivity(browser, filter);
		moreGames.invoke(null, "ios");
		String page = shadowOf(mGame).getNextStartedActivity().getDataString();
		// The page is built on the ad server's host with foros set to the argument, and the space
		// in the product is encoded as %20.
		assertTrue(page, page.startsWith("https://ad-server.example/moregames?") && page.endsWith("&foros=ios"));
		assertTrue(page, page.contains("product=Dwarf%20Tower"));
	}
}
