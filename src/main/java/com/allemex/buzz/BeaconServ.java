/*
 * Runs as a started Android service that ranges nearby iBeacons and turns matches against a
 * downloaded campaign list into prompts. After onStartCommand binds the beacon manager,
 * onIBeaconServiceConnect schedules a repeating fetch of the campaign data, installs the range and
 * monitor callbacks, and starts wildcard ranging and monitoring. responseHandle stores the fetched
 * JSON in the static campaignsJson, which the range callback reads on each scan; until that value
 * arrives, scans are ignored. A matched beacon must be seen in range on three counted scans and
 * must not have been reported within 24 hours before JsCallfunction shows a notification or sends
 * a local broadcast.
 */
package com.allemex.buzz;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.allemex.buzz.grandview.R;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeaconServ extends Service implements IBeaconConsumer, ResponseHandler {

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * AdType value that marks a campaign entry as a beacon campaign in parseAndSetBeacons; entries
	 * with other types, such as Geofence, get no monitored region here.
	 */
	private static final String BEACON = "Beamly Beacon";

	CordovaApp cora = new CordovaApp();

	Activity activity = cora.getActivity();
	private BeaconServ mContext;

	private ArrayList<IBeacon> arrayL = new ArrayList<IBeacon>();
	/**
	 * Last campaign response body, set by responseHandle; it is static, so it outlives the service
	 * instance, and the range callback treats null as no campaigns yet.
	 */
	private static String campaignsJson = null;
	/**
	 * Per-beacon sighting counts keyed by uuid_major_minor and stored as decimal strings; see
	 * deviceDetectionCount.
	 */
	private HashMap<String, String> deviceDetectionFrequency = new HashMap<String, String>();

	/**
	 * Created when the service is constructed, so delayed prompts run on that thread's looper.
	 */
	Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent arg0) {
		// Clients cannot bind; the service works only when started.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		iBeaconManager.bind(this); // usually on Activity.onCreate(). You will
									// see the onIBeaconServiceConnect call back
									// when it is time to start ranging
									// beacons

		mContext = this;
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Obtained during field initialisation with the service itself as context; bind in
	 * onStartCommand must run before any ranging call.
	 */
	private IBeaconManager iBeaconManager = IBeaconManager
			.getInstanceForApplication(this);

	@Override
	public void onIBeaconServiceConnect() {
		// The period of 1,440,000 ms is 24 minutes and the first run is immediate, so campaigns
		// are refreshed every 24 minutes while the timer lives.
		Timer t1 = new Timer();
		t1.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {

				Log.i("TAG", "getting data");
				try {
					InputStream inputStream = getAssets().open(
							"credentialData.json");
					// available() is taken as the whole asset size, so the asset is read in one
					// call into a buffer of that length.
					int sizeOfJSONFile = inputStream.available();
					byte[] bytes = new byte[sizeOfJSONFile];
					inputStream.read(bytes);
					inputStream.close();
					String json = new String(bytes, "UTF-8");

					JSONArray jA = new JSONArray(json);
					// Only the first object of the array is used; its App.ApiUrl value is the
					// request URL passed to ResponseSync, along with this service as its
					// ResponseHandler.
					JSONObject jobjct = jA.getJSONObject(0);

					new ResponseSync(mContext, getApplicationContext())
							.execute(jobjct.getString("App.ApiUrl"));

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}, 0L, 1440000L);
		
		iBeaconManager.setRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons,
					Region region) {
				try {
					Log.i("TAG", "didRangeBeaconsInRegion Called");

					// The list is rebuilt from each scan, so it holds only the beacons of the
					// latest callback.
					arrayL.clear();
					arrayL.addAll(iBeacons);
					if (arrayL.size() > 0 && campaignsJson != null) {
						JSONObject obj = new JSONObject(campaignsJson);

						JSONArray jsonArrays = obj.getJSONArray("data");
						JSONObject currobject = new JSONObject();

						for (int i = 0; i < arrayL.size(); i++) {
							IBeacon ibeacon = arrayL.get(i);
							IBeacon selectedibeacon = null;
							for (int j = 0; j < jsonArrays.length(); j++) {
								JSONObject jobject = jsonArrays
										.getJSONObject(j);

								// A campaign matches when its lowercased UUID equals the beacon's
								// proximity UUID and its Major and Minor strings parse to the
								// beacon's numbers; the first matching entry wins.
								if (jobject
										.getString("UUID")
										.toLowerCase()
										.equals(ibeacon
												.getProximityUuid())
										&& Integer.parseInt(jobject
												.getString("Major")) == ibeacon
												.getMajor()
										&& Integer.parseInt(jobject
												.getString("Minor")) == ibeacon
												.getMinor()) {
									currobject = jsonArrays
											.getJSONObject(j);
									selectedibeacon = ibeacon;
									break;
								}
							}
							if (selectedibeacon != null) {
								// Binding the data, joining the columns with
								// underscore
								SharedPreferences beaconStored = getSharedPreferences(
										"Beacon", MODE_PRIVATE);
								SharedPreferences.Editor editor = beaconStored.edit();
								Date cd = new Date();
								// Key shared by the SharedPreferences timestamps and the detection
								// counter; for example, a beacon with major 1 and minor 2 gives
								// uuid_1_2.
								String selectedDeviceKey = ibeacon
										.getProximityUuid()
										+ "_"
										+ ibeacon.getMajor()
										+ "_"
										+ ibeacon.getMinor();
								String savedBeaconTime = beaconStored.getString(selectedDeviceKey, "");
								// The default of 25 hours lets a beacon with no saved time pass
								// the 24-hour check below.
								long difference = 25;
								try {
									SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
									Date savedDate =  null;
									if(savedBeaconTime != "") {
										savedDate = dateFormat.parse(savedBeaconTime);
									}
									if(savedDate != null) {
										// Whole hours since the last report, rounded down by
										// integer division: a time saved 30 hours ago gives 30 and
										// the beacon proceeds, while one saved 5 hours ago gives 5
										// and the beacon is skipped.
										difference = Math.abs((cd.getTime() - savedDate.getTime())/(60*60*1000));
									}
									Log.i("difference", difference+"");
								} catch (Exception e) {
									e.printStackTrace();
								}
								// skip this beacon when it was already reported within the last 24 hours
								if(savedBeaconTime != "" && savedBeaconTime != null && difference < 24) {
									continue;
								}
								if (IsBeaconInRange(selectedibeacon,
										currobject) == 1) {
									// The prompt fires only on the third counted sighting; the
									// count is then cleared and the timestamp saved, so the next
									// cycle starts at 1 after the 24-hour wait.
									if (deviceDetectionCount(selectedDeviceKey) == 3) {
										resetDeviceDetectionCount(selectedDeviceKey);
										editor.putString(selectedDeviceKey, cd.toString());
										editor.commit();
										// getString throws JSONException when Delay is missing;
										// the outer catch handles it, which ends the loop for the
										// rest of this scan's beacons.
										if (currobject
												.getString("Delay") != null) {
											final JSONObject currJsonobject = currobject;
											Log.i("TAG",
													"Delay is:"
															+ currobject
																	.getString("Delay"));
											int sl = 1;
											String jsondelay = currobject
													.getString("Delay");
											try {
												// Delay is in seconds: None becomes 1, and any other
												// non-number leaves sl at its default of 1, so a
												// value of 5 waits 5000 ms.
												if("None".equals(jsondelay)){
													jsondelay = "1";
												}
												sl = Integer
														.parseInt(jsondelay);
											} catch (NumberFormatException nfe) {
												Log.i("TAG",
														"Delay Catch");
											}
											handler.postDelayed(
													new Runnable() {
														public void run() {
															Log.i("TAG",
																	"JsCallfunction");
															JsCallfunction(currJsonobject);
														}
													},
													sl * 1000);

										} else {
											JsCallfunction(currobject);
										}
									}
								}
							}
						}
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}

			}

		});
		// The monitor callbacks only log; prompts come solely from ranging.
		iBeaconManager.setMonitorNotifier(new MonitorNotifier() {
			@Override
			public void didExitRegion(Region region) {
				Log.d("app.java", "didExitRegion");
			}

			@Override
			public void didEnterRegion(Region region) {
				Log.i("TAG", "did enter main app");
			}

			@Override
			public void didDetermineStateForRegion(int state, Region region) {
				Log.e("TAG", "didDetermineStateForRegionDevon===");
			}
		});

		try {
			// A null UUID, major and minor make the region match any beacon, so every beacon in
			// view is reported to the range notifier.
			iBeaconManager.startRangingBeaconsInRegion(new Region(
					"myRangingUniqueId", null, null, null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		try {
			iBeaconManager.startMonitoringBeaconsInRegion(new Region(
					"myMonitoringUniqueId", null, null, null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	double getDistance(int rssi, int txPower) {
		double distance = 0;
		// Log-distance estimate 10^((txPower - rssi)/20); for txPower -59 and rssi -79 the
		// exponent is 1, giving 10.
		distance = Math.pow(10d, ((double) txPower - rssi) / (10 * 2));
		return distance;
	}

	/**
	 * Estimates the distance to a beacon from its signal strength.
	 * 
	 * @param rssi
	 *            The RSSI value of the beacon
	 * @param txPower
	 *            The Transmitting Power Of the beacon
	 * @return The estimated distance, or -1 when the RSSI is 0.
	 */

	public double calculateDistance(int rssi, int txPower) {
		// An RSSI of 0 means no reading, which is reported as -1.
		if (rssi == 0) {
			return -1.0;
		}

		// With both values in negative dBm the ratio is positive: rssi -50 with txPower -59 gives
		// about 0.85 and a distance near 0.19, while equal values give 1.0 and 0.89976 + 0.111 =
		// 1.01076.
		double ratio = rssi * 1.0 / txPower;
		if (ratio < 1.0) {
			return Math.pow(ratio, 10);
		} else {
			double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
			return accuracy;
		}
	}

	/**
	 * Routes a matched campaign to the user: a system notification when the IsBackground
	 * preference says the app is in the background, otherwise a local broadcast to the running
	 * app. Both carry the same campaign fields; any missing key throws JSONException, which is
	 * caught and drops the prompt.
	 */
	private void JsCallfunction(JSONObject currobject) {
		try {

			SharedPreferences backgroundState = getSharedPreferences("IsBackground",
					MODE_PRIVATE);
			Log.i("background==", backgroundState.getBoolean("background", false)
					+ "");
			boolean isBackground = backgroundState.getBoolean("background", false);
			if (isBackground) {

				Log.i("TAG", "background");

				Intent intent = new Intent(getApplicationContext(),
						CordovaApp.class);
				// DataBeacon marks the launch as coming from a beacon prompt; the broadcast path
				// does not set it.
				intent.putExtra("DataBeacon", "true");
				intent.putExtra("CampaignName",
						currobject.getString("CampaignName"));
				intent.putExtra("AppPrompt",
						currobject.getString("AppPrompt"));
				intent.putExtra("OSPrompt", currobject.getString("OSPrompt"));
				intent.putExtra("DestinationType",
						currobject.getString("DestinationType"));
				intent.putExtra("IsGameEnabled",
						currobject.getString("IsGameEnabled"));
				intent.putExtra("Place", currobject.getString("Place"));
				intent.putExtra("ImageURL", currobject.getString("ImageURL"));
				intent.putExtra("DestinationParameter",
						currobject.getString("DestinationParameter"));
				intent.putExtra("DetailsButton",
						currobject.getString("DetailsButton"));
				intent.putExtra("CancelButton",
						currobject.getString("CancelButton"));
				intent.putExtra("Id", currobject.getString("Id"));
				intent.putExtra("GameLabel", currobject.getString("GameLabel"));
				
				intent.putExtra("Latitude", currobject.getString("Latitude"));
				intent.putExtra("Longitude", currobject.getString("Longitude"));
				
				intent.putExtra("Major", currobject.getString("Major"));
				intent.putExtra("Minor", currobject.getString("Minor"));
				if ("Geofence".equals(currobject.getString("AdType"))) {
					intent.putExtra("Source", "location");
				} else {
					intent.putExtra("Source", "beacon");
				}

				// Request code 0 with FLAG_CANCEL_CURRENT replaces the previous pending intent, so
				// only the latest campaign's extras are delivered.
				PendingIntent pIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						getApplicationContext())
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(
								getApplication().getApplicationInfo().nonLocalizedLabel)
						.setContentText(currobject.getString("OSPrompt"))
						.setContentIntent(pIntent)
						.setSound(
								Uri.parse("android.resource://com.allemex.buzz/" + R.raw.buzz)).setAutoCancel(true);
				NotificationManager mNotificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);

				// The fixed id 123 makes each new prompt replace the one already shown.
				mNotificationManager.notify(123, mBuilder.build());
				Log.i("TAG", "background end");
			} else {
				// The enter_region action reaches only receivers registered with
				// LocalBroadcastManager inside this app.
				Intent enterRegionIntent = new Intent("enter_region");
				enterRegionIntent.putExtra("CampaignName",
						currobject.getString("CampaignName"));
				enterRegionIntent.putExtra("AppPrompt",
						currobject.getString("AppPrompt"));
				enterRegionIntent.putExtra("OSPrompt",
						currobject.getString("OSPrompt"));
				enterRegionIntent.putExtra("DestinationType",
						currobject.getString("DestinationType"));
				enterRegionIntent.putExtra("IsGameEnabled",
						currobject.getString("IsGameEnabled"));
				enterRegionIntent.putExtra("Place",
						currobject.getString("Place"));
				enterRegionIntent.putExtra("ImageURL",
						currobject.getString("ImageURL"));
				enterRegionIntent.putExtra("DetailsButton",
						currobject.getString("DetailsButton"));
				enterRegionIntent.putExtra("CancelButton",
						currobject.getString("CancelButton"));
				enterRegionIntent.putExtra("Id", currobject.getString("Id"));
				enterRegionIntent.putExtra("DestinationParameter",
						currobject.getString("DestinationParameter"));
				enterRegionIntent.putExtra("GameLabel",
						currobject.getString("GameLabel"));
				
				enterRegionIntent.putExtra("Latitude", currobject.getString("Latitude"));
				enterRegionIntent.putExtra("Longitude", currobject.getString("Longitude"));
				
				enterRegionIntent.putExtra("Major",
						currobject.getString("Major"));
				enterRegionIntent.putExtra("Minor",
						currobject.getString("Minor"));
				if ("Geofence".equals(currobject.getString("AdType"))) {
					enterRegionIntent.putExtra("Source", "location");
				} else {
					enterRegionIntent.putExtra("Source", "beacon");
				}

				LocalBroadcastManager.getInstance(this).sendBroadcast(
						enterRegionIntent);
			}

		} catch (JSONException x) {
			x.printStackTrace();
		}
	}

	/**
	 * Returns 1 whenever it returns normally; EndRange is parsed and the three distance estimates
	 * are logged, but none of them affects the result.
	 */
	public int IsBeaconInRange(IBeacon SelectediBeacon, JSONObject currobject) {

		try {
			String endrange = currobject.getString("EndRange");
			if (endrange != null) {
				Integer.parseInt(endrange);

				Log.i("TAG",
						"Distance using getDistance:"
								+ getDistance(SelectediBeacon.getRssi(),
										SelectediBeacon.getTxPower()));
				Log.i("TAG",
						"Distance using calculateDistance:"
								+ calculateDistance(SelectediBeacon.getRssi(),
										SelectediBeacon.getTxPower()));
				Log.i("TAG",
						"Distance using getAccuracy:"
								+ SelectediBeacon.getAccuracy());

				calculateDistance(
						SelectediBeacon.getRssi(), SelectediBeacon.getTxPower());
			}// end if endrange null condition
		} catch (JSONException x) {
			x.printStackTrace();
		}
		return 1;
	}

	/**
	 * Increments and returns the sighting count for a key, so the first call returns 1 and the
	 * third returns 3; the null check recreates the map if the field is ever null.
	 */
	private int deviceDetectionCount(String selectedDeviceKey) {
		if(deviceDetectionFrequency == null) {
			deviceDetectionFrequency = new HashMap<String, String>(); 
		}
		int deviceDetectedCount = 0;
		String deviceDetected = deviceDetectionFrequency.get(selectedDeviceKey);
		if(deviceDetected != null)
			deviceDetectedCount = Integer.parseInt(deviceDetected);
		deviceDetectionFrequency.put(selectedDeviceKey, String.valueOf(++deviceDetectedCount));
		return deviceDetectedCount;
	}
	
	/**
	 * Removing the key makes the next count start again at 1.
	 */
	private void resetDeviceDetectionCount(String selectedDeviceKey) {
		if(deviceDetectionFrequency != null)
			deviceDetectionFrequency.remove(selectedDeviceKey);
	}
	
	@Override
	public void responseHandle(String data) {
		// Monitoring regions are requested first; campaignsJson is then replaced, even when
		// parsing failed, so the range callback uses the new data on its next scan.
		parseAndSetBeacons(data);
		campaignsJson = data;
	}

	void parseAndSetBeacons(String jsonResponse) {
		try {
			if (jsonResponse != null) {
				JSONObject response = new JSONObject(jsonResponse);
				// optString returns an empty string when data is absent, which the JSONArray
				// constructor rejects with JSONException, so no region is registered.
				JSONArray jsonArrays = new JSONArray(response.optString("data"));
				for (int i = 0; i < jsonArrays.length(); i++) {
					JSONObject object = jsonArrays.getJSONObject(i);
					if (object.has("UUID"))
						Log.i("UUID:", object.getString("UUID"));
					if (object.has("Major"))
						Log.i("Major:", object.getString("Major"));
					if (object.has("Minor"))
						Log.i("Minor:", object.getString("Minor"));
					// Only entries whose AdType equals BEACON get a monitored region, named by
					// CampaignName and keyed by the lowercased UUID, major and minor; an entry
					// without AdType throws, which stops the remaining entries.
					if (TextUtils.equals(object.getString("AdType"), BEACON))
						iBeaconManager
								.startMonitoringBeaconsInRegion(new Region(
										object.getString("CampaignName"),
										object.getString("UUID").toLowerCase(),
										Integer.parseInt(object
												.getString("Major")),
										Integer.parseInt(object
												.getString("Minor"))));
				}
				Log.i("TAG", "Registerd in service");
			}
		} catch (JSONException x) {
			x.printStackTrace();
		} catch (android.os.RemoteException e) {
		}
	}
}
