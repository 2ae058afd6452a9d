// Stand-in for the Baidu location SDK's service class f (com.baidu.location.f), written for the
// com.fenberen project because no registry serves that SDK. The manifest declares it as a
// service and ActivityUtil stops it at logout; the stand-in LocationClient needs no service, so
// this one does nothing and cannot be bound.
package com.baidu.location;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class f extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
