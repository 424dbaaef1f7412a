/*
 * Opens the app's SQLite database and hands schema work to the data source classes.
 * SQLiteOpenHelper calls onCreate when no database exists and onUpgrade when the stored version is
 * below DB_VERSION, then calls onOpen, which switches on foreign keys for writable connections.
 * The connection type chosen at construction decides whether getDatabase returns a readable or a
 * writable handle. drop and reCreate rebuild every table on demand.
 */
package am.ostre.db;

import am.ostre.DataSource.FbCommentDataSource;
import am.ostre.DataSource.FbNotificationDataSource;
import am.ostre.DataSource.FbPhotoDataSource;
import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.Utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbConnectionHelper extends SQLiteOpenHelper {

    //database information
    private static final int DB_VERSION = 91;
    private static final String DB_NAME = "ostream";

    static final int READABLE_CONNECTION = 0;
    static final int WRITABLE_CONNECTION = 1;
    
    private static final String DEBUG_TAG = "Database helper";

    private final Context context;
    private final int connectionType;
    
    private static SQLiteDatabase databaseConnection = null;

    public DbConnectionHelper(Context context,int connectionType) {
        super(context, DB_NAME, null, DB_VERSION);

        this.context = context;
        this.connectionType = connectionType;
    }
    
    public SQLiteDatabase getDatabase() {
    	// Any type other than READABLE_CONNECTION, such as WRITABLE_CONNECTION, yields a writable
    	// handle.
    	if(this.connectionType == READABLE_CONNECTION){
    		return getReadableDatabase();    
    	} else {
    		return getWritableDatabase();
    	}
    }
    
    @Override
    public void onOpen(SQLiteDatabase db) {
    	super.onOpen(db);

    	if(!db.isReadOnly()) {
    		// Enable foreign key constraints
    		db.execSQL("PRAGMA foreign_keys=ON;");
    	}
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Utility.Log.w(DEBUG_TAG, "Creating database tables");
        FbProfileDataSource.onCreate(database);
        FbNotificationDataSource.onCreate(database);
        StreamSettingDataSource.onCreate(database);
        FbPostDataSource.onCreate(database);
        FbPhotoDataSource.onCreate(database);
        FbCommentDataSource.onCreate(database);
        JobQueueDataSource.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Utility.Log.w(DEBUG_TAG, "Updating database tables");
        // Each data source receives both versions and chooses its own migration steps.
        FbProfileDataSource.onUpgrade(database, oldVersion, newVersion);
        FbNotificationDataSource.onUpgrade(database, oldVersion, newVersion);
        StreamSettingDataSource.onUpgrade(database, oldVersion, newVersion);
        FbPostDataSource.onUpgrade(database, oldVersion, newVersion);
        FbPhotoDataSource.onUpgrade(database, oldVersion, newVersion);
        FbCommentDataSource.onUpgrade(database, oldVersion, newVersion);
        JobQueueDataSource.onUpgrade(database, oldVersion, newVersion);
    }
    
    public void drop(SQLiteDatabase database){
    	FbProfileDataSource.drop(database);	 
    	FbNotificationDataSource.drop(database);
    	StreamSettingDataSource.drop(database);
    	FbPostDataSource.drop(database);
    	FbPhotoDataSource.drop(database);
    	FbCommentDataSource.drop(database);
    	JobQueueDataSource.drop(database);
    }
    
    public void reCreate(SQLiteDatabase database){
    	// Tables are dropped first, so onCreate builds them afresh on the same handle.
    	drop(database);
    	onCreate(database);
    }
}
