/* Stand-in for the Radius Networks Android iBeacon Library (not served by any registry): scans with Android's
 * Bluetooth LE adapter, reads iBeacon advertisements and tells the notifiers of the regions they fall in. */
package com.radiusnetworks.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IBeaconManager implements BluetoothAdapter.LeScanCallback {
	private static IBeaconManager instance;
	/* The library's default foreground scan period: ranging reports the beacons seen in each period together. */
	private static final long SCAN_PERIOD = 1100;

	private final Map<String, Region> rangedRegions = new LinkedHashMap<String, Region>();
	private final Map<String, Region> monitoredRegions = new LinkedHashMap<String, Region>();
	private final Set<String> enteredRegions = new HashSet<String>();
	private final Map<String, IBeacon> scanned = new LinkedHashMap<String, IBeacon>();
	private RangeNotifier rangeNotifier;
	private MonitorNotifier monitorNotifier;

	/* One manager for the application; the context may not be ready yet, so it is not used here. */
	public static synchronized IBeaconManager getInstanceForApplication(Context context) {
		if (instance == null) {
			instance = new IBeaconManager();
		}
		return instance;
	}

	/* Starts scanning; the consumer is told once the scan runs, on the main thread, as the library's service does. */
	public void bind(final IBeaconConsumer consumer) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		scanned.clear();
		enteredRegions.clear();
		if (adapter != null) {
			adapter.startLeScan(this);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				consumer.onIBeaconServiceConnect();
			}
		});
	}

	public void setRangeNotifier(RangeNotifier notifier) {
		rangeNotifier = notifier;
	}

	public void setMonitorNotifier(MonitorNotifier notifier) {
		monitorNotifier = notifier;
	}

	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		rangedRegions.put(region.getUniqueId(), region);
	}

	public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
		monitoredRegions.put(region.getUniqueId(), region);
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi);
		if (iBeacon == null) {
			return;
		}
		for (Region region : monitoredRegions.values()) {
			if (region.matches(iBeacon) && enteredRegions.add(region.getUniqueId()) && monitorNotifier != null) {
				monitorNotifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
				monitorNotifier.didEnterRegion(region);
			}
		}
		if (scanned.isEmpty()) {
			new Handler(Looper.getMainLooper()).postDelayed(endOfScan, SCAN_PERIOD);
		}
		scanned.put(iBeacon.getProximityUuid() + "_" + iBeacon.getMajor() + "_" + iBeacon.getMinor(), iBeacon);
	}

	private final Runnable endOfScan = new Runnable() {
		public void run() {
			for (Region region : rangedRegions.values()) {
				List<IBeacon> inRegion = new ArrayList<IBeacon>();
				for (IBeacon iBeacon : scanned.values()) {
					if (region.matches(iBeacon)) {
						inRegion.add(iBeacon);
					}
				}
				if (!inRegion.isEmpty() && rangeNotifier != null) {
					rangeNotifier.didRangeBeaconsInRegion(inRegion, region);
				}
			}
			scanned.clear();
		}
	};
}
