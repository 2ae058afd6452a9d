// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), written for the
// com.fenberen project because no registry serves that SDK. It asks no network or GPS: start()
// hands each registered listener one fix at a fixed position.
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class LocationClient {
	/** The fixed position reported, in degrees (bd09ll): central Beijing. */
	private static final double LATITUDE = 39.915;
	private static final double LONGITUDE = 116.404;

	private Context context;
	private LocationClientOption option;
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		started = true;
		BDLocation location = new BDLocation(LATITUDE, LONGITUDE);
		for (BDLocationListener listener : listeners) {
			listener.onReceiveLocation(location);
		}
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}
}
