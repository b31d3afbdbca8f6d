/*
 * Checks what the app makes of iBeacon sightings fed through Device against one campaign server
 * shared by the whole class. The outcome is one of three: a javascript:ShowAlert URL in the web
 * view, a local enter_region broadcast, or, when the activity is paused, a notification whose tap
 * opens the alert. It also checks that an alert needs three sightings and is not repeated
 * afterwards.
 */
package com.allemex.buzz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allemex.buzz.grandview.R;
import com.allemex.server.CampaignServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BeaconAlertTest {
	/**
	 * The expected alert for Coffee Corner major 1 minor 1, compared both for an alert shown in
	 * front and for one opened from a tapped notification.
	 */
	private static final String COFFEE_ALERT = "javascript:ShowAlert('Two coffees for the price of one at Coffee Corner!','url','',"
			+ "'http://example.com/coffee','12','','false','Show me','No thanks','Coffee Corner','101','Coffee deal nearby','beacon',"
			+ "'40.7128','-74.0060','1','1')";
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = CampaignServer.start(CampaignServer.PORT, Path.of("stubs/server/campaigns.tsv"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Sends times advertisements, each closing its own 1.1 s scan period, then idles the main
	 * looper for seconds more so delayed work runs. For example, seen(COFFEE_CORNER, 1, 1, 3, 1)
	 * is three separate scans followed by one more second.
	 */
	private static void seen(String uuid, int major, int minor, int times, int seconds) {
		for (int i = 0; i < times; i++) {
			Device.advertise(uuid, major, minor, -60);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void campaignBeaconInFrontShowsItsAlertInThePage() throws Exception {
		CordovaApp activity = Device.launch().get();
		Device.runBeaconServ();
		seen(Device.COFFEE_CORNER, 1, 1, 3, 1);
		assertEquals(COFFEE_ALERT, Device.lastUrl(activity));
		// A second campaign's alert replaces the first in the web view after its own three
		// sightings.
		seen(Device.MALL_ENTRANCE, 7, 3, 3, 1);
		// the web view percent-decodes a javascript: URL before it runs it
		assertEquals("javascript:ShowAlert('Welcome to the mall, it-s sale week.','url','','http://example.com/mall?store=Macy%27s','1','',"
				+ "'false','Open','Close','Mall Entrance','103','Welcome to the mall','location','40.7135','-74.0070','7','3')",
				Uri.decode(Device.lastUrl(activity)));
	}

	@Test
	public void eachBeaconOfAScanGetsItsOwnCampaignAfterAnotherWasReported() throws Exception {
		CordovaApp activity = Device.launch().get();
		Device.runBeaconServ();
		seen(Device.COFFEE_CORNER, 1, 1, 3, 1);
		List<String> alerts = new ArrayList<String>();
		// Registered only after the first alert, so alerts counts just the broadcasts caused by
		// the scans below.
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				alerts.add(intent.getStringExtra("CampaignName"));
			}
		}, new IntentFilter("enter_region"));
		// Each round puts three beacons in one scan: the already alerted 1/1, a UUID no campaign
		// has, and 1/2. The expected list holds one Book Nook entry, so neither of the other two
		// beacons nor the repeated rounds may add a broadcast.
		for (int scan = 0; scan < 3; scan++) {
			Device.frame(Device.COFFEE_CORNER, 1, 1, -60);
			Device.frame("11111111-2222-3333-4444-555555555555", 9, 9, -60);
			Device.frame(Device.COFFEE_CORNER, 1, 2, -60);
			Device.endScan();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("Book Nook"), alerts);
	}

	@Test
	public void campaignBeaconInBackgroundPostsANotificationThatOpensTheAlert() throws Exception {
		ActivityController<CordovaApp> controller = Device.launch();
		Device.runBeaconServ();
		// Paused before any sighting, so the alert arrives while the activity is in the
		// background.
		controller.pause();
		seen(Device.COFFEE_CORNER, 1, 1, 3, 1);
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// 123 is the id the notification is expected under; if no notification was posted with it,
		// the next line fails with a NullPointerException.
		Notification notification = shadowOf(notifications).getNotification(123);
		assertEquals("Buzz", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Coffee deal nearby", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
		Resources resources = app.getResources();
		// The sound URI ends in a resource id, and resolving its name checks that raw/buzz is
		// played.
		int sound = Integer.parseInt(notification.sound.getLastPathSegment());
		assertEquals("com.allemex.buzz:raw/buzz", resources.getResourceName(sound));
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(CordovaApp.class.getName(), tap.getComponent().getClassName());
		// Delivers the tap's saved intent and resumes, as a user's tap would; the alert must then
		// be in the web view.
		controller.newIntent(tap).resume();
		assertEquals(COFFEE_ALERT, Device.lastUrl(controller.get()));
	}

	/* On a German phone: the time kept for the 24 hours is in Date.toString's English form. */
	@Test
	@Config(qualifiers = "de")
	public void onlyTheThirdSightingOfACampaignBeaconAlertsAndThenItStaysQuiet() throws Exception {
		CordovaApp activity = Device.launch().get();
		Device.runBeaconServ();
		// Three sightings of a beacon that matches no campaign leave the start page.
		seen("b9407f30-f5f8-466e-aff9-25556b57fe6d", 100, 5, 3, 5);
		assertEquals("file:///android_asset/www/index.html", Device.lastUrl(activity));
		// Two sightings of a campaign beacon are not yet enough to alert.
		seen(Device.COFFEE_CORNER, 1, 1, 2, 5);
		assertEquals("file:///android_asset/www/index.html", Device.lastUrl(activity));
		seen(Device.COFFEE_CORNER, 1, 1, 1, 1);
		assertEquals(COFFEE_ALERT, Device.lastUrl(activity));
		// about:blank marks the page, so any later alert would replace it.
		Device.webView(activity).loadUrl("about:blank");
		// Six more sightings soon after the alert must not show it again.
		seen(Device.COFFEE_CORNER, 1, 1, 6, 5);
		assertEquals("about:blank", Device.lastUrl(activity));
	}
}
