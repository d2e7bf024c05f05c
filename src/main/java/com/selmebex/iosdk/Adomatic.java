/*
 * Builds ad-server request URLs from screen size, OS version, device class, product, device id and
 * secret. It fetches a full-screen ad on a background task and passes the returned HTML to
 * AdomaticDialog. init must run first, because it fills the statics that every URL reads. All
 * calls take their context from Iosdk.getRunningActivity(), and requestFullscreenAd stores the URL
 * in mUrl just before requestAdomatic reads it.
 */
package com.selmebex.iosdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * for showing full screen "ads", which are just showing adomatic with some parameters set.
 * 
 *
 */
public class Adomatic {

	private static final String TAG = Adomatic.class.getSimpleName();

	private static final String baseUrl = "https://ad-server.example";
	private static String mUrl;
	private static String mUDID;
	private static String mProduct;
	private static String mSecret;

	/**
	 * stores product and secret, and reads the device's android id
	 * @param product "Taps Box", "Pals Box", "Dwarf Tower" etc.
	 */
	public static void init(String product, String secret) {
		mProduct = product;
		mSecret = secret;
		// The device id is read through the running activity's content resolver, so an activity
		// must already be running when init is called.
		mUDID = Settings.Secure.getString(Iosdk
				.getRunningActivity().getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static boolean isTablet()
	{
		Activity a = Iosdk.getRunningActivity();
		
		float xdpi = a.getResources().getDisplayMetrics().xdpi;
		float ydpi = a.getResources().getDisplayMetrics().ydpi;
		int width = a.getResources().getDisplayMetrics().widthPixels;
		int height = a.getResources().getDisplayMetrics().heightPixels;
		
		// screen diagonal in inches: sqrt of (width^2+height^2)
		double screenInches = Math.sqrt(Math.pow(width / xdpi, 2) + Math.pow(height / ydpi, 2));
		
		// Example: 720x1280 px at 320 dpi gives 2.25 and 4.0 inches and a diagonal of about 4.59,
		// so the device counts as a phone; 4.8 inches and above count as a tablet.
		if (screenInches >= 4.8) {
			return true;
		} else {
			return false;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static String formParametersString(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) Iosdk.getRunningActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		// get the entire display size, including on screen buttons
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			// Real metrics include the system bar areas, so width and height describe the whole
			// panel, while isTablet uses the resources' metrics.
			disp.getRealMetrics(dm);
		}
		else
		{
			disp.getMetrics(dm);
		}
		int width = dm.widthPixels;
		int height = dm.heightPixels;


		String os = "android";			// TODO there probably is some other way to get this value!
		String androidOS = Build.VERSION.RELEASE;
		String deviceType = isTablet() ? "tablet" : "phone";
		String params = "width=%d&height=%d&os=%s&osversion=%s&devicetype=%s&product=%s&udid=%s&secretKey=%s";
		params = String.format(params, width, height, os, Uri.encode(androidOS), deviceType, Uri.encode(mProduct), Uri.encode(mUDID), Uri.encode(mSecret));
		return params;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) public static void requestFullscreenAd(String testCountry){
		mUrl = baseUrl + "/serve?";
		mUrl += formParametersString();
		// testCountry must be non-null; an empty string leaves the parameter out, and a non-empty
		// one is appended without encoding.
		if (testCountry.length() > 0)
		{
			mUrl += "&testcountry=";
			mUrl += testCountry;
		}
		// the full url carries the secret key, so only the endpoint is logged
		Log.d("adomatic", "requesting from url: " + baseUrl + "/serve");
		requestAdomatic();
	}

	private static void requestMoreGames(String forOS){
		String url = baseUrl + "/moregames?";
		url += formParametersString();
		url += "&foros=";
		url += forOS;
		// the full url carries the secret key, so only the endpoint is logged
		Log.d("adomatic", "more games from url: " + baseUrl + "/moregames");
		Uri webpage = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
		// The URL goes to whatever app handles ACTION_VIEW for it; if none resolves, the call does
		// nothing.
		if (intent.resolveActivity(Iosdk.getRunningActivity().getPackageManager()) != null) {
			Iosdk.getRunningActivity().startActivity(intent);
		}
	}
	
	/**
	 * Fetches the URL passed as the single execute argument off the main thread and, on success,
	 * builds the ad dialog on the main thread in onPostExecute.
	 */
	private static class RequestAdomaticAsyncTask extends AsyncTask<String, Void, Boolean> {
		private String mHtmlSource;
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean success = true;
			StringBuilder htmlSource = new StringBuilder();
			URL url;
			try {
				url = new URL(params[0]);
			} catch (MalformedURLException e1) {
				e1.printStackTrace();
				return false;
			}
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) url.openConnection();
				// Only the connection phase is bounded, to 5000 ms; a timeout there surfaces as
				// SocketTimeoutException and yields false.
				conn.setConnectTimeout(5000);
				conn.setRequestMethod("GET");
				int responseCode = conn.getResponseCode();
				// The body is read before the status is checked; statuses of 400 and up make
				// getInputStream throw, so they end in the IOException branch, not the else below.
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					// readLine drops line terminators, so the HTML is joined into one line with no
					// newlines.
					htmlSource.append(line);
				}
				mHtmlSource = htmlSource.toString();

				if (responseCode == HttpURLConnection.HTTP_OK) {

				} else {
					Log.e(TAG, conn.getResponseMessage());
					success = false;
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e1) {
				e1.printStackTrace();
				return false;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				// No reference is kept; the dialog's WebViewClient attaches the view to the
				// activity once the HTML finishes loading.
				new AdomaticDialog(mHtmlSource);
			}else{

			}
		}

	}
	
	private static void requestAdomatic(){
		new RequestAdomaticAsyncTask().execute(mUrl);
	}

}
