/*
 * Keeps a local SQLite table of posts, along with a file cache of each post's attached picture,
 * entirely through static methods. Rows are written by insertPost, which can right away download,
 * scale and save the attachment and then record its measured size in the row; later calls patch
 * counts, like flags, send status or ids. Reads go through one shared SELECT that left-joins the
 * profile table twice to add actor and target names. A post is kept while it is linked to the news
 * feed, a notification or a profile; the cleaning methods first clear those links on old posts,
 * and deleteTemporaryPosts then removes rows left with no link, together with their comments and
 * picture file.
 */
package am.ostre.DataSource;

import am.ostre.Utility;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Calendar;

public class FbPostDataSource {

	/**
	 * The same table name is also written literally as "fbpost" inside getPostSelectionQuery and
	 * deleteTemporaryPosts, so renaming it means changing those strings too.
	 */
	public static final String TABLE_NAME="fbpost";
	public static final String COLUMN_ID = "_id" ;
	public static final String COLUMN_APP_ID = "app_id" ;
	public static final String COLUMN_SOURCE_ID = "source_id" ;
	public static final String COLUMN_UPDATED_TIME = "updated_time" ;
	public static final String COLUMN_CREATED_TIME = "created_time" ;
	public static final String COLUMN_ATTRIBUTION = "attribution" ;
	public static final String COLUMN_ACTOR_ID = "actor_id" ;
	public static final String COLUMN_TARGET_ID = "target_id" ;
	public static final String COLUMN_MESSAGE = "message" ;
	public static final String COLUMN_APP_DATA = "app_data" ;
	public static final String COLUMN_ACTION_LINKS = "action_links" ;
	public static final String COLUMN_ATTACHMENT_SRC = "attachment_src" ;
	public static final String COLUMN_ATTACHMENT_NAME = "attachment_name" ; 
	public static final String COLUMN_ATTACHMENT_DESCRIPTION = "attachment_description" ;
	public static final String COLUMN_ATTACHMENT_LINK = "attachment_link" ; 
	public static final String COLUMN_ATTACHMENT_WIDTH = "attachment_width" ;
	public static final String COLUMN_ATTACHMENT_HEIGHT = "attachment_height" ;
	public static final String COLUMN_LIKES = "likes" ;
	public static final String COLUMN_PRIVACY = "privacy" ;
	public static final String COLUMN_PERMALINK = "permalink" ;
	public static final String COLUMN_TAGGED_IDS = "tagged_ids" ;
	public static final String COLUMN_MESSAGE_TAGS = "message_tags" ;
	public static final String COLUMN_DESCRIPTION = "description" ;
	public static final String COLUMN_DESCRIPTION_TAGS = "description_tags" ;
	public static final String COLUMN_TYPE = "type" ;
	public static final String COLUMN_COMMENTS_COUNT = "comments_count" ;
	public static final String COLUMN_LIKES_COUNT = "likes_count" ;
	public static final String COLUMN_PIC_IS_BIG = "pic_is_big" ;
	public static final String COLUMN_USER_LIKES = "user_likes" ;
	public static final String COLUMN_SENT_STATUS = "sent_status" ;
	/**
	 * The three membership columns decide whether a post survives cleaning: belongsToNewsfeed
	 * holds 1 or 0, and the two id columns count as unlinked when they hold '' or '0', as
	 * deleteTemporaryPosts tests.
	 */
	public static final String COLUMN_BELONGS_TO_NEWS_FEED = "belongsToNewsfeed" ;
	public static final String COLUMN_BELONGS_TO_NOTIFICATION_ID = "belongsToNotificationId" ;
	public static final String COLUMN_BELONGS_TO_PROFILE_ID = "belongsToProfileId";
	/**
	 * Because _id is a text primary key, a second row with the same id cannot be stored, which is
	 * why insertPost checks first. Attachment width and height are not filled by insertPost;
	 * setAttachmentSize writes them after the picture is cached.
	 */
	public static final String TABLE_CREATE = "create table "+TABLE_NAME+" ("+
			COLUMN_ID+" text primary key," +
			COLUMN_APP_ID+" text, " +
			COLUMN_SOURCE_ID+" text, "+
			COLUMN_UPDATED_TIME+" int, "+
			COLUMN_CREATED_TIME+" int, "+
			COLUMN_ATTRIBUTION+" text," +
			COLUMN_ACTOR_ID+" text, "+
			COLUMN_TARGET_ID+" text, "+
			COLUMN_MESSAGE+" text, "+
			COLUMN_APP_DATA+" text, "+
			COLUMN_ACTION_LINKS+" text, "+
			COLUMN_ATTACHMENT_SRC+" text, "+
			COLUMN_ATTACHMENT_NAME+" text, "+
			COLUMN_ATTACHMENT_DESCRIPTION+" text, "+
			COLUMN_ATTACHMENT_LINK+" text, "+
			COLUMN_ATTACHMENT_WIDTH+" int,"+
			COLUMN_ATTACHMENT_HEIGHT+" int, "+
			COLUMN_LIKES+" text, "+
			COLUMN_PRIVACY+" text, "+
			COLUMN_PERMALINK+" text, "+
			COLUMN_TAGGED_IDS+" text, "+
			COLUMN_MESSAGE_TAGS+" text, "+
			COLUMN_DESCRIPTION+" text, "+
			COLUMN_DESCRIPTION_TAGS+" text, "+
			COLUMN_TYPE+" int," +
			COLUMN_COMMENTS_COUNT+" int," +
			COLUMN_LIKES_COUNT+" int,"+
			COLUMN_PIC_IS_BIG+" int,"+
			COLUMN_USER_LIKES+" int,"+
			COLUMN_BELONGS_TO_NEWS_FEED+" int,"+
			COLUMN_BELONGS_TO_NOTIFICATION_ID+" text,"+
			COLUMN_BELONGS_TO_PROFILE_ID+" text,"+
			COLUMN_SENT_STATUS+" int"+
			");";
	
	
	/**
	 * Measured in dp and converted to pixels in cacheAttachmentPic; it caps the width of
	 * attachments whose pic_is_big flag is not 1.
	 */
	private static final float ATTACHMENT_SMALL_MAX_WIDTH = 90.0f;
	private static final int DEFAULT_COUNT = 30;
	/**
	 * Values for the sent_status column, written by insertPost and setSentStatus.
	 */
	public static final int SENT_STATUS_NULL=0;
	public static final int SENT_STATUS_SENDING=1;
	public static final int SENT_STATUS_SENT=2;
	public static final int SENT_STATUS_ERROR=3;

