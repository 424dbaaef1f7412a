package am.ostre.CursorAdapter;

import am.ostre.DataSource.FbPostDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.ImageLoader;
import am.ostre.R;
import am.ostre.Utility;

import android.content.Context;
import android.content.SharedPreferences;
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
public class PostCursorAdapter extends CursorAdapter {

	private static final String DEBUG_TAG = "post cursor adapter";
	protected Context               context;
	protected Cursor                cursor;
	protected int                   layout;
	protected SQLiteDatabase        database;
	private final ImageLoader imageloader = new ImageLoader();
	protected static final int IMAGE_QUALITY = 1;
	
	public PostCursorAdapter( Context context, Cursor c, int layout, SQLiteDatabase database ) {	
		super( context, c );
		this.layout  = layout;
		this.database = database;
	}
	
	public void refill() {
		
	}

	@Override
	public View newView( Context context, Cursor cursor, ViewGroup parent ) {
		LayoutInflater inflater = LayoutInflater.from( context );
        View           v        = inflater.inflate( layout, parent, false );     
        bindView( v, context, cursor );
        return v;
	}

	@Override
	// called to bind a cursor column to an element within the layout
	public void bindView( View row, Context context, Cursor cursor ) {	
		
		// add innate post ("_id") as tag of the row
		
		String postId = cursor.getString( cursor.getColumnIndex( "_id" ) );
		// The row itself carries the post id as a String tag.
		row.setTag( postId );

		// bind actor section, message section, feedback section and attachment section
		
		bindActorSection(      row, context, cursor );
		bindMessageSection(    row, context, cursor );
		bindFeedbackSection(   row, context, cursor );
		bindAttachmentSection( row, context, cursor );
		
	}
	
	/*
	 * binds the user pic, actor name, description, date / time and "sent status" image
	 */
	
