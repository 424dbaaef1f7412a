/*
 * Base list screen for the stream views. On each resume it checks the stored setup flags; when
 * setup is done, it registers a receiver for the subclass's data-update broadcast and shows the
 * unread notification count in the title bar. Subclasses supply the refresh job, the broadcast
 * action and the list view. A manual refresh enqueues that job in the job queue and starts the
 * updater service. The first visible row's _id and its pixel offset are kept across pauses and
 * instance-state saves, so the scroll can be restored later. setupCompleted is shared state that
 * decides whether the receiver is unregistered and whether the scroll position is saved.
 */
package am.ostre.Activity;

import am.ostre.Activity.Menu.MenuActivity;
import am.ostre.Activity.Setup.SetupFacebookActivity;
import am.ostre.Activity.Setup.SetupUserRegistrationActivity;
import am.ostre.DataSource.FbNotificationDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJob.SetNotificationAsReadJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.GoogleAnalyticsSessionManager;
import am.ostre.R;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Service.CleanerService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public abstract class OstreamListActivityAbstract extends ListActivity {

	/**
	 * Stored elements
	 */
	protected boolean customActionBarSupported;
	protected boolean customTitleSupported;
	/**
	 * An empty id means no row was recorded. It is also what getCurrentVisibileElementId returns
	 * when the list has no cursor-backed row.
	 */
	protected String storedCurrentVisibleElementId = "";
	protected int storedCurrentVisibleElementOffset = 0;
	
	private static final String DEBUG_TAG = "ostream list abstract activity";
	
	/**
	 * Id delle voci del menu opzioni
	 */
	protected int searchOptionId;
	protected int refreshOptionId;
	protected int aboutOptionId;
	private int settingsOptionId;
	
	/**
	 * True only after a resume in which checkSetupStatus succeeded, which is also when the
	 * receiver was registered. onPause relies on this so it never unregisters a receiver that was
	 * not registered.
	 */
	protected boolean setupCompleted = false;
	
	protected boolean nextUpdateIsManual = false;
	protected boolean isFirstLoading = true;
	
	/**
	 * Registered in onResume for the action that getOnDataUpdateBroadcastAction returns, and
	 * unregistered in onPause. Each broadcast it receives is handed to onNewDataAvailable.
	 */
	protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	Utility.Log.d(DEBUG_TAG, "Activity has magically received command <" + intent.getAction() + "> to update data!");
	        onNewDataAvailable(intent);
	    }
		
	};
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  super.onSaveInstanceState(savedInstanceState);
	  // The keys written here must match the ones read back in onRestoreInstanceState.
	  storeCurrentScrollPositionOnIstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	  super.onRestoreInstanceState(savedInstanceState);
	  // If a key is absent, Bundle returns null for the id and 0 for the offset. Those values then
	  // become the class state.
	  setClassStateScrollPosition(savedInstanceState.getString("storedCurrentVisibleElementId"), savedInstanceState.getInt("storedCurrentVisibleElementOffset"));
	  Utility.Log.d(DEBUG_TAG, "Class scroll positon <" + storedCurrentVisibleElementId + "> has been restored from instance state to <" + savedInstanceState.getString("storedCurrentVisibleElementId") + "> <" + savedInstanceState.getInt("storedCurrentVisibleElementOffset") + ">");
	}
	
	/**
	 *  Carica l'interfaccia base del news stream
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Utility.Log.d(DEBUG_TAG, DEBUG_TAG + " started");
    	// requestWindowFeature must run before any content view is set, so the custom title bar is
    	// requested first.
    	createActionBar();
    	setContentView(R.layout.ostream_listview);
    	// Balanced by decrementActivityCount in onDestroy.
    	GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onPause() {
    	// Potrei aver fatto partire l'attività, ma non aver fatto nemmeno in
    	// tempo a registrare i broadcast receiver
    	if (setupCompleted == true) {
        	Utility.Log.d(DEBUG_TAG, "Unregistering broadcast receiver");
        	unregisterReceiver(broadcastReceiver);
    	}
    	
    	// Salva la scroll position
    	storeCurrentScollPositionOnClassState();
    	
    	super.onPause();
    }
    
    /**
     * Metodo chiamato all'avvio/ripristino dell'attività
     */
    @Override
    public void onResume() {
    	super.onResume();
        Utility.Log.e(DEBUG_TAG, "Stored scrolling element id is " + storedCurrentVisibleElementId + " ");
    	Utility.gaTrackPageViewWithCustomVar(GoogleAnalyticsTracker.getInstance(), this.getClass().getSimpleName(), getApplicationContext());
    	Utility.Log.d(DEBUG_TAG, DEBUG_TAG + " resumed");
    	// checkSetupStatus may already have started a setup or update activity. Finishing here
    	// keeps the user from landing back on an unusable list. setupCompleted is cleared, as an
    	// earlier resume may have set it, so onPause does not unregister the receiver.
    	if (!checkSetupStatus()) {
    		setupCompleted = false;
    		this.finish();    		
    	}
    	else {
        	// Registra un receiver che si mette in ascolto per un brodcast che notifica
        	// la presenza di nuovi dati 
        	setupCompleted = true;
        	Utility.Log.d(DEBUG_TAG, "Registering broadcast receiver on intent " + getOnDataUpdateBroadcastAction());
        	registerReceiver(broadcastReceiver, new IntentFilter(getOnDataUpdateBroadcastAction()));
        	    		
    		SQLiteDatabase db;
    		int countNewNotifications;
    		db = DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase();
    	    // The badge is refreshed on every resume. For example, with 3 unread notifications it
    	    // shows "3"; with 0 it is hidden with GONE, so it takes no space in the title bar.
    	    countNewNotifications = FbNotificationDataSource.getCountUnreadNotification(db);
    	
    		Log.d(DEBUG_TAG, "going to check if there are new notifications");	
            if (countNewNotifications > 0) {
            	Log.d(DEBUG_TAG, countNewNotifications + " new notifications found");
                TextView notificationInfo = (TextView)findViewById(R.id.notificationalertinfo);
                notificationInfo.setVisibility(View.VISIBLE);
                notificationInfo.setText(String.valueOf(countNewNotifications));
            }
            else {
            	Log.d(DEBUG_TAG, countNewNotifications + " new notifications found");
                TextView notificationInfo = (TextView)findViewById(R.id.notificationalertinfo);
                notificationInfo.setVisibility(View.GONE);
                notificationInfo.setText(String.valueOf(countNewNotifications));
            }
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.extended, menu);
	    
	    MenuItem about = menu.findItem(R.id.about);
	    MenuItem refresh = menu.findItem(R.id.refresh);
	    MenuItem search = menu.findItem(R.id.search);
	    MenuItem settings = menu.findItem(R.id.settings);
	    
	    // The ids are cached so onOptionsItemSelected can match a tapped item against them. Until
	    // this method runs, all four fields are 0.
	    this.settingsOptionId = settings.getItemId();
	    this.aboutOptionId = about.getItemId();
	    this.refreshOptionId = refresh.getItemId();
	    this.searchOptionId = search.getItemId();
	    
	    return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	if (item.getItemId() == this.refreshOptionId) {

    		Utility.Log.d(DEBUG_TAG, "refresh update clicked");
    		
			// The flag is set before the service starts, so it is already in place when the
			// resulting update arrives.
			setNextUpdateAsManual();

			startUpdateService();
			
    	}
    	else if (item.getItemId() == this.searchOptionId) {
    		onSearchRequested();
    	}
    	else if (item.getItemId() == this.settingsOptionId) {
    		Intent intent = new Intent(this, SettingsActivity.class);
    		startActivity(intent);
    	}
    	else if (item.getItemId() == this.aboutOptionId) {
    		Toast.makeText(getApplicationContext(), "oStream private beta - Alex Sample, Jordan Example, Casey Placeholder and Morgan Test", Toast.LENGTH_LONG).show();
    	}
    	
		// Returns true for every item, including ones that match none of the cached ids.
		return true;
    }

    @Override
    public boolean onSearchRequested() {
    	
    	// A subscriptionSetup value of 0 means the subscription step has not finished. The search
    	// still runs; the user is only warned.
    	if (getSharedPreferences("ostream", MODE_PRIVATE).getInt("subscriptionSetup", 0) == 0) {
    		Toast.makeText(getApplicationContext(), "Setup on your device is not yet finished, search results could be incomplete", Toast.LENGTH_LONG).show();
    	}
    	
    	return super.onSearchRequested();
    }

    protected boolean checkSetupStatus() {
    			
    	boolean isSetupCompleted;
		SharedPreferences prefs = getSharedPreferences("ostream", MODE_PRIVATE);
    			
    	String facebookAccessToken = prefs.getString("facebookAccessToken", "");
    	// 0 is used when no expiration has been stored.
    	long facebookAccessTokenExpires = prefs.getLong("facebookAccessTokenExpiration", 0);

    	// Estendo il token 
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebook.setAccessToken(facebookAccessToken);
		facebook.setAccessExpires(facebookAccessTokenExpires);
		// The token is extended on every resume, whatever the setup outcome.
		facebook.extendAccessToken(getApplicationContext(), null);
    	Utility.Log.d(DEBUG_TAG, "facebook access token extended");
    			
		long configsSet = prefs.getLong("setupCompleted", 0);
		
		isSetupCompleted = false;
		
    	// Setup non completato, capisco anche quale mancata operazione ha causato 
    	// la non completezza del setup
		if (configsSet == 0) {
			
			long mustSetupFacebook = prefs.getLong("setupFacebookCompleted", 0);
			long mustSetupUserRegistration = prefs.getLong("setupUserRegistrationCompleted", 0);
			
			if (mustSetupFacebook == 0) {
				startActivity(new Intent(this, SetupFacebookActivity.class));			
			}
			else if (mustSetupUserRegistration == 0) {
				startActivity(new Intent(this, SetupUserRegistrationActivity.class));			
			}
			
		}
		// Se mancano i dati relativi al news stream l'unico modo è
		// resettare tutto e rifare il setup
		else {
			
			// Setup is marked complete, but the news stream settings row may still be missing.
			Cursor c = StreamSettingDataSource.getNewsSetting(DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase());
			int count = c.getCount();
			c.close();
			if (count == 0) {
				Utility.Log.w(DEBUG_TAG, "DATABASE NEWS SETTINGS ROW NOT FOUND, STARTING SETUP");
				// With no settings row the stored data is unusable, so everything is deleted and
				// setup restarts from the Facebook step. The method then returns false.
				Utility.deleteAllData(getApplicationContext(), true);
				startActivity(new Intent(this, SetupFacebookActivity.class));
			}
			else {

				if (prefs.getInt("subscriptionSetup", 0) == 0) {
					Utility.Log.e(DEBUG_TAG, "subscriptionSetup is not completed");
		            Intent serviceIntent = new Intent(getApplicationContext(), CleanerService.class);
		            // CleanerService is started on every resume until subscriptionSetup becomes
		            // nonzero. Setup still counts as completed here.
		            getApplicationContext().startService(serviceIntent);
				}
				
				if (prefs.getBoolean("mustDownloadNewApp", false)) {
					Utility.Log.d(DEBUG_TAG, "must check for new updates");
					// If an update is required, MustUpdateActivity is started, but the method
					// still returns true, so the caller keeps the list open. If no update is
					// required, the flag is cleared so the check is skipped on later resumes.
					if (Utility.checkApplicationUpdates(getApplicationContext())) {
						startActivity(new Intent(this, MustUpdateActivity.class));
						Utility.Log.d(DEBUG_TAG, "Application must be updated");
					}
					else {
						prefs.edit().putBoolean("mustDownloadNewApp", false).commit();
						Utility.Log.d(DEBUG_TAG, "Application actually doesn't need to be updated");
					}
				}
				isSetupCompleted = true;
			}
		}
		
    	return isSetupCompleted;    
    }

	public void createActionBar() {
    	// The return value records whether the window accepted the custom title feature. Only then
    	// are the title bar layout and its views installed.
    	customActionBarSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	if (customActionBarSupported == true) {
    		this.setContentView(R.layout.custom_list_activity_view);
    		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);    		
    	}
	}
	
	protected String getStoredCurrentVisibleElementId() {
		return storedCurrentVisibleElementId;
	}
	
	protected int getStoredCurrentVisibleElementOffset() {
		return storedCurrentVisibleElementOffset;
	}

	protected void setStoredCurrentVisibileElementId(String storeId) {
		storedCurrentVisibleElementId = storeId;
	}

	protected void setStoredCurrentVisibileElementOffset(int storeOffset) {
		storedCurrentVisibleElementOffset = storeOffset;
	}

	/**
	 * Reads the live list position into the fields. This runs in onPause, before the list may be
	 * torn down.
	 */
	protected void storeCurrentScollPositionOnClassState() {
    	if (this.setupCompleted == true) {
        	Utility.Log.d(DEBUG_TAG, "storing scroll position on class state to <" + getCurrentVisibileElementId() + "," + getCurrentVisibileElementOffset() + ">");   		
    		setClassStateScrollPosition(getCurrentVisibileElementId(), getCurrentVisibileElementOffset());
    	}
	}
	
	protected void setClassStateScrollPosition(String itemId, int offset) {
    	Utility.Log.d(DEBUG_TAG, "storing scroll position on class state to <" + itemId + "," + offset + ">");
		setStoredCurrentVisibileElementId(itemId);
		setStoredCurrentVisibileElementOffset(offset);
	}
	
	protected void storeCurrentScrollPositionOnIstanceState(Bundle savedInstanceState) {
      Utility.Log.d(DEBUG_TAG, "instance state storing class scroll position to <" + getCurrentVisibileElementId() + "> <" + getCurrentVisibileElementOffset() + ">");
      savedInstanceState.putString("storedCurrentVisibleElementId", getCurrentVisibileElementId());
      savedInstanceState.putInt("storedCurrentVisibleElementOffset", getCurrentVisibileElementOffset()); 
	}
	
	/**
	 * ID dell'articolo corrente
	 */
	protected String getCurrentVisibileElementId() {
		String id = "";
		if (getActivityListView() != null) {
			// This is an adapter position, so any header views are counted as well.
			int item = getActivityListView().getFirstVisiblePosition();
	      	Utility.Log.d(DEBUG_TAG, "current visibile element position " + item);   		
			// For a cursor-backed adapter, the item is the adapter's cursor moved to that row.
			// Reading _id from it therefore gives the id of the first visible row.
			Object itemObj = getActivityListView().getItemAtPosition(item);
			// Se non trovo nessun item utile torno un id vuoto
			if (itemObj != null && itemObj instanceof android.database.Cursor) {
				Cursor itemCursor = (Cursor)itemObj;
				if (itemCursor.getCount() > 0) {
					id = itemCursor.getString(itemCursor.getColumnIndex("_id"));
				}
			}
		}
		return id;
	}

	/**
	 * Il pixel offset del primo articolo considerato
	 */
	protected int getCurrentVisibileElementOffset() {
		int offset = 0;
		if (getActivityListView() != null) {
			// Child 0 is the first row actually laid out on screen. Its top is 0 or negative when
			// the row is partly scrolled off. For example, a row pushed 30px above the list gives
			// -30.
			View item = getActivityListView().getChildAt(0);
			// potrebbbero non esistere elementi
			if (item == null) {
				offset = 0;
			}
			else {
				offset = item.getTop();
			}
		}
		return offset;
	}
	
	/**
	 * Dato un id di un elemento vedo a che posizione si trova
	 * in modo da scrollare all'articolo che ho in priorità su tutti
	 * 
	 * @return il numero della posizione, -1 se non è stato trovato
	 */
	protected int getItemPositionByItemId(Cursor items, String itemId) {
		// Each row's _id is compared with storedCurrentVisibleElementId. position starts at -1 and
		// is incremented before the comparison, so a match on the first row returns 0 and a match
		// on the sixth returns 5. Because the walk moves the cursor, it ends on the matching row,
		// or after the last row if none matched.
		int returnValue = -1;
		items.moveToFirst();
		int position = -1;
		while (items.isAfterLast() == false) {
			Utility.Log.d(DEBUG_TAG, "getItemPositionId: checking the item position -> iterating id <" + items.getString(items.getColumnIndex("_id")) + "> against <"+ storedCurrentVisibleElementId +"> on position <"+ position +">");
			position++;
			if (items.getString(items.getColumnIndex("_id")).equals(storedCurrentVisibleElementId)) {
				returnValue = position;
				Utility.Log.d(DEBUG_TAG, "getItemPositionId: item position found <" + items.getString(items.getColumnIndex("_id")) + "> against <"+ storedCurrentVisibleElementId +"> on position <"+ position +">");
				break;
			}
			items.moveToNext();
		}
		return returnValue;		
	}

	/**
	 * Imposta come selezionato l'item nella posizione scelta con un certo offset
	 * 
	 */
	protected void restoreScrollPosition(int item, int offset) {
		// The offset is measured from the top of the list. For example, (5, -30) shows row 5 with
		// its top 30px above the list, matching what getCurrentVisibileElementOffset recorded.
		getActivityListView().setSelectionFromTop(item, offset);
		Utility.Log.d(DEBUG_TAG, "Setting scroll position to <" + item + "," + offset + ">");	
	}
	

	/**
	 * Eseguito quando viene eseguito il touch sul logo d'intestazione
	 * dello stream: effettua lo scroll verso l'inizio della lista
	 */
    public void onLogoClick(View v) {
		// The top of the list is selected after any header views, so the headers are not focused.
		getListView().setSelectionAfterHeaderView();
    }
    
    /**
     * Eseguito quando viene premuto il tasto del menu laterale:
     * apre il menu
     */
    public void onMenuClick(View v) {
    	
		Intent intent = new Intent(getBaseContext(), MenuActivity.class);
		startActivity(intent);
		// The transition must be overridden right after startActivity for the slide animation to
		// apply.
		overridePendingTransition(R.anim.left_to_right_enter, R.anim.left_to_right_exit);
    }
    
    /**
     * Eseguito quando viene premuto il tasto delle notifiche:
     * apre la lista delle notifiche
     */
    public void onNotificationClick(View v) {
    	
    	Intent intent = new Intent(getBaseContext(), ShowNotificationsActivity.class);
		startActivity(intent);
		
    }
    
    /**
     * Data updated string
     */
    protected void setCustomUpdatedDate(String text) {
		TextView streamUpdatedDate = ((TextView)this.findViewById(R.id.streamupdateddate));
		// The date view exists only in the custom title layout, so a missing view is skipped.
		if (streamUpdatedDate != null) {
	    	streamUpdatedDate.setText(text);							
		}
    }
	
	protected void showProgressBar() {
		setProgressBar(true);
	}
	
	protected void hideProgressBar() {
		setProgressBar(false);
	}

	protected void setProgressBar(boolean show) {
		ProgressBar titleProgressBar = ((ProgressBar)this.findViewById(R.id.progressbar));
		TextView streamUpdatedDate = ((TextView)this.findViewById(R.id.streamupdateddate));
		if (show == true) {
    		Utility.Log.d(DEBUG_TAG, "show progress bar!");
    		// The date and the progress bar share the title bar and are switched with INVISIBLE,
    		// which keeps their layout space, so the title does not shift when they swap.
    		streamUpdatedDate.setVisibility(View.INVISIBLE);
    		titleProgressBar.setVisibility(View.VISIBLE);
		}
		else {
			streamUpdatedDate.setVisibility(View.VISIBLE);
			titleProgressBar.setVisibility(View.INVISIBLE);		
		}
	}

	protected void setNextUpdateAsManual() {
		nextUpdateIsManual = true;
	}
	
	protected void unSetNextUpdateAsManual() {
		nextUpdateIsManual = false;
	}
	
	/**
     * Implementa l'operazione di setnotificationread, ossia setta 
     * la notifica come "letta"
     */
    protected void setNotificationAsRead(String notificationId) {

		Utility.Log.d(DEBUG_TAG,"setting notification <" + notificationId +"> as read");		
		
		final SQLiteDatabase db = DbAccessor.getReadDbHelper(getApplicationContext()).getDatabase();
		
		Cursor c = FbNotificationDataSource.getNotification(db, notificationId);
		// The activity manages the cursor's lifecycle from here on.
		startManagingCursor(c);

		// Se la notifica non esiste non faccio nulla
		if (c.getCount() > 0) {

	    	c.moveToFirst();
	    	String id = (c.getString(c.getColumnIndex("_id")));
	    	String isUnread = c.getString(c.getColumnIndex("is_unread"));

			// Stabilisco se devo segnare la notifica come letta
			boolean enqueueJob = false;
			
			Utility.Log.e(DEBUG_TAG,"Checking notification <" + id + "><" + isUnread + ">");

			// is_unread is read as a string, and only the value "1" counts as unread.
			// Notifications that are already read, or not found at all, queue no job.
			if (isUnread.equals("1")) {
				Utility.Log.e(DEBUG_TAG,"enqueuing notification as read action");
				enqueueJob = true;
				
			}
						
			// La notifica non è ancora letta: accodo il job
			if (enqueueJob == true) {
				FacebookJob job = new SetNotificationAsReadJob(id, getApplicationContext());
				Utility.Log.d(DEBUG_TAG, "enqueueing like on post id " + id);
				try {
					JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase(), job);			
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				// Avvio l'updater per eseguire i job in coda
		        Intent serviceIntent = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
		        // The updater service is started after the enqueue attempt whether or not that
		        // attempt threw.
		        getApplicationContext().startService(serviceIntent);		
			}
			
		}
		
    }
    
    protected void onNewDataAvailable(Intent intent) { 
    	// Every data-update broadcast goes through here. After the first one, isFirstLoading stays
    	// false for the rest of the activity's life.
    	isFirstLoading = false;
    }
    
    /**
     *  Implementa l'aggiornamento dei dati in background
     *  lo fa caricare su Facebook
     */
	protected void startUpdateService() {
				
		// Seleziono il database per scrittura
		SQLiteDatabase db = DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase();
		
		try {
			// The job comes from the subclass. Any exception from the enqueue is printed and
			// otherwise swallowed.
			JobQueueDataSource.enqueue(db, getRefreshDataJob());			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		Intent serviceIntent = new Intent(getApplicationContext(), AllJobsUpdaterService.class);
		// The service runs the queued jobs. Starting it when it is already running hands the
		// intent to that running instance.
		getApplicationContext().startService(serviceIntent);		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Sends any queued tracking hits before the activity count drops. This balances the
        // increment made in onCreate.
        GoogleAnalyticsTracker.getInstance().dispatch();
        GoogleAnalyticsSessionManager.getInstance().decrementActivityCount(); 
	}
	
	/**
	 * Metodo astratto che torna il job riferito all'operazione di caricamento 
	 * nuovi dati
	 */
	protected abstract FacebookJob getRefreshDataJob();
	
	/**
	 * Metodo astratto che identifica l'azione da scatenare quando si riceve
	 * il broadcast di nuovi dati disponibili
	 */
	protected abstract String getOnDataUpdateBroadcastAction();
	
	/**
	 * Lista mostrata dall'attività
	 */
	protected abstract ListView getActivityListView();
}