	public static final String DEBUG_TAG = "fbpost DataSource";

	public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(TABLE_CREATE);
	}

	/**
	 * Any version change drops the whole table and recreates it empty, so every cached post is
	 * lost; picture files on disk are not touched by this.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		Utility.Log.d(DEBUG_TAG,"Upgrading table "+TABLE_NAME+" from version "+oldVersion+" to "+newVersion
				+", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}
	
	// this function checks that the actor has a name and a cached pic
	static public boolean isActorConsistent(String actor_id,String actor_name,Context context){
		boolean ok=false;
		if (actor_name==null){
			Utility.Log.d(DEBUG_TAG,"actorName does not exists");
		}else{
			// check if pic file exists
			File check = new File(FbProfileDataSource.getActorPicCacheFile(context,actor_id));
			if (! check.exists()){
				// pic does not exists
				ok=false;
				Utility.Log.d(DEBUG_TAG,"Pic <"+check+"> does not exists");
			}else{
				// pic exists
				ok=true;
			}
		}
		// if no consistency problem detected
		return ok;
	}
	
	/**
	 * Same rule as isActorConsistent: true only when the name is non-null and the cached picture
	 * file exists, but here the file path is built before the name is checked.
	 */
	static public boolean isTargetConsistent(String target_id,String target_name,Context context){
		boolean ok=false;
		File check = new File(FbProfileDataSource.getActorPicCacheFile(context,target_id));
		if ( target_name!=null && check.exists() ){
			ok=true; // consistent
		}else{
			ok=false; // non consistent
		}
		return ok;
	}
	
	// This method returns true if local cache pic exists
	public static boolean isAttachedPicConsistent(Context context,String postId){
		Utility.Log.d(DEBUG_TAG,"pic cache file <"+getAttachmentPicCacheFileName(context, postId)+">");
		File check = new File(getAttachmentPicCacheFileName(context, postId));
		return check.exists();
	}

	/**
	 * The trailing slash is required, because getAttachmentPicCacheFileName and checkCacheDir
	 * append file names directly to this string.
	 */
	public static String getAttachmentPicCacheDir(Context context) {
		String applicationCaceDir = Utility.getApplicationCacheDir(context);
		return applicationCaceDir+"/"+"oscache/attachmentpics/";
	}
	
	/**
	 * For post id "123_456" this gives the cache dir followed by
	 * "oscache/attachmentpics/123_456.jpg"; the name depends only on the post id, so changing an
	 * id needs replacePhotoId to keep the file reachable.
	 */
	public static String getAttachmentPicCacheFileName(Context context,String postId) {
		return getAttachmentPicCacheDir(context)+postId+".jpg";
	}

	/**
	 * Left joins keep posts whose actor or target has no profile row; postactorname and
	 * posttargetname are then null. The string ends with a space so callers can append "where"
	 * directly.
	 */
	protected static String getPostSelectionQuery() {
		return "select fbpost._id, postactor.name as postactorname, actor_id,target_id, " +
				"message, description, attachment_src, attachment_name, attachment_description, attachment_link, attachment_width, " +
				"attachment_height, created_time, likes_count, comments_count, pic_is_big, user_likes, sent_status, " +
				"updated_time, belongsToProfileId, belongsToNotificationId, belongsToNewsfeed, posttarget.name as posttargetname " +
				"from fbpost left join fbprofile as postactor on ( fbpost.actor_id = postactor._id ) " +
				"left join fbprofile as posttarget on ( fbpost.target_id = posttarget._id ) ";
	}

	// cleaning service functions
	
	public static int getCountNewsFeedPosts(SQLiteDatabase database){
		// Only rows flagged exactly 1 are counted; rows reset to 0 by unsetNewsFeedPostRelation
		// drop out.
		String query="select count(*) from "+TABLE_NAME+" where "+COLUMN_BELONGS_TO_NEWS_FEED+" = 1";
		Cursor mCount= database.rawQuery(query, null);
		mCount.moveToFirst();
		int count= mCount.getInt(0);
		mCount.close();
		return count;
	}
	
	/**
	 * SQLite reads "limit a,b" as skip a rows, then return at most b, so start=30 and count=30
	 * yields the 31st to 60th newest news-feed posts by created_time.
	 */
	public static Cursor getNewsFeedPosts(SQLiteDatabase database,int start,int count) {
		String query= getPostSelectionQuery()+
				" where " +
				COLUMN_BELONGS_TO_NEWS_FEED+
				" = 1 " +
				" order by "+
				COLUMN_CREATED_TIME +
				" desc limit "+start+","+count;
			return database.rawQuery(query, null);
	}

	public static Cursor getNewsFeedOldPosts(SQLiteDatabase database, int countPostsToKeep,
			int daysSincePostConsideredOld) {
		// The cutoff is today minus the given days. The default lenient Calendar rolls a zero or
		// negative day of month back into earlier months, so on the 5th with 10 days the date
		// becomes the 25th or 26th of the previous month. Dividing by 1000 gives epoch seconds, so
		// updated_time must be stored in seconds for the comparison to work.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - daysSincePostConsideredOld);
		Long olderPostCreated_time= new Long (calendar.getTime().getTime()/1000);
		// The newest countPostsToKeep old posts are skipped and the rest, up to 10000, are
		// returned. With 50 to keep and 80 news-feed posts older than the cutoff, the 30 oldest
		// come back and become candidates for unlinking.
		String query= getPostSelectionQuery()+
				"where "+
				COLUMN_UPDATED_TIME+
				" < "+
				olderPostCreated_time+
				" "+
				"and "+
				COLUMN_BELONGS_TO_NEWS_FEED+
				" = 1 "+
				"order by "+
				COLUMN_UPDATED_TIME+
				" desc limit "+
				countPostsToKeep+",10000";
			return database.rawQuery(query, null);
	}
	
	/**
	 * Same cutoff and skip-the-newest window as getNewsFeedOldPosts, but limited to posts whose
	 * profile link equals profileId, passed as a bound parameter.
	 */
	public static Cursor getProfileSubscribedOldPosts(SQLiteDatabase database, String profileId, int countPostsToKeep,
			int daysSincePostConsideredOld) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - daysSincePostConsideredOld);
		Long olderPostCreated_time= new Long (calendar.getTime().getTime()/1000);
		String query= getPostSelectionQuery()+
				"where "+
				COLUMN_UPDATED_TIME+
				" < "+
				olderPostCreated_time+
				" "+
				"and "+
				COLUMN_BELONGS_TO_PROFILE_ID+
				" = ? "+
				"order by "+
				COLUMN_UPDATED_TIME+
				" desc limit "+
				countPostsToKeep+",10000";
			return database.rawQuery(query, new String[]{String.valueOf(profileId)});
	}

	public static int getCountProfileLastPosts(SQLiteDatabase database,Long actorId) {
		// The id is put into the SQL as quoted decimal text, so it matches only when source_id
		// holds that exact text; a null Long would be matched as the text 'null'.
		String query="select count(*) from "+TABLE_NAME+" where "+COLUMN_SOURCE_ID+" = '"+actorId+"'";
		Cursor mCount= database.rawQuery(query, null);
		mCount.moveToFirst();
		int count= mCount.getInt(0);
		mCount.close();
		return count;
	}
	
	// created_time
	public static Cursor getProfileLastPostsOrderedByCreatedTime(SQLiteDatabase database,Long actorId,int start,int offset) {
		String query= getPostSelectionQuery()+
				"where "+
				COLUMN_SOURCE_ID+
				" = '"+actorId+"' "+
				"order by "+
				COLUMN_CREATED_TIME+
				" desc limit "+start+","+offset;
			return database.rawQuery(query, null);
	}
	// updated_time
		public static Cursor getProfileLastPostsOrderedByUpdatedTime(SQLiteDatabase database,Long actorId,int start,int offset) {
			String query= getPostSelectionQuery()+
					"where "+
					COLUMN_SOURCE_ID+
					" = '"+actorId+"' "+
					"order by "+
					COLUMN_UPDATED_TIME+
					" desc limit "+start+","+offset;
				return database.rawQuery(query, null);
		}

	/**
	 * Only drops the table; unlike onUpgrade it does not recreate it, so later queries fail until
	 * onCreate runs again.
	 */
	public static void drop(SQLiteDatabase database) {
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	public static Cursor getPost(String post_id, SQLiteDatabase mDatabase) {
		// The id is qualified with the table name because both joined profile aliases also have an
		// _id column, which would make a bare _id ambiguous.
		String query= getPostSelectionQuery()+
		"where "+
		TABLE_NAME+
		"."+
		COLUMN_ID+
		" = ?";
		return mDatabase.rawQuery(query, new String[]{String.valueOf(post_id)});
	}

	/**
	 * Refreshes the changing fields of an existing row and returns the number of rows changed, or
	 * -1 when no row has that id; it never inserts.
	 */
	public static long updatePost(SQLiteDatabase database,Context context,
			String id,
			Long updated_time, 
			int likesCount,
			int commentsCount,
			String likes, 
			int userLikes, 
			int belongsToNewsFeed,
			String belongsToNotificationId,
			String belongsToSourceId) {
		long wasUpdated=-2;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_UPDATED_TIME,updated_time);
		cv.put(COLUMN_LIKES,likes);
		cv.put(COLUMN_COMMENTS_COUNT,commentsCount);
		cv.put(COLUMN_LIKES_COUNT,likesCount);
		
		// Membership is only ever added here: a zero flag or empty id leaves the stored link as it
		// was, so clearing a link needs the unset methods.
		if (belongsToNewsFeed>0){
			cv.put(COLUMN_BELONGS_TO_NEWS_FEED,belongsToNewsFeed);
		}
		
		// Both id strings must be non-null, because length() is called on them; pass "" to leave a
		// link unchanged.
		if (belongsToNotificationId.length()>0){
			cv.put(COLUMN_BELONGS_TO_NOTIFICATION_ID,belongsToNotificationId);
		}
		
		if (belongsToSourceId.length()>0){
			cv.put(COLUMN_BELONGS_TO_PROFILE_ID,belongsToSourceId);
		}
		
		int updatedRows = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ?", new String[]{id});
		if (updatedRows>0){
			wasUpdated=updatedRows;
			Utility.Log.d(DEBUG_TAG,"Post id <"+id+"> updated");
		}else{
			wasUpdated=-1;
		}
		return wasUpdated;
	}
	
	// check post-notification relation and if it does exists destroy it, delete delays the removing to cleanup service. 
	public static boolean unsetNotificationPostRelation(SQLiteDatabase database,String postId) {
		boolean removed=false;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_BELONGS_TO_NOTIFICATION_ID,"");
		long numRowsUpdated = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ? ", new String[]{postId});
		Utility.Log.d(DEBUG_TAG,"removing belong to notification to post id <"+postId+"> return <"+numRowsUpdated+">");
		removed=true;
		return removed;
	}	
	
	// check post-news feed relation and if it does exists destroy it, delete delays the removing to cleanup service. 
	public static boolean unsetNewsFeedPostRelation(SQLiteDatabase database,String postId) {
		boolean removed=false;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_BELONGS_TO_NEWS_FEED,0);
		long numRowsUpdated = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ? ", new String[]{postId});
		Utility.Log.d(DEBUG_TAG,"removing belong to news feed to post id <"+postId+"> return <"+numRowsUpdated+">");
		removed=true;
		return removed;
	}	
	
	// check post-notification relation and if it does exists destroy it, delete delays the removing to cleanup service. 
	public static boolean unsetAllPostsNotificationPostRelation(SQLiteDatabase database,String notificationId) {
		boolean removed=false;
		ContentValues cv = new ContentValues();
		// The integer 0 goes into a text column, where SQLite's text affinity stores it as '0';
		// deleteTemporaryPosts accepts '0' as well as '' as no link, so both forms lead to
		// deletion.
		cv.put(COLUMN_BELONGS_TO_NOTIFICATION_ID,0);
		long numRowsUpdated = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_BELONGS_TO_NOTIFICATION_ID+" = ? ", new String[]{notificationId});
		Utility.Log.d(DEBUG_TAG,"removing belong to notification to notification id <"+notificationId+"> return <"+numRowsUpdated+">");
		removed=true;
		return removed;
	}

	// check post-profile relation and if it does exists destroy it, delete delays the removing to cleanup service. 
		public static boolean unsetPostProfileRelation(SQLiteDatabase database,String postId) {
			boolean removed=false;
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_BELONGS_TO_PROFILE_ID,"");
			long numRowsUpdated = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ? ", new String[]{postId});
			Utility.Log.d(DEBUG_TAG,"removing belong to post id <"+postId+"> return <"+numRowsUpdated+">");
			removed=true;
			return removed;
		}
		
		// check post-profile relation and if it does exists destroy it, delete delays the removing to cleanup service. 
				public static boolean unsetAllPostsProfileRelation(SQLiteDatabase database,String profileId) {
					boolean removed=false;
					ContentValues cv = new ContentValues();
					cv.put(COLUMN_BELONGS_TO_PROFILE_ID,"");
					long numRowsUpdated = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_BELONGS_TO_PROFILE_ID+" = ? ", new String[]{profileId});
					Utility.Log.d(DEBUG_TAG,"removing belong to profile id <"+profileId+"> return <"+numRowsUpdated+">");
					removed=true;
					return removed;
				}	

	/**
	 * Returns the number of rows changed, or -1 when no post has this id; the initial -2 is always
	 * overwritten.
	 */
	public static long setLikesCount(SQLiteDatabase database,String id,int likesCount) {
		long wasUpdated=-2;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_LIKES_COUNT,likesCount);
		int updatedRows = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ?", new String[]{id});
		if (updatedRows>0){
			wasUpdated=updatedRows;
			Utility.Log.d(DEBUG_TAG,"Post id <"+id+"> liked");
		}else{
			wasUpdated=-1;
		}
		return wasUpdated;
	}

	/**
	 * Same return rule as setLikesCount.
	 */
	public static long setCommentsCount(SQLiteDatabase database,String id,int commentsCount) {
		long wasUpdated=-2;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_COMMENTS_COUNT, commentsCount);
		int updatedRows = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ?", new String[]{id});
		if (updatedRows>0){
			wasUpdated=updatedRows;
			Utility.Log.d(DEBUG_TAG,"Post id <"+id+"> count comments updated");
		}else{
			wasUpdated=-1;
		}
		return wasUpdated;
	}

	/**
	 * Returns -2 when the id already exists, -1 when SQLite rejects the insert, otherwise the new
	 * row id. attachmentOriginalSrc must be non-null whenever dontCache is 0, since its length is
	 * then read.
	 */
	public static long insertPost(SQLiteDatabase database,
			Context context,
			String id,
			String app_id,
			String source_id,
			Long updated_time,
			Long created_time,
			String attribution,
			String actor_id,
			String target_id,
			String message,
			String app_data,
			String action_links,
			String attachmentOriginalSrc,
			String attachmentName,
			String attachmentDescription,
			String attachmentLink,
			int likesCount,
			String privacy,
			String permalink,
			String tagged_ids,
			String message_tags,
			String description,
			String description_tags,
			Long type,
			int commentsCount,
			String likes,
			int picIsBig, 
			int userLikes,
			int dontCache, // if you do not want to immediately cache attached pic
			int belongsToNewsFeed,
			String belongsToNotificationId,
			String belongsToSourceId,
			int sentStatus) {
		long wasInserted=-2;
	
		// check if post exists already to avoid a clash against primary key
		Cursor mCursor=FbPostDataSource.getPost(id, database);
		int totalRows=mCursor.getCount();
		mCursor.close();
		if ( totalRows>0 ) {
			// insert error
			wasInserted=-2;
		}else{
			// insert the new post
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_ID,id);
			cv.put(COLUMN_MESSAGE,message);
			cv.put(COLUMN_APP_ID,app_id);
			cv.put(COLUMN_SOURCE_ID,source_id);
			cv.put(COLUMN_UPDATED_TIME,updated_time);
			cv.put(COLUMN_CREATED_TIME,created_time);
			cv.put(COLUMN_ATTRIBUTION,attribution);
			cv.put(COLUMN_ACTOR_ID,actor_id);
			cv.put(COLUMN_TARGET_ID,target_id);
			cv.put(COLUMN_MESSAGE,message);
			cv.put(COLUMN_APP_DATA,app_data);
			cv.put(COLUMN_ACTION_LINKS,action_links);
			cv.put(COLUMN_ATTACHMENT_SRC,attachmentOriginalSrc);
			cv.put(COLUMN_ATTACHMENT_NAME,attachmentName);
			cv.put(COLUMN_ATTACHMENT_DESCRIPTION,attachmentDescription);
			cv.put(COLUMN_ATTACHMENT_LINK,attachmentLink);
			cv.put(COLUMN_LIKES,likes);
			cv.put(COLUMN_PRIVACY,privacy);
			cv.put(COLUMN_PERMALINK,permalink);
			cv.put(COLUMN_TAGGED_IDS,tagged_ids);
			cv.put(COLUMN_MESSAGE_TAGS,message_tags);
			cv.put(COLUMN_DESCRIPTION,description);
			cv.put(COLUMN_DESCRIPTION_TAGS,description_tags);
			cv.put(COLUMN_TYPE,type);
			cv.put(COLUMN_COMMENTS_COUNT,commentsCount);
			cv.put(COLUMN_LIKES_COUNT,likesCount);
			cv.put(COLUMN_PIC_IS_BIG,picIsBig);
			cv.put(COLUMN_USER_LIKES,userLikes);
			cv.put(COLUMN_BELONGS_TO_NEWS_FEED,belongsToNewsFeed);
			cv.put(COLUMN_BELONGS_TO_NOTIFICATION_ID,belongsToNotificationId);
			cv.put(COLUMN_BELONGS_TO_PROFILE_ID,belongsToSourceId);
			cv.put(COLUMN_SENT_STATUS,sentStatus);
			
			// SQLiteDatabase.insert returns the new rowid, or -1 on error.
			wasInserted=database.insert(FbPostDataSource.TABLE_NAME, null, cv);
			// if post's insert has been successfull
			if(wasInserted>0)
			{
				Utility.Log.d(DEBUG_TAG,"New post inserted with id "+id);
				// Caching runs only after the row exists, because cacheAttachmentPic reads
				// pic_is_big from that row and stores the measured size back into it.
				if(dontCache==0 && attachmentOriginalSrc.length()>0)
					cacheAttachmentPic(attachmentOriginalSrc,id,context,database);
			}else{
				// insert error
				wasInserted=-1;
			}
		}
		return wasInserted;
	}

	/**
	 * Removes the post's comments first, then its picture file, then the row itself.
	 */
	public static boolean deletePostCache(Context context, SQLiteDatabase mDatabase, String postId) {
		boolean result=false;
		
		// deleting comments coming from this post
		Cursor comments = FbCommentDataSource.getCommentsByPostId(mDatabase,postId,null,null);
		comments.moveToFirst();
		while(comments.isAfterLast()==false){
			
			// The comment cursor is read with this class's "_id" constant, so it must expose a
			// column with that name.
			String comment_id=comments.getString( comments.getColumnIndex( COLUMN_ID ));
			int deletedComments = FbCommentDataSource.deleteCommentCache(mDatabase,comments.getString( comments.getColumnIndex( COLUMN_ID )));
			Utility.Log.d(DEBUG_TAG,"Deleting comment id <"+comment_id+"> result <"+deletedComments+">");
			
			comments.moveToNext();
		}
		
		// deleting attached pic
		comments.close();
		// A missing picture file only causes a log line inside deleteCacheAttachmentPic; the row
		// is still deleted.
		deleteCacheAttachmentPic(postId,context);
		// delete post
		mDatabase.delete(TABLE_NAME, COLUMN_ID+" = ?", new String[]{postId});
		return result;
	}

	// this method checks if cache dir exists or tries to create it
	public static boolean checkCacheDir(Context context){
		boolean ok=false;
		String cacheLocation = getAttachmentPicCacheDir(context);
		try{
			Utility.Log.d(DEBUG_TAG,"creating attachment dir "+cacheLocation);
			File ca = new File(cacheLocation);
			if (ca.exists()){
				Utility.Log.d(DEBUG_TAG,"attachment directory already exists");
				ok=true;
			}else{
				ca.mkdirs();
				if (ca.exists()){
					Utility.Log.d(DEBUG_TAG,"directory created and exists");
					if (ca.isDirectory()){
						Utility.Log.d(DEBUG_TAG,"isDirectory = true");
						// inserted .nomedia to avoid images are exposed to media gallery program
						File nomedia = new File(cacheLocation+".nomedia");
						if(! nomedia.exists()){
							try {
								nomedia.createNewFile();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
						ok=true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ok;
	}

	/**
	 * Stores the pixel size of the bitmap actually cached, not the size of the remote image;
	 * returns rows changed or -1.
	 */
	public static long setAttachmentSize(SQLiteDatabase database,String post_id,int actualSrcWidth,int actualSrcHeight){
		long wasUpdated=-2;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ATTACHMENT_WIDTH,actualSrcWidth);
		cv.put(COLUMN_ATTACHMENT_HEIGHT,actualSrcHeight);

		int updatedRows = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ?", new String[]{post_id});
		if (updatedRows>0){
			wasUpdated=updatedRows;
			Utility.Log.d(DEBUG_TAG,"Post id <"+post_id+"> height set to <"+actualSrcHeight+">");
		}else{
			wasUpdated=-1;
		}
		return wasUpdated;
	}
	
	// this instruments cache management for post attachment
	public static void cacheAttachmentPic(String attachmentPic,String postId,Context context,SQLiteDatabase mDatabase){
		OutputStream output = null;
		String fileName = getAttachmentPicCacheFileName(context,postId);
		try{
			output = new FileOutputStream(fileName);
		}catch(Exception e){
			checkCacheDir(context);
			try {
				output = new FileOutputStream(fileName);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				return;
			}
		}
		int imageMaxWidth;
		// moveToFirst on an empty cursor leaves no row, so getInt would fail; this is why
		// insertPost caches only after a successful insert.
		Cursor mCursor=getPost(postId,mDatabase);
		mCursor.moveToFirst();
		
		// if attachment is big than set imageMaxWidth
		int picIsBig=mCursor.getInt(mCursor.getColumnIndex( FbPostDataSource.COLUMN_PIC_IS_BIG ));
		mCursor.close();
		// Big pictures may be as wide as the display in pixels; others are capped at 90 dp
		// converted to pixels for this device.
		if(picIsBig==1){
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			imageMaxWidth=display.getWidth(); 
		}else{
			imageMaxWidth = (int)Utility.convertDpToPixel(ATTACHMENT_SMALL_MAX_WIDTH, context);
		}
		
		// start decoding
		Bitmap mBitmap = Utility.bitmapDecodeURIMemorySafe(attachmentPic,imageMaxWidth);
		if(mBitmap==null){
			Utility.Log.d(DEBUG_TAG,"error while downloading image");
		}else{
			// Written as PNG, whose compression ignores the quality value of 100.
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			Utility.Log.d(DEBUG_TAG,
					"attachment pic <"+mBitmap+
					"> isBig <"+picIsBig+
					"> "+attachmentPic+
					" cached to "+fileName+
					" with image max width of <"+imageMaxWidth+">");
			// update post height to access this after
			setAttachmentSize(mDatabase,postId,mBitmap.getWidth(),mBitmap.getHeight());
			Utility.Log.d(DEBUG_TAG,"Setting attachment size to <"+mBitmap.getWidth()+"><"+mBitmap.getHeight()+">");
			mBitmap.recycle();
		}
		// The stream is closed on both branches, including when decoding returned null.
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns File.delete's result, so a picture that was never cached also gives false.
	 */
	protected static boolean deleteCacheAttachmentPic(String postId,Context context) {
		boolean ok=false;
		String pictureCacheFileName=getAttachmentPicCacheFileName(context, postId);
		// delete attachment pic
		File filePicCache = new File(pictureCacheFileName);
		if (filePicCache.delete()){
			ok=true;
			Utility.Log.d(DEBUG_TAG,"<"+pictureCacheFileName+"> attachment pic cache has been deleted");
		}else{
			Utility.Log.d(DEBUG_TAG,"<"+pictureCacheFileName+"> Error while deleting attachment pic cache!");
		}
		return ok;
	}

	/**
	 * Sets user_likes to 1; returns rows changed, or -1 when no post has this id.
	 */
	public static long setLiked(SQLiteDatabase database,String object_id) {
		long wasUpdated=-2;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_USER_LIKES,1);
		int updatedRows = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ?", new String[]{object_id});
		if (updatedRows>0){
			wasUpdated=updatedRows;
			Utility.Log.d(DEBUG_TAG,"Post id <"+object_id+"> liked");
		}else{
			wasUpdated=-1;
		}
		return wasUpdated;
	}

	// profiles subscribed cleaning
	public static void cleanOldPostsSubscribedProfile(String profileId,SQLiteDatabase mDatabase,int countPostsToKeep,int daysSincePostConsideredOld) {
		Cursor postsToClean = FbPostDataSource.getProfileSubscribedOldPosts(mDatabase, profileId, countPostsToKeep, daysSincePostConsideredOld);
		postsToClean.moveToFirst();
		// profileId must be numeric text, or Long.valueOf throws NumberFormatException; the count
		// is used only in the log line.
		int countTotalPosts=FbPostDataSource.getCountProfileLastPosts(mDatabase,Long.valueOf(profileId));
		Utility.Log.d(DEBUG_TAG,"Going to unset realation of <"+postsToClean.getCount()+"> posts about <"+profileId+"> which has totally <"+countTotalPosts+">posts");
		while(postsToClean.isAfterLast()==false){
			String id=postsToClean.getString( postsToClean.getColumnIndex( FbPostDataSource.COLUMN_ID ));
			FbPostDataSource.unsetPostProfileRelation(mDatabase,id);
			Log.d(DEBUG_TAG,"unsetting profile relation to post id <"+id+">");
			postsToClean.moveToNext();
		}
		postsToClean.close();
	}

	/**
	 * Unlinks old news-feed posts beyond the kept window; deletion happens later in
	 * deleteTemporaryPosts.
	 */
	public static void cleanOldPostsNewsFeed(SQLiteDatabase mDatabase,int countPostsToKeep, int daysSincePostConsideredOld) {
		Cursor postsToClean = FbPostDataSource.getNewsFeedOldPosts(mDatabase, countPostsToKeep, daysSincePostConsideredOld);
		postsToClean.moveToFirst();
		int countTotalPosts=FbPostDataSource.getCountNewsFeedPosts(mDatabase);
		Utility.Log.d(DEBUG_TAG,"Going to unset realation of <"+postsToClean.getCount()+"> posts about news feed> which has totally <"+countTotalPosts+">posts");
		while(postsToClean.isAfterLast()==false){
			String id=postsToClean.getString( postsToClean.getColumnIndex( FbPostDataSource.COLUMN_ID ));
			FbPostDataSource.unsetNewsFeedPostRelation(mDatabase,id);
			Log.d(DEBUG_TAG,"unsetting news feed relation to post id <"+id+">");
			postsToClean.moveToNext();
		}
		postsToClean.close();
	}

	// deletes posts not updated within the given days that are
	// 1. not included in news feed model
	// 2. not related to any notification or profile
	public static boolean deleteTemporaryPosts(Context context,SQLiteDatabase mDatabase,int daysSincePostConsideredOld) {
		boolean ok=true;
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)-daysSincePostConsideredOld);
		Long olderPostCreated_time= new Long (calendar.getTime().getTime()/1000);

		// A post whose notification or profile column is NULL never matches, because NULL equals
		// neither '' nor '0'; only posts cleared through the unset methods or inserted with those
		// values qualify.
		String query = "select _id from fbpost where " +
				COLUMN_BELONGS_TO_NEWS_FEED+" = 0 " +
				"AND  ( "+
				COLUMN_BELONGS_TO_NOTIFICATION_ID+" = '' OR "+COLUMN_BELONGS_TO_NOTIFICATION_ID+" = '0' ) " +
				"AND  ( "+
				COLUMN_BELONGS_TO_PROFILE_ID+" = '' OR "+COLUMN_BELONGS_TO_PROFILE_ID+" = '0' ) "+
				"AND "+
				COLUMN_UPDATED_TIME+
				" < ? ";
		
		Cursor posts = mDatabase.rawQuery(query, new String[]{String.valueOf(olderPostCreated_time)});
		Utility.Log.d(DEBUG_TAG,"removing <"+posts.getCount()+"> temporary posts older than <"+olderPostCreated_time+">");
		posts.moveToFirst();
		while(posts.isAfterLast()==false){
			String id=posts.getString( posts.getColumnIndex( FbPostDataSource.COLUMN_ID ));
			deletePostCache(context,mDatabase,id);
			Utility.Log.d(DEBUG_TAG,"removing temporary post <"+id+">");
			posts.moveToNext();
		}
		posts.close();
		return ok;
	}

	/**
	 * Changes the primary key of one row; the cached picture keeps its old file name until
	 * replacePhotoId is called with the same pair of ids.
	 */
	public static long replacePostId(SQLiteDatabase mDatabase, String postId, String newId) {
		long wasUpdated=-2;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_ID,newId);
		Utility.Log.d(DEBUG_TAG,"Replacing post id <"+postId+"> to <"+newId+">");
		int updatedRows = mDatabase.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ?", new String[]{postId});
		if (updatedRows>0){
			wasUpdated=updatedRows;
			Utility.Log.d(DEBUG_TAG,"Post id <"+postId+"> updated to <"+newId+">");
		}else{
			wasUpdated=-1;
			Utility.Log.d(DEBUG_TAG,"Error while updating post id <"+postId+"> to <"+newId+">");
		}
		return wasUpdated;
	}

	/**
	 * sentStatus is expected to be one of the SENT_STATUS constants; returns rows changed, or -1
	 * when no post has this id.
	 */
	public static long setSentStatus(SQLiteDatabase database, String postId, int sentStatus) {
		long wasUpdated=-2;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_SENT_STATUS,sentStatus);
		Utility.Log.d(DEBUG_TAG,"Setting sent status to <"+sentStatus+"> postId <"+postId+">" );
		int updatedRows = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ?", new String[]{postId});
		if (updatedRows>0){
			wasUpdated=updatedRows; 
			Utility.Log.d(DEBUG_TAG,"Post id <"+postId+"> sent status updated to <"+sentStatus+">");
		}else{
			wasUpdated=-1;
			Utility.Log.d(DEBUG_TAG,"Error while updating post id <"+postId+"> sent status to <"+sentStatus+">");
		}
		return wasUpdated;
	}

	/**
	 * Moves the cached picture to the new id's file name and returns File.renameTo's result, which
	 * is false when no file exists for oldId.
	 */
	public static boolean replacePhotoId(Context context,String oldId, String newId) {
		Utility.Log.d(DEBUG_TAG,"renaming from "+getAttachmentPicCacheFileName(context, oldId)+" to "+getAttachmentPicCacheFileName(context, newId));
		File from      = new File(getAttachmentPicCacheFileName(context, oldId));
		File to        = new File(getAttachmentPicCacheFileName(context, newId));
		return from.renameTo(to);
	}

	/**
	 * Sets user_likes back to 0; returns rows changed, or -1 when no post has this id.
	 */
	public static long setUnLiked(SQLiteDatabase database, String object_id) {
		long wasUpdated=-2;
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_USER_LIKES,0);
		int updatedRows = database.update(FbPostDataSource.TABLE_NAME, cv, COLUMN_ID+" = ?", new String[]{object_id});
		if (updatedRows>0){
			wasUpdated=updatedRows;
			Utility.Log.d(DEBUG_TAG,"Post id <"+object_id+"> unliked");
		}else{
			wasUpdated=-1;
		}
		return wasUpdated;
	}

}
