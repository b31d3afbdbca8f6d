/*
 * Drives the app under Robolectric as a device would. It starts the campaign server from
 * stubs/server/campaigns.tsv, launches the launcher activity and runs BeaconServ, then optionally
 * pauses the activity. It then sends three scans of the beacons named in the beacons property
 * while advancing the main looper, and finally prints and taps each posted notification. The shown
 * field lets show print each web view URL only when it changes.
 */
package com.allemex.buzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.allemex.server.CampaignServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/* Runs Buzz in its host, Robolectric, against the campaign server stand-in, and prints what the app does.
 * Not a test: surefire runs it only when named.
 *   mvn -q test -Dtest=BuzzHost -Dbeacons="UUID,major,minor,rssi;..." [-Dbackground=true] */
@RunWith(RobolectricTestRunner.class)
public class BuzzHost {
	/**
	 * Last URL handed to show, null at first; a URL is printed only when it differs from this one.
	 */
	private String shown;

	@Test
	public void run() throws Exception {
		HttpServer server = CampaignServer.start(CampaignServer.PORT, Path.of("stubs/server/campaigns.tsv"));
		ShadowLog.stream = System.out;
		ActivityController<CordovaApp> app = Device.launch();
		show(app.get());
		// Must come after launch, since it runs the service start that the activity requested.
		Device.runBeaconServ();
		if (Boolean.getBoolean("background")) {
			System.out.println("host: CordovaApp paused");
			app.pause();
		}
		// Three rounds, because a campaign beacon alerts only on its third sighting.
		for (int scan = 0; scan < 3; scan++) {
			for (String beacon : System.getProperty("beacons", "").split(";")) {
				String[] part = beacon.trim().split(",");
				// Entries without exactly four comma-separated parts are skipped, so an unset
				// property gives one empty entry and sends nothing.
				if (part.length == 4) {
					Device.frame(part[0].trim(), Integer.parseInt(part[1].trim()), Integer.parseInt(part[2].trim()), Integer.parseInt(part[3].trim()));
				}
			}
			wait(app.get(), 2);
		}
		wait(app.get(), 10);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(notifications).getAllNotifications()) {
			System.out.println("host: notification \"" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "\": \""
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", sound " + notification.sound + "; tapped");
			app.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
			show(app.get());
		}
		server.stop(0);
	}

	private void wait(CordovaApp activity, int seconds) {
		// Runs seconds * 10 steps of 100 ms, so wait(activity, 2) runs 20 steps and shows URLs
		// loaded between them.
		for (int step = 0; step < seconds * 10; step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			show(activity);
		}
	}

	private void show(CordovaApp activity) {
		String url = Device.lastUrl(activity);
		if (url != null && !url.equals(shown)) {
			System.out.println("host: web view loaded " + url);
		}
		shown = url;
	}
}
