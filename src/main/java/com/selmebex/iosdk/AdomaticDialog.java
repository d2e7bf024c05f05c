/*
 * Renders fetched ad HTML in a JavaScript-enabled WebView and, when the page first finishes
 * loading, attaches that WebView full-screen to the running activity's content frame. Links in the
 * page act as commands: special schemes open the store or a browser, or close the ad. Load errors
 * also close it. The RelativeLayout itself never holds the WebView; the view is added to and
 * removed from the activity's content FrameLayout.
 */
package com.selmebex.iosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Shows the ad html in a full screen webview on top of the running activity.
 */
public class AdomaticDialog extends RelativeLayout {
	private WebView mWebView;
	private static final String TAG = AdomaticDialog.class.getSimpleName();
    boolean mLoaded = false;

	private static final FrameLayout.LayoutParams MATCH =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	@SuppressLint("SetJavaScriptEnabled")
	public AdomaticDialog(String htmlSource) {
		super(Iosdk.getRunningActivity().getApplicationContext());

		Context context = Iosdk.getRunningActivity().getApplicationContext();
		// Must run before onPageFinished, which calls CookieSyncManager.getInstance() to sync
		// cookies.
		CookieSyncManager.createInstance(context);
		mWebView = new WebView(context);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.setLayoutParams(MATCH);
		mWebView.setWebViewClient(new AdomaticWebViewClient());
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.loadDataWithBaseURL(null, htmlSource, "text/html", "utf-8", null);
		// TODO pretty much crucial to have one of the "working" js scales to match display width
		mWebView.setInitialScale(5);
		// disallow scrolling - should prevent otherwise random scrolling
		mWebView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes only move events, so the page cannot scroll, while taps
				// and releases still reach it and follow links.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
	}

	private class AdomaticWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			String urldecode = null;
			boolean should_stop = false;
			try {
				urldecode = URLDecoder.decode(url, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				should_stop = true;
			}

			// Matching uses contains on the decoded URL, so a scheme word anywhere in it triggers
			// its branch; null: closes the ad without opening anything.
			if (urldecode.contains("null:")) {
				should_stop = true;
			} else if (urldecode.contains("market:") ) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urldecode));
				Iosdk.getRunningActivity().startActivity(browserIntent);
				should_stop = true;
			} else if (urldecode.contains("external:")) {
				urldecode = urldecode.replace("external", "http");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urldecode));
				Iosdk.getRunningActivity().startActivity(browserIntent);
				should_stop = true;
			} else if (urldecode.contains("externals:")) {
				urldecode = urldecode.replace("externals", "https");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urldecode));
				Iosdk.getRunningActivity().startActivity(browserIntent);
				should_stop = true;
			}

			// Returning true stops the WebView from loading the URL itself, and removing it from
			// the content frame closes the ad; any other URL returns false and loads inside the
			// ad.
			if (should_stop) {
				mWebView.stopLoading();
				final FrameLayout frame = (FrameLayout) mWebView.getParent();
				if (mWebView != null && frame != null) {
					frame.removeView(mWebView);
				}
				return true;
			}
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Any load error closes the ad the same way, if the view is already attached.
			final FrameLayout frame = (FrameLayout) mWebView.getParent();
			if (mWebView != null && frame != null) {
				frame.removeView(mWebView);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CookieSyncManager.getInstance().sync();
            // avoid adding the webview again (after the user removes it)
            if(!mLoaded) {
                // The content view is the activity's root FrameLayout, so the MATCH layout params
                // make the ad fill it.
                final FrameLayout frame = Iosdk
                        .getRunningActivity().getWindow().getDecorView()
                        .findViewById(android.R.id.content);
                frame.addView(mWebView);
            }
            mLoaded = true;
		}
	}
}
