// Stand-in for the legacy AdMob SDK's AdView: an empty view that keeps the last request; no ad is shown or paid for.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdRequest lastRequest;

	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
	}

	/** No ad is shown, so the view takes no room on the screen. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	public void loadAd(AdRequest request) { lastRequest = request; }

	public void destroy() { lastRequest = null; }
}
