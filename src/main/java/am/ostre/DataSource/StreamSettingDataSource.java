/*
 * Stores per-stream synchronization and notification settings in a SQLite table keyed by a type
 * string plus an optional id, and reads them back as cursors. Global streams such as the news and
 * notification settings use a null id, while friend, group and page entries carry a profile id.
 * The listing and search queries left join a fbprofile table on that id to get a display name and
 * expose the id as _id. Writes go through storeSetting or insertSetting, starring and unstarring
 * switch rows between polling and no synchronization, and the update and delete methods treat a
 * null id as every row of the given type.
 */
package am.ostre.DataSource;

import am.ostre.Utility;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class StreamSettingDataSource {

	public static final String TABLE_NAME = "stream_setting";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_SYNCHRONIZATION_TYPE = "synchronization_type";
	public static final String COLUMN_SYNCHRONIZATION_OPTION = "synchronization_option";
	public static final String COLUMN_NOTIFICATION = "notification";
	public static final String COLUMN_SOUND = "sound";
	public static final String COLUMN_VIBRATE = "vibrate";
	public static final String COLUMN_LAST_UPDATE = "last_update";
	public static final String COLUMN_LAST_POLLING = "last_polling";
	public static final String COLUMN_BOOKMARK_ORDER = "bookmark_order";
	public static final String COLUMN_IS_STARRED = "is_starred";
	public static final String COLUMN_EXTRA = "extra";

	public static final String SETTING_TYPE_NEWS = "NEWS";
	public static final String SETTING_TYPE_NOTIFICATION = "NOTIFICATION";
	public static final String SETTING_TYPE_POST = "POST";
	/**
	 * The numeric prefixes make these types sort as strings in the order "1_FRIEND" < "2_GROUP" <
	 * "3_PAGE", so searchProfile, which orders by type, lists friends before groups before pages.
	 */
	public static final String SETTING_TYPE_FRIEND = "1_FRIEND"; 
	public static final String SETTING_TYPE_GROUP = "2_GROUP"; 
	public static final String SETTING_TYPE_PAGE = "3_PAGE"; 
	
	/**
	 * Values for the synchronization_type column; getAllSynchSettings selects only the POLLING
	 * value.
	 */
	public static final int SYNCHRONIZATION_TYPE_NONE = 0;
	public static final int SYNCHRONIZATION_TYPE_POLLING = 1;
	public static final int SYNCHRONIZATION_TYPE_REALTIME = 2;
	public static final int STARRED_DEFAULT_SYNCHRONIZATION_TYPE = SYNCHRONIZATION_TYPE_POLLING;
	/**
	 * Evaluates to 21600, the synchronization_option that starSetting writes.
	 */
	public static final int STARRED_DEFAULT_SYNCHRONIZATION_OPTION = 60 * 60 * 6;

	/**
	 * Values for is_starred: getStarred filters on IS_STARRED_TRUE, and storeSetting inserts with
	 * IS_STARRED_FALSE.
	 */
	public static final int IS_STARRED_FALSE = 0;
	public static final int IS_STARRED_TRUE = 1;

	/**
	 * The primary key is the (type, id) pair, so one profile id may appear under several types;
	 * id, bookmark_order, is_starred and extra are the only columns allowed to be null.
	 */
	public static final String TABLE_CREATE = "create table " + TABLE_NAME
			+ " (" + COLUMN_TYPE + " text not null ," + COLUMN_ID + " text,"
			+ COLUMN_SYNCHRONIZATION_TYPE + " integer not null, "
			+ COLUMN_SYNCHRONIZATION_OPTION + " integer not null, "
			+ COLUMN_NOTIFICATION + " integer not null, " + COLUMN_SOUND
			+ " integer not null, " + COLUMN_VIBRATE + " integer not null, "
			+ COLUMN_LAST_UPDATE + " integer not null," + COLUMN_LAST_POLLING
			+ " integer not null," + COLUMN_BOOKMARK_ORDER + " integer,"
			+ COLUMN_IS_STARRED + " integer," + COLUMN_EXTRA + " text,"
			+ "PRIMARY KEY (" + COLUMN_TYPE + "," + COLUMN_ID + "));";

	public static final String DEBUG_TAG = "stream_setting DataSource";

	public static void onCreate(final SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	/**
	 * Drops the table and recreates it empty, discarding every stored setting whatever the
	 * versions are.
	 */
	public static void onUpgrade(final SQLiteDatabase database,
			final int oldVersion, final int newVersion) {
		Utility.Log.d(DEBUG_TAG, "Upgrading table " + TABLE_NAME + " from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}

	public static void drop(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	/**
	 * Inserts a new unstarred setting only when getSetting finds no row for this type and id.
	 * Returns true if the row already existed or the insert succeeded, and false only when the
	 * insert fails. The cursor is closed as soon as its count is read.
	 */
	public static boolean storeSetting(String type, String setting_id,
			int synchronization_type, int synchronization_option,
			int notification, int sound, int vibrate, SQLiteDatabase database) {

		boolean operationAlreadyExecuted = false;
		Cursor setting = getSetting(database, type, setting_id);

		int countSetting = setting.getCount();
		setting.close();

		if (countSetting > 0) { // already present
			operationAlreadyExecuted = true;
		}

		if (!operationAlreadyExecuted) {
			operationAlreadyExecuted = insertSetting(type, setting_id,
					synchronization_type, synchronization_option, notification,
					sound, vibrate, IS_STARRED_FALSE, database);
		}

		return operationAlreadyExecuted;

	}

	/**
	 * last_update and last_polling start at 0, while bookmark_order and extra are left null.
	 * insert reports a constraint failure, such as a duplicate (type, id), as -1 rather than
	 * throwing, so that case returns false.
	 */
	public static boolean insertSetting(String type, String setting_id,
			int synchronization_type, int synchronization_option,
			int notification, int sound, int vibrate, int isStarred,
			SQLiteDatabase database) {

		boolean inserted = false;
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_ID, setting_id);
		values.put(COLUMN_SYNCHRONIZATION_TYPE, synchronization_type);
		values.put(COLUMN_SYNCHRONIZATION_OPTION, synchronization_option);
		values.put(COLUMN_NOTIFICATION, notification);
		values.put(COLUMN_SOUND, sound);
		values.put(COLUMN_VIBRATE, vibrate);
		values.put(COLUMN_LAST_UPDATE, 0);
		values.put(COLUMN_LAST_POLLING, 0);
		values.put(COLUMN_IS_STARRED, isStarred);

		long insertId = database.insert(StreamSettingDataSource.TABLE_NAME,
				null, values);
		if (insertId != -1) {
			Utility.Log.d(DEBUG_TAG, "New setting inserted with setting id "
					+ setting_id);
			inserted = true;
		}

		return inserted;

	}

	/**
	 * Matches on id alone, so every row with this id is starred whatever its type and switched to
	 * polling with the default option. Returns the number of rows changed.
	 */
	public static int starSetting(String settingId, SQLiteDatabase database) {

		ContentValues values = new ContentValues();
		values.put(StreamSettingDataSource.COLUMN_IS_STARRED,
				IS_STARRED_TRUE);
		values.put(StreamSettingDataSource.COLUMN_SYNCHRONIZATION_TYPE,
				STARRED_DEFAULT_SYNCHRONIZATION_TYPE);
		values.put(StreamSettingDataSource.COLUMN_SYNCHRONIZATION_OPTION,
				STARRED_DEFAULT_SYNCHRONIZATION_OPTION);

		return database.update(StreamSettingDataSource.TABLE_NAME, values,
				StreamSettingDataSource.COLUMN_ID + " = ?",
				new String[] { settingId });

	}

	/**
	 * Reverses starSetting for every row with this id: unstarred, synchronization type none and
	 * option 0.
	 */
	public static int unStarSetting(String settingId, SQLiteDatabase database) {

		ContentValues values = new ContentValues();
		values.put(StreamSettingDataSource.COLUMN_IS_STARRED,
				IS_STARRED_FALSE);
		values.put(StreamSettingDataSource.COLUMN_SYNCHRONIZATION_TYPE,
				SYNCHRONIZATION_TYPE_NONE);
		values.put(StreamSettingDataSource.COLUMN_SYNCHRONIZATION_OPTION,
				0);

		return database.update(StreamSettingDataSource.TABLE_NAME, values,
				StreamSettingDataSource.COLUMN_ID + " = ?",
				new String[] { settingId });

	}

	/**
	 * Lists all twelve table columns in table order under their real names, including id (not
	 * _id), for getSetting and getProfileSetting.
	 */
	protected static String getColumnsList() {
		return COLUMN_TYPE + "," + COLUMN_ID + ","
				+ COLUMN_SYNCHRONIZATION_TYPE + " , "
				+ COLUMN_SYNCHRONIZATION_OPTION + ", " + COLUMN_NOTIFICATION
				+ ", " + COLUMN_SOUND + ", " + COLUMN_VIBRATE + ", "
				+ COLUMN_LAST_UPDATE + "," + COLUMN_LAST_POLLING + ","
				+ COLUMN_BOOKMARK_ORDER + "," + COLUMN_IS_STARRED + ","
				+ COLUMN_EXTRA;

	}

	/**
	 * select * returns every column with the real id name, unlike the listing queries that alias
	 * it to _id.
	 */
	public static Cursor getAllSettings(SQLiteDatabase database) {

		return database.rawQuery("select * from "
				+ StreamSettingDataSource.TABLE_NAME, null);
	}

	/**
	 * Only polling rows are returned, so rows set to none or realtime are skipped.
	 */
	public static Cursor getAllSynchSettings(SQLiteDatabase database) {

		return database.rawQuery("select * "
				+ " from " + StreamSettingDataSource.TABLE_NAME +" where "
				+ StreamSettingDataSource.COLUMN_SYNCHRONIZATION_TYPE + " = ?",
				new String[] { String.valueOf(StreamSettingDataSource.SYNCHRONIZATION_TYPE_POLLING) });
	}
	
	/**
	 * The stream id is aliased as _id, the column name Android's CursorAdapter requires. The left
	 * join keeps starred rows without a fbprofile match, giving them a null name.
	 */
	public static Cursor getStarred(SQLiteDatabase database, int limit) {

		String selectionQuery = "select "
				+ StreamSettingDataSource.COLUMN_ID
				+ " as _id"
				+ ", "
				+ "name"
				+ ", "
				+ StreamSettingDataSource.COLUMN_BOOKMARK_ORDER
				+ ", "
				+ StreamSettingDataSource.COLUMN_EXTRA
				+ ", "
				+ StreamSettingDataSource.COLUMN_SYNCHRONIZATION_TYPE
				+ ", "
				+ StreamSettingDataSource.COLUMN_LAST_UPDATE
				+ ", "
				+ StreamSettingDataSource.COLUMN_SYNCHRONIZATION_OPTION
				+ " "
				+ " from "
				+ StreamSettingDataSource.TABLE_NAME
				+ " "
				+ " left join "
				+ "fbprofile"
				+ " "
				+ "on ( "
				+ StreamSettingDataSource.COLUMN_ID
				+ " = "
				+ "_id"
				+ " ) "
				+ " where "
				+ StreamSettingDataSource.COLUMN_IS_STARRED
				+ " = "
				+ StreamSettingDataSource.IS_STARRED_TRUE 
				+ " order by "
				+ "name"
				+ " ";
		
		// A limit of 0 or less adds no limit clause, so every starred row is returned; limit 5
		// appends " limit 5" after the order by.
		if (limit > 0) {
			selectionQuery = selectionQuery + " limit " + limit;
		}

		return database.rawQuery(selectionQuery, null);
	}

	/**
	 * A null id makes getSetting use "id is null", matching the rows of this type stored without
	 * an id.
	 */
	public static Cursor getNewsSetting(SQLiteDatabase database) {

		return getSetting(database, StreamSettingDataSource.SETTING_TYPE_NEWS,
				null);
	}

	public static Cursor getNotificationsSetting(SQLiteDatabase database) {

		return getSetting(database,
				StreamSettingDataSource.SETTING_TYPE_NOTIFICATION, null);
	}

	/**
	 * getAllGroups, getAllPages and getAllFriends differ only in the type literal in the where
	 * clause. Each sorts by profile name, and SQLite sorts null names (rows without a profile)
	 * first.
	 */
	public static Cursor getAllGroups(SQLiteDatabase database, int limit) {

		String selectionQuery = "select "
				+ StreamSettingDataSource.COLUMN_ID
				+ " as _id"
				+ ", "
				+ "name"
				+ ", "
				+ StreamSettingDataSource.COLUMN_BOOKMARK_ORDER
				+ ", "
				+ StreamSettingDataSource.COLUMN_LAST_UPDATE
				+ ", "
				+ StreamSettingDataSource.COLUMN_EXTRA
				+ " "
				+ " from "
				+ StreamSettingDataSource.TABLE_NAME
				+ " "
				+ " left join "
				+ "fbprofile"
				+ " "
				+ "on ( "
				+ StreamSettingDataSource.COLUMN_ID
				+ " = "
				+ "_id"
				+ " ) "
				+ " where "
				+ StreamSettingDataSource.COLUMN_TYPE
				+ " = '" + StreamSettingDataSource.SETTING_TYPE_GROUP + "'" 
				+ " order by "
				+ "name"
				+ " ";
		if (limit > 0) {
			selectionQuery = selectionQuery + " limit " + limit;
		}

		return database.rawQuery(selectionQuery, null);
	}

	public static Cursor getAllPages(SQLiteDatabase database, int limit) {

		String selectionQuery = "select "
				+ StreamSettingDataSource.COLUMN_ID
				+ " as _id"
				+ ", "
				+ "name"
				+ ", "
				+ StreamSettingDataSource.COLUMN_BOOKMARK_ORDER
				+ ", "
				+ StreamSettingDataSource.COLUMN_LAST_UPDATE
				+ ", "
				+ StreamSettingDataSource.COLUMN_EXTRA
				+ " "
				+ " from "
				+ StreamSettingDataSource.TABLE_NAME
				+ " "
				+ " left join "
				+ "fbprofile"
				+ "  "
				+ "on ( "
				+ StreamSettingDataSource.COLUMN_ID
				+ " = "
				+ "_id"
				+ " ) "
				+ " where "
				+ StreamSettingDataSource.COLUMN_TYPE
				+ " = '" + StreamSettingDataSource.SETTING_TYPE_PAGE + "'" 
				+ " order by "
				+ "name"
				+ " ";
		if (limit > 0) {
			selectionQuery = selectionQuery + " limit " + limit;
		}

		return database.rawQuery(selectionQuery, null);
	}

	public static Cursor getAllFriends(SQLiteDatabase database, int limit) {

		String selectionQuery = "select "
				+ StreamSettingDataSource.COLUMN_ID
				+ " as _id"
				+ ", "
				+ "name"
				+ ", "
				+ StreamSettingDataSource.COLUMN_BOOKMARK_ORDER
				+ ", "
				+ StreamSettingDataSource.COLUMN_LAST_UPDATE
				+ ", "
				+ StreamSettingDataSource.COLUMN_EXTRA
				+ " "
				+ " from "
				+ StreamSettingDataSource.TABLE_NAME
				+ " "
				+ " left join "
				+ "fbprofile"
				+ "  "
				+ "on ( "
				+ StreamSettingDataSource.COLUMN_ID
				+ " = "
				+ "_id"
				+ " ) "
				+ " where "
				+ StreamSettingDataSource.COLUMN_TYPE
				+ " = '" + StreamSettingDataSource.SETTING_TYPE_FRIEND + "'" 
				+ " order by "
				+ "name"
				+ " ";
		if (limit > 0) {
			selectionQuery = selectionQuery + " limit " + limit;
		}

		return database.rawQuery(selectionQuery, null);
	}

	/**
	 * Rows without an fbprofile match have a null name, which never satisfies like, so only named
	 * profiles are found; SQLite's like ignores ASCII case. Results are ordered by type, putting
	 * friends before groups before pages, and capped at 10 rows.
	 */
	public static Cursor searchProfile(SQLiteDatabase database, String searchKey) {

		String selectionQuery = "select "
				+ StreamSettingDataSource.COLUMN_ID
				+ " as _id"
				+ ", "
				+ "name"
				+ ", "
				+ StreamSettingDataSource.COLUMN_BOOKMARK_ORDER
				+ ", "
				+ StreamSettingDataSource.COLUMN_EXTRA
				+ ", "
				+ StreamSettingDataSource.COLUMN_TYPE
				+ " "
				+ " from "
				+ StreamSettingDataSource.TABLE_NAME
				+ " "
				+ " left join "
				+ "fbprofile"
				+ "  "
				+ "on ( "
				+ StreamSettingDataSource.COLUMN_ID
				+ " = "
				+ "_id"
				+ " ) "
				+ " where "
				+ "name"
				+ " like ?" 
				+ " order by "
				+ StreamSettingDataSource.COLUMN_TYPE
				+ " limit 10";

		// the search key is bound as an argument, not concatenated into the query
		return database.rawQuery(selectionQuery,
				new String[] { "%" + searchKey + "%" });
	}
	
	/**
	 * Matches on id alone, so the cursor may hold one row for each type that uses this id.
	 */
	public static Cursor getProfileSetting(SQLiteDatabase database,
			String profileId) {

		return database.rawQuery("select "
				+ StreamSettingDataSource.getColumnsList() + " from "
				+ StreamSettingDataSource.TABLE_NAME + " where "
				+ StreamSettingDataSource.COLUMN_ID + " = ?",
				new String[] { profileId });
	}

	/**
	 * A null id needs the "is null" test because "= ?" never matches a NULL column. For example,
	 * getSetting(db, "NEWS", null) finds the news row, while getSetting(db, "1_FRIEND", "42")
	 * binds both values.
	 */
	public static Cursor getSetting(SQLiteDatabase database, String type,
			String setting_id) {

		Cursor setting;
		if (setting_id == null) {
			setting = database.rawQuery("select "
					+ StreamSettingDataSource.getColumnsList() + " from "
					+ StreamSettingDataSource.TABLE_NAME + " where "
					+ StreamSettingDataSource.COLUMN_TYPE + " = ?"
					+ " and " + StreamSettingDataSource.COLUMN_ID + " is null",
					new String[] { type });
		} else {
			setting = database.rawQuery(
					"select "
							+ StreamSettingDataSource.getColumnsList()
							+ " from " + StreamSettingDataSource.TABLE_NAME
							+ " where " + StreamSettingDataSource.COLUMN_TYPE
							+ " = ? and "
							+ StreamSettingDataSource.COLUMN_ID + " = ?",
					new String[] { type, setting_id });
		}

		return setting;
	}

	/**
	 * Returns id as _id plus the synchronization, notification, polling, bookmark and extra
	 * columns, but not type or is_starred. Only a limit of exactly 0 omits the clause; any other
	 * value is appended as it is, and SQLite treats a negative limit as no limit.
	 */
	public static Cursor getSettingsByType(SQLiteDatabase database, String type,
			int limit) {

		Cursor setting;
		if (limit == 0) {
			setting = database.rawQuery(
					"select "
							+ StreamSettingDataSource.COLUMN_ID
							+ " as _id,"
							+ StreamSettingDataSource.COLUMN_SYNCHRONIZATION_TYPE
							+ " , "
							+ StreamSettingDataSource.COLUMN_SYNCHRONIZATION_OPTION
							+ ", " + StreamSettingDataSource.COLUMN_NOTIFICATION
							+ ", " + StreamSettingDataSource.COLUMN_SOUND + ", "
							+ StreamSettingDataSource.COLUMN_VIBRATE + ", "
							+ StreamSettingDataSource.COLUMN_LAST_UPDATE + ","
							+ StreamSettingDataSource.COLUMN_LAST_POLLING + ","
							+ StreamSettingDataSource.COLUMN_BOOKMARK_ORDER + ","
							+ StreamSettingDataSource.COLUMN_EXTRA + " from "
							+ StreamSettingDataSource.TABLE_NAME + " where "
							+ StreamSettingDataSource.COLUMN_TYPE + " = ?",
					new String[] { type });
		} else {
			setting = database.rawQuery(
					"select "
							+ StreamSettingDataSource.COLUMN_ID
							+ " as _id,"
							+ StreamSettingDataSource.COLUMN_SYNCHRONIZATION_TYPE
							+ " , "
							+ StreamSettingDataSource.COLUMN_SYNCHRONIZATION_OPTION
							+ ", " + StreamSettingDataSource.COLUMN_NOTIFICATION
							+ ", " + StreamSettingDataSource.COLUMN_SOUND + ", "
							+ StreamSettingDataSource.COLUMN_VIBRATE + ", "
							+ StreamSettingDataSource.COLUMN_LAST_UPDATE + ","
							+ StreamSettingDataSource.COLUMN_LAST_POLLING + ","
							+ StreamSettingDataSource.COLUMN_BOOKMARK_ORDER + ","
							+ StreamSettingDataSource.COLUMN_EXTRA + " from "
							+ StreamSettingDataSource.TABLE_NAME + " where "
							+ StreamSettingDataSource.COLUMN_TYPE + " = ?"
							+ " limit " + limit, new String[] { type });
		}

		return setting;
	}

	/**
	 * With a null id every row of the type is updated, not only the row whose id is null, unlike
	 * the matching done by getSetting. The int row count is returned widened to long, and 0 is
	 * logged as a failure.
	 */
	public static long updateLastPolling(SQLiteDatabase database,
			String streamSetting, String streamSettingId, int unixTime) {

		int result;
		ContentValues values = new ContentValues();
		values.put(COLUMN_LAST_POLLING, unixTime);

		if (streamSettingId == null) {
			result = database.update(TABLE_NAME, values, COLUMN_TYPE + " = ?",
					new String[] { streamSetting });
		} else {
			result = database.update(TABLE_NAME, values, COLUMN_TYPE + " = ? and "
					+ COLUMN_ID + " = ?", new String[] { streamSetting,
					streamSettingId });
		}

		if (result > 0) {
			Utility.Log.d(DEBUG_TAG, "Last polling updated at <" + unixTime
					+ "> for stream id<" + streamSettingId + ","
					+ streamSetting + "> Number of row affected: "
					+ result);
		} else {
			Utility.Log.d(DEBUG_TAG, "unable to set last polling for stream id<"
					+ streamSettingId + "," + streamSetting + ">");
		}

		return result;

	}

	/**
	 * Uses the same matching rules as updateLastPolling but writes last_update.
	 */
	public static long updateLastUpdated(SQLiteDatabase database,
			String streamSetting, String streamSettingId, int unixTime) {

		int result; 
		ContentValues values = new ContentValues();
		values.put(COLUMN_LAST_UPDATE, unixTime);

		if (streamSettingId == null) {
			result = database.update(TABLE_NAME, values, COLUMN_TYPE + " = ?",
					new String[] { streamSetting });
		} else {
			result = database.update(TABLE_NAME, values, COLUMN_TYPE + " = ? and "
					+ COLUMN_ID + " = ?", new String[] { streamSetting,
					streamSettingId });
		}

		if (result > 0) {
			Utility.Log.d(DEBUG_TAG, "Last updated updated at <" + unixTime
					+ "> for stream id<" + streamSettingId + ","
					+ streamSetting + "> Number of row affected: " + result);
		} else {
			Utility.Log.d(DEBUG_TAG, "unable to set last updated for stream id<"
					+ streamSettingId + "," + streamSetting + ">");
		}

		return result;

	}

	/**
	 * A null id deletes every row of the given type, including those with a profile id; otherwise
	 * only the (type, id) row goes. Returns the number of deleted rows.
	 */
	public static int deleteStreamSetting(SQLiteDatabase database, String type, String id) {

		int result;
		
		if (id == null) {
			result = database.delete(TABLE_NAME, COLUMN_TYPE + " = ?",
					new String[] { type });
		} else {
			result = database.delete(TABLE_NAME, COLUMN_TYPE + " = ? and "
					+ COLUMN_ID + " = ?", new String[] { type, id });
		}

		if (result > 0) {
			Utility.Log.d(DEBUG_TAG, " Number of row affected: " + result);
		} else {
			Utility.Log.d(DEBUG_TAG, "unable to delete stream id<"
					+ id + "," + type + ">");
		}

		return result;

	}
}
