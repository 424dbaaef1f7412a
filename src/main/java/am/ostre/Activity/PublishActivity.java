/*
 * Lets the user write a message and optionally pick a photo, then turns them into a queued job and
 * hands it to the updater service. The picker's result is resolved to a local file path and an
 * orientation, which are kept in fields. onPublishClick reads those fields to choose between a
 * status job and a photo job, writes the job to the job queue table, starts the service and closes
 * the screen. The fields stay null and zero until a photo is picked, so the kind of job depends on
 * the picker having returned first.
 */
package am.ostre.Activity;

import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJob.FbPublishJob;
import am.ostre.FacebookJob.FbPublishPhotoJob;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.R;
import am.ostre.Service.AllJobsUpdaterService;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * Publishes a status, or a photo with its message, on the logged user's wall or on the wall of
 * the profile given as the "targetId" extra. The post is queued and sent by the updater service.
 */
public class PublishActivity extends Activity {

	private static final String DEBUG_TAG = "publish activity";
	/**
	 * Request code that lets onActivityResult ignore the results of any other request.
	 */
	private static final int PICK_PHOTO = 1;

	/**
	 * Null until a photo is picked; a non-null value switches publishing to the photo job.
	 */
	private String imageLocation;
	private int imageOrientation;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publisher);
	}

	public void onPickPhotoClick(View v) {
		Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
		pick.setType("image/*");
		startActivityForResult(pick, PICK_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;

		// the jobs read the photo from a local file: a content uri is resolved to its file and orientation
		Uri photo = data.getData();
		imageLocation = photo.getPath();
		// A file uri keeps its own path and orientation 0. A content uri replaces both only when
		// the media store returns a row for it; otherwise the uri's path stays.
		imageOrientation = 0;
		if ("content".equals(photo.getScheme())) {
			Cursor c = getContentResolver().query(photo, new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION }, null, null, null);
			if (c != null && c.moveToFirst()) {
				imageLocation = c.getString(0);
				imageOrientation = c.getInt(1);
			}
			// Closed whether or not a row was found, so the cursor is released even on an empty
			// result.
			if (c != null) c.close();
		}
		Utility.Log.d(DEBUG_TAG, "photo picked " + imageLocation);
		((ImageView) findViewById(R.id.photoContainer)).setImageURI(Uri.fromFile(new java.io.File(imageLocation)));
	}

	public void onPublishClick(View v) {
		String message = ((EditText) findViewById(R.id.textField)).getText().toString().trim();
		// An empty or whitespace-only message is accepted when a photo is attached; only a missing
		// message and a missing photo together stop here.
		if (message.length() == 0 && imageLocation == null) {
			Toast.makeText(getApplicationContext(), "Write something to publish first", Toast.LENGTH_LONG).show();
			return;
		}

		String targetId = getIntent().getStringExtra("targetId");
		// Without a target extra, the post falls back to the logged user id stored in the app's
		// private shared preferences.
		if (targetId == null)
			targetId = getSharedPreferences("ostream", MODE_PRIVATE).getString("loggedUserId", "");

		FacebookJob job;
		if (imageLocation == null)
			job = new FbPublishJob(message, targetId, null, "", "", "", "", "", "", getApplicationContext(), false);
		else
			job = new FbPublishPhotoJob(message, targetId, null, "", imageLocation, imageOrientation, getApplicationContext());
		// The job is written to the database before the service is started, so the service finds
		// it already queued.
		JobQueueDataSource.enqueue(DbAccessor.getWriteDbHelper(getApplicationContext()).getDatabase(), job);

		// the queued job is sent by the updater service
		startService(new Intent(getApplicationContext(), AllJobsUpdaterService.class));
		finish();
	}
}
