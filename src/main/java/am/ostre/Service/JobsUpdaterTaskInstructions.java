/*
 * Plain mutable holder of everything JobsUpdaterTask needs: context, Facebook access token, its
 * expiry and the job queue. Nothing is checked when a field is set, so callers must fill each
 * field before starting the task, or the task works with nulls.
 */
package am.ostre.Service;

import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;

import android.content.Context;

public class JobsUpdaterTaskInstructions {

	protected Context context;
	
	protected String facebookAccessToken;
	
	/**
	 * Boxed Long, so it stays null until the setter is called.
	 */
	protected Long facebookAccessTokenExpiration;
	
	private FacebookJobQueue<Long, FacebookJob> jobQueue;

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
	
	public void setFacebookAccessTokenExpiration(Long facebookAccessTokenExpiration) {
		this.facebookAccessTokenExpiration = facebookAccessTokenExpiration;
	}

	public void setJobQueue(FacebookJobQueue<Long, FacebookJob> jobQueue) {
		this.jobQueue = jobQueue;
	}

	public FacebookJobQueue<Long, FacebookJob> getJobQueue() {
		return jobQueue;
	}
}
