/*
 * Pairs a method tag with a Bundle of parameters; the job runner compares the tag with these
 * constants to route each request into its batch, FQL or multipart-upload queue.
 */
package am.ostre.FacebookJobRunner;

import android.os.Bundle;

public class FacebookApiRequest {

    static public final String METHOD_BATCHABLE = "batchable";
    static public final String METHOD_FQL = "fql";
    static public final String METHOD_SINGLE_FQL = "sfql";
    static public final String METHOD_MULTIPARTFORM = "multipartform";

    protected String method;
	Bundle params;
	
	public FacebookApiRequest(String method, Bundle params) {
		this.method = method;
		this.params = params;
	}

	public String getMethod() {
		return method;
	}

	public Bundle getParams() {
		return params;
	}
}
