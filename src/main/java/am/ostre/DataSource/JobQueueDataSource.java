/*
 * Persists queued FacebookJob objects in a SQLite table as Java-serialized blobs, together with
 * their class name and an optional identifier. enqueue serializes a job and inserts it unless a
 * row with the same non-null identifier is already queued. getAllJobs and getJobsByIdentifier
 * build a query that getJobs runs and deserializes into a FacebookJobQueue keyed by row id, and
 * removeJob deletes one row by that id. Every method is static and works on the database its
 * caller passes in; onCreate creates the table and onUpgrade drops and recreates it.
 */
package am.ostre.DataSource;

import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.Utility;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class JobQueueDataSource {

	public static final String TABLE_NAME = "jobqueue";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_DATA = "data";
	public static final String COLUMN_JOBIDENTIFIER = "jobidentifier";

	public static final String TABLE_CREATE = "create table " + TABLE_NAME
			+ " ("
			+ COLUMN_ID
			+ " integer primary key autoincrement,"
			+ COLUMN_TYPE
			+ " text non null,"
			+ COLUMN_DATA
			+ " blob non null," + COLUMN_JOBIDENTIFIER + " text);";

	public static final String DEBUG_TAG = "jobqueue DataSource";

	public static void onCreate(final SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}

	/**
	 * Drops the table and recreates it empty, so every queued job is lost whatever the two version
	 * numbers are.
	 */
	public static void onUpgrade(final SQLiteDatabase database,
			final int oldVersion, final int newVersion) {
		Utility.Log.d(DEBUG_TAG, "Upgrading table " + TABLE_NAME + " from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(database);
	}

	public static void enqueue(SQLiteDatabase database, FacebookJob object) {

		// Deduplication applies only when the job has an identifier; jobs whose identifier is null
		// are always inserted, even if an identical one is queued.
		String identifierObject = object.getJobIdentifier();
		if (identifierObject != null) {

			// check for existence of a similar object in queue
			FacebookJobQueue<Long, FacebookJob> jobQueueCheck = getJobsByIdentifier(
					database, identifierObject);
			if (!jobQueueCheck.isEmpty()) {
				Utility.Log.d(DEBUG_TAG,
						"not enqueing because there is already an object in queue with the same identifier");
				return;
			}
		}

		// The whole job is stored with Java serialization, so getJobs can rebuild it only while
		// the serialized classes are still loadable.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bos);
			out.writeObject(object);
			out.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		byte[] buf = bos.toByteArray();

		ContentValues values = new ContentValues();
		// The concrete class name is stored next to the blob, and the identifier column is what
		// getJobsByIdentifier matches on.
		values.put(COLUMN_TYPE, object.getClass().getName());
		values.put(COLUMN_JOBIDENTIFIER, object.getJobIdentifier());
		values.put(COLUMN_DATA, buf);
		long insertId = database.insert(JobQueueDataSource.TABLE_NAME, null,
				values);
		// insert returns -1 on failure and autoincrement ids start at 1, so only a successful
		// insert is logged.
		if (insertId > 0) {
			Utility.Log.d(DEBUG_TAG, "New job inserted with id " + insertId);
		}

	}

	/**
	 * Returns all the jobs in this queue
	 * 
	 * @return a list of object fed to this queue which have not been handled
	 */
	public static FacebookJobQueue<Long, FacebookJob> getAllJobs(
			SQLiteDatabase database) {

		String query = "select " + COLUMN_ID + ", " + COLUMN_TYPE + ", "
				+ COLUMN_DATA + " from " + TABLE_NAME;

		return getJobs(database, query, null);

	}

	/**
	 * Returns the jobs in this queue whose identifier matches the given one
	 * 
	 * @return a list of object fed to this queue which have not been handled
	 */
	public static FacebookJobQueue<Long, FacebookJob> getJobsByIdentifier(
			SQLiteDatabase database, String identifier) {

		Utility.Log.d(DEBUG_TAG, "request to get all jobs with identifier "
				+ identifier);
		String query = "select " + COLUMN_ID + ", " + COLUMN_TYPE + ", "
				+ COLUMN_DATA + " from " + TABLE_NAME + " where "
				+ COLUMN_JOBIDENTIFIER + " = ?";

		return getJobs(database,
				query, new String[] { identifier });
	}

	/**
	 * Returns the jobs described by the query
	 * 
	 * @return a list of object fed to this queue which have not been handled
	 */
	public static FacebookJobQueue<Long, FacebookJob> getJobs(
			SQLiteDatabase database, String query, String[] identifier) {

		// Each row becomes one entry keyed by its _id, which is the value removeJob takes to
		// delete that job.
		FacebookJobQueue<Long, FacebookJob> jobQueue = new FacebookJobQueue<Long, FacebookJob>();
		// identifier holds the bind values for the ? placeholders in query, or null when the query
		// has none, as with getAllJobs.
		Cursor updatequeue = database.rawQuery(query, identifier);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop never
		// runs and an empty queue is returned.
		updatequeue.moveToFirst();
		while (!updatequeue.isAfterLast()) {

			long queueId = updatequeue.getLong(updatequeue
					.getColumnIndex(COLUMN_ID));
			updatequeue.getString(updatequeue
					.getColumnIndex(COLUMN_TYPE));
			byte[] bytes = updatequeue.getBlob(updatequeue
					.getColumnIndex(COLUMN_DATA));

			FacebookJob fbJob = null;
			try {
				ObjectInputStream objectInputStream = new ObjectInputStream(
						new ByteArrayInputStream(bytes));
				// If reading the blob throws, the exception is printed and fbJob stays null, but
				// the row id is still put into the queue below.
				fbJob = (FacebookJob) objectInputStream.readObject();
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

			jobQueue.put(queueId, fbJob);

			updatequeue.moveToNext();
		}

		// The cursor is closed before returning, so callers get only the filled queue.
		updatequeue.close();

		return jobQueue;
	}

	public static int removeJob(SQLiteDatabase database, long jobIndex) {

		// Returns the number of rows deleted: 1 when a row with that id exists, 0 otherwise.
		return database.delete(JobQueueDataSource.TABLE_NAME, COLUMN_ID + "="
				+ jobIndex, null);

	}

	public static void drop(SQLiteDatabase database) {
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}
}
