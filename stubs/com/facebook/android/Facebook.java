// Stand-in for the social network SDK's Facebook client (not served by any registry). Sign-in and the
// dialogs are plain stand-ins that complete at once; request(...) is a real HTTP client for the API at
// graphBaseUrl and restBaseUrl, which tests and the start command point at the replacement server.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Facebook {
	public static String graphBaseUrl = "https://graph.facebook.com/";
	public static String restBaseUrl = "https://api.facebook.com/method/";

	private String accessToken;
	private long accessExpires;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	/**
	 * The app id is ignored, even when null; the SDK's constructor throws IllegalArgumentException
	 * for a null app id.
	 */
	public Facebook(String appId) {
	}

	public String getAccessToken() { return accessToken; }

	public void setAccessToken(String token) { accessToken = token; }

	public long getAccessExpires() { return accessExpires; }

	public void setAccessExpires(long time) { accessExpires = time; }

	/** Signs in at once: a new token, valid for sixty days. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = "token" + System.nanoTime();
		accessExpires = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(60L * 24 * 3600));
		listener.onComplete(values);
	}

	/**
	 * Empty body, unlike the SDK, which passes the single sign-on activity's result to the pending
	 * DialogListener here.
	 */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/** Extends a signed-in session by sixty days; no session, no extension. */
	public boolean extendAccessToken(Context context, ServiceListener listener) {
		if (accessToken == null || accessToken.length() == 0) return false;
		accessExpires = System.currentTimeMillis() + 60L * 24 * 3600 * 1000;
		if (listener != null) listener.onComplete(new Bundle());
		return true;
	}

	/** The "apprequests" dialog sends at once to the friends in "to" and answers the request id and them. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Bundle values = new Bundle();
		values.putString("request", String.valueOf(System.currentTimeMillis()));
		String[] to = parameters.getString("to", "").split(",");
		for (int i = 0; i < to.length; i++) values.putString("to[" + i + "]", to[i]);
		listener.onComplete(values);
	}

	public String request(String graphPath) throws IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** A REST API call: the method named in the parameters. */
	public String request(Bundle parameters) throws IOException {
		// With no "method" parameter this calls restBaseUrl followed by "null"; the SDK throws
		// IllegalArgumentException instead.
		return call(restBaseUrl + parameters.getString("method"), parameters, "POST");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
		return call(graphBaseUrl + (graphPath.startsWith("/") ? graphPath.substring(1) : graphPath), parameters, httpMethod);
	}

	private String call(String url, Bundle parameters, String httpMethod) throws IOException {
		StringBuilder form = new StringBuilder("format=json");
		// The token is added whenever one is set, even past accessExpires, and never over one
		// already given; the SDK adds it only while the session is valid.
		if (accessToken != null && !parameters.containsKey("access_token")) parameters.putString("access_token", accessToken);
		for (String key : parameters.keySet()) {
			form.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
		}
		boolean get = httpMethod.equals("GET");
		HttpURLConnection connection = (HttpURLConnection) new URL(get ? url + "?" + form : url).openConnection();
		connection.setRequestMethod(httpMethod);
		// Non-GET bodies go URL-encoded, with byte arrays sent as their String.valueOf text. The
		// SDK posts multipart/form-data with byte arrays as file parts, and ReplacementServer
		// handles any multipart request as a photo upload.
		if (!get) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
		connection.disconnect();
		return body.toString("UTF-8");
	}
}
