/*
 * Stores profile names in a small SQLite table keyed by actor id, and keeps a scaled copy of each
 * profile picture in its own cache directory. storeActor inserts a new actor or renames an
 * existing one, and in both cases refreshes the picture through cacheActorPic. cacheActorPic opens
 * the cache file (creating the directory through checkCacheDir after a first failed open), decodes
 * the picture at a density-scaled size and writes it out. deleteProfileCache removes the file and
 * the row, and unsubscribeProfiles removes the stream settings and post links of every profile of
 * a type that is not in a keep list.
 */
package am.ostre.DataSource;

import am.ostre.Utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class FbProfileDataSource {
	
	// database fields
	public static final String TABLE_NAME = "fbprofile";
	/**
	 * Holds the actor id and is the primary key; FbPhotoDataSource.getPhoto joins its actor_id
	 * column against it.
	 */
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String DEBUG_TAG = "fbprofile DataSource";
	/**
	 * Base size in density-independent units; cacheActorPic scales it by screen density and then
	 * multiplies it by ANDROID_SEARCH_FIX.
	 */
	private static int PROFILE_PIC_WIDTH = 34;
	private static int ANDROID_SEARCH_FIX = 2;
	
	// Database creation sql statement
	public static final String TABLE_CREATE = "create table " + TABLE_NAME
			+ " (" + COLUMN_ID + " text primary key," + 
			COLUMN_NAME + " text not null);";
	
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Utility.Log.d(DEBUG_TAG,"Upgrading table "+FbProfileDataSource.TABLE_NAME+" from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		FbProfileDataSource.drop(database);
		onCreate(database);
	}
	
	
	public static void drop(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	public static String getActorPicCacheDir(Context context){
		String dir = Utility.getApplicationCacheDir(context);
		return dir+"/oscache/userpics/";
	}

	/**
	 * Same naming scheme as the photo cache: <cache>/oscache/userpics/<actor_id>.jpg.
	 */
	public static String getActorPicCacheFile(Context context,String actor_id){
		return getActorPicCacheDir(context)+actor_id+".jpg";
	}
	
	public static Cursor getActor(String id, SQLiteDatabase database){
		
		return database.rawQuery("select "
				+COLUMN_ID+", "
				+COLUMN_NAME +
				 "  from "+TABLE_NAME+" where "+COLUMN_ID+" = ?",
				new String[] { String.valueOf(id) });
		
	}
	
	/**
	 * Returns 0 when the actor was inserted or already existed, and -1 only when the insert fails;
	 * the picture result affects only the log line.
	 */
	public static int storeActor(String actor_id,String name,String pic_small,
			SQLiteDatabase database,Context context){
		
		Cursor c = FbProfileDataSource.getActor(actor_id, database);
		int count = c.getCount();
		
		if(count>0){
			
			c.moveToFirst();
			
			// The name column is declared not null, so originalName is never null here.
			String originalName = c.getString(c.getColumnIndex(FbProfileDataSource.COLUMN_NAME));
			
			c.close();
			Utility.Log.d(DEBUG_TAG,"actor already inserted, let's update it");
			
			// The row is written only when the name differs; an unchanged name causes no update.
			if(!originalName.equals(name)){
				
				Utility.Log.d(DEBUG_TAG,"Wow, this actor has changed his name, let's update it");
		
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME, name);
				long updateResult = database.update(FbProfileDataSource.TABLE_NAME, values,
						FbProfileDataSource.COLUMN_ID+" = ?", new String[] { actor_id });
				
				if(updateResult>0)
					Utility.Log.d(DEBUG_TAG,"Actor updated <"+actor_id+">");
				else 
					Utility.Log.d(DEBUG_TAG,"Actor not updated <"+actor_id+">");
				
			}
			// The picture is re-downloaded for an existing actor even when the name did not
			// change.
			FbProfileDataSource.cacheActorPic(actor_id, pic_small, context);
			
			return 0;	

		}else{
			
			c.close();
		
			ContentValues values = new ContentValues();
			values.put(COLUMN_ID, actor_id);
			values.put(COLUMN_NAME, name);
			
			
			
			long insertId = database.insert(FbProfileDataSource.TABLE_NAME, null, values);
			
			if(insertId>0){
				
				// Only reached after a successful insert, so a failed insert leaves no cached
				// picture.
				boolean pic_cached_ok = FbProfileDataSource.cacheActorPic(actor_id, pic_small, context);
				
				
				if(pic_cached_ok){
					Utility.Log.d(DEBUG_TAG,"New actor inserted <"+actor_id+"> and pic cached");
				}else{
					Utility.Log.d(DEBUG_TAG,"New actor inserted <"+actor_id+"> and pic not cached");
				}
				

				return 0;	
				
			}else{
				
				return -1;
			}
			
			

		}
	}
	
	/**
	 * Returns true when the output file could be opened and the picture downloaded; writing does
	 * not change the result. An empty pic_square throws from substring, and a null one throws a
	 * NullPointerException.
	 */
	public static boolean cacheActorPic(String actor_id,String pic_square,Context context) {
		
		String filename = FbProfileDataSource.getActorPicCacheFile(context, 
				actor_id);
		boolean cached = true;
		
		
		
		// A picture path starting with / is relative, so a fixed host is put in front of it to
		// form a full URL.
		if(pic_square.substring(0, 1).equals("/")){
			// HACK TO AVOID MALFORMED URL FOR SMALL PIC
			pic_square = "http://www.facebook.com"+pic_square;
		}
		
		FileOutputStream output;
		try {
			output = new FileOutputStream(filename);
		} catch (Exception e) {
			// The first open fails while the userpics directory is missing; only the retry decides
			// whether caching goes on.
			FbProfileDataSource.checkCacheDir(context);
			try{
				output = new FileOutputStream(filename);
			}catch(FileNotFoundException e1){
		        e1.printStackTrace();
		        return false;
			}
		}
		
		
		// Retrieve the current device parameters
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		
		// Example: density 2.0 gives rint(34 * 2.0) = 68, times 2 = 136 pixels; density 1.5 gives
		// 51 * 2 = 102.
		float scaleFactor = metrics.density;
		
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		
		// Multiply to get the correct size
		int scaledDrawableSize = (int) (Math.rint(PROFILE_PIC_WIDTH * scaleFactor)) * ANDROID_SEARCH_FIX;
		
		Bitmap b = Utility.bitmapDecodeURIMemorySafe(pic_square, scaledDrawableSize);
		
		Utility.Log.d(DEBUG_TAG,"profile pic <" + b + "> " + pic_square + " cached to " + filename);

		// A picture that could not be downloaded leaves no cache file.
		if (b == null) {
			// The half-opened output file is deleted so that a failed download leaves no empty
			// cache entry.
			cached = false;
			new File(filename).delete();
		} else {
			b.compress(Bitmap.CompressFormat.PNG, 100, output);		
			b.recycle();
		}

		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return cached;

	}
	
	/**
	 * Returns true when the directory existed or was created; any exception, or a path that did
	 * not become a directory, returns false. As in the photo version, .nomedia is only added to a
	 * newly created directory.
	 */
	public static boolean checkCacheDir(Context context) {
		
		Utility.Log.d(DEBUG_TAG,"check cache dir started");
		boolean ret = false;
		//CHECK IF ATTACHMENTS DIR EXISTS OR CREATE IT
		String cache_dir = FbProfileDataSource.getActorPicCacheDir(context);
		try{
			File cache_dirFile = new File(cache_dir);
			if(cache_dirFile.exists()){

				Utility.Log.d(DEBUG_TAG,"actor cache directory already exists");
				
			}else{
				cache_dirFile.mkdirs();
				if(cache_dirFile.exists()){				
					Utility.Log.d(DEBUG_TAG,"directory exists");
					if(cache_dirFile.isDirectory()){
						Utility.Log.d(DEBUG_TAG,"isDirectory = true");
						File noMedia = new File(cache_dir+".nomedia");
						if(!noMedia.exists()){
							try {
								noMedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}else{
						return(ret);
					}
				}else{
					return(ret);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			return(ret);
		}
		// Logged on the already-existed path as well, not only after creation.
		Utility.Log.d(DEBUG_TAG,"actor pics cache directory created");
		return(true);
	}

	protected static boolean deleteCacheProfilePic(String profileId,
			Context context) {
	
		String filename = FbProfileDataSource.getActorPicCacheFile(context, profileId);
		
		File file = new File(filename);
		return file.delete();
	
	}

	/**
	 * Removes the picture file first, then the row; the delete results are ignored and the method
	 * returns false in every case.
	 */
	public static boolean deleteProfileCache(Context context, SQLiteDatabase database,
			String profileId) {
		
		FbProfileDataSource.deleteCacheProfilePic(profileId,context);
		
		database.delete(TABLE_NAME, COLUMN_ID+" = ?", 
	    		new String[] { profileId });
		
		return false;
	}

	/**
	 * Works on the stream_setting table. For every id of the given type that is not in
	 * keepSubscribed, it removes the profile's post links and then its stream setting. Returns
	 * true in every case.
	 */
	public static boolean unsubscribeProfiles(String type, List<String> keepSubscribed,SQLiteDatabase database) {
		
		String[] keepSubscribedArray = new String[keepSubscribed.size()];
		keepSubscribed.toArray(keepSubscribedArray);
		
		// Built only for the warning log; the query itself binds values below.
		String keepSubscribedString = "'"+Utility.implode(keepSubscribedArray,"','")+"'";
		
		Utility.Log.w(DEBUG_TAG,"Unsubscribing from all profiles type <"+type+"> except <"+keepSubscribedString+">");
		
		// bind the type and every kept id instead of writing them into the query
		StringBuilder placeholders = new StringBuilder();
		// Example: type page with keep list [a, b] gives placeholders ?,? and args [page, a, b],
		// so the type always binds to the first ? in the query.
		String[] selectionArgs = new String[keepSubscribedArray.length + 1];
		selectionArgs[0] = String.valueOf(type);
		for (int i = 0; i < keepSubscribedArray.length; i++) {
			placeholders.append(i == 0 ? "?" : ",?");
			selectionArgs[i + 1] = String.valueOf(keepSubscribedArray[i]);
		}
		// An empty keep list would leave not in () empty, so a single empty-string literal is used
		// instead; no extra argument is needed because the literal is not a placeholder.
		if (keepSubscribedArray.length == 0) {
			placeholders.append("''");
		}
		
		String selectionQuery = "select "
				+ "id"
				+ " from "
				+ "stream_setting"
				+ " where "
				+ "type"
				+ " = ?"
				+" and "
				+ "id" + " not in (" + placeholders + ")";
		
		Utility.Log.d(DEBUG_TAG,selectionQuery);
		
		Cursor profiles_to_unscubscribe = database.rawQuery(selectionQuery,selectionArgs);
		profiles_to_unscubscribe.moveToFirst();
		while(!profiles_to_unscubscribe.isAfterLast()){
			
			String profileId = profiles_to_unscubscribe.getString(
					profiles_to_unscubscribe.getColumnIndex("id"));
			
			// Post links are removed before the stream setting, once for each matching profile id.
			FbPostDataSource.unsetAllPostsProfileRelation(database, profileId);
			StreamSettingDataSource.deleteStreamSetting(database, type, profileId);

			Utility.Log.w(DEBUG_TAG,"profile subscribed <"+profileId+"> deleted");
			
			profiles_to_unscubscribe.moveToNext();
		}
		profiles_to_unscubscribe.close();
		
		
		return true;
	}
	
	

	
}
