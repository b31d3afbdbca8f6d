/*
 * Checks the sync that BeaconServ runs against the campaign server when it starts. With known
 * credentials, "Registerd in service" is logged and the account's beacon regions are monitored.
 * With refused credentials, only "REGISTERED IN SERVICE" appears and sightings bring no alert.
 * Each test starts its own server and stops it in finally, so the fixed port is free for the next
 * test.
 */
package com.allemex.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.Region;
import com.allemex.server.CampaignServer;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CampaignSyncTest {

	@Test
	public void syncMonitorsTheRegionsOfTheAccountsBeaconCampaigns() throws Exception {
		HttpServer server = CampaignServer.start(CampaignServer.PORT, Path.of("stubs/server/campaigns.tsv"));
		try {
			Device.launch();
			Device.runBeaconServ();
			assertTrue(Device.logged("Registerd in service"));
			List<String> entered = new ArrayList<String>();
			// Replaces the notifier the app set on the shared manager with one that records the
			// unique ids of entered regions.
			IBeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).setMonitorNotifier(new MonitorNotifier() {
				public void didEnterRegion(Region region) {
					entered.add(region.getUniqueId());
				}

				public void didExitRegion(Region region) {
				}

				public void didDetermineStateForRegion(int state, Region region) {
				}
			});
			// Major 1 minor 2 lies in the Book Nook region; the test expects no monitored region
			// with the id Mall Entrance.
			Device.advertise(Device.COFFEE_CORNER, 1, 2, -60);
			Device.advertise(Device.MALL_ENTRANCE, 7, 3, -60);
			assertTrue(entered.contains("Book Nook"));
			assertFalse(entered.contains("Mall Entrance"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void refusedCredentialsLeaveNoCampaigns() throws Exception {
		// A single account row with the password changed, which the app's credentials are expected
		// not to match. No row then matches, so the server answers 401 with no data.
		Path accounts = Files.createTempFile("accounts", ".tsv");
		Files.write(accounts, List.of("Username\tPassword\tCampaignName\tAdType\tUUID\tMajor\tMinor",
				"buzz\tchanged\tCoffee Corner\tBeamly Beacon\t" + Device.COFFEE_CORNER + "\t1\t1"));
		HttpServer server = CampaignServer.start(CampaignServer.PORT, accounts);
		try {
			CordovaApp activity = Device.launch().get();
			Device.runBeaconServ();
			// runBeaconServ waits for this line, which is logged even when the server refuses the
			// credentials.
			assertTrue(Device.logged("REGISTERED IN SERVICE"));
			assertFalse(Device.logged("Registerd in service"));
			// Three sightings, which alert for a known campaign, must leave the start page here.
			for (int i = 0; i < 3; i++) {
				Device.advertise(Device.COFFEE_CORNER, 1, 1, -60);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			assertEquals("file:///android_asset/www/index.html", Device.lastUrl(activity));
		} finally {
			server.stop(0);
		}
	}
}
