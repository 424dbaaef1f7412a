package am.ostre;

import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJob.FbPublishJob;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class, no need to create an instance
 *
 */
public class Utility {
	
	private static String DEBUG_TAG = "Utiity class";

	/**
	 * Check if device is connected to the internet
	 * @param context context
	 * @return true if device is connected, false otherwise
	 */
	public static boolean isDeviceConnected(Context context) {
    	   ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	   NetworkInfo activeNetwork = cm.getActiveNetworkInfo();   
    	   // No active network gives null here, which counts as not connected.
    	   return (activeNetwork == null)? false: activeNetwork.isConnectedOrConnecting();
	}
	
		
	/**
	 * Check if a new version of ostream has been released
	 * @param context current context
	 * @return true if a new version has been released and is available to be installed
	 */
	public static boolean checkApplicationUpdates(Context context) {
		boolean returnValue = false;
		
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(OStreamApplication.updatesServerUrl + "/android/checkversion.php");			
			String currentVersionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
			
			// Adding the key/values pair we will send to the update server
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		
			// An empty uid is sent when no user is logged in.
			String loggedUserId = context.getSharedPreferences("ostream", Context.MODE_PRIVATE).getString("loggedUserId", "");
			
			nameValuePairs.add(new BasicNameValuePair("uid", loggedUserId));
			nameValuePairs.add(new BasicNameValuePair("currentVersionNumber", currentVersionNumber));

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity httpEntity = httpResponse.getEntity();
			String response = EntityUtils.toString(httpEntity);
			
			Log.d(DEBUG_TAG, "ostream check application server response " + response);
			//try to decode response (json)
			try {
				// The server must answer with JSON holding a boolean "return". Any decode error or
				// I/O error leaves the result false.
				returnValue = new JSONObject(response).getBoolean("return");
			} catch (JSONException e) {
				Log.e(DEBUG_TAG, "error while decoding json");
			}

		} catch (UnsupportedEncodingException e) {
			Log.d(DEBUG_TAG, "Unsupported encoding");
		} catch (MalformedURLException e) {
			Log.d(DEBUG_TAG, "MalformedURL");
		} catch (IOException e) {
			Log.d(DEBUG_TAG, "I/O Error");
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(DEBUG_TAG, "Unable to read version number");
			e.printStackTrace();
		}	
		
