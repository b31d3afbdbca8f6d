/* Stand-in for the Radius Networks Android iBeacon Library (not served by any registry): told the beacons seen in a ranged region. */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
	void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
