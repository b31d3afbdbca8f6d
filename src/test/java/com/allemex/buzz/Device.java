package com.allemex.buzz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/* Android's and the radio's part under Robolectric: launches the manifest's launcher activity, runs the
 * service it started and hands iBeacon advertisements to the scans that the app registered. */
class Device {
	static final String COFFEE_CORNER = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
	static final String MALL_ENTRANCE = "74278bda-b644-4520-8f0c-720eaf059935";

	/**
	 * Launches through the manifest's launch intent, so the test fails if CordovaApp is not the
	 * launcher activity.
	 */
	static ActivityController<CordovaApp> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(CordovaApp.class, launcher).setup();
	}

	static WebView webView(CordovaApp activity) {
		return (WebView) activity.findViewById(100);
	}

	static String lastUrl(CordovaApp activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	/* Runs the BeaconServ that CordovaApp started and waits for its first sync to reach the main thread. */
	static void runBeaconServ() throws InterruptedException {
		// Removes the intent from Robolectric's queue of started services, so a second call after
		// the same launch finds none.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(BeaconServ.class, started).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// The sync runs on another thread, so real time has to pass: up to 400 × 25 ms = 10 s for
		// the success or failure line.
		for (int i = 0; i < 400 && !logged("REGISTERED IN SERVICE") && !logged("exception in service"); i++) {
			Thread.sleep(25);
		}
		// Extra time for what the sync thread posts after logging, then the main thread runs it.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean logged(String message) {
		// Matches whole messages only, so case and spelling count.
		return ShadowLog.getLogs().stream().anyMatch(item -> message.equals(item.msg));
	}

	/* One advertisement in a scan period of its own; frame alone leaves the period open for more. */
	static void advertise(String uuid, int major, int minor, int rssi) {
		frame(uuid, major, minor, rssi);
		endScan();
	}

	/* Lets the iBeacon library's 1.1 s scan period run out, when it ranges the beacons seen in it. */
	static void endScan() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	static void frame(String uuid, int major, int minor, int rssi) {
		UUID id = UUID.fromString(uuid);
		// Nine header bytes + 16 UUID + 2 major + 2 minor + 1 power = 30, filling the buffer
		// exactly. Major and minor are cast to short, so values above 65535 wrap.
		byte[] frame = ByteBuffer.allocate(30).put(new byte[] {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15})
				.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits())
				.putShort((short) major).putShort((short) minor).put((byte) -59).array();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Every registered scan callback gets the frame at once; if the app registered none,
		// nothing happens.
		for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
			scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), rssi, frame);
		}
	}
}
