// Stand-in for the old Facebook Android SDK's DialogError: a dialog request that failed (network
// error or an error status).
package com.facebook.android;

/**
 * A Facebook dialog that could not be completed.
 */
public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final String failingUrl;

	public DialogError(String message, int errorCode, String failingUrl) {
		super(message);
		this.errorCode = errorCode;
		this.failingUrl = failingUrl;
	}
}
