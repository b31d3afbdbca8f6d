/* Stand-in for the Radius Networks Android iBeacon Library (not served by any registry): the client that binds to the beacon manager. */
package com.radiusnetworks.ibeacon;

public interface IBeaconConsumer {
	void onIBeaconServiceConnect();
}
