/*
 * Hosts the Cordova web page and passes native events into it as javascript: URLs. onCreate loads
 * a tablet or phone page, starts BeaconServ, exposes WebAppInterface to page scripts as mainApp,
 * and registers an orientation listener and a local receiver for enter_region broadcasts;
 * onDestroy releases these last two. The receiver and onResume both turn the same intent extras
 * into one ShowAlert call with 17 quoted arguments escaped by jsEscape. onResume does this only
 * when the current intent has a non-empty Source extra, and onNewIntent makes a new intent
 * current. onPause and onResume keep isBackground and the IsBackground preference in step.
 */
package com.allemex.buzz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.webkit.WebView;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class CordovaApp extends CordovaActivity {

	public static Context mContext;
	/**
	 * Static flag that is true from onPause until the next onResume; the IsBackground preference
	 * holds the same value.
	 */
	public static boolean isBackground = false;
	/**
	 * Last orientation band sent to the page; because it starts as "undefined", the first band
	 * that is recognised always differs from it and is sent.
	 */
	private String myOrientation = "undefined";
	private BroadcastReceiver mRegionEnterReceiver;
	private OrientationEventListener orientationListener;
	public static org.apache.cordova.CordovaWebView cordovaAppView;
	public CordovaWebView cordovaWebView ;
	/**
	 * Becomes true once onNewIntent has run and is not reset, so every later resume with a Source
	 * extra calls the page at once.
	 */
	private boolean fromNewIntent;

	// Escapes a value for use inside a single-quoted JavaScript string literal of a javascript: URL,
	// which the web view percent-decodes before it runs the script.
	private static String jsEscape(String value) {
		if (value == null) {
			return "null";
		}
		// Backslashes are doubled first so that the backslashes added for quotes and line breaks
		// are not doubled again; for example 50% off becomes 50%25 off, which the web view decodes
		// back to 50% off.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
	}
	
	protected void onPause() {
		isBackground = true;
		SharedPreferences backgroundState = getSharedPreferences("IsBackground", MODE_PRIVATE);
		SharedPreferences.Editor edit = backgroundState.edit();
		edit.putBoolean("background",  true);
		// commit() writes synchronously, so the flag is stored before the pause goes on.
		edit.commit();
	    super.onPause();
	  }
	
	@Override
	protected void onResume() {
		  
		try {
		  isBackground =false;
		 super.onResume();
		 SharedPreferences backgroundState = getSharedPreferences("IsBackground", MODE_PRIVATE);
		 SharedPreferences.Editor edit = backgroundState.edit();
		 edit.putBoolean("background",  false);
		edit.commit();
	 	 Intent intent = getIntent();
	 	 Log.i("TAG","resumed 1");
		 String beaconSource= intent.getStringExtra("Source");
	  	// A non-empty Source extra marks an intent that carries a region alert; blanking it on the
	  	// next line stops a later resume with the same intent from showing the alert again.
	  	if(beaconSource!=null&& !beaconSource.equals(""))
		  	{
	  		Log.i("TAG","resumed");
			  intent.putExtra("Source", "");
			 
					// AppPrompt and OSPrompt must be present, because a missing one throws here
					// and the outer catch drops the whole alert; single quotes become hyphens, so
					// It's reads It-s.
					String beaconAppPrompt= intent.getStringExtra("AppPrompt").replaceAll("'", "-");
				 	 String beaconDestinationType =intent.getStringExtra("DestinationType");
				  	String beaconGameLabel=intent.getStringExtra("GameLabel");
				    String beaconImage=  intent.getStringExtra("ImageURL");
					  String beaconUrl= intent.getStringExtra("DestinationParameter");
					  String beaconIsGameEnabled= intent.getStringExtra("IsGameEnabled")	;
					String beaconPlaceID=  intent.getStringExtra("Place");
					 String beaconDetailsButton =intent.getStringExtra("DetailsButton");
					 String beaconCancelButton=intent.getStringExtra("CancelButton");
					 String beaconCampaignName=intent.getStringExtra("CampaignName");
					 String beaconOSPrompt=intent.getStringExtra("OSPrompt").replaceAll("'", "-");
					 String beaconId=intent.getStringExtra("Id");
					 String beaconLatitude=intent.getStringExtra("Latitude");
					 String beaconLongitude=intent.getStringExtra("Longitude");
					 String beaconMinor=intent.getStringExtra("Minor");
					 String beaconMajor=intent.getStringExtra("Major");
				 
  
			
			 // The argument order differs from the read order, since ImageURL comes third, before
			 // PlaceID and GameLabel; a missing extra reaches the page as the quoted text 'null',
			 // not as a JavaScript null.
			 final String js="javascript:ShowAlert('"+jsEscape(beaconAppPrompt)+"','"+jsEscape(beaconDestinationType)+"','"+jsEscape(beaconImage)+"','"+jsEscape(beaconUrl)+"','"+jsEscape(beaconPlaceID)+"','"
				+jsEscape(beaconGameLabel)+"','"+jsEscape(beaconIsGameEnabled)+"','"+jsEscape(beaconDetailsButton)+"','"+jsEscape(beaconCancelButton)+"','"+jsEscape(beaconCampaignName)+"','"+jsEscape(beaconId)+"','"+jsEscape(beaconOSPrompt)+"','"+jsEscape(beaconSource)+"','"+jsEscape(beaconLatitude)+"','"+jsEscape(beaconLongitude)+"','"+jsEscape(beaconMajor)+"','"+jsEscape(beaconMinor)+"')";
			 
				 // On a cold start the call is posted to the main looper 10000 ms later, which
				 // gives the page started in onCreate time to load; after onNewIntent it runs at
				 // once, and exceptions are swallowed on both paths.
				 if(!fromNewIntent)
				 {
				 new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					 @Override
					 public void run() {
						try{
					 		appView.loadUrl(js);
					 	}catch(Exception ex) { }
					 }
					}, 10000);
				 }
				 else
				 {
					 appView.loadUrl(js);
				 }
				
				
		  	}
		} catch(Exception ex) { }
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
	super.onNewIntent(intent);

    // Replacing the stored intent lets onResume, which runs next, read the new extras through
    // getIntent().
    setIntent(intent);
    fromNewIntent=true;
  }

    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init() creates appView, and every later step of this method uses it.
		super.init();
		
		mContext = this;	
	 
		WebView webV=(WebView)appView.getEngine().getView();
		
		// setAppView stores the web view on this newly constructed instance.
		MainApplication MyApp =new MainApplication();		
		MyApp.setAppView(webV);
		
		webV.getSettings().setJavaScriptEnabled(true);

			// Masking screenLayout isolates the size class; only the extra-large class gets
			// tablet.html and landscape, and every other class gets index.html and portrait.
			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				// on an extra-large screen device ...
				super.loadUrl("file:///android_asset/www/tablet.html");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

			} else {
				super.loadUrl("file:///android_asset/www/index.html");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		
		
		Intent myIntent = new Intent(this, BeaconServ.class);
		startService(myIntent);

		orientationListener = new OrientationEventListener (CordovaApp.this) {
			public void onOrientationChanged(int orientation) {

				// Negative readings, which the listener reports as -1 when the device lies near
				// flat, are skipped.
				if (orientation >= 0) {

					String tmpo = "";
					// Readings fall into four 60-degree bands separated by 30-degree dead zones;
					// 45 matches no band, leaves tmpo empty and sends nothing, while 95 gives
					// landscape-right.
					if ((orientation > 330) || (orientation < 30)) {
						tmpo = "portrait-top";
					}
					if ((orientation > 60) && (orientation < 120)) {
						tmpo = "landscape-right";
					}
					if ((orientation > 150) && (orientation < 210)) {
						tmpo = "portrait-bottom";
					}
					if ((orientation > 240) && (orientation < 300)) {
						tmpo = "landscape-left";
					}
				    // The page is told only when the band changes, so repeated readings within one
				    // band send a single call.
				    if((!myOrientation.equals(tmpo))&&(tmpo.equals("")==false))
				    {
				    	myOrientation = tmpo;

						if (tmpo.equals("portrait-top"))
							appView.loadUrl("javascript:deviceOrientationChanged(0);");
						if (tmpo.equals("landscape-right"))
							appView
									.loadUrl("javascript:deviceOrientationChanged(90);");
						if (tmpo.equals("portrait-bottom"))
							appView
									.loadUrl("javascript:deviceOrientationChanged(180);");
						// The left landscape band, around 270 degrees, is reported to the page as
						// -90.
						if (tmpo.equals("landscape-left"))
							appView
									.loadUrl("javascript:deviceOrientationChanged(-90);");
				    }
				}
			}
		};
		orientationListener.enable();
	
		// Page scripts reach WebAppInterface as the global mainApp, for example
		// mainApp.showToast(text).
		webV.addJavascriptInterface(new WebAppInterface(this), "mainApp");
		mRegionEnterReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				
		// Senders must include AppPrompt and OSPrompt, because reading either one when it is
		// absent throws out of onReceive before any script is built.
		String	beaconAppPrompt= intent.getStringExtra("AppPrompt").replaceAll("'", "-");
				  String beaconDestinationType =intent.getStringExtra("DestinationType");
				  String beaconGameLabel =intent.getStringExtra("GameLabel");
				String  beaconSource= intent.getStringExtra("Source");
				String beaconImage=  intent.getStringExtra("ImageURL");
				 String beaconUrl= intent.getStringExtra("DestinationParameter");
					
					 String beaconIsGameEnabled= intent.getStringExtra("IsGameEnabled")	;
					 String beaconPlaceID=  intent.getStringExtra("Place");
				 	 String beaconDetailsButton =intent.getStringExtra("DetailsButton");
					 String beaconCancelButton=intent.getStringExtra("CancelButton");
					 String beaconCampaignName=intent.getStringExtra("CampaignName");
					 String beaconOSPrompt=intent.getStringExtra("OSPrompt").replaceAll("'", "-");
					 String beaconId=intent.getStringExtra("Id");
					 String beaconLatitude=intent.getStringExtra("Latitude");
					 String beaconLongitude=intent.getStringExtra("Longitude");
					 String beaconMinor=intent.getStringExtra("Minor");
					 String beaconMajor=intent.getStringExtra("Major");
	 
				// Builds the same 17-argument ShowAlert call as onResume, so both must change
				// together if the page function's parameters change.
				String js="javascript:ShowAlert('"+jsEscape(beaconAppPrompt)+"','"+jsEscape(beaconDestinationType)+"','"+jsEscape(beaconImage)+"','"+jsEscape(beaconUrl)+"','"+jsEscape(beaconPlaceID)+"','"
				+jsEscape(beaconGameLabel)+"','"+jsEscape(beaconIsGameEnabled)+"','"+jsEscape(beaconDetailsButton)+"','"+jsEscape(beaconCancelButton)+"','"+jsEscape(beaconCampaignName)+"','"+jsEscape(beaconId)+"','"+jsEscape(beaconOSPrompt)+"','"+jsEscape(beaconSource)+"','"+jsEscape(beaconLatitude)+"','"+jsEscape(beaconLongitude)+"','"+jsEscape(beaconMajor)+"','"+jsEscape(beaconMinor)+"')";
				
				try{
				 	appView.loadUrl(js);
				
				 	}catch(Exception ex) { ex.printStackTrace();
				 	
				 	}
				
			}
			
		};
		// Only local broadcasts with the action enter_region reach the receiver, and it stays
		// registered until onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegionEnterReceiver, new IntentFilter("enter_region"));
		Log.i("cordovaApp", "on create called");
	}
	
	public void onDestroy() {
		super.onDestroy();
		// Releases the receiver and the sensor listener that were registered in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegionEnterReceiver);
		orientationListener.disable();

	}

	
	public Activity getActivity() {
		return this;
	}

}
