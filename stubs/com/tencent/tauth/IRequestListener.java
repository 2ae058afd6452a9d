// Stand-in for the Tencent QQ Connect SDK's IRequestListener (com.tencent.tauth), written for the
// com.fenberen project because no registry serves that SDK: the callbacks of an Open API request,
// as the app's BaseApiListener overrides them.
package com.tencent.tauth;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public interface IRequestListener {
	void onComplete(JSONObject response, Object state);

	void onIOException(IOException e, Object state);

	void onMalformedURLException(MalformedURLException e, Object state);

	void onJSONException(JSONException e, Object state);
}