	public void bindActorSection( View row, Context context, Cursor cursor ) {
		
		String actorId    = cursor.getString( cursor.getColumnIndex( "actor_id" ) );
		
		// actor name, empty if not found
		String actorName = "";
		// The actor name falls back to an empty string when the column is absent or NULL. The
		// "..." fallback is applied later, to the whole label.
		if( cursor.getColumnIndex( "postactorname" ) > 0 && cursor.getString( cursor.getColumnIndex( "postactorname" ) ) != null ) {
			actorName = cursor.getString( cursor.getColumnIndex( "postactorname" ) );
		}
		
		// try to get target name
		String targetName = "";
		if( cursor.getColumnIndex( "posttargetname" ) > 0 && cursor.getString( cursor.getColumnIndex( "posttargetname" ) ) != null ) {
			targetName = cursor.getString( cursor.getColumnIndex( "posttargetname" ) );
		}
				
		String description = "";
		// The description is assumed to begin with the actor name, so the first actorName.length()
		// characters are cut off. For example, name "Ann" and description "Ann shared a link."
		// give " shared a link.". If the description is not longer than the name, it is kept
		// whole.
		if( !cursor.getString( cursor.getColumnIndex( "description" ) ).equals( "null" ) ) {
			description = cursor.getString( cursor.getColumnIndex( "description" ) );
			if( description.length() > actorName.length() ) {
				description = description.substring( actorName.length(), description.length() );
			}
		}
		
		int  createdUnixTime = cursor.getInt( cursor.getColumnIndex( "created_time" ) );
		int  sentStatus      = cursor.getInt(    cursor.getColumnIndex( "sent_status" ) ); // 1 = sending, 2 = sent, 3 = error
	
		Utility.Log.d( DEBUG_TAG, "sent status " + sentStatus );
		
		// add user pic
		ImageView userpic = (ImageView) row.findViewById( R.id.userpic );
		// actor_id must be a decimal number, because Long.valueOf throws NumberFormatException
		// otherwise. The tag is a Long, unlike the String post id tags.
		userpic.setTag( Long.valueOf( actorId ) );
		
		String actorPicCacheFileSrc = FbProfileDataSource.getActorPicCacheFile( context, actorId );
		File actorPicCacheFile = new File( actorPicCacheFileSrc );
		if( actorPicCacheFile.exists() ) {
			imageloader.sdLoad( actorPicCacheFileSrc, userpic );
		} else {
			userpic.setImageResource( R.drawable.img_profile_dummy );
			Utility.Log.w( DEBUG_TAG, "Post user pic <" + actorId + "> is unavailable" );
		}
		
		
		
		// add actor's full name and description
		
		Spannable actorLabelText;
		// When a different target exists, the label is "actor > target" with both names bold. The
		// +3 skips the " > " separator. For example, "Ann > Bob" bolds 0–3 and 6–9.
		if( targetName.length() > 0 && !targetName.equals( actorName ) ) {
			// if target actor is other than the sender of the post
			actorLabelText = Spannable.Factory.getInstance().newSpannable( actorName + " > " + targetName );
			actorLabelText.setSpan( new StyleSpan( Typeface.BOLD ), 0,                         actorName.length(),                        0 );
			actorLabelText.setSpan( new StyleSpan( Typeface.BOLD ), actorName.length()+3,      actorName.length()+3+targetName.length(),  0 );
		} else if( description.length() > 0 ) {
			// Since the description had the name stripped off, appending it rebuilds the sentence
			// with only the name in bold.
			actorLabelText = Spannable.Factory.getInstance().newSpannable( actorName + description );
			actorLabelText.setSpan( new StyleSpan( Typeface.BOLD ), 0, actorName.length(), 0 );
		} else {
			actorLabelText = Spannable.Factory.getInstance().newSpannable( actorName );
			actorLabelText.setSpan( new StyleSpan( Typeface.BOLD ), 0, actorName.length(), 0 );
		}
		// show dots if there is nothing to display
		if( actorLabelText.length() == 0 ) {
			actorLabelText = Spannable.Factory.getInstance().newSpannable( "..." );
		}
		TextView actorLabel = (TextView)row.findViewById( R.id.actorname );	
		actorLabel.setText( actorLabelText );
		// The name label carries the same Long actor id tag as the user picture.
		actorLabel.setTag( Long.valueOf( actorId ) );
	
		// add date and time
		
		TextView date = (TextView)row.findViewById( R.id.date );
		date.setText( Utility.getFuzzyDate( createdUnixTime, true ) );
		
		// add "sent status" image
		
		ImageView sentStatusImageView = (ImageView) row.findViewById( R.id.sent_status );		
		switch( sentStatus ) {
			case FbPostDataSource.SENT_STATUS_SENDING:
				sentStatusImageView.setVisibility( View.VISIBLE );
				sentStatusImageView.setImageResource( R.drawable.msg_sending );	
				break;
			case FbPostDataSource.SENT_STATUS_SENT:
				sentStatusImageView.setVisibility( View.VISIBLE );
				sentStatusImageView.setImageResource( R.drawable.msg_sent );	
				break;
			case FbPostDataSource.SENT_STATUS_ERROR:
				sentStatusImageView.setVisibility( View.VISIBLE );
				sentStatusImageView.setImageResource( R.drawable.msg_error );	
				Utility.Log.d( DEBUG_TAG, "sent status is error, attaching error image" );
				break;
			default:
				sentStatusImageView.setVisibility( View.GONE );
				break;
		}
			
	}
		
	/*
	 * binds the actual text message and tags the label with the post id
	 */
	
	private void bindMessageSection( View row, Context context, Cursor cursor ) {
		
		String message = "";
		if( !cursor.getString( cursor.getColumnIndex( "message" ) ).equals( "null" ) ) {
			message = cursor.getString( cursor.getColumnIndex( "message" ) );
		}
		
		TextView messageLabel = (TextView)row.findViewById( R.id.message );	
		
		
		// add innate post id as tag
		
		String postId = cursor.getString( cursor.getColumnIndex( "_id" ) );
		// The message label is tagged with the post id even when it is hidden.
		messageLabel.setTag( postId );
		

		if( message.length() > 0 ) {
			messageLabel.setVisibility( View.VISIBLE );
			messageLabel.setText( message );
		} else {
			messageLabel.setVisibility( View.GONE );
		}
		
	}

