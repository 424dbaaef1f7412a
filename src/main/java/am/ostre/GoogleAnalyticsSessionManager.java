package am.ostre;

import android.app.Application;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Creates and balances the GoogleAnalyticsTracker Singleton session.
 * The tracker is started when the first activity registers and stopped when the last one leaves.<br/>
 * This Singleton Manager balances sessions by keeping an activity count.
 */
public class GoogleAnalyticsSessionManager {
	private static final String GA_API_KEY = "UA-XXXXXXXX-X";
	private static final int GA_DISPATCH_INTERVAL = 2;
	
	protected static GoogleAnalyticsSessionManager INSTANCE;
	
	protected Context context;
	protected String apiKey; 
	/**
	 * Integer so that null can mean "start without a dispatch interval". Only the two-argument
	 * constructor leaves it null.
	 */
	protected Integer dispatchIntervalSecs;
	protected int activityCount = 0;

	protected GoogleAnalyticsSessionManager(String apiKey, int dispatchIntervalSecs, Application context) {
		this.apiKey = apiKey;
		this.dispatchIntervalSecs = dispatchIntervalSecs;
		this.context = context;
	}
	
	protected GoogleAnalyticsSessionManager(String apiKey, Application context) {
		this.apiKey = apiKey;
		this.context = context;
	}

	/**
	 * Starts the GoogleAnalyticsTracker if it's the first activity to run
	 */
	public void incrementActivityCount() {
		// The tracker starts only when the count goes from 0 to 1; later calls just raise the
		// count.
		if (activityCount == 0) {
			if (dispatchIntervalSecs == null) {
				GoogleAnalyticsTracker
						.getInstance()
						.start(apiKey, context);
			} else {
				GoogleAnalyticsTracker
						.getInstance()
						.start(apiKey, dispatchIntervalSecs, context);
			}
		}
		activityCount++;
	}
	
	/**
	 * Stops the GoogleAnalyticsTracker if it's the last activity running
	 */
	public void decrementActivityCount() {
		// Clamped at zero so an extra decrement cannot make the count negative. stop() still runs
		// on every call while the count is zero.
		activityCount = Math.max(activityCount-1, 0);
		if (activityCount == 0) {
			GoogleAnalyticsTracker.getInstance().stop();
		}
	}

	/**
	 * The first call fixes the context and constants; later calls ignore the argument.
	 */
	public static GoogleAnalyticsSessionManager getInstance(Application application) {
		if (INSTANCE == null) {
			INSTANCE = new GoogleAnalyticsSessionManager(GA_API_KEY, GA_DISPATCH_INTERVAL, application);
		}
		return INSTANCE;
	}
	
	/**
	 * Returns null until getInstance(Application) has run once.
	 */
	public static GoogleAnalyticsSessionManager getInstance() {
		return INSTANCE;
	}
}
