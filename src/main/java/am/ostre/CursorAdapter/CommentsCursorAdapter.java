/*
 * Binds one comment per cursor row into an inflated layout. The row shows the sender's cached
 * picture or a placeholder, the name, a fuzzy date, the text and, for comments not in progress or
 * failed, a like count and a Like or Unlike label. A sent-status icon is chosen from the
 * sent_status column. newView inflates the layout and calls bindView itself. So all per-row state
 * is set in bindView, and each branch sets every view it touches, because rows are reused.
 */
package am.ostre.CursorAdapter;

import am.ostre.DataSource.FbCommentDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.ImageLoader;
import am.ostre.R;
import am.ostre.Utility;
import am.ostre.db.DbConnectionHelper;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class CommentsCursorAdapter extends CursorAdapter {
	
	private static final String DEBUG_TAG = "comments cursor adapter"; 
	
	private DbConnectionHelper db;
	
	protected int layout;
	protected Context context;
	protected Cursor cursor;
	/**
	 * A single loader instance is shared by every row this adapter binds.
	 */
	private final ImageLoader imageloader = new ImageLoader();

	/**
	 * The layout resource id is stored and then inflated once for each new row in newView.
	 */
	public CommentsCursorAdapter(Context context, Cursor c, int layout){
		super(context, c);
		this.layout = layout;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(this.layout, parent, false);
		this.bindView(v, context, cursor);
		return v;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		String commentId = cursor.getString(cursor.getColumnIndex("_id"));
		String senderId = cursor.getString(cursor.getColumnIndex("fromid"));
		String nameString = cursor.getString(cursor.getColumnIndex("commentactorname"));
		String textString = cursor.getString(cursor.getColumnIndex("text"));
		int likeCount = cursor.getInt(cursor.getColumnIndex("like_count"));		
		int userLikes = cursor.getInt(cursor.getColumnIndex("user_likes"));
		int time = cursor.getInt(cursor.getColumnIndex("time"));
		Utility.Log.d(DEBUG_TAG, "comment time: " + time);
		int sentStatus = cursor.getInt(cursor.getColumnIndex("sent_status"));
		Utility.Log.d(DEBUG_TAG, "sent status" + sentStatus);

		/* Load user pic */ 
		ImageView userpic = (ImageView)row.findViewById(R.id.userpic);
		String actorPicCacheFileSrc = FbProfileDataSource.getActorPicCacheFile(context, senderId);
		File actorPicCacheFile = new File(actorPicCacheFileSrc);
		// The picture is loaded only when the cache file exists. The placeholder otherwise resets
		// a reused row that still shows another sender's picture.
		if(actorPicCacheFile.exists()) {
			imageloader.sdLoad(actorPicCacheFileSrc, userpic);
		}
		else {
			userpic.setImageResource(R.drawable.img_profile_dummy);
		}

		/* Apply name */
		TextView name = (TextView)row.findViewById(R.id.name);
		name.setText(nameString);

		/* Apply date */
		TextView date = (TextView)row.findViewById(R.id.date);
		date.setText(Utility.getFuzzyDate(time, true));

		
		/* Apply message */
		TextView text = (TextView)row.findViewById(R.id.text);
		text.setText(textString);
		

		TextView likeCountLabel = (TextView)row.findViewById(R.id.numLikes);
		TextView likesSeparator = (TextView)row.findViewById(R.id.likesSeparator);
		TextView likeActionLabel = (TextView)row.findViewById(R.id.likeActionLabel);
		
		/* Hide like info for unsent comment (3 = failed, 1 = sending) */
		if(sentStatus == FbCommentDataSource.SENT_STATUS_ERROR || sentStatus == FbCommentDataSource.SENT_STATUS_SENDING) {
			likeCountLabel.setVisibility(View.GONE);
			likeActionLabel.setVisibility(View.GONE);
			likesSeparator.setVisibility(View.GONE);

		}
		else {
			// Visibility is restored explicitly because a reused row may have been hidden while
			// showing a failed or sending comment.
			likeCountLabel.setVisibility(View.VISIBLE);
			likeActionLabel.setVisibility(View.VISIBLE);
			likesSeparator.setVisibility(View.VISIBLE);

			/* Apply like count */
			likeCountLabel.setText(String.valueOf(likeCount) + " likes");
			
			/* Apply like act label depending on like status */
			likeActionLabel.setTag(commentId);
			
			Utility.Log.d(DEBUG_TAG, "user likes <" + userLikes + ">");


			// Any positive user_likes value counts as liked. Zero or a negative value shows
			// "Like".
			if(userLikes > 0) {
				likeActionLabel.setText("Unlike");
			}
			else {
				likeActionLabel.setText("Like");
			}
		}
		
		/* Apply sent status */
		ImageView sentStatusImageView = (ImageView)row.findViewById(R.id.sent_status);
		
		// Each known status shows its drawable. Any other value hides the icon, so a reused row
		// does not keep the icon from its previous comment.
		switch(sentStatus) {
		case FbCommentDataSource.SENT_STATUS_SENDING: // sending
			sentStatusImageView.setVisibility(View.VISIBLE);
			sentStatusImageView.setImageResource(R.drawable.msg_sending);

			break;
			
		case FbCommentDataSource.SENT_STATUS_SENT: // sent
			sentStatusImageView.setVisibility(View.VISIBLE);
			sentStatusImageView.setImageResource(R.drawable.msg_sent);

			break;
			
		case FbCommentDataSource.SENT_STATUS_ERROR: // failed
			sentStatusImageView.setVisibility(View.VISIBLE);
			sentStatusImageView.setImageResource(R.drawable.msg_error);

			break;
			
		default:
			sentStatusImageView.setVisibility(View.GONE);
		}
		
	}

}
