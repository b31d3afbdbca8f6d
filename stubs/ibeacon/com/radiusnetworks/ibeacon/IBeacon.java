/* Stand-in for the Radius Networks Android iBeacon Library (not served by any registry): one iBeacon read from a Bluetooth LE advertisement. */
package com.radiusnetworks.ibeacon;

public class IBeacon {
	private final String proximityUuid;
	private final int major;
	private final int minor;
	private final int rssi;
	private final int txPower;

	private IBeacon(String proximityUuid, int major, int minor, int rssi, int txPower) {
		this.proximityUuid = proximityUuid;
		this.major = major;
		this.minor = minor;
		this.rssi = rssi;
		this.txPower = txPower;
	}

	/* Reads the advertisement's structures (length, type, data) for Apple's iBeacon frame:
	 * manufacturer data 0x4C 0x00, type 0x02, length 0x15, UUID(16) major(2) minor(2) measured power(1).
	 * Returns null for anything else. */
	static IBeacon fromScanData(byte[] scanData, int rssi) {
		for (int i = 0; scanData != null && i + 1 < scanData.length && scanData[i] != 0; i += 1 + (scanData[i] & 0xff)) {
			int length = scanData[i] & 0xff;
			int d = i + 2;
			if (length == 0x1a && i + length < scanData.length && (scanData[i + 1] & 0xff) == 0xff
					&& scanData[d] == 0x4c && scanData[d + 1] == 0x00 && scanData[d + 2] == 0x02 && scanData[d + 3] == 0x15) {
				StringBuilder uuid = new StringBuilder();
				for (int b = 0; b < 16; b++) {
					if (b == 4 || b == 6 || b == 8 || b == 10) {
						uuid.append('-');
					}
					uuid.append(String.format("%02x", scanData[d + 4 + b] & 0xff));
				}
				return new IBeacon(uuid.toString(), unsigned16(scanData, d + 20), unsigned16(scanData, d + 22), rssi, scanData[d + 24]);
			}
		}
		return null;
	}

	private static int unsigned16(byte[] bytes, int at) {
		return ((bytes[at] & 0xff) << 8) | (bytes[at + 1] & 0xff);
	}

	public String getProximityUuid() {
		return proximityUuid;
	}

	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public int getRssi() {
		return rssi;
	}

	public int getTxPower() {
		return txPower;
	}

	/* Distance in metres from the path loss between the measured power at one metre and the rssi; -1 when unknown. */
	public double getAccuracy() {
		if (rssi == 0) {
			return -1.0;
		}
		return Math.pow(10d, (txPower - rssi) / 20d);
	}
}
