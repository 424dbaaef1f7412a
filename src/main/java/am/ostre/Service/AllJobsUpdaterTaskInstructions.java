/*
 * A plain holder that carries the Facebook token, its expiry and a context from
 * AllJobsUpdaterService to AllJobsUpdaterTask as the single argument of execute.
 */
package am.ostre.Service;

import android.content.Context;

public class AllJobsUpdaterTaskInstructions {
	
	protected String facebookAccessToken;
	protected Long facebookAccessTokenExpiration;
	/**
	 * The service sets this to the application context.
	 */
	protected Context context;
	
	public Context getContext() {
		return context;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public String getFacebookAccessToken() {
		return facebookAccessToken;
	}
	public Long getFacebookAccessTokenExpiration() {
		return facebookAccessTokenExpiration;
	}
	public void setFacebookAccessToken(String facebookAccessToken) {
		this.facebookAccessToken = facebookAccessToken;
	}
	public void setFacebookAccessTokenExpiration(
			Long facebookAccessTokenExpiration) {
		this.facebookAccessTokenExpiration = facebookAccessTokenExpiration;
	}
}
