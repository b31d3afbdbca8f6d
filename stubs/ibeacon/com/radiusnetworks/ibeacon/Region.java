/* Stand-in for the Radius Networks Android iBeacon Library (not served by any registry): a set of beacons; a null part matches any beacon. */
package com.radiusnetworks.ibeacon;

public class Region {
	private final String uniqueId;
	private final String proximityUuid;
	private final Integer major;
	private final Integer minor;

	public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
		this.uniqueId = uniqueId;
		this.proximityUuid = proximityUuid == null ? null : proximityUuid.toLowerCase();
		this.major = major;
		this.minor = minor;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	boolean matches(IBeacon iBeacon) {
		return (proximityUuid == null || proximityUuid.equals(iBeacon.getProximityUuid()))
				&& (major == null || major == iBeacon.getMajor())
				&& (minor == null || minor == iBeacon.getMinor());
	}
}
