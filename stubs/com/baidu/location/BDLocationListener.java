// Stand-in for the Baidu location SDK's BDLocationListener (com.baidu.location), written for the
// com.fenberen project because no registry serves that SDK: the callbacks of location fixes, as
// iMusicApplication.MyLocationChangedListener implements them.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}
