/*
 * Caches notifications in a SQLite table and keeps one downloaded icon image per notification as a
 * file under the application cache directory. insertNotification stores a new row and then
 * downloads its icon through cacheIcon, which creates the icon directory via checkCacheDir when
 * the first file open fails. deleteNotificationCache removes the icon file, passes the id to the
 * post and photo data sources, then deletes the row. dailyCleanNotifications walks notifications
 * newest first and deletes everything past a given count. Reads join fbprofile on sender_id for
 * the sender's name, and is_unread holds the text '1' or '0'.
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
import java.io.OutputStream;

public class FbNotificationDataSource {

	public static final String DEBUG_TAG = "fbnotification DataSource";

	public static final String TABLE_NAME = "fbnotification";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SENDER_ID = "sender_id";
	public static final String COLUMN_CREATED_TIME = "created_time";
	public static final String COLUMN_UPDATED_TIME = "updated_time";
	public static final String COLUMN_TITLE_TEXT = "title_text";
	public static final String COLUMN_BODY_TEXT = "body_text";
	public static final String COLUMN_HREF = "href";
	public static final String COLUMN_APP_ID = "app_id";
	public static final String COLUMN_IS_UNREAD = "is_unread";
	public static final String COLUMN_IS_HIDDEN = "is_hidden";
	public static final String COLUMN_OBJECT_ID = "object_id";
	public static final String COLUMN_OBJECT_TYPE = "object_type";
	public static final String COLUMN_ICON_URL = "icon_url";

	/**
	 * updated_time has no declared type, so SQLite stores the strings passed in as they are, and
	 * "order by updated_time desc" in the queries compares them as text. is_unread and is_hidden
	 * are text columns too.
	 */
	public static final String TABLE_CREATE =
			"create table "+TABLE_NAME+" ("
					+COLUMN_ID + " text primary key,"
					+COLUMN_SENDER_ID + " text, "
					+COLUMN_CREATED_TIME + " text not null, "
					+COLUMN_UPDATED_TIME +", "
					+COLUMN_TITLE_TEXT + " text not null, "
					+COLUMN_BODY_TEXT + " text not null, "
					+COLUMN_HREF + " text, "
					+COLUMN_APP_ID + " text, "
					+COLUMN_IS_UNREAD + " text not null, "
					+COLUMN_IS_HIDDEN + " text not null, "
					+COLUMN_OBJECT_ID + " text, "
					+COLUMN_OBJECT_TYPE + " text, "
					+COLUMN_ICON_URL + " text not null "
					+");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	/**
	 * All stored notifications are lost on any version change, whatever the two numbers are; icon
	 * files on disk are not touched.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Utility.Log.d(DEBUG_TAG , "Upgrading table "+TABLE_NAME+" from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}

	public static void drop(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	/**
	 * Built from Utility.getApplicationCacheDir and ends with a slash, so names such as ".nomedia"
	 * or "<id>.jpg" can be appended directly.
	 */
	public static String getNotificationIconCacheDir(Context context) {
		return Utility.getApplicationCacheDir(context) + "/oscache/notificationpics/";
	}

	public static String getNotificationIconCacheFile(Context context, String notificationId) {
		return getNotificationIconCacheDir(context) + notificationId +".jpg";
	}

	/**
	 * Returns every notification, latest updated_time first, with the sender's profile name as
	 * senderactorname, or null when fbprofile has no matching row. dailyCleanNotifications relies
	 * on this order.
	 */
	public static Cursor getNotifications(SQLiteDatabase database) {
		String query = "select "+TABLE_NAME+"."+COLUMN_ID+", fbprofile.name as senderactorname, "+COLUMN_SENDER_ID+","+COLUMN_TITLE_TEXT+","+COLUMN_BODY_TEXT+","+COLUMN_HREF+","+COLUMN_UPDATED_TIME+","+COLUMN_IS_UNREAD+","+COLUMN_OBJECT_ID+","+COLUMN_OBJECT_TYPE+","+COLUMN_ICON_URL+" from "+TABLE_NAME+" left join fbprofile on ("+TABLE_NAME+"."+COLUMN_SENDER_ID +"= fbprofile._id) order by "+COLUMN_UPDATED_TIME+" desc";
		return database.rawQuery(query, null);
	}

	/**
	 * Returns zero or one row since _id is the primary key; here the name column is not aliased,
	 * unlike in getNotifications.
	 */
	public static Cursor getNotification(SQLiteDatabase database, String id) {
		String query = "select "+TABLE_NAME+"."+COLUMN_ID+", fbprofile.name, "+COLUMN_SENDER_ID+","+COLUMN_TITLE_TEXT+","+COLUMN_BODY_TEXT+","+COLUMN_HREF+","+COLUMN_UPDATED_TIME+","+COLUMN_IS_UNREAD+","+COLUMN_OBJECT_ID+","+COLUMN_OBJECT_TYPE+","+COLUMN_ICON_URL+" from "+TABLE_NAME+" left join fbprofile on ("+TABLE_NAME+"."+COLUMN_SENDER_ID +"= fbprofile._id) where "+TABLE_NAME+"."+COLUMN_ID+" = ? order by "+COLUMN_UPDATED_TIME+" desc";
		return database.rawQuery(query, new String[]{String.valueOf(id)});
	}

	/**
	 * Returns true only when a new row was inserted; an id already present returns false without
	 * changing anything. The icon is downloaded after the insert, and the result stays true even
	 * if that download fails.
	 */
	public static boolean insertNotification(String id, String sender_id, String created_time, String updated_time, String textTitle, String textBody, String href, Long app_id, String isUnread, String isHidden, String objectId, String objectType, String iconUrl, SQLiteDatabase database, Context context){
		boolean result = false;
		Cursor checkNotificationId = getNotification(database, id);
		int count = checkNotificationId.getCount();
		checkNotificationId.close();
		if (count > 0) {
			// Notification already stored, nothing to insert
		} else {
			ContentValues values = new ContentValues();
			values.put(COLUMN_ID, id);
			values.put(COLUMN_SENDER_ID, sender_id);
			values.put(COLUMN_CREATED_TIME, created_time);
			values.put(COLUMN_UPDATED_TIME, updated_time);

			values.put(COLUMN_TITLE_TEXT, textTitle);
			values.put(COLUMN_BODY_TEXT, textBody);
			values.put(COLUMN_HREF, href);
			values.put(COLUMN_APP_ID, app_id);
			values.put(COLUMN_IS_UNREAD, isUnread);
			values.put(COLUMN_IS_HIDDEN, isHidden);
			values.put(COLUMN_OBJECT_ID, objectId);
			values.put(COLUMN_OBJECT_TYPE, objectType);
			values.put(COLUMN_ICON_URL, iconUrl);
			if(database.insert(TABLE_NAME, null, values)>0){
				if(cacheIcon(id, iconUrl, context)){
					Utility.Log.d(DEBUG_TAG, "New notification inserted <"+id+"> and icon cached");
				}else{
					Utility.Log.d(DEBUG_TAG, "New notification inserted <"+id+"> and icon not cached");
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Matches the text '1', the value isUnread is expected to carry; setNotificationAsRead writes
	 * '0'. count(*) always yields one row, so getInt(0) is valid even on an empty table.
	 */
	public static int getCountUnreadNotification(SQLiteDatabase database) {
		String query = "select count(*) from "+TABLE_NAME+" where "+COLUMN_IS_UNREAD+" =  '1'";
		Cursor mCount= database.rawQuery(query, null);
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		return count;
	}

	public static int getCountNotification(SQLiteDatabase database) {
		String query = "select count(*) from "+TABLE_NAME+"; ";
		Cursor mCount= database.rawQuery(query, null);
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		return count;
	}

	/**
	 * Icon width in density-independent pixels; multiplied by ANDROID_SEARCH_FIX it gives the
	 * width passed to the decoder.
	 */
	private static int PROFILE_PIC_WIDTH = 34;
	private static int ANDROID_SEARCH_FIX = 2;
	/**
	 * Writes the image at originalSrc to the cache file for this id. Returns false if the file
	 * cannot be opened or the image cannot be loaded. The file is opened before the download, so a
	 * missing directory is found first.
	 */
	private static boolean cacheIcon(String notificationId, String originalSrc, Context context) {
		boolean result = true;
		String cacheFileName = getNotificationIconCacheFile(context, notificationId);
		// A source that starts with "/" is a path on the site, so the site root is put in front to
		// form a full URL.
		if (originalSrc.substring(0,1).equals("/")) {
			originalSrc = "http://www.facebook.com" + originalSrc;
		}
		OutputStream output = null;
		try {
			// Opening fails when the cache directory does not exist yet; checkCacheDir creates it
			// and the open is tried once more, returning false if that also fails.
			output = new FileOutputStream(cacheFileName);
		} catch (Exception e) {
			checkCacheDir(context);
			try {
				output = new FileOutputStream(cacheFileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return false;
			}
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final float density = metrics.density;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Converts to physical pixels, then doubles: density 1.5 gives 34 × 1.5 = 51, so
		// searchWidth is 102; density 2.0 gives 68 and 136.
		int width = (int) Math.rint(PROFILE_PIC_WIDTH * density);
		int searchWidth = width * ANDROID_SEARCH_FIX;
		Bitmap image = Utility.bitmapDecodeURIMemorySafe(originalSrc, searchWidth);
		Utility.Log.d(DEBUG_TAG,"attachment pic <"+image+"> "+originalSrc+" cached to "+cacheFileName);
		// PNG is lossless, so the quality argument of 100 has no effect. The data is still written
		// under the ".jpg" name. An icon that could not be downloaded leaves no cache file.
		if (image == null) {
			result = false;
			new File(cacheFileName).delete();
		} else {
			image.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns File.delete's result, which is false when no icon file exists for this id.
	 */
	protected static boolean deleteIconCache(String notificationId, Context context) {
		String cacheFileName = getNotificationIconCacheFile(context, notificationId);
		File file = new File(cacheFileName);
		return file.delete();
	}

	/**
	 * Returns true when the icon directory already existed or was just made. The .nomedia marker,
	 * which tells the Android media scanner to skip the folder, is only written when the directory
	 * is newly made, and failing to write it still returns true.
	 */
	public static boolean checkCacheDir(Context context) {
		Utility.Log.d(DEBUG_TAG,"check cache dir started");
		String dirLocation = getNotificationIconCacheDir(context);
		try{
			File newFile = new File(dirLocation);			
			// Any existing entry at this path counts as present and returns true, without a check
			// that it is a directory.
			if(newFile.exists()){
				Utility.Log.d(DEBUG_TAG,"notification cache directory already exists");
			}else{
				// The result of mkdirs is not read; the exists and isDirectory checks after it
				// decide the outcome.
				newFile.mkdirs();
				if(newFile.exists()){
					Utility.Log.d(DEBUG_TAG,"directory exists");
					if(newFile.isDirectory()){
						Utility.Log.d(DEBUG_TAG,"isDirectory = true");
						//Create nomedia file
						File nomedia = new File(dirLocation+".nomedia");
						if(nomedia.exists() == false){
							try {
								nomedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}else{
						return false;
					}
				}else{
					return false;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		Utility.Log.d(DEBUG_TAG,"notification pics cache directory created");
		return true;
	}

	/**
	 * Overwrites every column except _id for a row that must already exist. Returns false when the
	 * id is unknown or no row changed. The icon file is not refreshed even if iconUrl differs.
	 */
	public static boolean updateNotification(String id, String sender_id, String created_time, String updated_time, String textTitle, String textBody, String href, Long app_id, String isUnread, String isHidden, String objectId, String objectType, String iconUrl, SQLiteDatabase database){
		boolean result = false;
		Cursor checkNotificationId = getNotification(database, id);
		int count = checkNotificationId.getCount();
		checkNotificationId.close();
		if (count == 0) {
			// Nothing stored under this id, cannot update
		} else {
			ContentValues values = new ContentValues();
			values.put(COLUMN_SENDER_ID, sender_id);
			values.put(COLUMN_CREATED_TIME, created_time);
			values.put(COLUMN_UPDATED_TIME, updated_time);
			values.put(COLUMN_TITLE_TEXT, textTitle);
			values.put(COLUMN_BODY_TEXT, textBody);
			values.put(COLUMN_HREF, href);
			values.put(COLUMN_APP_ID, app_id);
			values.put(COLUMN_IS_UNREAD, isUnread);
			values.put(COLUMN_IS_HIDDEN, isHidden);
			values.put(COLUMN_OBJECT_ID, objectId);
			values.put(COLUMN_OBJECT_TYPE, objectType);
			values.put(COLUMN_ICON_URL, iconUrl);
			String query = COLUMN_ID +" = ?";
			if(database.update(TABLE_NAME, values, query, new String[]{String.valueOf(id)})>0){
				result = true;
			}
		}
		return result;
	}

	/**
	 * Removes the icon file first, then passes the id to the post and photo data sources, and
	 * deletes the row last. deleteIconCache's result is ignored, so a missing icon file does not
	 * stop the other steps.
	 */
	public static void deleteNotificationCache(SQLiteDatabase database, Context context, String notificationId) {
		Utility.Log.e(DEBUG_TAG, "delete notifications called");
		FbNotificationDataSource.deleteIconCache(notificationId, context);
		FbPostDataSource.unsetAllPostsNotificationPostRelation(database, notificationId);
		FbPhotoDataSource.unsetNotificationRelation(database, notificationId);
		database.delete(TABLE_NAME, COLUMN_ID + " = ? ", new String[]{notificationId});
	}

	/**
	 * Keeps the first countNotificationsToKeep rows of getNotifications, the most recently
	 * updated, and deletes the rest with deleteNotificationCache. With 53 rows and a limit of 50,
	 * rows 51 to 53 are removed; a limit of 0 or less removes all.
	 */
	public static void dailyCleanNotifications(SQLiteDatabase database, Context context, int countNotificationsToKeep) {
		Utility.Log.e(DEBUG_TAG, "daily notifications cleaner called");
		Cursor notifications = getNotifications(database);
		// On an empty table isAfterLast is already true, so the loop does not run.
		notifications.moveToFirst();
		String notificationId;
		int i = 0;
		while(!notifications.isAfterLast()){
			i++;
			if(i>countNotificationsToKeep){
				notificationId = notifications.getString(notifications.getColumnIndex(FbNotificationDataSource.COLUMN_ID));
				deleteNotificationCache(database, context, notificationId);
			}
			notifications.moveToNext();
		}
		notifications.close();
	}

	public static long setNotificationAsRead(SQLiteDatabase database, String notificationId) {
		return setNotificationIsUnreadStatus(database, notificationId, "0");
	}

	/**
	 * Writes value into is_unread of one row and returns 1 when the row exists, otherwise -1.
	 * getCountUnreadNotification counts only "1", so other values are never counted as unread.
	 */
	public static long setNotificationIsUnreadStatus(SQLiteDatabase database, String notificationId, String value) {
		long result = -1;
		Utility.Log.d(DEBUG_TAG, "setting notification <"+notificationId+"> unread status to <"+value+">");
		ContentValues values = new ContentValues();
		values.put(FbNotificationDataSource.COLUMN_IS_UNREAD, value);
		result = database.update(FbNotificationDataSource.TABLE_NAME, values, FbNotificationDataSource.COLUMN_ID + " = ?", new String[]{notificationId});
		if (result > 0) {
			Utility.Log.d(DEBUG_TAG, "Notification id <"+notificationId+"> set read result <"+value+"><"+result+">");
		} else {
			Utility.Log.d(DEBUG_TAG, "Error while updating notification id <"+notificationId+"> setting read result <"+value+"> <"+result+">");
			result = -1;
		}
		return result;
	}

}
