/*
 * Runs a caller-supplied queue of Facebook jobs in the background and reports whether each job
 * finished with OK. doInBackground reads the token, expiry, context and queue from the first
 * instructions object and builds a Facebook client from them. It hands the whole queue to one
 * FacebookJobRunner, then walks the returned map of job index to result code. A single non-OK
 * code, or any exception thrown inside the try, makes the task return false.
 */
package am.ostre.Service;

import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.Utility;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.android.Facebook;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JobsUpdaterTask extends AsyncTask<JobsUpdaterTaskInstructions, Void, Boolean> {
	
	private static final String DEBUG_TAG = "update async task";
	
	protected JobsUpdaterTaskInstructions updateInstructions;
	
	@Override
	protected Boolean doInBackground(JobsUpdaterTaskInstructions... params) {

		boolean finalJobsResult = true;
		
		// Parse params
		updateInstructions = params[0];
		
		// Get context, access token and access token expiration from instructions
		// and init the Facebook object
		String facebookAccessToken = updateInstructions.getFacebookAccessToken();
		Long facebookAccessTokenExpiration = updateInstructions.getFacebookAccessTokenExpiration();
		Context context = updateInstructions.getContext(); 
		
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		facebook.setAccessToken(facebookAccessToken);
		facebook.setAccessExpires(facebookAccessTokenExpiration);
		
		// Start all jobs in sequence
		try {
			FacebookJobQueue<Long, FacebookJob> jobQueue = updateInstructions.getJobQueue();
			
			// An empty queue skips the runner entirely, so finalJobsResult stays true.
			if (jobQueue.size() > 0) {
	
				FacebookJobRunner runner = new FacebookJobRunner(jobQueue, facebook, context);
				HashMap<Long, Integer> returnData = runner.run();
				
				// print to output results
				Set<Map.Entry<Long, Integer>> entrySet = returnData.entrySet();
				Iterator<Map.Entry<Long, Integer>> itr = entrySet.iterator();
				while(itr.hasNext()) {
					Map.Entry<Long, Integer> jobEntry = itr.next();
					
					long jobIndex = jobEntry.getKey();
					int jobResult = jobEntry.getValue();
					
					Utility.Log.d(DEBUG_TAG, "Task <" + jobIndex + "> result " + jobResult);
					
					// The flag is only ever cleared, never reset, and the loop keeps going so
					// every job's result still gets logged.
					if (jobResult != FacebookJobRunner.OK)
						finalJobsResult = false;
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// An exception thrown while running or reading results is treated the same as a failed
			// job.
			finalJobsResult = false;
		}
		
		Utility.Log.d(DEBUG_TAG, "update async task finished successfully");
		
		return finalJobsResult;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// nothing
	}
}
