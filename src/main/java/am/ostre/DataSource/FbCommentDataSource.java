/*
 * Keeps a local SQLite cache of comments in one table. Static helpers create or recreate the
 * table, insert a row after checking its id, and read comments by post, object or id, joined to
 * the fbprofile table for the author's name. Other helpers count comments and change single
 * fields. Every helper takes an open SQLiteDatabase from the caller and holds no state of its own.
 * Writes report their outcome as a long: the SQLite row id or number of changed rows on success,
 * -1 on failure, and -2 from insertComment when the id is already stored.
 */
package am.ostre.DataSource;

import am.ostre.Utility;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class FbCommentDataSource {
	
	public static final String DEBUG_TAG = "fbcomment DataSource";
	
	public static final String TABLE_NAME = "fbcomment";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_POST_ID = "post_id";
	public static final String COLUMN_OBJECT_ID = "object_id";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_FROMID = "fromid";
	public static final String COLUMN_USERNAME = "username";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_APP_ID = "app_id";
	public static final String COLUMN_LIKES_COUNT = "like_count"; 
	public static final String COLUMN_USER_LIKES = "user_likes";
	public static final String COLUMN_SENT_STATUS = "sent_status";
	
	/**
	 * Values for COLUMN_SENT_STATUS, written by insertComment and setSentStatus; the table itself
	 * does not restrict the column to these four.
	 */
	public static final int SENT_STATUS_NULL = 0;
	public static final int SENT_STATUS_SENDING = 1;
	public static final int SENT_STATUS_SENT = 2;
	public static final int SENT_STATUS_ERROR = 3;
	
	/**
	 * _id is a text primary key, so each id holds at most one row and the id-based updates below
	 * touch zero or one row. fromid, text and like_count are not null, so an insert that lacks any
	 * of them is rejected.
	 */
	public static final String TABLE_CREATE =
			"create table "+TABLE_NAME+" ("
					+COLUMN_ID + " text primary key,"
					+COLUMN_POST_ID + " text,"
					+COLUMN_OBJECT_ID + " text,"
					+COLUMN_FROMID + " text not null,"
					+COLUMN_TIME + " integer, "
					+COLUMN_TEXT + " text not null, "
					+COLUMN_USERNAME + " text, "
					+COLUMN_APP_ID + " text, "
					+COLUMN_LIKES_COUNT + " int not null, "
					+COLUMN_USER_LIKES + " int , "
					+COLUMN_SENT_STATUS + " int "
					+");";
	
	public static void onCreate(SQLiteDatabase database) {
		 database.execSQL(TABLE_CREATE); 
	}
	
	/**
	 * Drops and recreates the table whatever the two version numbers are, which only appear in the
	 * log, so every cached comment is lost on any upgrade.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			      int newVersion) {
		Utility.Log.d(DEBUG_TAG , "Upgrading table "+TABLE_NAME+" from version " + oldVersion + " to " + newVersion
		          + ", which will destroy all old data");
		    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		    onCreate(database);
	}
	
	/**
	 * Returns the comments on one post, oldest first, each with the author's fbprofile name as
	 * commentactorname. The left join keeps comments whose author has no profile row, giving a
	 * null name. _id is qualified because fbprofile has its own _id.
	 */
	public static Cursor getCommentsByPostId(SQLiteDatabase database, String pfbid, Integer start, Integer offset) {
		String query = "select "+TABLE_NAME+"."+COLUMN_ID+", "+COLUMN_POST_ID+", "+COLUMN_OBJECT_ID+", "+COLUMN_FROMID+", "+COLUMN_TIME+", "+COLUMN_TEXT+", "+COLUMN_LIKES_COUNT+", "+COLUMN_USER_LIKES+",  "+COLUMN_SENT_STATUS+",fbprofile.name as commentactorname from "+TABLE_NAME+" left join fbprofile on ("+TABLE_NAME+"."+COLUMN_FROMID +" = fbprofile._id) where "+COLUMN_POST_ID+" = ? order by "+TABLE_NAME+"."+COLUMN_TIME+" asc ";
		// The limit is added only when both values are given. SQLite reads "limit a,b" as skip a
		// rows, then return up to b, so start 20 and offset 10 yields the 21st to 30th comment.
		if(start != null && offset != null) {
			query += "limit "+start+","+offset;
		}
		// String.valueOf on a null id gives the text "null", which is what gets bound and matched.
		return database.rawQuery(query, new String[]{String.valueOf(pfbid)});
	}
	
	/**
	 * Same select as getCommentsByPostId but filtered on object_id, with the same paging rule.
	 */
	public static Cursor getCommentsByObjectId(SQLiteDatabase database, String objectId, Integer start, Integer offset) {
		Utility.Log.d(DEBUG_TAG, "fetching comments from object id <"+objectId+">");
		String query = "select "+TABLE_NAME+"."+COLUMN_ID+", "+COLUMN_POST_ID+", "+COLUMN_OBJECT_ID+", "+COLUMN_FROMID+", "+COLUMN_TIME+", "+COLUMN_TEXT+", "+COLUMN_LIKES_COUNT+", "+COLUMN_USER_LIKES+",  "+COLUMN_SENT_STATUS+", fbprofile.name as commentactorname from "+TABLE_NAME+" left join fbprofile on ("+TABLE_NAME+"."+COLUMN_FROMID +" = fbprofile._id) where "+COLUMN_OBJECT_ID+" = ? order by "+TABLE_NAME+"."+COLUMN_TIME+" asc ";
		if(start != null && offset != null) {
			query += "limit "+start+","+offset;
		}
		Utility.Log.d(DEBUG_TAG, query);
		return database.rawQuery(query, new String[]{String.valueOf(objectId)});
	}
	
	/**
	 * count(*) always returns exactly one row, so moveToFirst and getInt(0) are valid even when no
	 * comment matches, in which case the result is 0.
	 */
	public static int getCountCachedCommentsByPostId(SQLiteDatabase database, String postId) {
		String query = "select count(*) from "+TABLE_NAME+" where "+COLUMN_POST_ID+" = ? ";
		Cursor mCount= database.rawQuery(query, new String[]{String.valueOf(postId)});
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		return count;
	}
	
	public static int getCountCachedCommentsByObjectId(SQLiteDatabase database, String objectId) {
		String query = "select count(*) from "+TABLE_NAME+" where "+COLUMN_OBJECT_ID+" = ? ";
		Cursor mCount= database.rawQuery(query, new String[]{String.valueOf(objectId)});
		mCount.moveToFirst();
		int count = mCount.getInt(0);
		mCount.close();
		Utility.Log.d(DEBUG_TAG," <"+count+"> count comments with object id <"+objectId+">");
		return count;
	}
	
	public static int deleteCommentCache(SQLiteDatabase database, String commentId) {
		return database.delete(TABLE_NAME, FbCommentDataSource.COLUMN_ID+"=?", new String[]{commentId});
	}
	
	public static void drop(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
	
	/**
	 * update returns the number of changed rows; since _id is unique that is 1 when the comment
	 * exists, and 0 is turned into -1 so a miss reads the same as an error. setLiked and
	 * setUnLiked follow this pattern for user_likes, writing 1 and 0.
	 */
	public static long setLikesCount(SQLiteDatabase database, String id, int num) {
		long result = -1;
		ContentValues values = new ContentValues();
		values.put(COLUMN_LIKES_COUNT, num);
		result = database.update(TABLE_NAME, values, FbCommentDataSource.COLUMN_ID + " = ?", new String[]{id});
		if (result > 0) {
			Utility.Log.d(DEBUG_TAG, "Comment id <"+id+"> likes count update");
		} else {
			result = -1;
		}
		return result;
	}

	public static long setLiked(SQLiteDatabase database, String id) {
		long result = -1;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_LIKES, 1);
		result = database.update(TABLE_NAME, values, FbCommentDataSource.COLUMN_ID + " = ?", new String[]{id});
		if (result > 0) {
			Utility.Log.d(DEBUG_TAG, "Comment id <"+id+"> liked");
		} else {
			result = -1;
		}
		return result;
	}

	public static long setUnLiked(SQLiteDatabase database, String id) {
		long result = -1;
		ContentValues values = new ContentValues();
		values.put(COLUMN_USER_LIKES, 0);
		result = database.update(TABLE_NAME, values, FbCommentDataSource.COLUMN_ID + " = ?", new String[]{id});
		if (result > 0) {
			Utility.Log.d(DEBUG_TAG, "Comment id <"+id+"> unliked");
		} else {
			result = -1;
		}
		return result;
	}

	/**
	 * Returns a cursor with zero or one row, using the same columns and join as the list queries;
	 * the caller must close it, as insertComment does.
	 */
	public static Cursor getComment(SQLiteDatabase database, String id) {
		return database.rawQuery("select "+TABLE_NAME+"."+COLUMN_ID+", "+COLUMN_POST_ID+", "+COLUMN_OBJECT_ID+", "+COLUMN_FROMID+", "+COLUMN_TIME+", "
				+COLUMN_TEXT+", "
				+COLUMN_LIKES_COUNT+","
				+COLUMN_USER_LIKES+", "
				+COLUMN_SENT_STATUS+", "
				+"fbprofile.name as commentactorname from "+TABLE_NAME+" left join fbprofile on ("+TABLE_NAME+"."+COLUMN_FROMID +" = fbprofile._id) where "+TABLE_NAME+"."+COLUMN_ID+" = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * Rewrites the primary key of one row from fakeid to realId, leaving all other columns alone;
	 * returns 1 on success and -1 if no row had fakeid.
	 */
	public static long replaceCommentId(SQLiteDatabase database, String fakeid, String realId) {
		long result = -1;
	    ContentValues values = new ContentValues();
	    values.put(FbCommentDataSource.COLUMN_ID, realId);
	    Utility.Log.d(DEBUG_TAG, "Replacing post id <"+fakeid+"> to <"+realId+">");
	    result = database.update(FbCommentDataSource.TABLE_NAME, values, FbCommentDataSource.COLUMN_ID + " = ?", new String[]{fakeid});
	    if (result > 0) {
	    	Utility.Log.d(DEBUG_TAG, "Post id <"+fakeid+"> updated to <"+realId+">");
	    } else {
	    	Utility.Log.d(DEBUG_TAG, "Error while updating post id <"+fakeid+"> to <"+realId+">");
	    	result = -1;
	    }
	    return result;
	}

	/**
	 * Sets sent_status of the row with this id, meant to be one of the SENT_STATUS_ values;
	 * returns 1, or -1 when no row matched.
	 */
	public static long setSentStatus(SQLiteDatabase database, String tmpCommentId, int sentStatus) {
		long result = -1;
	    ContentValues values = new ContentValues();
	    values.put(FbCommentDataSource.COLUMN_SENT_STATUS, sentStatus);
	    Utility.Log.d(DEBUG_TAG, "Setting sent status to <"+sentStatus+">");
	    result = database.update(FbCommentDataSource.TABLE_NAME, values, FbCommentDataSource.COLUMN_ID + " = ?", new String[]{tmpCommentId});
	    if (result > 0) {
	    	Utility.Log.d(DEBUG_TAG, "Comment id <"+tmpCommentId+"> updated");
	    } else {
	    	Utility.Log.d(DEBUG_TAG, "Error while updating comment id <"+tmpCommentId+">");
	    	result = -1;
	    }
	    return result;
	}
	
	/**
	 * Looks the id up with getComment before inserting, so a second call with the same id returns
	 * -2 and leaves the stored row untouched.
	 */
	public static long insertComment(SQLiteDatabase database, String id, String text, int likes_count, String post_id, String objectId, String fromid, long time, int userlikes, int sent_status) {
		long result = -1;
		Utility.Log.d(DEBUG_TAG, "Inserting comment id "+id);
		Cursor checkCommentId = getComment(database, id);
		int count = checkCommentId.getCount();
		// Closed right after reading its count so the cursor is not held open during the insert.
		checkCommentId.close();
		if (count > 0) {
			Utility.Log.d(DEBUG_TAG, "Comment <"+id+"> already inserted");
			result = -2;
		} else {
			ContentValues values = new ContentValues();
			values.put(FbCommentDataSource.COLUMN_ID, id);
		    values.put(FbCommentDataSource.COLUMN_POST_ID, post_id);
		    values.put(FbCommentDataSource.COLUMN_OBJECT_ID, objectId);
		    values.put(FbCommentDataSource.COLUMN_FROMID, fromid);
			values.put(FbCommentDataSource.COLUMN_TEXT, text);
			values.put(FbCommentDataSource.COLUMN_LIKES_COUNT, likes_count);
			values.put(FbCommentDataSource.COLUMN_TIME, time);
			values.put(FbCommentDataSource.COLUMN_USER_LIKES, userlikes);
			values.put(FbCommentDataSource.COLUMN_SENT_STATUS, sent_status);
			// SQLiteDatabase.insert returns -1 rather than throwing when the row is rejected, for
			// instance for a null fromid or text; any result that is not positive is reported as
			// -1.
			result = database.insert(TABLE_NAME, null, values);
			if(result > 0){
				Utility.Log.d(DEBUG_TAG,"New comment inserted with id "+id+"on post id "+post_id);
			}else{
				result = -1;
			}
		}
		return result;
	}
}
