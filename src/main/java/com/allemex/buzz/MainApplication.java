/*
 * Application subclass with a static AllowPush flag that starts true and is set true again
 * whenever setAppView stores a web view.
 */
package com.allemex.buzz;

import android.app.Application;
import android.webkit.WebView;

public class MainApplication extends Application {
	static final String TAG = MainApplication.class.getSimpleName();
	public static boolean AllowPush = true;
	private WebView myView;
	public MainApplication() { 
		
	}
	public void setAppView(WebView view){ 
		myView=view;
		AllowPush=true;
		if(AllowPush){
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	
	}

}
