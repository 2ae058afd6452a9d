// Stand-in for the Tencent QQ Connect SDK's HttpStatusException (com.tencent.open), written for
// the com.fenberen project because no registry serves that SDK: an Open API request answered with
// a failing HTTP status; the app reads its message.
package com.tencent.open;

public class HttpStatusException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpStatusException(String message) {
		super(message);
	}
}
