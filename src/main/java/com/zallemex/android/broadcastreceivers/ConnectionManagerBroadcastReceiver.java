/*
 * Switches a WebView between a bundled offline page and the sign-in page as connectivity changes.
 * CheckInternetConnection decides whether the device is online.
 */
package com.zallemex.android.broadcastreceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.zallemex.android.utils.CheckInternetConnection;

public class ConnectionManagerBroadcastReceiver extends BroadcastReceiver {

	private WebView mWebView;

	private static final String TAG = "Zallemex";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(new CheckInternetConnection(context).isConnectedToInternet()){
			Log.d(TAG, "Connection manager - Connected");
			// getUrl is null before any page has loaded, hence the null check; the match ignores
			// case.
			if (mWebView.getUrl() != null && mWebView.getUrl().toLowerCase().contains("no_internet")){
				// if connection is available and app is currently on no_internet screen -> redirect to sign-in page
				mWebView.loadUrl("https://app.example/users/sign_in");
			}			
		} else {
			Log.d(TAG, "Connection manager - NO connection");
			// The offline asset is reloaded on every broadcast that finds no connection, even when
			// it is already shown.
			mWebView.loadUrl("file:///android_asset/no_internet.html");
		}
		
	}
	
	/**
	 * onReceive uses this WebView without a null check, so it must be non-null.
	 */
	public ConnectionManagerBroadcastReceiver(WebView webView){
		mWebView = webView;
	}
}
