/*
 * Binds photo rows from a cursor into list item views. newView inflates the layout resource given
 * to the constructor and binds it at once, and bindView fills four sections in turn: actor
 * (profile picture, bold name, fuzzy date, sent-status icon), caption, like and comment feedback,
 * and the photo itself. Each section reads its own columns from the cursor's current row and finds
 * its views by id, so the layout must contain those ids. Pictures come only from local cache files
 * through one ImageLoader shared by all rows, and a missing file gets a placeholder drawable.
 */
package am.ostre.CursorAdapter;

import am.ostre.DataSource.FbPhotoDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.ImageLoader;
import am.ostre.R;
import am.ostre.Utility;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

/*
 * adapter class which formats app page layout chosen by user
 */
public class PhotoCursorAdapter extends CursorAdapter {

	private static final String DEBUG_TAG = "photo cursor adapter";
	protected Context               context;
	protected Cursor                cursor;
	protected int                   layout;
	protected SQLiteDatabase        database;
	protected boolean               skipPicLoading;
	
	/**
	 * One loader is shared by every row this adapter binds; both the profile picture and the photo
	 * go through its sdLoad with a cache file path.
	 */
	private final ImageLoader imageLoader = new ImageLoader();
	
	/**
	 * Only layout, database and skipPicLoading are stored here; the cursor goes to CursorAdapter,
	 * which moves it to the row's position before each newView or bindView call.
	 */
	public PhotoCursorAdapter( Context context, Cursor c, int layout, SQLiteDatabase database, boolean skipPicLoading ) {	
		super( context, c );
		this.layout  = layout;
		this.database = database;
		this.skipPicLoading = skipPicLoading;
	}
	
	public void refill() {
		
	}

	@Override
	public View newView( Context context, Cursor cursor, ViewGroup parent ) {
		LayoutInflater inflater = LayoutInflater.from( context );
        // attachToRoot is false so the list view, not the inflater, adds the row; the parent is
        // still passed so the root's layout params are resolved against it.
        View           v        = inflater.inflate( layout, parent, false );
        bindView( v, context, cursor );
        return v;
	}

	@Override
	// called to bind a cursor column to an element within the layout
	public void bindView( View row, Context context, Cursor cursor ) {	

		// Each section finds its own views and reads its own columns, so no values pass between
		// these calls.
		bindActorSection( row, context, cursor );
		bindMessageSection( row, context, cursor );
		bindFeedbackSection( row, context, cursor );
		bindPicSection( row, context, cursor );
		
	}
	
	/*
	 * binds the user pic, actor name, date / time
	 */
	
	public void bindActorSection( View row, Context context, Cursor cursor ) {
		String actorId   = cursor.getString( cursor.getColumnIndex( "actor_id" ) );
		String actorName = "...";
		// The name is taken only when the column lookup returns an index above zero and the value
		// is non-null; otherwise the label keeps the three dots.
		if( cursor.getColumnIndex( "actorname" ) > 0 && cursor.getString( cursor.getColumnIndex( "actorname" ) ) != null ) {
			actorName = cursor.getString( cursor.getColumnIndex( "actorname" ) );
		}
		int    createdUnixTime = cursor.getInt( cursor.getColumnIndex( "created_time" ) );
		int    sentStatus      = cursor.getInt( cursor.getColumnIndex( "sent_status" ) ); // 1 = sending, 2 = sent, 3 = error
		
		// add user pic
		ImageView userpic = (ImageView) row.findViewById( R.id.userpic );

		// The picture comes only from the local cache path for this actor id, and nothing is
		// downloaded here, so an uncached actor gets the dummy image and a warning log.
		String actorPicCacheFileSrc = FbProfileDataSource.getActorPicCacheFile( context, actorId );
		File actorPicCacheFile = new File( actorPicCacheFileSrc );
		if( actorPicCacheFile.exists() ) {
			imageLoader.sdLoad( actorPicCacheFileSrc, userpic );
		} else {
			userpic.setImageResource( R.drawable.img_profile_dummy );
			Utility.Log.w( DEBUG_TAG, "Photo user pic is unavailable" );
		}
		
		// add actor's full name
		Spannable actorLabelText = Spannable.Factory.getInstance().newSpannable( actorName );
		// Bold spans the whole string, e.g. indices 0 to 3 for the default dots.
		actorLabelText.setSpan( new StyleSpan( Typeface.BOLD ), 0, actorName.length(), 0 );
		TextView actorLabel = (TextView)row.findViewById( R.id.actorname );
		actorLabel.setText( actorLabelText );
		
		// add date and time
		TextView date = (TextView)row.findViewById( R.id.date );
		date.setText( Utility.getFuzzyDate( createdUnixTime, true ) );
		
		// add "sent status" image
		ImageView sentStatusImageView = (ImageView) row.findViewById( R.id.sent_status );		
		switch( sentStatus ) {
			case FbPhotoDataSource.SENT_STATUS_SENDING:
				sentStatusImageView.setVisibility( View.VISIBLE );
				sentStatusImageView.setImageResource( R.drawable.msg_sending );	
				break;
			case FbPhotoDataSource.SENT_STATUS_SENT:
				sentStatusImageView.setVisibility( View.VISIBLE );
				sentStatusImageView.setImageResource( R.drawable.msg_sent );	
				break;
			case FbPhotoDataSource.SENT_STATUS_ERROR:
				sentStatusImageView.setVisibility( View.VISIBLE );
				sentStatusImageView.setImageResource( R.drawable.msg_error );	
				break;
			// Any other value, for example 0, hides the icon with GONE so it takes no space in the
			// row.
			default:
				sentStatusImageView.setVisibility( View.GONE );
				break;
		}
			
	}
	
