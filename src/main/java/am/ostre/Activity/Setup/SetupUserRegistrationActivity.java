/*
 * Drives the registration step of setup. It checks the stored Facebook login, registers the user
 * with the app server, rebuilds the local database with default stream settings and fetches the
 * user's profile before handing over to the showcase screen. onCreate starts this work only while
 * a shared preference flag is still zero. The work itself runs in RegisterUserTask off the UI
 * thread and reports numbered steps, which onPrepareDialog shows in the progress dialog. The
 * task's long result code then picks the next screen or an error dialog in onPostExecute. The
 * retry buttons and a redeemed invitation code all relaunch the activity, so the whole sequence
 * starts over from a cleared database; the OK path sets the flag so that later launches skip
 * straight ahead.
 */
package am.ostre.Activity.Setup;

import am.ostre.OStreamApplication;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJob.FetchFbProfileJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.OStreamBackupHandler;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Service.CleanerService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;
import am.ostre.db.DbConnectionHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

public class SetupUserRegistrationActivity extends Activity {
		
	private static final String DEBUG_TAG = "setup user registration";
	/**
	 * Ids passed to showDialog. The Activity creates each dialog once through onCreateDialog and
	 * refreshes it through onPrepareDialog on every later showDialog call.
	 */
	private final int PROGRESS_DIALOG = 1;
	private final int CONNECTION_ERROR_DIALOG = 2;
	private final int SYSTEM_ERROR_DIALOG = 3;
	private final int REDEEM_CODE_DIALOG = 4;
	/**
	 * Polling intervals stored with the three default stream settings inserted in doInBackground;
	 * the user interval goes with the setting tied to the logged user's id.
	 */
	private final int DEFAULT_NEWS_POLLING_INTERVAL = 600;
	private final int DEFAULT_NOTIFICATION_POLLING_INTERVAL = 60;
	private final int DEFAULT_USER_POLLING_INTERVAL = 21600;
	private static final int DEFAULT_GROUP_SYNCHRONIZATION_TYPE = 0;
	/**
	 * Step shown in the progress dialog. It is written only in onProgressUpdate on the UI thread
	 * and read by onPrepareDialog, so the worker thread never touches it directly.
	 */
	private int currenStep;
	private final int totalSteps = 6;
	
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with the decrement in onDestroy, so the count stays balanced across the
		// relaunches made by restart.
		GoogleAnalyticsSessionManager.getInstance(this.getApplication()).incrementActivityCount();
		Utility.Log.d(DEBUG_TAG, "setup user registration started");
		// The progress dialog is shown before the task starts, so each later onProgressUpdate only
		// has to refresh its message.
		if(isSetupStatusUserRegistration()) {
			showDialog(PROGRESS_DIALOG);
			startUserRegistration();
		} else {
			// Registration already finished on an earlier run, so this screen closes itself and
			// hands over to the showcase.
			startActivity(new Intent(this, SetupShowcaseActivity.class));
			finish();
		}
    }
    
    public void onResume() {
    	super.onResume();
    	// Records a page view named after the class each time the activity comes to the
    	// foreground.
    	Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName(), this.getApplicationContext());
    	Utility.Log.d(DEBUG_TAG, "setup user registration resumed");
    }
	
    protected boolean isSetupStatusUserRegistration() {
    	SharedPreferences sharedPref = getSharedPreferences("ostream", MODE_PRIVATE);
		// A missing key reads as 0, so a fresh install counts as not yet registered; only the OK
		// branch of RegisterUserTask writes 1.
		if(sharedPref.getLong("setupUserRegistrationCompleted", 0) == 0) {
			return true;
		} else
			return false;
    }
    
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
        case PROGRESS_DIALOG:
            ((ProgressDialog)dialog).setMessage("Registering your data, please wait. Step " + currenStep + "/" + totalSteps);
            break;
        }
    }
    
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
        case PROGRESS_DIALOG:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setCancelable(true);
            break;
        case CONNECTION_ERROR_DIALOG:
            dialog = new AlertDialog.Builder(this).create();
            ((AlertDialog)dialog).setMessage("Connection error, please check your internet connection and retry");
            // Not cancelable, so the only way out is Retry, which relaunches the activity and
            // repeats every step.
            dialog.setCancelable(false);
            ((AlertDialog)dialog).setButton("Retry", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		restart();
            	}
            });
            break;
        case SYSTEM_ERROR_DIALOG:
            dialog = new AlertDialog.Builder(this).create();
            ((AlertDialog)dialog).setMessage("There has been a system error");
            dialog.setCancelable(false);
            ((AlertDialog)dialog).setButton("Retry", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		restart();
            	}
            });
            ((AlertDialog)dialog).setButton2("Exit oStream", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		finish();
            	}
            });
            break;
        case REDEEM_CODE_DIALOG:
        	AlertDialog.Builder alert = new AlertDialog.Builder(this);
        	alert.setTitle("Enter invitation code");
        	alert.setMessage("oStream is in private beta, if you an invitation code type it in the box below and click ok. If you don't have an invitation ask one at http://beta.app.example");

        	// Set an EditText view to get user input 
        	final EditText input = new EditText(this);
        	alert.setView(input);

        	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        	  Editable value = input.getText();
        	  SharedPreferences sharedPref = getSharedPreferences("ostream", MODE_PRIVATE);
  			  // The id was stored by getFacebookLoggedUser during the run that ended here; an
  			  // empty string is sent if it is absent.
  			  String loggedUserId = sharedPref.getString("loggedUserId", "");
        	  // the server is asked in the background; the answer is shown on the UI thread
        	  new AsyncTask<String, Void, Boolean>() {
        	  protected Boolean doInBackground(String... args) {
        		  // The args follow the execute call below, code first and then user id; the
        		  // blocking HTTP call stays off the UI thread.
        		  return redeemCode(args[0], args[1]);
        	  }
        	  protected void onPostExecute(Boolean redeemResult) {
        	  // A redeemed code relaunches the activity so registration starts over with a fresh
        	  // database. A rejected one reruns registration in this instance, and this dialog
        	  // appears again if the task once more ends with USER_NOT_AUTHORIZED.
        	  if(redeemResult) {
        		  restart();
        	  } else {
        		  Toast.makeText(getApplicationContext(), "Redeem code incorrect. Please check it and try again. If the problem persist please contact us at info@app.example", Toast.LENGTH_LONG).show();
        		  startUserRegistration();
        	  }
        	  }
        	  }.execute(value.toString(), loggedUserId);
        	  }
        	});
        	dialog = alert.create();
        	break;
        default:
            dialog = null;
        }
        return(dialog);
    }
    
	/**
	 * Posts the user id and code as a form to the server's redeem endpoint and returns the boolean
	 * under the return key, e.g. a body of {"return":true} gives true. Network, encoding and JSON
	 * failures are only logged and leave the default false, so a failed request looks the same as
	 * a refused code. Blocks, so it must be called off the UI thread.
	 */
	protected boolean redeemCode(String code, String loggedUserId) {
		boolean redeemResult = false;
		
		// UnsupportedEncodingException and MalformedURLException both extend IOException, so their
		// catches have to come before the IOException one for the code to compile.
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
            
            HttpPost httppost = new HttpPost(OStreamApplication.appServerUrl + "/android/redeem.php");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            
            // Add your data
            nameValuePairs.add(new BasicNameValuePair("uid", loggedUserId));
            nameValuePairs.add(new BasicNameValuePair("code", code));
                        
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity entity = response.getEntity();
            String returnDataString = EntityUtils.toString(entity);
            Utility.Log.d(DEBUG_TAG, "ostream redeem code server response " + returnDataString);
            
            try {
               	JSONObject returnDataJson = new JSONObject(returnDataString);
              	// getBoolean throws when the key is missing or is not a boolean, and the catch
              	// below leaves the result false.
              	boolean result = returnDataJson.getBoolean("return");
              	redeemResult = result;
            } catch (JSONException e) {
               	Utility.Log.e(DEBUG_TAG, "error while decoding json");
            }
		} catch (UnsupportedEncodingException e) {
			Utility.Log.d(DEBUG_TAG, "Unsupported encoding");
	    } catch (MalformedURLException e) {
	    	Utility.Log.d(DEBUG_TAG, "MalformedURL");
	    } catch (IOException e) {
	    	Utility.Log.d(DEBUG_TAG, "I/O Error");
	    }
		return redeemResult;
	}
	
	/**
	 * Drops every table and recreates the schema through the helper's onCreate, leaving an empty
	 * database. The task runs this first, so no data from an earlier attempt survives.
	 */
	protected void clearDatabaseData() {
			
		DbConnectionHelper dbConnectionHelper = DbAccessor.getWriteDbHelper(this.getApplicationContext());
		SQLiteDatabase db = dbConnectionHelper.getDatabase();
		dbConnectionHelper.drop(db);
		dbConnectionHelper.onCreate(db);
	}
	
	/**
	 * Starts a new instance before finishing this one, so onCreate checks the flag again and,
	 * while it is still 0, runs the whole registration from step 1.
	 */
	protected void restart() {
		startActivity(new Intent(this.getApplicationContext(), SetupUserRegistrationActivity.class));
		finish();
	}
	
	protected void startUserRegistration() {
		Utility.Log.w(DEBUG_TAG, "STARTING USER REGISTRATION");
		SharedPreferences sharedPref = getSharedPreferences("ostream", MODE_PRIVATE);
		String facebookAccessToken = sharedPref.getString("facebookAccessToken", null);
		// A missing expiration becomes "0". The long is turned into a string because the task
		// takes String parameters, and doInBackground parses it back.
		String facebookAccessTokenExpiration = String.valueOf(sharedPref.getLong("facebookAccessTokenExpiration", 0));
		String C2DMRegistrationId = sharedPref.getString("C2DMRegistrationId", null);
		
		new RegisterUserTask().execute(facebookAccessToken, facebookAccessTokenExpiration, C2DMRegistrationId);
		
	}
	
	/**
	 * Runs the registration steps on a worker thread and returns one of the codes below. The
	 * publishProgress numbers drive the dialog text, and onPostExecute maps the code to the next
	 * screen.
	 */
	private class RegisterUserTask extends AsyncTask<String, Integer, Long> {
		
		/**
		 * Besides registerUser's own codes, an integer from the Facebook job runner is returned
		 * unchanged, so it is matched against these values too; a value outside 0 to 4 reaches no
		 * branch.
		 */
		protected final long FACEBOOK_LOGIN_INVALID = 4;
		protected final long USER_NOT_AUTHORIZED = 3;
		protected final long SYSTEM_ERROR = 2;
		protected final long CONNECTION_ERROR = 1;
		protected final long OK = 0;
		
		protected void onProgressUpdate(Integer... progress) {
			currenStep = progress[0];
			showDialog(PROGRESS_DIALOG);
		}
		
		protected void onPostExecute(Long result) {
			
			// Every non-OK branch dismisses the progress dialog before moving on. The
			// invalid-login branch returns to Facebook setup, whose flag doInBackground has
			// already reset to 0.
			if(result.longValue() == FACEBOOK_LOGIN_INVALID) {
				dismissDialog(PROGRESS_DIALOG);
				startActivity(new Intent(getApplicationContext(), SetupFacebookActivity.class));
				finish();
			} else if(result.longValue() == USER_NOT_AUTHORIZED) {
				dismissDialog(PROGRESS_DIALOG);
				showDialog(REDEEM_CODE_DIALOG);
			} else if(result.longValue() == SYSTEM_ERROR) {
				Utility.Log.d(DEBUG_TAG, "System error");
				dismissDialog(PROGRESS_DIALOG);
				showDialog(SYSTEM_ERROR_DIALOG);
			} else if(result.longValue() == CONNECTION_ERROR) {
				Utility.Log.d(DEBUG_TAG, "Connection error");
				dismissDialog(PROGRESS_DIALOG);
				showDialog(CONNECTION_ERROR_DIALOG);
			} else if(result.longValue() == OK) {
				
				SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("ostream", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				// Both flags are committed before the services start and the activity finishes, so
				// a relaunch goes straight to the showcase.
				editor.putLong("setupUserRegistrationCompleted", 1);
				editor.putLong("setupCompleted", 1);
				editor.commit();
				
				Toast.makeText(getApplicationContext(), "oStream is finishing setup of your device in background. Some features could be limited for the next minutes" , Toast.LENGTH_LONG).show();
				
				// The cleaner and updater services carry the setup on in the background, which is
				// why the toast above warns about limited features.
				Intent cleaner = new Intent(getApplicationContext(), CleanerService.class);
				getApplicationContext().startService(cleaner);
				
				Intent updater = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
				getApplicationContext().startService(updater);
				
				Utility.Log.d(DEBUG_TAG, "Everything went fine");
				startActivity(new Intent(getApplicationContext(), SetupShowcaseActivity.class));
				finish();
			}
		}

		@Override
		protected Long doInBackground(String... args) {
				
			String facebookAccessToken = args[0];
			// Parses the string built in startUserRegistration; an expiration of 0 is handed to
			// the SDK as it is.
			Long facebookAccessTokenExpiration = Long.parseLong(args[1]);
			String C2DMRegistrationId = args[2];
			
			//FACEBOOK LOGIN
			Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
			facebook.setAccessToken(facebookAccessToken);
			facebook.setAccessExpires(facebookAccessTokenExpiration);
			
			try {
				publishProgress(1);
				
				// Clear all database data.
				clearDatabaseData();
				publishProgress(2);
				
				// Check Facebook login and retrieve user data
				if(!getFacebookLoggedUser(facebook)) {
					
					//Delete Facebook User
					Utility.Log.d(DEBUG_TAG, "Facebook login is invalid");
					// A failed /me request, an unreadable reply or a reply without id and name all
					// end here. The login backup is deleted and setupFacebookCompleted is reset,
					// so the user has to log in again.
					Utility.deleteFacebookLoginBackup(getApplicationContext());
					
					//Set back to setup facebook
					SharedPreferences sharedPref = getSharedPreferences("ostream", MODE_PRIVATE);
				    SharedPreferences.Editor editor = sharedPref.edit();
				    editor.putLong("setupFacebookCompleted", 0);
				    editor.commit();
				    return FACEBOOK_LOGIN_INVALID;
				}
				// These keys were just written by getFacebookLoggedUser, so they have to be read
				// after that call; missing ones become empty strings.
				SharedPreferences sharedPref = getSharedPreferences("ostream", MODE_PRIVATE);
				String loggedUserId = sharedPref.getString("loggedUserId", "");
				String email = sharedPref.getString("loggedEmail", "");
				String gender = sharedPref.getString("loggedGender", "");
				String birthday = sharedPref.getString("loggedBirthday", "");
				String appVersion = Utility.getApplicationVersion(getApplicationContext());
				
				Utility.Log.d(DEBUG_TAG, "Register user <" + loggedUserId + "> async task started with " +
								 "deviceId : <" + C2DMRegistrationId + ">" +
								 " email <" + email + ">" + 
								 " gender <" + gender + ">" +
								 " birthday <" + birthday + ">");
				
				// Register User on server
				long returnCodeRegisterUser = registerUser(loggedUserId, facebookAccessToken, C2DMRegistrationId, email, gender, birthday, appVersion);
				// Any non-OK code from registerUser, SYSTEM_ERROR or CONNECTION_ERROR, ends the
				// task here before the database is rebuilt.
				if(returnCodeRegisterUser != OK)
					return returnCodeRegisterUser;
				
				//Fullfill setting
				publishProgress(3);
				
				DbConnectionHelper dbConnectionHelper = DbAccessor.getWriteDbHelper(getApplicationContext());
				SQLiteDatabase db = dbConnectionHelper.getDatabase();
				// The schema is rebuilt once more after the server login, and the default stream
				// settings below go into this fresh database.
				dbConnectionHelper.reCreate(db);

				publishProgress(5);
				// Default global channels
				if(!StreamSettingDataSource.insertSetting("NEWS", null, 1, DEFAULT_NEWS_POLLING_INTERVAL, DEFAULT_GROUP_SYNCHRONIZATION_TYPE, 0, 0, 0, db))
					return SYSTEM_ERROR;
				
				// Each insert returns false on failure, which aborts with SYSTEM_ERROR and leaves
				// the later settings uninserted.
				if(!StreamSettingDataSource.insertSetting("NOTIFICATION", null, 1, DEFAULT_NOTIFICATION_POLLING_INTERVAL, 1, 0, 0, 0, db))
					return SYSTEM_ERROR;
				
				Utility.Log.d(DEBUG_TAG, "User <" + loggedUserId + "> stream setting stored");
				
				if(!StreamSettingDataSource.insertSetting("1_FRIEND", loggedUserId, 1, DEFAULT_USER_POLLING_INTERVAL, 1, 0, 0, 0, db))
					return SYSTEM_ERROR;
				
				publishProgress(6);
	    	    // Fetching profile data from facebook
		    	FetchFbProfileJob fetchMeJob = new FetchFbProfileJob(loggedUserId);
		    	
		    	FacebookJobQueue<Long, FacebookJob> fetchMeJobQueue = new FacebookJobQueue<Long, FacebookJob>();
		    	// The job is stored under key 1L, and its result is read back from the runner's
		    	// map with the same key.
		    	fetchMeJobQueue.put(1L, fetchMeJob);
		    	
		    	FacebookJobRunner fetchMeJobRunner = new FacebookJobRunner(fetchMeJobQueue, facebook, getApplicationContext());
				
		    	HashMap<Long, Integer> fetchMeJobResultHashMap = fetchMeJobRunner.run();
		    	
		    	// Unboxing a missing entry throws NullPointerException, which the catch below
		    	// turns into SYSTEM_ERROR.
		    	int fetchMeJobResult = fetchMeJobResultHashMap.get(1L);
		    	if(fetchMeJobResult != FacebookJobRunner.OK)
		    		return (long)fetchMeJobResult;
				
			} catch (Exception e) {
				// Any exception thrown by the steps above ends the task with SYSTEM_ERROR.
				e.printStackTrace();
				return SYSTEM_ERROR;
			}
		    return OK;
		}
		
		// FACEBOOK LOGIN
	    protected boolean getFacebookLoggedUser(Facebook facebook) {
	    	    
	    	// Asks the Graph API /me endpoint for id, name, email, gender and birthday. Only when
	    	// both id and name are non-empty does it store them in the ostream preferences and
	    	// return true. Network errors or a non-JSON reply return false without writing
	    	// anything.
	    	String facebookCurrentUser = "";
	    	try {
	    		Utility.Log.d(DEBUG_TAG, "fb access token set: " + (facebook.getAccessToken() != null));
	    		Bundle parameters = new Bundle();
	    		parameters.putString("fields", "id,name,email,gender,birthday");
	    		facebookCurrentUser = facebook.request("/me", parameters, "GET");
	    	} catch (MalformedURLException e) {
	    		e.printStackTrace();
	    		return false;
	        } catch (IOException e) {
	        	e.printStackTrace();
	    		return false;
	        }
	    	
	        Utility.Log.d(DEBUG_TAG, facebookCurrentUser);
	        JSONObject storeLoggedUserData;
	        try {
	            storeLoggedUserData = new JSONObject(facebookCurrentUser);
	        } catch (JSONException e) {
	        	e.printStackTrace();
	        	return false;
	    	}
	        
	        String loggedUserId = storeLoggedUserData.optString("id");
	        String loggedUserName = storeLoggedUserData.optString("name");
	        String loggedEmail = storeLoggedUserData.optString("email");
	        String loggedGender = storeLoggedUserData.optString("gender");
	        // optString returns an empty string for a missing field, so an absent email, gender or
	        // birthday is stored as an empty string.
	        String loggedBirthdayTmp = storeLoggedUserData.optString("birthday");
	        
	        // Converts MM/dd/yyyy to yyyy-MM-dd, e.g. 03/14/1990 becomes 1990-03-14. A birthday
	        // without a year such as 03/14, or none at all, fails to parse and is stored as an
	        // empty string.
	        SimpleDateFormat dateFormatInput = new SimpleDateFormat("MM/dd/yyyy");
	        SimpleDateFormat dateFormatOutput = new SimpleDateFormat("yyyy-MM-dd");
	        String loggedBirthday = "";
	        try {
		        Date birthdayDate = dateFormatInput.parse(loggedBirthdayTmp);
		        loggedBirthday = dateFormatOutput.format(birthdayDate);
		        Utility.Log.d(DEBUG_TAG, new StringBuilder("User birthday = ").append(loggedBirthday).toString());
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	
	        if(loggedUserId.length() > 0 && loggedUserName.length() > 0) {
	        	Utility.Log.d(DEBUG_TAG, new StringBuilder("setting logged user id to : ").append(loggedUserId).toString());
	        	SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ostream", MODE_PRIVATE).edit();
	        	editor.putString("loggedUserId", loggedUserId);
	        	Utility.Log.d(DEBUG_TAG, new StringBuilder("setting email as ").append(loggedEmail).toString());
	        	editor.putString("loggedUserName", loggedUserName);
	        	editor.putString("loggedEmail", loggedEmail);
	        	editor.putString("loggedGender", loggedGender);
	        	editor.putString("loggedBirthday", loggedBirthday);
	        	editor.commit();
	        	return true;
	        } else {
	        	return false;
		    }
	    }
	    
		// SERVER LOGIN
		protected long registerUser(String loggedUserId, String facebookAccessToken, String C2DMRegistrationId, String email, String gender, String birthday, String appVersion) {

			// Posts the user id, Facebook token, C2DM id, email, gender, version and birthday to
			// the server login endpoint. Success needs a JSON body whose return object has a
			// non-empty userId; anything else gives SYSTEM_ERROR, while an IOException gives
			// CONNECTION_ERROR so the user is asked to retry. The code starts as OK and is only
			// overwritten on failure.
			long returnCode = OK;
			try {
				
				DefaultHttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost(OStreamApplication.appServerUrl + "/android/login.php");
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                
                // Add your data
                nameValuePairs.add(new BasicNameValuePair("uid", loggedUserId));
                nameValuePairs.add(new BasicNameValuePair("fbauth", facebookAccessToken));
                nameValuePairs.add(new BasicNameValuePair("c2dmid", C2DMRegistrationId));
                nameValuePairs.add(new BasicNameValuePair("email", email));
                nameValuePairs.add(new BasicNameValuePair("gender", gender));
                nameValuePairs.add(new BasicNameValuePair("version", appVersion));
                nameValuePairs.add(new BasicNameValuePair("birthday", birthday));
                
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                String returnDataString = EntityUtils.toString(entity);
                Utility.Log.d(DEBUG_TAG, new StringBuilder("ostream login server response ").append(returnDataString).toString());
                
                try {
                	JSONObject returnDataJson = new JSONObject(returnDataString);
                	try {
                		// getJSONObject throws when return is missing or is not an object, e.g. a
                		// bare true, and the inner catch turns that into SYSTEM_ERROR.
                		JSONObject result = returnDataJson.getJSONObject("return");
		            	String userId = result.optString("userId");
		            	if(userId.length() > 0) {
		            		
		            		// Store user premium
		            		SharedPreferences sharedPref = getSharedPreferences("ostream", MODE_PRIVATE);
		                	SharedPreferences.Editor editor = sharedPref.edit();
		            		int premium = 0;
		            		// A missing or null premium is stored as 0. The value is committed
		            		// even when the configuration below is absent.
		            		if(!result.isNull("premium"))
		            			premium = result.optInt("premium", 0);
		            		editor.putInt("premium", premium).commit();
		            		
		            		if(!result.isNull("configuration")) {
			            		String configuration = result.optString("configuration");
			            		// A non-empty configuration is restored into the app's settings
			            		// and also kept through temporaryStoreConfiguration. A null or
			            		// empty one is skipped, and registration still succeeds.
			            		if(configuration.length() > 0) {
									OStreamBackupHandler.restoreSettings(configuration, getApplicationContext());
									OStreamBackupHandler.temporaryStoreConfiguration(configuration, getApplicationContext());
				            		Utility.Log.d(DEBUG_TAG, new StringBuilder("User is correctly registered <").append(userId).append("><").append(configuration).append("> everything went fine!").toString());
				            		
			            		}
		            		}
		                	// Everything went fine.
		            	} else {
		            		// System Error
		            		returnCode = SYSTEM_ERROR;
		            	}
                	} catch (JSONException e) {
                    	Utility.Log.e(DEBUG_TAG, "response is not the json Object expected, returning system error");
                    	returnCode = SYSTEM_ERROR;
	                }
                } catch (JSONException e) {
                	Utility.Log.e(DEBUG_TAG, "error while decoding json response, returning system error");
                	returnCode = SYSTEM_ERROR;
                }
	        } catch (UnsupportedEncodingException e) {
				Utility.Log.d(DEBUG_TAG, "Unsupported encoding");
				returnCode = SYSTEM_ERROR;
		    } catch (MalformedURLException e) {
		    	Utility.Log.d(DEBUG_TAG, "MalformedURL");
		    	returnCode = SYSTEM_ERROR;
		    } catch (IOException e) {
		    	Utility.Log.d(DEBUG_TAG, "I/O Error");
		    	// Clients connection issue. ask to retry
		    	returnCode = CONNECTION_ERROR;
		    }
			return returnCode;
		}
		
	}

	protected void onDestroy() {
		super.onDestroy();
		// Sends the queued analytics hits and balances the increment made in onCreate.
		GoogleAnalyticsTracker.getInstance().dispatch();
		GoogleAnalyticsSessionManager.getInstance().decrementActivityCount();
	}
}
