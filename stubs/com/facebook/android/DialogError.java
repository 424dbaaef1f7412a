// Stand-in for the social network SDK's DialogError (not served by any registry).
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
