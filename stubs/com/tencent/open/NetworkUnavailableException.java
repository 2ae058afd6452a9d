// Stand-in for the Tencent QQ Connect SDK's NetworkUnavailableException (com.tencent.open),
// written for the com.fenberen project because no registry serves that SDK: an Open API request
// made with no network; the app reads its message.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {
	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException(String message) {
		super(message);
	}
}