	/* binds the attachment block */
	
	private void bindAttachmentSection( View row, Context context, Cursor cursor ) {
	
		final String postId                    = cursor.getString( cursor.getColumnIndex( "_id" ) );		
		String attachmentRemoteSrc             = cursor.getString( cursor.getColumnIndex( "attachment_src" ) );		
		String attachmentCachedSrc             = FbPostDataSource.getAttachmentPicCacheFileName( context, postId );
		String attachmentName                  = cursor.getString( cursor.getColumnIndex( "attachment_name" ) );
		String attachmentDescription           = cursor.getString( cursor.getColumnIndex( "attachment_description" ) );
		String attachmentLink                  = cursor.getString( cursor.getColumnIndex( "attachment_link" ) );
		
		// big attached photo preview
		
		ImageView attachmentMediaBig = (ImageView)row.findViewById( R.id.attachment_photo_big );
		
		int picIsBig = cursor.getInt( cursor.getColumnIndex( "pic_is_big" ) );		
		// attachment_src is expected to be non-null; an empty string means there is no picture.
		// The big preview is shown only when pic_is_big is exactly 1.
		if( picIsBig == 1 && attachmentRemoteSrc.length() > 0 ) {
			attachmentMediaBig.setVisibility( View.VISIBLE );
			// set imageview height based on actual photo height
			int height = cursor.getInt( cursor.getColumnIndex( "attachment_height" ) );
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, height );
			attachmentMediaBig.setLayoutParams( layoutParams );
			// attach pic source file to image view
			imageloader.sdLoad( attachmentCachedSrc, attachmentMediaBig );
		} else {
			// pic isn't big or isn't defined
			attachmentMediaBig.setVisibility( View.GONE );
		}

		// small thumbnail
		
		LinearLayout attachmentBorder    = (LinearLayout) row.findViewById( R.id.attachment_border );
		LinearLayout attachmentContainer = (LinearLayout) row.findViewById( R.id.attachment_container );
		TextView     attachmentNameTextView        = (TextView)row.findViewById( R.id.attachment_name );
		TextView     attachmentDescriptionTextView = (TextView)row.findViewById( R.id.attachment_description );
		ImageView    attachmentMediaSmall          = (ImageView) row.findViewById( R.id.attachment_media_small );

