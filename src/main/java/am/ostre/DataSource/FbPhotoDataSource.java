/*
 * Keeps a local SQLite table of photo records keyed by object_id, plus an on-disk cache of each
 * photo's decoded image. insertPhoto uses getPhoto to check that the row is new, inserts it, then
 * calls cachePhoto. cachePhoto decodes the image at screen width, writes it into the cache
 * directory (creating that directory through checkCacheDir after a first failed open) and stores
 * the bitmap height back into the row with setHeight. The single-column setters update one row by
 * object_id and return the affected count, or -1 when nothing matched. deleteTemporaryPhotos picks
 * old rows not tied to a notification and removes each one, with its comment caches, through
 * deletePhotoCache.
 */
package am.ostre.DataSource;

import am.ostre.Utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class FbPhotoDataSource {

	// database fields
	public static final String TABLE_NAME = "fbphoto";
	/**
	 * Holds the post id passed to insertPhoto; it is plain text and not the key, so several photos
	 * may share it.
	 */
	public static final String COLUMN_ID = "_id";
	/**
	 * The primary key; every lookup, update and delete in this class matches rows on this column.
	 */
	public static final String COLUMN_OBJECT_ID = "object_id";
	public static final String COLUMN_UPDATED_TIME = "updated_time";
	public static final String COLUMN_CREATED_TIME = "created_time";
	public static final String COLUMN_CAPTION = "caption";
	public static final String COLUMN_ACTOR_ID = "actor_id";
	public static final String COLUMN_USER_LIKES = "userLikes";
	public static final String COLUMN_LIKES_COUNT = "likesCount";
	public static final String COLUMN_COMMENTS_COUNT = "commentsCount";
	public static final String COLUMN_ORIGINAL_SRC = "src_big";
	public static final String COLUMN_HEIGHT = "height";
	/**
	 * Declared with type String, which gives the column NUMERIC affinity in SQLite, so the
	 * integers written by insertPhoto and unsetNotificationRelation are stored and compared as
	 * numbers.
	 */
	public static final String COLUMN_BELONGS_TO_NOTIFICATION_ID = "belongsToNotificationId";
	public static final String COLUMN_SENT_STATUS = "sent_status";
	
	/**
	 * Values written to sent_status by insertPhoto and setSentStatus; this class stores them but
	 * never checks them.
	 */
	public static final int SENT_STATUS_NULL = 0;
	public static final int SENT_STATUS_SENDING = 1;
	public static final int SENT_STATUS_SENT = 2;
	public static final int SENT_STATUS_ERROR = 3;

	public static final String DEBUG_TAG = "fbphoto DataSource";

	// Database creation sql statement
	public static final String TABLE_CREATE = "create table " + TABLE_NAME
			+ " (" + COLUMN_ID + " text, " + COLUMN_OBJECT_ID
			+ " text primary key, " + COLUMN_UPDATED_TIME + " int, "
			+ COLUMN_CREATED_TIME + " int, " + COLUMN_CAPTION + " text,"
			+ COLUMN_ACTOR_ID + " text, " + COLUMN_ORIGINAL_SRC + " text, "
			+ COLUMN_USER_LIKES + " int, " + COLUMN_LIKES_COUNT + " int, "
			+ COLUMN_COMMENTS_COUNT + " int,  " + COLUMN_HEIGHT + " int,  "
			+ COLUMN_BELONGS_TO_NOTIFICATION_ID + " String "
			+" ," + COLUMN_SENT_STATUS + " int"+");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	/**
	 * Any version change drops and recreates the table, so every photo row is lost; cached image
	 * files are left on disk.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		Utility.Log.d(DEBUG_TAG, "Upgrading table " + TABLE_NAME
				+ " from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}

	/**
	 * Yields the application cache dir followed by /oscache/photos/, ending in a slash so file
	 * names can be appended directly.
	 */
	public static String getPhotosCacheDir(Context context) {
		String dir = Utility.getApplicationCacheDir(context);
		return dir + "/oscache/photos/";
	}

	/**
	 * For example, object_id 123_456 maps to <cache>/oscache/photos/123_456.jpg; the id is used
	 * verbatim as the file name.
	 */
	public static String getPhotosCacheFileName(Context context,
			String object_id) {
		return getPhotosCacheDir(context) + object_id + ".jpg";
	}

	public static void drop(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	/**
	 * A left join is used so that a photo is still returned when its actor has no fbprofile row,
	 * in which case actorname is null; the belongsToNotificationId column is not selected.
	 */
	public static Cursor getPhoto(String object_id, SQLiteDatabase database) {

		String query = "select " + TABLE_NAME + "." + COLUMN_ID + ", "
				+FbPhotoDataSource. COLUMN_OBJECT_ID + ", "
				+ FbPhotoDataSource.COLUMN_UPDATED_TIME + ", "
				+ FbPhotoDataSource.COLUMN_CREATED_TIME + ", "
				+ FbPhotoDataSource.COLUMN_CAPTION + ", "
				+  FbPhotoDataSource.COLUMN_ACTOR_ID + ", "
				+ FbPhotoDataSource.COLUMN_ORIGINAL_SRC + ", "
				+ FbPhotoDataSource.COLUMN_USER_LIKES + ", "
				+ FbPhotoDataSource.COLUMN_LIKES_COUNT + ", "
				+  FbPhotoDataSource.COLUMN_HEIGHT + ", "
				+  FbPhotoDataSource.COLUMN_COMMENTS_COUNT + ", "
				+  FbPhotoDataSource.COLUMN_SENT_STATUS + ", "
				+ FbProfileDataSource.TABLE_NAME + "."
				+ FbProfileDataSource.COLUMN_NAME
				+ " as actorname " + " from " + FbPhotoDataSource.TABLE_NAME
				+ "  left join " + " " + FbProfileDataSource.TABLE_NAME + " "
				+ " on (" + FbPhotoDataSource.TABLE_NAME + "."
				+ FbPhotoDataSource.COLUMN_ACTOR_ID + " = "+FbProfileDataSource.TABLE_NAME+"."
				+FbProfileDataSource. COLUMN_ID + " )" + " where "
				+ FbPhotoDataSource.TABLE_NAME + "."
				+ FbPhotoDataSource.COLUMN_OBJECT_ID + " = ?";

		return (database.rawQuery(query, new String[] { String.valueOf(object_id) }));

	}

	/**
	 * Called by cachePhoto after decoding, so it only takes effect once the row exists; returns
	 * the number of rows changed, or -1 when no row has this object_id.
	 */
	public static long setHeight(SQLiteDatabase database,String object_id,int height) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_HEIGHT, height);
		long updateResult = database.update(TABLE_NAME, values,
				COLUMN_OBJECT_ID + " = ?", new String[] { object_id });

		if (updateResult > 0) {
			Utility.Log.d(DEBUG_TAG,"Photo id <" + object_id + "> height set to <" + height
					+ ">");
		} else {
			updateResult = -1;
		}

		return (updateResult);

	}
	
	/**
	 * Overwrites the stored count with the given value rather than adding to it; returns rows
	 * changed, or -1.
	 */
	public static long setLikesCount(SQLiteDatabase database,String object_id,int likes_count) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_LIKES_COUNT, likes_count);
		long updateResult = database.update(TABLE_NAME, values,
				COLUMN_OBJECT_ID + " = ?", new String[] { object_id });

		if (updateResult > 0) {
			Utility.Log.d(DEBUG_TAG,"Photo id <" + object_id + "> liked");
		} else {
			updateResult = -1;
		}

		return (updateResult);

	}
	public static long setCommentsCount(SQLiteDatabase database,String object_id,int count) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_COMMENTS_COUNT, count);
		long updateResult = database.update(TABLE_NAME, values,
				COLUMN_OBJECT_ID + " = ?", new String[] { object_id });

		if (updateResult > 0) {
			Utility.Log.d(DEBUG_TAG,"Photo id <" + object_id + "> count comments updated");
		} else {
			updateResult = -1;
		}

		return (updateResult);

	}

	/**
	 * Returns -2 if a row with this object_id already exists, -1 if the insert fails, otherwise
	 * the new row id; only a successful insert triggers image caching.
	 */
	public static long insertPhoto(SQLiteDatabase database, Context context,
			String post_id, String object_id, Long updated_time,
			Long created_time, String actor_id, String caption,
			String original_src, int userLikes, int likesCount,
			int commentsCount, int belongsToNotificationid, int sentStatus) {

		// Only the row count is used here; the cursor is closed before anything else runs.
		Cursor post_cursor = getPhoto(object_id, database);

		int c = post_cursor.getCount();
		post_cursor.close();
		if (c > 0) {
			return (-2);
		}

		ContentValues values = new ContentValues();
		values.put(COLUMN_ID, post_id);
		values.put(COLUMN_OBJECT_ID, object_id);
		values.put(COLUMN_UPDATED_TIME, updated_time);
		values.put(COLUMN_CREATED_TIME, created_time);
		values.put(COLUMN_ACTOR_ID, actor_id);
		values.put(COLUMN_CAPTION, caption);
		values.put(COLUMN_ORIGINAL_SRC, original_src);
		values.put(COLUMN_COMMENTS_COUNT, commentsCount);
		values.put(COLUMN_LIKES_COUNT, likesCount);
		values.put(COLUMN_USER_LIKES, userLikes);
		values.put(COLUMN_BELONGS_TO_NOTIFICATION_ID,
				belongsToNotificationid);
		values.put(COLUMN_SENT_STATUS,
				sentStatus);

		long insertId = database.insert(TABLE_NAME, null, values);

		if (insertId > 0) {
			Utility.Log.d(DEBUG_TAG,"New photo inserted with object id " + object_id);
			// Caching has to follow the insert, because cachePhoto records the image height
			// through setHeight, which needs the row to exist.
			cachePhoto(original_src, object_id, context, database);
		} else {
			insertId = -1;
		}

		return (insertId);
	}

	/**
	 * Rewrites the times, actor, caption and counters of an existing row; post_id, original_src,
	 * height, notification link and sent status are left as they are. Returns rows changed, or -1.
	 */
	public static long updatePhoto(SQLiteDatabase database, Context context,
			String post_id, String object_id, Long updated_time,
			Long created_time, String actor_id, String caption,
			String original_src, int userLikes, int likesCount,
			int commentsCount) {

		Utility.Log.d(DEBUG_TAG,"updating photo");
		ContentValues values = new ContentValues();
		values.put(COLUMN_UPDATED_TIME, updated_time);
		values.put(COLUMN_CREATED_TIME, created_time);
		values.put(COLUMN_ACTOR_ID, actor_id);
		values.put(COLUMN_CAPTION, caption);
		values.put(COLUMN_COMMENTS_COUNT, commentsCount);
		values.put(COLUMN_LIKES_COUNT, likesCount);
		values.put(COLUMN_USER_LIKES, userLikes);

		long updateResult = database.update(TABLE_NAME, values,
				COLUMN_OBJECT_ID + " = ?", new String[] { object_id });

		// The image is re-cached even when no row matched; in that case the height update inside
		// cachePhoto also matches nothing.
		cachePhoto(original_src, object_id, context, database);

		if (updateResult > 0) {
			Utility.Log.d(DEBUG_TAG,"Photo updated with object id " + object_id);
		} else {
			updateResult = -1;
		}

		return (updateResult);

	}

	
	/**
	 * Returns true when the directory already existed or was just created. The .nomedia
	 * marker is only created in the second case, and failing to create it does not change the
	 * result.
	 */
	public static boolean checkCacheDir(Context context) {
		boolean ret = false;
		// CHECK IF ATTACHMENTS DIR EXISTS OR CREATE IT
		String cache_dir = FbPhotoDataSource.getPhotosCacheDir(context);
		try {
			Utility.Log.d(DEBUG_TAG,"creating attachment dir " + cache_dir);
			File cache_dirFile = new File(cache_dir);
			if (cache_dirFile.exists()) {
				Utility.Log.d(DEBUG_TAG,"attachment directory already exists");
			} else {
				// The mkdirs result is ignored; success is judged afterwards by checking exists
				// and isDirectory.
				cache_dirFile.mkdirs();
				if (cache_dirFile.exists()) {
					Utility.Log.d(DEBUG_TAG,"directory created and exists");
					if (cache_dirFile.isDirectory()) {
						Utility.Log.d(DEBUG_TAG,"isDirectory = true");
						// Only written for a directory created by this call, so a directory that
						// already exists never gets the marker here.
						File noMedia = new File(cache_dir + ".nomedia");
						if (!noMedia.exists()) {
							try {
								noMedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						return (ret);
					}
				} else {
					return (ret);
				}
			}
			// Reached both when the directory already existed and when it was just created; an
			// exception before this point leaves ret false.
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ret);
	}

	/**
	 * Cache failures are only printed: if the file cannot be opened even after checkCacheDir, the
	 * method returns without decoding and without touching the row.
	 */
	public static void cachePhoto(String attachmentPic, String object_id,
			Context context, SQLiteDatabase database) {

		String filename = FbPhotoDataSource.getPhotosCacheFileName(context,
				object_id);
		FileOutputStream output;
		try {
			output = new FileOutputStream(filename);
		} catch (Exception e) {
			// The first open usually fails because the photos directory does not exist yet; the
			// result of checkCacheDir is ignored and the retry decides.
			FbPhotoDataSource.checkCacheDir(context);
			try {
				output = new FileOutputStream(filename);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return;
			}
		}

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The full display width is the target size passed to the decoder, so cached images are
		// scaled for this screen.
		int width = display.getWidth();

		Bitmap b = Utility.bitmapDecodeURIMemorySafe(attachmentPic, width);
			
		Utility.Log.d(DEBUG_TAG,"attachment pic <" + b + "> " + attachmentPic + " cached to " + filename);
		
		// A photo that could not be downloaded leaves no cache file.
		if (b == null) {
			new File(filename).delete();
		} else {
			// Encoded as PNG at quality 100 even though the file name ends in .jpg.
			b.compress(Bitmap.CompressFormat.PNG, 100, output);

			// The height stored is that of the decoded, scaled bitmap, not of the source image.
			FbPhotoDataSource.setHeight(database, object_id,
					b.getHeight());
			
			Utility.Log.d(DEBUG_TAG,"setting height to "+
					b.getHeight());
			
			// Recycled only after its height has been read and stored.
			b.recycle();
		}

		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns File.delete's result, so false when no cached file exists.
	 */
	protected static boolean deleteCachePhoto(String object_id,
			Context context) {

		String filename = FbPhotoDataSource.getPhotosCacheFileName(context,
				object_id);

		File file = new File(filename);
		return file.delete();

	}
	
	/**
	 * Sets userLikes to 1; setUnLiked writes 0, and these are the only two values these setters
	 * use.
	 */
	public static long setLiked(SQLiteDatabase database, String object_id) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_LIKES, 1);
		long updateResult = database.update(TABLE_NAME, values,
				FbPhotoDataSource.COLUMN_OBJECT_ID + " = ?",
				new String[] { object_id });

		if (updateResult > 0) {
			Utility.Log.d(DEBUG_TAG,"Photo id <" + object_id + "> liked");
		} else {
			updateResult = -1;
		}

		return (updateResult);

	}
	public static long setSentStatus(SQLiteDatabase database, String object_id, int status) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_SENT_STATUS, status);
		long updateResult = database.update(TABLE_NAME, values,
				FbPhotoDataSource.COLUMN_OBJECT_ID + " = ?",
				new String[] { object_id });

		if (updateResult > 0) {
			Utility.Log.d(DEBUG_TAG,"Photo id <" + object_id + "> sent status updated");
		} else {
			updateResult = -1;
		}

		return (updateResult);

	}
	public static long setUnLiked(SQLiteDatabase database, String object_id) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_LIKES, 0);
		long updateResult = database.update(TABLE_NAME, values,
				FbPhotoDataSource.COLUMN_OBJECT_ID + " = ?",
				new String[] { object_id });

		if (updateResult > 0) {
			Utility.Log.d(DEBUG_TAG,"Photo id <" + object_id + "> unliked");
		} else {
			updateResult = -1;
		}

		return (updateResult);

	}

	/**
	 * Clears the link for every photo tied to the given notification by setting it to 0, which
	 * makes those rows eligible for deleteTemporaryPhotos. Returns true no matter how many rows
	 * changed.
	 */
	public static boolean unsetNotificationRelation(SQLiteDatabase database,
			String belongsToNotificationId) {

		ContentValues values = new ContentValues();
		values.put(COLUMN_BELONGS_TO_NOTIFICATION_ID, 0);

		long updateResult = database.update(TABLE_NAME, values,
				FbPhotoDataSource.COLUMN_BELONGS_TO_NOTIFICATION_ID + " = ? ",
				new String[] { belongsToNotificationId });

		Utility.Log.d(DEBUG_TAG,"removing belong to notification id <"
				+ belongsToNotificationId + "> return <" + updateResult + ">");

		return true;

	}

	/**
	 * Comment caches are removed first, then the image file, then the photo row. The method
	 * returns false in every case, so callers cannot learn the outcome from it.
	 */
	public static boolean deletePhotoCache(Context context,
			SQLiteDatabase database, String object_id) {

		Cursor post_comments = FbCommentDataSource.getCommentsByObjectId(
				database, object_id, null, null);
		post_comments.moveToFirst();
		while (!post_comments.isAfterLast()) {

			// Read only for the log line below; the delete call reads the same column again.
			String c_object_id = post_comments
					.getString(post_comments
							.getColumnIndex("object_id"));
			final int deletedComments = FbCommentDataSource
					.deleteCommentCache(
							database,
							post_comments.getString(post_comments
									.getColumnIndex("object_id")));

			Utility.Log.d(DEBUG_TAG,"Deleting comment id <" + c_object_id + "> result <"
					+ deletedComments + ">");
			post_comments.moveToNext();
		}
		post_comments.close();

		deleteCachePhoto(object_id, context);
		database.delete(TABLE_NAME, COLUMN_OBJECT_ID + " = ?",
				new String[] { object_id });

		return false;
	}

	public static boolean deleteTemporaryPhotos(Context context,
			SQLiteDatabase database, int keep_temporary_posts) {

		// Calendar is lenient by default, so a day below 1 rolls back into earlier months: with
		// today the 3rd and keep_temporary_posts 7, the day becomes -4, which resolves to a date
		// in the previous month.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH)
				- keep_temporary_posts);
		// Converted from milliseconds to seconds for the comparison with updated_time, so both
		// must use the same unit.
		Long tsLong = new Long(cal.getTime().getTime() / 1000);

		// Only rows whose belongsToNotificationId is 0 (stored as an integer when unset) are
		// removed, and only when updated_time is older than the cutoff.
		String query = "select " + FbPhotoDataSource.COLUMN_OBJECT_ID
				+ " from " + FbPhotoDataSource.TABLE_NAME + "  where "
				+ FbPhotoDataSource.COLUMN_BELONGS_TO_NOTIFICATION_ID
				+ " = 0" + " AND "
				+ FbPhotoDataSource.COLUMN_UPDATED_TIME + " < ? ";

		Cursor post_cursor = database.rawQuery(query,
				new String[] { String.valueOf(tsLong) });
		post_cursor.moveToFirst();
		while (!post_cursor.isAfterLast()) {

			String post_id = post_cursor.getString(post_cursor
					.getColumnIndex(FbPhotoDataSource.COLUMN_OBJECT_ID));

			// Deletes rows from this table while the cursor is still open over the query result.
			deletePhotoCache(context, database, post_id);

			Utility.Log.d(DEBUG_TAG,"removing temporary posts older than <" + tsLong + ">");

			post_cursor.moveToNext();
		}
		post_cursor.close();

		return true;
	}

}
