/*
 * Lets the user invite Facebook friends and shows how many invitations were redeemed. Each resume
 * checks connectivity and runs SetupTask, which posts the friend ids from the local database to
 * the invites server and keeps the three returned JSON arrays in fields. Its UI-thread half then
 * draws a ten-star progress row, fills the multi-choice friend list and may offer the premium
 * flag. Row and checkbox clicks record selections in the adapter. Sending joins those selections
 * into the to field and opens Facebook's apprequests dialog, whose listener reports the recipients
 * to the server and restarts the screen.
 */
package am.ostre.Activity;

import am.ostre.OStreamApplication;
import am.ostre.CursorAdapter.InviteFriendCursorAdapter;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.R;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends ListActivity{
	private static final String DEBUG_TAG = "ostream invite activity";
	/**
	 * Managed dialog ids for showDialog and onCreateDialog; each dialog is built once per id and
	 * then reused.
	 */
	private static final int LOADING_DIALOG = 1;
	private static final int GET_PREMIUM = 2;
	private static final int NO_CONNECTIVITY = 3; 

	/**
	 * Written by SetupTask.doInBackground on a worker thread and read after a successful
	 * onPostExecute; they are null until then.
	 */
	private JSONArray friendsAlreadyRegistered;
	private JSONArray invitationsSent;
	private JSONArray invitationsRedeemed;
	
	
    AlertDialog alertDialog;
    AlertDialog noconnectionDialog;
	ProgressDialog loadingDialog;
	
	/* FACEBOOK SEND REQUEST */
	
	public String to;
	
	/**
	 * Facebook reports the dialog outcome here. Only onComplete acts, and only when the result
	 * carries a "request" value; errors and cancel leave the screen unchanged.
	 */
	Facebook.DialogListener sendRequestsDialogListener = new Facebook.DialogListener(){

      
		public void onComplete(Bundle values) {
			final String requestId = values.getString("request");
            if (requestId != null) {  
           	 Utility.Log.d(DEBUG_TAG, "z");
         		DefaultHttpClient httpClient = new DefaultHttpClient();
         		Utility.Log.d(DEBUG_TAG, "a");
         		HttpPost httpPost = new HttpPost(OStreamApplication.invitesServerUrl + "/android/sendInvitation.php");
         		Utility.Log.d(DEBUG_TAG, "b");
         		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
         		Utility.Log.d(DEBUG_TAG, "c");
         		SharedPreferences prefs = getSharedPreferences("ostream", Context.MODE_PRIVATE);
         		String loggedUserId = prefs.getString("loggedUserId", "");
         		nameValuePairs.add(new BasicNameValuePair("uid", loggedUserId));
         		nameValuePairs.add(new BasicNameValuePair("to", to));
         		
         		Utility.Log.d(DEBUG_TAG, "sending invitations to server");
         		// sent in the background; the screen restarts on the UI thread once the server answered
         		new AsyncTask<Void, Void, Void>() {
         		// Network work stays off the UI thread; failures are only logged, and
         		// onPostExecute restarts the screen either way.
         		protected Void doInBackground(Void... args) {
         		try {
         			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
 					HttpResponse httpResponse;
 	    			httpResponse = httpClient.execute(httpPost);
 	    			HttpEntity httpEntity = httpResponse.getEntity();
 		        	String response = EntityUtils.toString(httpEntity);
 		        	Utility.Log.d(DEBUG_TAG, "ostream send invitations server response " + response);
 				} catch (UnsupportedEncodingException e) {
 					 Utility.Log.d(DEBUG_TAG, "unsupported encoding");
 					e.printStackTrace();
 				} catch (ClientProtocolException e) {
 					 Utility.Log.d(DEBUG_TAG, "unsupported client protocol");
 					e.printStackTrace();
 				} catch (IOException e) {
 					 Utility.Log.d(DEBUG_TAG, "io exception");
 					e.printStackTrace();
 				}
         		return null;
         		}
         		
         		protected void onPostExecute(Void result) {
                 Utility.Log.d(DEBUG_TAG, "wwwwww request id " + requestId);

                 // Restarting the activity makes onResume run SetupTask again, so the stars and
                 // list reflect the invitations just sent.
                 startActivity(new Intent(getApplicationContext(), InviteActivity.class));
                 finish();
         		}
         		}.execute();
            }
      	}

		public void onFacebookError(FacebookError e) {
			
		}

		public void onError(DialogError e) {
			
		}

		public void onCancel() {
			
		}
	};

    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because requestWindowFeature is rejected once content
        // is set.
        setMenuTitleBarLayout();
        setContentView(R.layout.invite);
        
        GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();
	}

    
    public void onResume(){
    	super.onResume();
    	
    	Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), getClass().getSimpleName(), getApplicationContext());
    	
		// The loading dialog goes up before the connectivity check, and a new SetupTask starts on
		// every resume.
		showDialog(LOADING_DIALOG);
    	getListView().setFastScrollEnabled(true);
    	
    	if(!Utility.isDeviceConnected(getApplicationContext())){
    		showDialog(NO_CONNECTIVITY);
    		return;
    	}
    	
    	new SetupTask().execute();
    }
    
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog){
		switch(id){
		
		case LOADING_DIALOG:
			((ProgressDialog)dialog).setMessage("Loading your friends, please wait");
			break;
		}
	}
    
    public void onBackButtonClicked(View v){
    	this.finish();
    }
    
    
    /**
     * Stores premium = 1 with a synchronous commit, which also stops SetupTask from offering the
     * dialog again. It then opens the home screen and closes this one.
     */
    public void getPremiumVersion(){
    	SharedPreferences prefs = getSharedPreferences("ostream", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("premium", 1);
		editor.commit();
		Intent homeIntent = new Intent(this, HomeActivity.class);
		startActivity(homeIntent);
		finish();
    }
    
    
    @Override
	protected Dialog onCreateDialog(int id){
		switch(id){
		
		case LOADING_DIALOG:
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setIndeterminate(true);
			// Cancelable, so the user can dismiss it while the server request is still running.
			loadingDialog.setCancelable(true);
			return loadingDialog;
			
		case GET_PREMIUM:
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setMessage("Congratulations! You are now eligible for oStream Premium Version!");
			// Not cancelable: the only way out is the button, which grants premium.
			alertDialog.setCancelable(false);
			alertDialog.setButton("Get oStream Premium", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getPremiumVersion();
				}
			});
			return alertDialog;
			
		case NO_CONNECTIVITY:
			noconnectionDialog = new AlertDialog.Builder(this).create();
			noconnectionDialog.setMessage("No internet connection, unable to get your friends. Please connect to internet and then retry");
			noconnectionDialog.setCancelable(false);
			// Retry relaunches this activity and finishes the current one, which repeats the whole
			// onResume check.
			noconnectionDialog.setButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startActivity(new Intent(getApplicationContext(), InviteActivity.class));
					finish();
				}
			});
			noconnectionDialog.setButton2("Exit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			return noconnectionDialog;
			
		default:
			return null;
		}
	}
    
    private void setMenuTitleBarLayout(){
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
     }

    
	private void showInviteList(){
		Cursor friendsCursor = StreamSettingDataSource.getAllFriends(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), 0);
		// The activity takes over the cursor's lifecycle, deactivating and requerying it with its
		// own.
		startManagingCursor(friendsCursor);
		InviteFriendCursorAdapter inviteListAdapter = new InviteFriendCursorAdapter(this, friendsCursor, R.layout.invite_friend_item, 
				friendsAlreadyRegistered, invitationsRedeemed, invitationsSent);
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		setListAdapter(inviteListAdapter);
		
		// The selection that is actually sent is the adapter's own record, kept by the click
		// handlers below.
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	public void onFriendInviteClick(View v){
		Utility.Log.d(DEBUG_TAG, "list item clicked");
		// On a row click the tag holds the friend id, and the checkbox is toggled by hand so the
		// adapter and the box stay in step.
		String itemId = (String)v.getTag();
		CheckBox checkbox = (CheckBox)v.findViewById(R.id.checkbox);
		InviteFriendCursorAdapter cursorAdapter = (InviteFriendCursorAdapter)getListAdapter();
		if(checkbox.isChecked()){
			cursorAdapter.setCheckedItem(itemId, false);
			checkbox.setChecked(false);
		}
		else{
			cursorAdapter.setCheckedItem(itemId, true);
			checkbox.setChecked(true);
		}
	}
	
	public void onCheckBoxClic(View v){
		CheckBox checkbox = (CheckBox)v;
		Utility.Log.d(DEBUG_TAG, "list checkbox clicked");
		String itemId = (String)checkbox.getTag();
		InviteFriendCursorAdapter cursorAdapter = (InviteFriendCursorAdapter)getListAdapter();
		// By the time this runs the CheckBox has already toggled itself, so isChecked is the new
		// state and is copied to the adapter.
		if(checkbox.isChecked()){
			cursorAdapter.setCheckedItem(itemId, true);
		}
		else{
			cursorAdapter.setCheckedItem(itemId, false);
		}
	}
	
	public void onSendInvitationsClick(View v){
		InviteFriendCursorAdapter cursorAdapter = (InviteFriendCursorAdapter)getListAdapter();
		if(cursorAdapter.getCheckedItems().size() != 0){

			// Joins the values of the checked-items map with commas, so values 11 and 22 give
			// "11,22". The loop count comes from the map size, so the iterator is never advanced
			// past its end.
			Iterator<String> it = cursorAdapter.getCheckedItems().values().iterator();
			String itemsIds = "";
			for(int i = 0; i < cursorAdapter.getCheckedItems().size(); i++){
				if(i > 0){
					itemsIds += ",";
				}
				itemsIds += it.next();
			}
			sendRequestDialog(itemsIds);
			return;
		}
		// Reached only when nothing is selected.
		Toast.makeText(getApplicationContext(), "Select some of your friends first", Toast.LENGTH_LONG).show();
	}
	
	private void sendRequestDialog(String to){
		// Kept in a field for the listener, which sends it to the invites server after Facebook
		// confirms.
		this.to = to;
		Utility.Log.d(DEBUG_TAG, "opening send request dialog with to param <" + to + ">");
  	   final SharedPreferences prefs = getSharedPreferences("ostream", Context.MODE_PRIVATE);
  	   String facebookAccessToken = prefs.getString("facebookAccessToken", null);
  	   // Reads the expiration stored as a long, 0 when absent; the string round trip returns the
  	   // same number.
  	   long facebookAccessTokenExpiration = Long.parseLong(String.valueOf(prefs.getLong("facebookAccessTokenExpiration", 0)));
  	   
  	   Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
  	   facebook.setAccessToken(facebookAccessToken);
  	   facebook.setAccessExpires(facebookAccessTokenExpiration);
        Bundle params = new Bundle();
        params.putString("title", "Invite friends");
        params.putString("to", to);
        params.putString("message", "Try oStream, an Android application which automatically synchronize your most important Facebok content on your smartphone, making it instantly and always available");
        // The outcome of the apprequests dialog arrives in sendRequestsDialogListener.
        facebook.dialog(this, "apprequests", params, sendRequestsDialogListener);
	}

	
	@Override
	public boolean onSearchRequested(){
		// Only warns when subscription setup is unfinished; the search always proceeds.
		if(getSharedPreferences("ostream", Context.MODE_PRIVATE).getInt("subscriptionSetup", 0) == 0){
			Toast.makeText(getApplicationContext(), "Setup on your device is not yet finished, search results could be incomplete", Toast.LENGTH_LONG).show();
		}
		return super.onSearchRequested();
	}
	
	
	
	
	/**
	 * doInBackground does the database and network work and returns 1 on success or 0 on any
	 * caught failure. onPostExecute then renders the result or shows the no-connectivity dialog.
	 */
	private class SetupTask extends AsyncTask<String, Integer, Long>{

		@Override
		protected Long doInBackground(String... arg0) {
			long returnValue = 0;
			DefaultHttpClient httpClient = new DefaultHttpClient();
     		HttpPost httpPost = new HttpPost(OStreamApplication.invitesServerUrl + "/android/getInvitationsStatus.php");
     		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
     		SharedPreferences prefs = getSharedPreferences("ostream", Context.MODE_PRIVATE);
     		String loggedUserId = prefs.getString("loggedUserId", "");
     		nameValuePairs.add(new BasicNameValuePair("uid", loggedUserId));
     		
     		Cursor friendsCursor = StreamSettingDataSource.getAllFriends(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase(), 0);
     		// Builds a comma-separated list of every friend's _id; with no friends the parameter
     		// is sent as an empty string.
     		String friends = "";
     		friendsCursor.moveToFirst();
     		int i = 0;
     		while(!friendsCursor.isAfterLast()){
     			Utility.Log.d(DEBUG_TAG, "building string for friend " + i);
     			if(i > 0){
     				friends += ",";
     			}
     			friends += friendsCursor.getString(friendsCursor.getColumnIndex("_id"));
     			i++;
     			friendsCursor.moveToNext();
     		}
     		friendsCursor.close();

     		nameValuePairs.add(new BasicNameValuePair("friends", friends));
     		
     		Utility.Log.d(DEBUG_TAG, "sending invitations to server with friends array <" + friends + ">");
     		try {
     			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse;
    			httpResponse = httpClient.execute(httpPost);
    			HttpEntity httpEntity = httpResponse.getEntity();
	        	String response = EntityUtils.toString(httpEntity);
	        	Utility.Log.d(DEBUG_TAG, "ostream get invitations status response " + response);
	        	//parse json response
	        	JSONObject response_json = new JSONObject(response);
	        	// The server must answer with an object whose "return" member holds the three
	        	// arrays; a missing key throws JSONException and leaves returnValue at 0.
	        	JSONObject return_json = response_json.getJSONObject("return");
	        	invitationsSent = return_json.getJSONArray("invitationsSent");
	        	invitationsRedeemed = return_json.getJSONArray("invitationsRedeemed");
	        	friendsAlreadyRegistered = return_json.getJSONArray("friendsAlreadyRegistered");
	        	// Set only after all three arrays are parsed.
	        	returnValue = 1;
			} catch (UnsupportedEncodingException e) {
			 	Utility.Log.d(DEBUG_TAG, "unsupported encoding");
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				Utility.Log.d(DEBUG_TAG, "unsupported client protocol");
				e.printStackTrace();
			} catch (IOException e) {
				Utility.Log.d(DEBUG_TAG, "io exception");
				e.printStackTrace();
			} catch (JSONException e) {
				Utility.Log.d(DEBUG_TAG, "json exception");
				e.printStackTrace();
			}
			return returnValue;
		}
		
		@Override
		protected void onPostExecute(Long returnValue){
			// Runs on the UI thread, so it can touch views and read the fields written in
			// doInBackground.
			if(returnValue != 0){
		    	int accepted = invitationsRedeemed.length();
		    	
		        LinearLayout starCointainer = (LinearLayout)findViewById(R.id.starContainer);
		        starCointainer.removeAllViews();
		    	// Always ten stars, with the first accepted ones marked as accepted and the rest
		    	// left to fill. With 3 redeemed invitations that is 3 accepted and 7 to fill, and
		    	// 12 redeemed fills all ten. Calling removeAllViews first keeps repeated resumes
		    	// from stacking rows.
		    	for(int j = 0; j < 10; j++){
		    		ImageView star = new ImageView(getApplicationContext());
		    		if(j < accepted){
		    			Utility.Log.d(DEBUG_TAG, "adding star accepted");
		    			star.setImageResource(R.drawable.inviteaccepted);
		    		}
		    		else{
		    			Utility.Log.d(DEBUG_TAG, "adding star to fill");
		    			star.setImageResource(R.drawable.startofill);
		    		}
		    		starCointainer.addView(star);
		    	}
		    	
		    	showInviteList();
		    	
				// Dismissed only if still showing, since the user may have cancelled it.
				if(loadingDialog != null && loadingDialog.isShowing()){
					dismissDialog(LOADING_DIALOG);
				}
				
				// offer premium once enough invitations are redeemed
				int getPremium = getSharedPreferences("ostream", Context.MODE_PRIVATE).getInt("premium", 0);
				// More than 9 redeemed means at least ten, the same point at which all stars are
				// filled; skipped once premium is set.
				if(getPremium == 0 && invitationsRedeemed.length() > 9){
					showDialog(GET_PREMIUM);
				}
			}
			else{
				if(loadingDialog != null && loadingDialog.isShowing()){
					dismissDialog(LOADING_DIALOG);
				}
				// Any failure, not only a lost connection, ends here.
				showDialog(NO_CONNECTIVITY);
			}
		}
	}
}
