package am.ostre.Service;

import am.ostre.DataSource.JobQueueDataSource;
import am.ostre.FacebookJobRunner.FacebookJob;
import am.ostre.FacebookJobRunner.FacebookJobQueue;
import am.ostre.FacebookJobRunner.FacebookJobRunner;
import am.ostre.OStreamApplication;
import am.ostre.Utility;
import am.ostre.db.DbAccessor;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.android.Facebook;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Runs the queued jobs in passes until the queue is empty or repeated failures hit the cycle cap.
 */
public class AllJobsUpdaterTask extends AsyncTask<AllJobsUpdaterTaskInstructions, Void, Boolean>{
	private static final String DEBUG_TAG = "update async task";
	private static final int MAX_CYCLES = 5;
	protected AllJobsUpdaterTaskInstructions updateInstructions;

	/**
	 * Returns false when another task already holds the running flag or the cycle cap is reached.
	 * The context must be the OStreamApplication instance.
	 */
	public boolean executeJobs(Facebook facebook, Context context){
		Utility.Log.d(DEBUG_TAG, "executing all async tasks");
		//check if there is another update task running and set my update task 
		//running flag up if not
		if(((OStreamApplication) context).isAllJobsUpdaterTaskRunning()){
			// there is another update task running, do not execute
			Utility.Log.e(DEBUG_TAG, "NOT EXECUTING ASYNC TASK BECAUSE THERE IS ALREADY ONE RUNNING");
			return false;
		}
		else{
			((OStreamApplication) context).setAllJobsUpdaterTaskRunning();
		}
		
		// The finally block clears the running flag on every exit, including the early return at
		// the cycle cap.
		try{
			FacebookJobQueue<Long, FacebookJob> jobQueue = JobQueueDataSource.getAllJobs(DbAccessor.getReadDbHelper(context).getDatabase());
			int cycleCounter = 0;
			boolean atLeastOneJobFailed = false;
			// Each loop executes all the jobs in the queue.
			while (jobQueue.size() > 0){			
				// If there are too many cycles, and they always end with errors, abort
				if (++cycleCounter >= MAX_CYCLES && atLeastOneJobFailed) {
					return false;
				}
				
				// Instantiate a job runner with enqueued jobs
				FacebookJobRunner jobRunner = new FacebookJobRunner(jobQueue, facebook, context);
				
				// Execute the jobs and receive the results 
				HashMap<Long, Integer> jobStatus = jobRunner.run();
				// Reset so that only the latest pass's results decide whether to abort.
				atLeastOneJobFailed = false;
				
				Set<Map.Entry<Long, Integer>> entrySet = jobStatus.entrySet();
				Iterator<Map.Entry<Long, Integer>> setIterator = entrySet.iterator();
				
				// Remove the jobs with result 0 or 2
				while (setIterator.hasNext()) {
					Map.Entry<Long, Integer> jobEntry = setIterator.next();
					long jobIndex = jobEntry.getKey();
					int jobResult = jobEntry.getValue();
					Utility.Log.d(DEBUG_TAG, "Task <"+jobIndex+"> result "+jobResult);
					if(jobResult != FacebookJobRunner.OK){
						atLeastOneJobFailed = true;
					}
					// Results other than 0 and 2 leave the job queued for the next pass.
					if (jobResult == FacebookJobRunner.OK || jobResult == FacebookJobRunner.FACEBOOK_ERROR) {
						// Successful and unsuccessful jobs are removed from the queue
						int ret = JobQueueDataSource.removeJob(DbAccessor.getWriteDbHelper(context).getDatabase(), jobIndex);
						Utility.Log.d(DEBUG_TAG, "Task <"+jobIndex+"> deleted ("+ret+")");
					}
				}
				// The queue is reloaded from the database, so jobs added during the pass are
				// picked up.
				jobQueue = JobQueueDataSource.getAllJobs(DbAccessor.getReadDbHelper(context).getDatabase());
				}
			return true;
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			((OStreamApplication) context).setAllJobsUpdaterTaskNotRunning();
		}
		
		return false;
	}
	
	@Override
	protected Boolean doInBackground(AllJobsUpdaterTaskInstructions... params) {
		// check params
		if (params == null || params.length == 0){
			Utility.Log.d(DEBUG_TAG, "Instruction params invalid");
			return false;
		}
		
		// Only the first instruction object is used.
		updateInstructions = params[0];
		
		String facebookAccessToken = updateInstructions.getFacebookAccessToken();
		Long facebookAccessTokenExpiration = updateInstructions.getFacebookAccessTokenExpiration();
		Context context = updateInstructions.getContext();
		
		Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		// The token and expiry come from saved settings; no login happens here.
		facebook.setAccessToken(facebookAccessToken);
		facebook.setAccessExpires(facebookAccessTokenExpiration);	
		
		executeJobs(facebook, context);
				
		Utility.Log.d(DEBUG_TAG, "update async task finished successfully");
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result){
		
    }
}