		// if no attachment caption was found, remove the container entirely
		if( attachmentName.length() == 0 ) {
			attachmentBorder.setVisibility( View.GONE );
			attachmentContainer.setVisibility( View.GONE );
		} else {
			// create container depending on its contents
			attachmentBorder.setVisibility( View.VISIBLE );
			attachmentContainer.setVisibility( View.VISIBLE );
			if( attachmentName.length() > 0 ) {
				attachmentNameTextView.setVisibility( View.VISIBLE );
				attachmentNameTextView.setText( attachmentName );
				// The attachment link is stored as the name view's tag for whoever handles taps on
				// it.
				attachmentNameTextView.setTag( attachmentLink );
			} else {
				attachmentNameTextView.setVisibility( View.GONE );
			}
			if( attachmentDescription.length() > 0 ) {
				attachmentDescriptionTextView.setVisibility( View.VISIBLE );
				attachmentDescriptionTextView.setText( attachmentDescription );
			} else {
				attachmentDescriptionTextView.setVisibility( View.GONE );
			}
			// The thumbnail requires pic_is_big to be exactly 0. A pic_is_big value other than 0
			// or 1 shows neither the big preview nor the thumbnail.
			if( attachmentRemoteSrc.length() > 0 && picIsBig == 0 ) {
    			try {
    				attachmentMediaSmall.setVisibility( View.VISIBLE );
    				// get image size from database
    				int width  = cursor.getInt( cursor.getColumnIndex( "attachment_width" ) );
    				int height = cursor.getInt( cursor.getColumnIndex( "attachment_height" ) ); 
    				// The stored width and height are applied as pixel sizes. For example, 130 and
    				// 90 give a fixed 130 x 90 px view.
    				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( width, height );
    				Utility.Log.d( DEBUG_TAG, "setting image size to <" + width + "><" + height + ">" );
    				attachmentMediaSmall.setLayoutParams( layoutParams );
    				imageloader.sdLoad( attachmentCachedSrc, attachmentMediaSmall );
        		} catch( Exception e ) {
        			Utility.Log.d( DEBUG_TAG, "Post pic is unavailable" );
        		}
    		} else {
    			// pic is big or isn't defined
    			attachmentMediaSmall.setVisibility( View.GONE );
    		}
		}
	}
	
	/* binds the feedback container with like and share buttons and like and comment counts */
	
	private void bindFeedbackSection( View row, Context context, Cursor cursor ) {
		
		final String postId        = cursor.getString( cursor.getColumnIndex( "_id" ) );
		int         commentsCount = cursor.getInt(    cursor.getColumnIndex( "comments_count" ) );
		int         likesCount    = cursor.getInt(    cursor.getColumnIndex( "likes_count" ) );
		int         userLikes     = cursor.getInt(    cursor.getColumnIndex( "user_likes" ) );
		final int   sentStatus    = cursor.getInt(    cursor.getColumnIndex( "sent_status" ) );
		// The share check compares both the target and the actor against the logged user.
		final String targetId    = cursor.getString( cursor.getColumnIndex( "target_id" ) );
		final String actorId    = cursor.getString( cursor.getColumnIndex( "actor_id" ) );
		String       attachmentRemoteSrc   = cursor.getString( cursor.getColumnIndex( "attachment_src" ) );		
		String       attachmentName                  = cursor.getString( cursor.getColumnIndex( "attachment_name" ) );
		
		// The preferences file is opened in mode 0 (MODE_PRIVATE). If no logged user id is stored,
		// the default "" matches only empty ids.
		SharedPreferences prefs = context.getSharedPreferences( "ostream", Context.MODE_PRIVATE );
		final String loggedUserId = prefs.getString( "loggedUserId", "" );
		
		RelativeLayout feedbackContainer = (RelativeLayout) row.findViewById( R.id.feedbackContainer );
		if( sentStatus != FbPostDataSource.SENT_STATUS_ERROR && sentStatus != FbPostDataSource.SENT_STATUS_SENDING ) {
			// if the message is neither sending nor failed, show the feedback container
			feedbackContainer.setVisibility( View.VISIBLE );
			
			// Like button
			
			ImageView likeButton = (ImageView) row.findViewById( R.id.likebutton );
			likeButton.setTag( postId );
			// change image if the user likes this
			if( userLikes > 0 ) {
				likeButton.setImageResource( R.drawable.liked );
			} else {
				likeButton.setImageResource( R.drawable.like );
			}
			
			// Share button
			
			ImageView shareButton = (ImageView) row.findViewById( R.id.share_button );
			// Sharing is offered only when neither the actor nor the target is the logged user and
			// the post has a picture or a named attachment.
			if( !targetId.equals( loggedUserId ) && !actorId.equals( loggedUserId ) && ( attachmentRemoteSrc.length() > 0 || attachmentName.length() > 0 ) ) {
				shareButton.setVisibility( View.VISIBLE );
				shareButton.setTag( postId );
			} else {
				// don't show share button if :
				// 1) it's own post
				// 2) to own wall
				// 3) doesn't contain an attachment
				shareButton.setVisibility( View.GONE );
			}
			
			// number of likes
			
			TextView numLikes = (TextView) row.findViewById( R.id.numlikes );
            if( likesCount > -1 ) {
            	numLikes.setText( String.valueOf( likesCount ) + " likes" );
            } else {
            	numLikes.setText( "" );
            }

            // number of comments
            
            TextView numComments = (TextView) row.findViewById( R.id.numcomments );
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