		return returnValue;
		
	}
	
	/**
	 * This function will create a FacebookJob that will send the post to Facebook API
	 * @param postId Post id to be shared on Facebook
	 * @param context current context
	 */
	
	public static final void getFbPublishJobFromPostId(String postId, Context context) {
		
		Toast.makeText(context, "The post is being shared on your wall", Toast.LENGTH_LONG).show();
		
		Cursor post = FbPostDataSource.getPost(postId, DbAccessor.getReadDbHelper(context).getDatabase());
		
		// The toast above has already been shown when the post is missing. In that case nothing is
		// enqueued.
		if (post.getCount() == 0) {
			// ERROR, there was an error while retriving the post from the local sqlite3 database
			post.close();
		} else {
			
			post.moveToFirst();
			
			SharedPreferences prefs = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
			
			// Get some data
			String targetId = prefs.getString("loggedUserId", "");
			String place = "";
			String link = post.getString(post.getColumnIndex("attachment_link"));
			String name = post.getString(post.getColumnIndex("attachment_name"));
			String description = post.getString(post.getColumnIndex("attachment_description"));			
			
			String loggedUserName = prefs.getString("loggedUserName", "");
			
			String postActorName = post.getString(post.getColumnIndex("postactorname"));

			String origPicture = post.getString(post.getColumnIndex("attachment_src"));
			String picture ="";
			String caption = "";
			String privacy = "";
			
			// Every column is read before this close. Reading from the cursor after it is closed
			// fails.
			post.close();
		
			Log.d(DEBUG_TAG, "Sharing attachment pic <" + origPicture + "> link <" + link + ">");

			// the real picture url may be wrapped in the "url" query parameter
			Uri uri = Uri.parse(origPicture);				
			try {
				// When the attachment URL wraps the real picture in a "url" query parameter, that
				// decoded value is used. Otherwise the picture falls back to origPicture below.
				String picUrl = uri.getQueryParameter("url");
				if (picUrl != null && picUrl.length() > 0) {					
					picture = URLDecoder.decode(picUrl, "UTF-8");
				}
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			if (picture.length() == 0) picture = origPicture;
			
			if (picture.startsWith("https://fbcdn")) {
				Log.d(DEBUG_TAG, "Fbcdn photo, let's remove it <" + link + ">");
				picture = "";
			}
				
				
				FbPublishJob publishJob = new FbPublishJob (
						"",				// the UUID of the Job
				    	targetId,						// the target ID
				    	place,							// the place ID (can be empty)
				    	link,						// the post url (can be empty)
				    	name,						// the post title (can be empty)
				    	picture,					// the photo url
				    	caption,					// the post CAPTION
				    	description, 				// the post DESCRIPTION (optional)
				    	privacy,					// the PRIVACY of the post
						context,					// the current context
						true);						// true if original Post from Native FB client
								
				// A failed enqueue is printed, and the user is told the post was not shared.
				try {
					JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(context).getDatabase(), publishJob);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "The post could not be shared", Toast.LENGTH_LONG).show();
				}
				
				
			
		}
	}


	/**
	 * Method to delete all the login data, used when the user log back in
	 * @param context current context
	 * @param backupFacebookLogin whether or not we should backup access token and expiration time of the current login, so that it will not be removed
	 */
	
	public static final void deleteAllData(Context context, boolean backupFacebookLogin) {
		
		Log.d(DEBUG_TAG, "Deleting all data");
		
		SharedPreferences oStreamPrefs = context.getSharedPreferences("ostream", 0);
		
		// The backup must be written before the clear below, because that clear also wipes
		// facebookAccessToken from "ostream".
		if (backupFacebookLogin) {
			//backup facebook access token and expiration time, we don't want to delete those values
		    String facebookAccessToken = oStreamPrefs.getString("facebookAccessToken", null);
		    // An absent expiration is backed up as 0 and an absent token as null.
		    long facebookAccessTokenExpiration = oStreamPrefs.getLong("facebookAccessTokenExpiration", 0);
		    
		    SharedPreferences facebookLoginBackupPrefs = context.getSharedPreferences("facebookLoginBackup", 0);
			SharedPreferences.Editor facebookLoginBackupEditor = facebookLoginBackupPrefs.edit();
			
			//backup facebook data
			facebookLoginBackupEditor.putString("facebookAccessToken", facebookAccessToken);
			facebookLoginBackupEditor.putLong("facebookAccessTokenExpiration", facebookAccessTokenExpiration);
			facebookLoginBackupEditor.commit();
			
		}

		SharedPreferences.Editor oStreamPrefsEditor = oStreamPrefs.edit();
		// Removes every key in "ostream", including loggedUserId, premium and the login data. Only
		// the separate "facebookLoginBackup" file survives.
		oStreamPrefsEditor.clear();
		oStreamPrefsEditor.commit();
		
		Log.d(DEBUG_TAG, "All data deleted");		
	}
	
	/**
	 * This function will delete the (possibly) old sd cache directories
	 * @param context current context
	 */
	public static void deleteOldVersionSdCache(Context context) {
		
		Log.d(DEBUG_TAG, "Going to check if there are old sd cache versions to delete");
		File dir = new File(getApplicationCacheRootDir(context));
		if (!dir.exists()) return;
		
		File[] children = dir.listFiles();
		if (children == null) return;
		
	    for (int i=0; i<children.length; i++) {
	    	if (children[i].isDirectory()) {
	    		// we found an old version directory, but caution it's still possible that it is the one the app is using right now!
	    		if (!children[i].getName().equals(getApplicationVersionDir(context))) { 
	    			// brand new version found, delete directory
		    		Log.d(DEBUG_TAG, "found an old version directory, deleting it");
		    		// Sibling directories are named after other version names, and each is removed
		    		// with all its contents.
		    		deleteDirectory(children[i]);
	    		} else {
	    			Log.d(DEBUG_TAG, "directory checking is the one using right now");
	    		}
	    	}
	    }
	}
	
	
	/**
	 * Method to delete facebook login backup
	 * @param context current context
	 */
	public static final void deleteFacebookLoginBackup(Context context) {
		SharedPreferences facebookLoginBackupPrefs = context.getSharedPreferences("facebookLoginBackup", 0);
		SharedPreferences.Editor facebookLoginBackupEditor = facebookLoginBackupPrefs.edit();
		
		facebookLoginBackupEditor.clear();
		facebookLoginBackupEditor.commit();
	}
	
	
	
	
	/**
	 * Create an Admob Ad Request with some extra targeting info
	 * @param context current application context
	 * @return the setup Ad Request
	 */
	public static final AdRequest admobCreateAdRequest(Context context) {
		
		AdRequest request = new AdRequest();
		
		// Location Information
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria crit = new Criteria();
		crit.setAccuracy(Criteria.ACCURACY_FINE);
		String bestProvider = lm.getBestProvider(crit, false);
		
		Location loc = lm.getLastKnownLocation(bestProvider);

		request.setLocation(loc);
				
		
		// Get gender and birthday
		SharedPreferences prefs = context.getSharedPreferences("ostream", Context.MODE_PRIVATE);
		String gender = prefs.getString("loggedGender", "");
		String birthday = prefs.getString("loggedBirthday", "");
		
		// Any value other than "female", including an empty one, is sent as MALE.
		if (gender.equals("female"))
			request.setGender(AdRequest.Gender.FEMALE);
		else
			request.setGender(AdRequest.Gender.MALE);
		

	    // The birthday must look like "1990-05-17". An empty or malformed value throws
	    // ParseException, and the request keeps no birthday.
	    SimpleDateFormat source = new SimpleDateFormat ("yyyy-MM-dd");
	    Date birthdayDate;
		try {
			birthdayDate = source.parse(birthday);
			request.setBirthday(birthdayDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		return request;
		
	}

	
	/**
	 * Utility class to track a PageView and setting the current user 
	 * @param tracker tracker object
	 * @param page_url page url  (e.g. posts/publishResult)
	 * @param context current context
	 */
	public static final void gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker tracker, 
														  String page_url,
														  Context context) {

		SharedPreferences prefs = context.getSharedPreferences("ostream", 0);
		String gaLoggedUserId = prefs.getString("loggedUserId", "");
		int premium = prefs.getInt("premium", 0);
		
		String currentVersionNumber = "unknown";
		
		try {
			currentVersionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		
		// Slots 1 to 3 each hold one variable, and setting a slot again overwrites it.
		tracker.setCustomVar(1, "uid", gaLoggedUserId, 1);
		tracker.setCustomVar(2, "version", currentVersionNumber, 1);
		tracker.setCustomVar(3, "premium", String.valueOf(premium), 1);
		// page_url is given without a leading slash. Example: "posts/publishResult" is tracked as
		// "/posts/publishResult".
		tracker.trackPageView("/" + page_url);

	}
	
	/**
	 * Deletes files and path recursively
	 * @param path path to delete
	 * @return true if the process was successfull
	 */
	static public boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      // When listFiles gives null, true is returned without deleting path itself.
	      if (files == null) return true;
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {
	           deleteDirectory(files[i]);
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    // Only this top-level delete decides the result. Failures inside the recursion are
	    // ignored.
	    return( path.delete() );
	  }

	

	
	/**
	 * Util function that returns a fuzzy date for publish time i.e. new, 2hours ago, 3days ago
	 * @param timeUT publish time in unix timestamp
	 * @return the fuzzy time
	 */
	public static final String getFuzzyDate(int timeUT, boolean comprimedVersion) {
		
	    int nowUT = (int) (System.currentTimeMillis()/1000);
	    
	    // A timestamp in the future gives a negative delta and so "Now". Example: a delta of 7200
	    // gives "2 hours ago", or "2h" in the compressed form. A delta of 90 gives "1 minutes
	    // ago".
	    int deltaTime = nowUT - timeUT;
	    
	    if (deltaTime < 60) {
	      return "Now";
	    }
	    else if (deltaTime < 60*60) {
	      return deltaTime/60 + getDateExpression('m', comprimedVersion);
	    }
	    else if (deltaTime < 24*60*60) {
	      return deltaTime/60/60 + getDateExpression('h', comprimedVersion);
	    }
	    else if (deltaTime < 365*24*60*60) {
	      return deltaTime/60/60/24 + getDateExpression('d', comprimedVersion) ;
	    }
	    else {
	      return deltaTime/60/60/24/365 + getDateExpression('y', comprimedVersion) ;
	    }

	  }
	
	
	/**
	 * Util method that support the getFuzzyDate() function
	 * @param date the string to use for the expression (e.g. 'm' minute, 'h' hour, 'd' day or 'y' year)
	 * @return a string containing the expression
	 */
	public static final String getDateExpression (char date, boolean comprimedVersion) {
		String returnValue = "";
		
		switch (date){
		case 'm':
			returnValue = (comprimedVersion) ? "m" : " minutes ago";
			break;
		case 'h':
			returnValue = (comprimedVersion) ? "h" : " hours ago";
			break;
		case 'd':
			returnValue = (comprimedVersion) ? "d" : " days ago";
			break;
		case 'y':
			returnValue = (comprimedVersion) ? "y" : " years ago";
			break;
		default:
			// Any unit other than m, h, d or y gives " error", or "e" in the compressed form.
			returnValue = (comprimedVersion) ? "e" : " error";
		}
		return returnValue;
	}
	
	/**
	 * Replacement of the PHP implode function
	 * @param ary an array containing all the string elements to be implode
	 * @param delim the delimiter for each elements
	 * @return the imploded string
	 */
	  public static String implode(String[] ary, String delim) {
	    String out = "";
	    // An empty array gives "". A null element is appended as "null" by string concatenation.
	    for(int i=0; i<ary.length; i++) {
	        if(i!=0) { out += delim; }
	        out += ary[i];
	    }
	    return out;
      }

	  /**
	   * Convert a string to md5
	   * The following code returns a md5 of the given string (in hex)
	   * @param pass string to convert
	   * @return md5 string (in hexadecimal)
	   */
	  public static String md5(String pass) {
		  String md5password = "";
		  MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");

		  m.reset();
		  // getBytes uses the platform default charset, so non-ASCII input hashes by that
		  // encoding.
		  m.update(pass.getBytes());
		  byte[] digest = m.digest();
		  // Signum 1 keeps the digest positive. toString(16) drops leading zero digits, so the
		  // loop pads the result to 32 hex characters. Example: a digest starting with byte 0x0a
		  // would otherwise begin with "a".
		  BigInteger bigInt = new BigInteger(1,digest);
		  md5password = bigInt.toString(16);
		  while(md5password.length() < 32 ){
			  md5password = "0"+md5password;
			  }

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		  // An empty string is returned if MD5 is unavailable.
		  return md5password;
	  }

	  
	  /**
		 * Rotate Bitmap by *attachedImageOrientation* degrees
		 * @param bitmap source bitmap to rotate
		 * @param attachedImageOrientation angle of rotation in degrees
		 * @return the rotated bitmap (Bitmap object)
		 */
		
		public static final Bitmap bitmapAdjustRotation (Bitmap bitmap, int attachedImageOrientation) {
			// Only positive angles rotate. Zero or a negative angle returns the same Bitmap
			// instance.
			if (attachedImageOrientation > 0) {
				Matrix matrix = new Matrix();
				matrix.postRotate(attachedImageOrientation);
				Log.d(DEBUG_TAG, "Rotating image of " + attachedImageOrientation);
				return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			} else return bitmap;
		}
	 
		public static final InputStream getInputStreamFromURI(String imagePathUri) {
			InputStream in = null;
			
			try {
			
				// from cache or from internet?
				
				Log.d(DEBUG_TAG, "generating input stream from " + imagePathUri);
				// A leading "/" marks a local file path, and anything else is opened as a URL. An
				// empty string throws from substring.
				if (imagePathUri.substring(0, 1).equals("/")) {
					// from cache
					in = new FileInputStream(new File(imagePathUri));
				} else {
					// from internet
					URL src = new URL(imagePathUri);
					URLConnection connection = src.openConnection();
					// The connect and read timeouts are 7 seconds each.
					connection.setConnectTimeout(OStreamApplication.CONNECTION_TIMEOUT);
					connection.setReadTimeout(OStreamApplication.READ_TIMEOUT);
					
					in = connection.getInputStream();					
					
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Returns null when the file or URL could not be opened.
			return in;
		}
		
		public static float convertDpToPixel(float dp, Context context){
			Resources resources = context.getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// 160 dpi is the baseline where 1dp equals 1px. Example: 10dp at 240 dpi gives 15px.
			// The 160f divisor keeps the division in float.
			float px = dp * (metrics.densityDpi / 160f);
			return px;
			}
		
		/**
		 * This method is used to decode an image (given as an URL or as an URI string) using memory
		 * safe methods
		 *             
		 * @param imagePathUri URL or URI path to image (including protocol i.e. "http://example.org/image.jpg")
		 * @return can either return a valid Bitmap or null, in case of null it was not possible to decode image into memory
		 */
		public static final Bitmap bitmapDecodeURIMemorySafe(String imagePathUri, int maxWidth) {
			
			Bitmap bitmap = null;

			InputStream in = getInputStreamFromURI(imagePathUri);
			
			// Decode image size
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Reads only the dimensions into options, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);

			// Find the correct scale value. It should be the power of 2.
			int scale = 1;
			// Doubles the scale while the width at the next power of two still reaches maxWidth.
			// Example: outWidth 2000 and maxWidth 300 give 2000/2=1000 and 2000/4=500, both at
			// least 300, then 2000/8=250 stops the loop. Scale is 4 and the decoded width is 500.
			// If the bounds pass fails, outWidth is -1 and scale stays 1.
			while (options.outWidth / scale / 2 >= maxWidth) {
				scale *= 2;
			}
						
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			//setup again the in stream;
			in = getInputStreamFromURI(imagePathUri);
			
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			options.inDither = false;
			options.inPurgeable = true;
			options.inInputShareable = true;
			// A 32 KiB buffer is used for decoding.
			options.inTempStorage = new byte[32 * 1024];

			// May return null when the stream is null or cannot be decoded.
			bitmap = BitmapFactory.decodeStream(in, null, options);
			
			if(in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return bitmap;
		}
		
		
		
		public static String getApplicationVersionDir(Context context) {
			String returnValue = getApplicationVersion(context);
			// An empty version name becomes "default", so the directory name is never empty.
			if (returnValue.length() == 0) returnValue = "default";
			return returnValue;
		}
		
		/**
		 * Get the current application version name
		 * @param context current context
		 * @return the version name, or an empty string if it can't be read
		 */
		public static String getApplicationVersion(Context context) {
			String currentVersionNumber = "";
			try {
				currentVersionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			return currentVersionNumber;
		}
		

		/**
		 * Get the application cache directory
		 * @param context current context
		 * @return the cache memory dir
		 */
		public static String getApplicationCacheDir(Context context) {
			// Example: root "/x" with version "2.1" gives "/x/2.1".
			return new StringBuilder(getApplicationCacheRootDir(context)).append("/").append(getApplicationVersionDir(context)).toString();
		}
		
		/**
		 * Get application cache ROOT directory
		 * @param context current context
		 * @return the cache memory dir (root), in internal storage while external storage is unavailable
		 */
		public static String getApplicationCacheRootDir(Context context) {
			File externalFilesDir = context.getExternalFilesDir(null);
			return (externalFilesDir != null ? externalFilesDir : context.getCacheDir()).toString();
		}
		
	
	/**
	* Log wrapper; in this build all calls are disabled and do nothing
	*/
	public static class Log {
		
		/**
		 * The Log calls in this class resolve to this nested class, not android.util.Log, which is
		 * not imported. Their string arguments are still built even though nothing is logged.
		 */
		public static void v(String tag, String string) {
		}

		public static void i(String tag, String string) {
		}

		public static void e(String tag, String string) {
		}

		public static void w(String tag, String string) {
		}

		public static void d(String tag, String string) {
		}
	
	} 	
		
	
		
}
