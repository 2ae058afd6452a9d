// Stand-in for the Baidu location SDK's BDLocation (com.baidu.location), written for the
// com.fenberen project because no registry serves that SDK: one location fix.
package com.baidu.location;

public class BDLocation {
	private double latitude;
	private double longitude;

	public BDLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