	/* binds the actual text message */
	
	private void bindMessageSection( View row, Context context, Cursor cursor ) {

		String message = "";
		// The literal text "null" counts as no caption, and an empty caption hides the message
		// view with GONE rather than leaving a blank line.
		if( !cursor.getString( cursor.getColumnIndex( "caption" ) ).equals( "null" ) ) {
			message = cursor.getString( cursor.getColumnIndex( "caption" ) );
		}
		
		TextView messageLabel = (TextView)row.findViewById( R.id.message );	

		if( message.length() > 0 ) {
			messageLabel.setVisibility( View.VISIBLE );
			messageLabel.setText( message );
		} else {
			messageLabel.setVisibility( View.GONE );
		}

		
	}
	
	/* shows the attached photo */
	
	private void bindPicSection( View row, Context context, Cursor cursor ) {

		String objectId   = cursor.getString( cursor.getColumnIndex( "object_id" ) );
		String picSrc     = FbPhotoDataSource.getPhotosCacheFileName( context, objectId );

		ImageView picContainer = (ImageView)row.findViewById( R.id.attachment_photo_big );
		// The view is made visible on every bind, whether or not the cached photo exists.
		picContainer.setVisibility( View.VISIBLE );

		try {
			File attachmentSrcFile = new File( picSrc );
			if( attachmentSrcFile.exists() ) {
				// set imageview height from the stored photo height
				int height = cursor.getInt( cursor.getColumnIndex( "height" ) );
				Utility.Log.d( DEBUG_TAG, "setting photo height to " + height );
				// Height comes straight from the row's height column and is applied in pixels at
				// full parent width, e.g. 480 gives a match-parent by 480 px image.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, height );
				picContainer.setLayoutParams( layoutParams );
				// attach pic source file to image view
    			imageLoader.sdLoad( picSrc, picContainer );
			} else {
				// When the file is missing, the loading drawable is shown and the layout params
				// set on an earlier bind stay as they were.
				picContainer.setImageResource( R.drawable.img_loading_txt );
				Utility.Log.w( DEBUG_TAG, "Photo pic <" + picSrc + "> is unavailable" );
			}
		} catch( Exception e ) {
			// Any exception in this block is only logged, leaving the image view in whatever state
			// it had reached.
			Utility.Log.d( DEBUG_TAG, "Pic cache was unavailable" );
		}

	}
	
	/* binds the feedback container with like and comment counts */
	
	private void bindFeedbackSection( View row, Context context, Cursor cursor ) {
		
		final String postId        = cursor.getString( cursor.getColumnIndex( "_id" ) );
		int         commentsCount = cursor.getInt(    cursor.getColumnIndex( "commentsCount" ) );
		int         likesCount    = cursor.getInt(    cursor.getColumnIndex( "likesCount" ) );
		int         userLikes     = cursor.getInt(    cursor.getColumnIndex( "userLikes" ) );
		final int   sentStatus    = cursor.getInt(    cursor.getColumnIndex( "sent_status" ) );
		Utility.Log.d( DEBUG_TAG, "sent status " + sentStatus );
		// create bottom container depending on post state and type
		RelativeLayout feedbackContainer = (RelativeLayout) row.findViewById( R.id.feedbackContainer );
		// Feedback is shown for every status except sending and error, including unknown values
		// such as 0.
		if( sentStatus != FbPhotoDataSource.SENT_STATUS_ERROR && sentStatus != FbPhotoDataSource.SENT_STATUS_SENDING ) {
			// if the message is neither sending nor failed, show the feedback container
			feedbackContainer.setVisibility( View.VISIBLE );
			
			// Like button
			
			ImageView likeButton = (ImageView) row.findViewById( R.id.likebutton );
			// Tagging with the row's _id ties the button to its post even when the row view is
			// reused for another post.
			likeButton.setTag( postId );
			// change image if the user likes this
			if( userLikes > 0 ) {
				likeButton.setImageResource( R.drawable.liked );
			} else {
				likeButton.setImageResource( R.drawable.like );
			}
			
			// number of likes
			
			TextView numLikes = (TextView) row.findViewById( R.id.numlikes );
            // A count of -1 or lower leaves the label blank, while zero still shows, e.g. 0 gives
            // "0 likes".
            if( likesCount > -1 ) {
            	numLikes.setText( String.valueOf( likesCount ) + " likes" );
            } else {
            	numLikes.setText( "" );
            }

            // number of comments
            
            TextView numComments = (TextView) row.findViewById( R.id.numcomments );
            // Comments follow the same rule as likes: 3 gives "3 comments" and -1 gives an empty
            // label.
            if( commentsCount > -1 ) {
            	numComments.setText( String.valueOf( commentsCount ) + " comments" );
            } else {
            	numComments.setText( "" );
            }
		} else {
			// if the message is sending or wasn't sent due to error
			feedbackContainer.setVisibility( View.GONE );
		}

	}


}
