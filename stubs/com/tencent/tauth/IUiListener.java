// Stand-in for the Tencent QQ Connect SDK's IUiListener (com.tencent.tauth), written for the
// com.fenberen project because no registry serves that SDK: the callbacks of a sign-in, as the
// app's BaseUiListener classes implement them.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
