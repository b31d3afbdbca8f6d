package com.allemex.buzz;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
	public static boolean isBackground = false;
	private String myOrientation = "undefined";
	private BroadcastReceiver mRegionEnterReceiver;
	private OrientationEventListener orientationListener;
	public static org.apache.cordova.CordovaWebView cordovaAppView;
	public CordovaWebView cordovaWebView ;
	private boolean fromKilled;

	// Escapes a value for use inside a single-quoted JavaScript string literal of a javascript: URL,
	// which the web view percent-decodes before it runs the script.
	private static String jsEscape(String value) {
		if (value == null) {
			return "null";
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
	}
	
	protected void onPause() {
		isBackground = true;
		SharedPreferences beaconStored = getSharedPreferences("IsBackground", 0);
		SharedPreferences.Editor edit = beaconStored.edit();
		edit.putBoolean("background",  true);
		edit.commit();
	    super.onPause();
	  }
	
	@Override
	protected void onResume() {
		  
		try {
		  isBackground =false;
		 super.onResume();
		 SharedPreferences beaconStored = getSharedPreferences("IsBackground", 0);
		 SharedPreferences.Editor edit = beaconStored.edit();
		 edit.putBoolean("background",  false);
		edit.commit();
	 	 Intent intent = getIntent();
	 	 Log.i("TAG","resumed 1");
		 String beaconSource= intent.getStringExtra("Source");
	  	if(beaconSource!=null&& !beaconSource.equals(""))
		  	{
	  		Log.i("TAG","resumed");
			  intent.putExtra("Source", "");
			 
					String beaconAppPrompt= String.valueOf(intent.getStringExtra("AppPrompt").replaceAll("'", "-"));
				 	 String beaconDestinationType =intent.getStringExtra("DestinationType");
				  	java.lang.String Message1=intent.getStringExtra("GameLabel");
				  	java.lang.String beaconSource1= beaconSource;
				    String beaconImage=  intent.getStringExtra("ImageURL");
					  String beaconUrl= intent.getStringExtra("DestinationParameter");
					  String beaconGameEnabled= intent.getStringExtra("IsGameEnabled")	;
					String beaconPlaceID=  intent.getStringExtra("Place");
					 String beaconDetailsButton =intent.getStringExtra("DetailsButton");
					 String beaconCancelButton=intent.getStringExtra("CancelButton");
					 java.lang.String beaconCampaignName=intent.getStringExtra("CampaignName");
					 String beaconOSPrompt=String.valueOf(intent.getStringExtra("OSPrompt").replaceAll("'", "-"));
					 String beaconId=intent.getStringExtra("Id");
					 String beaconlatitude=intent.getStringExtra("Latitude");
					 String beaconLongitude=intent.getStringExtra("Longitude");
					 String beaconMinor=intent.getStringExtra("Minor");
					 String beaconMajor=intent.getStringExtra("Major");
			 final java.lang.String fsetCamName=beaconAppPrompt;
			 	 final java.lang.String fsetType=beaconDestinationType;
			    final String fsetGame =beaconGameEnabled ;
			    final String fsetDetails=beaconDetailsButton ;
			    final java.lang.String fsetPromt=beaconCampaignName;
			   final String fsetPId=java.lang.String.valueOf(beaconPlaceID);
			   final java.lang.String fsetBPromt=beaconOSPrompt;
			   final java.lang.String fsetLabel = Message1;
			   final java.lang.String fsetSource = beaconSource1;
			    final java.lang.String fsetImg=java.lang.String.valueOf( beaconImage);
			    final java.lang.String fsetCancel=java.lang.String.valueOf( beaconCancelButton);
				 final String fpUrl=java.lang.String.valueOf( beaconUrl);
				 final java.lang.String fsetDpId=java.lang.String.valueOf(beaconId);
				 final java.lang.String fsetLat=java.lang.String.valueOf(beaconlatitude);
				 final java.lang.String fsetLng=java.lang.String.valueOf(beaconLongitude);
				 final java.lang.String fsetMinor=beaconMinor;
				final  java.lang.String fsetMajor=beaconMajor;
				 
  
			
			 final java.lang.String js="javascript:ShowAlert(\'"+jsEscape(fsetCamName)+"\',\'"+jsEscape(fsetType)+"\',\'"+jsEscape(fsetImg)+"\',\'"+jsEscape(fpUrl)+"\',\'"+jsEscape(fsetPId)+"\',\'"
						+jsEscape(fsetLabel)+"\',\'"+jsEscape(fsetGame)+"\',\'"+jsEscape(fsetDetails)+"\',\'"+jsEscape(fsetCancel)+"\',\'"+jsEscape(fsetPromt)+"\',\'"+jsEscape(fsetDpId)+"\',\'"+jsEscape(fsetBPromt)+"\',\'"+jsEscape(fsetSource)+"\',\'"	+ jsEscape(fsetLat)+"\',\'"+jsEscape(fsetLng)+"\',\'"	+ jsEscape(fsetMajor)+"\',\'"	+ jsEscape(fsetMinor)+"\'"+")";
			 
				 if(!fromKilled)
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

    setIntent(intent);
    fromKilled=true;
  }

    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.init();
		
		mContext = this;	
	 
		WebView webV=(WebView)appView.getEngine().getView();
		
		MainApplication MyApp =new MainApplication();		
		MyApp.setAppView(webV);
		
		webV.getSettings().setJavaScriptEnabled(true);

			if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4) {
				// on an extra-large screen device ...
				super.loadUrl("file:///android_asset/www/tablet.html");
				setRequestedOrientation(0);

			} else {
				super.loadUrl("file:///android_asset/www/index.html");
				setRequestedOrientation(1);
			}
		
		
		Intent myIntent = new Intent(this, BeaconServ.class);
		startService(myIntent);

		orientationListener = new OrientationEventListener (CordovaApp.this) {
			public void onOrientationChanged(int orientation) {

				if (orientation >= 0) {

					String tmpo = "";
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
						if (tmpo.equals("landscape-left"))
							appView
									.loadUrl("javascript:deviceOrientationChanged(-90);");
				    }
				}
			}
		};
		orientationListener.enable();
	
		webV.addJavascriptInterface(new WebAppInterface(this), "mainApp");
		mRegionEnterReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				
				
		String	beaconAppPrompt= String.valueOf(intent.getStringExtra("AppPrompt").replaceAll("'", "-"));
				  String beaconDestinationType =intent.getStringExtra("DestinationType");
				  java.lang.String beaconGameLabel =intent.getStringExtra("GameLabel");
				String  beaconSource= intent.getStringExtra("Source");
				String beaconImage=  intent.getStringExtra("ImageURL");
				 String beaconUrl= intent.getStringExtra("DestinationParameter");
					
					 String beaconIsGameEnabled= intent.getStringExtra("IsGameEnabled")	;
					 String beaconPlaceID=  intent.getStringExtra("Place");
				 	 String beaconDetailsButton =intent.getStringExtra("DetailsButton");
					 String beaconCancelButton=intent.getStringExtra("CancelButton");
					 java.lang.String beaconCampaignName=intent.getStringExtra("CampaignName");
					 String beaconOSPrompt=String.valueOf(intent.getStringExtra("OSPrompt").replaceAll("'", "-"));
					 String beaconId=intent.getStringExtra("Id");
					 String beaconlatitude=intent.getStringExtra("Latitude");
					 String beaconLongitude=intent.getStringExtra("Longitude");
					 String beaconMinor=intent.getStringExtra("Minor");
					 String beaconMajor=intent.getStringExtra("Major");
				final java.lang.String mAppPromt=beaconAppPrompt;
				final java.lang.String mDestType=beaconDestinationType;
				final java.lang.String mImgUrl=java.lang.String.valueOf(beaconImage);
				final java.lang.String mUrl=java.lang.String.valueOf(beaconUrl);
				final java.lang.String mPid=java.lang.String.valueOf(beaconPlaceID);
				final java.lang.String mGameLbl=beaconGameLabel;
				final java.lang.String mIsGame=java.lang.String.valueOf(beaconIsGameEnabled);
				final java.lang.String mDetails=java.lang.String.valueOf(beaconDetailsButton);
				final java.lang.String mCancel=java.lang.String.valueOf(beaconCancelButton);
				final java.lang.String mCampaign=java.lang.String.valueOf(beaconCampaignName);
				final java.lang.String	mBAppPromt=java.lang.String.valueOf(beaconOSPrompt);
				final java.lang.String mSource=java.lang.String.valueOf(beaconSource);
				 final java.lang.String fsetDpId=java.lang.String.valueOf(beaconId);
				 final java.lang.String fsetLat=java.lang.String.valueOf(beaconlatitude);
				 final java.lang.String fsetLng=java.lang.String.valueOf(beaconLongitude);
				 final java.lang.String fsetMinor=beaconMinor;
				final  java.lang.String fsetMajor=beaconMajor;
	 
				final java.lang.String js="javascript:ShowAlert(\'"+jsEscape(mAppPromt)+"\',\'"+jsEscape(mDestType)+"\',\'"+jsEscape(mImgUrl)+"\',\'"+jsEscape(mUrl)+"\',\'"+jsEscape(mPid)+"\',\'"
				+jsEscape(mGameLbl)+"\',\'"+jsEscape(mIsGame)+"\',\'"+jsEscape(mDetails)+"\',\'"+jsEscape(mCancel)+"\',\'"+jsEscape(mCampaign)+"\',\'"+jsEscape(fsetDpId)+"\',\'"+jsEscape(mBAppPromt)+"\',\'"+jsEscape(mSource)+"\',\'"	+ jsEscape(fsetLat)+"\',\'"+jsEscape(fsetLng)+"\',\'"	+ jsEscape(fsetMajor)+"\',\'"	+ jsEscape(fsetMinor)+"\'"+")";
				
				try{
				 	appView.loadUrl(js);
				
				 	}catch(Exception ex) { ex.printStackTrace();
				 	
				 	}
				
			}
			
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(mRegionEnterReceiver, new IntentFilter("enter_region"));
		Log.i("cordovaApp", "on create called");
	}
	
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegionEnterReceiver);
		orientationListener.disable();

	}

	
	public Activity getActivity() {
		return this;
	}

}
