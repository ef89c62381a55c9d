// Stand-in for the old Facebook Android SDK's FacebookError: an error answered by the Graph API.
package com.facebook.android;

/**
 * An error the Graph API answered with (an "error" object in the response).
 */
public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookError(String message) {
		super(message);
	}
}
