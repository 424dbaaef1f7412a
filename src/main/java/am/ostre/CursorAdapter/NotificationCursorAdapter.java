/*
 * Binds one notification per cursor row. An unread notification gets a light blue background and a
 * read one white. The row shows the sender's cached picture or a placeholder, the title with the
 * sender's name in bold, the body, the cached notification icon if there is one, and a fuzzy
 * updated time. newView inflates the layout and immediately binds it, so bindView sets every view
 * on each call to undo state left over from a reused row.
 */
package am.ostre.CursorAdapter;

import am.ostre.DataSource.FbNotificationDataSource;
import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.ImageLoader;
import am.ostre.R;
import am.ostre.Utility;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class NotificationCursorAdapter extends CursorAdapter {
	
	private static final String DEBUG_TAG = "notification cursor adapter"; 

	protected int layout;
	protected Context context;
	protected Cursor cursor;
	private final ImageLoader imageloader = new ImageLoader();
	
	public NotificationCursorAdapter(Context context, Cursor c, int layout){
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
		String notificationId = cursor.getString(cursor.getColumnIndex("_id"));
		String senderId = cursor.getString(cursor.getColumnIndex("sender_id"));
		String isUnread = cursor.getString(cursor.getColumnIndex("is_unread"));
		String titleString = cursor.getString(cursor.getColumnIndex("title_text"));
		String bodyString = cursor.getString(cursor.getColumnIndex("body_text"));
		// The update time is read as an int and passed to Utility.getFuzzyDate with the flag
		// false.
		int updatedUnixTime = cursor.getInt(cursor.getColumnIndex("updated_time"));
		
		String actorName = "";
		// The actor name is used only when the column is found at an index above 0 and holds a
		// non-null value. Otherwise it stays empty, and the title gets no visible bold span.
		if(cursor.getColumnIndex("senderactorname") > 0 && cursor.getString(cursor.getColumnIndex("senderactorname")) != null) {
			actorName = cursor.getString(cursor.getColumnIndex("senderactorname"));
		}
		Utility.Log.d(DEBUG_TAG, "Actor name <" + actorName + ">");

		LinearLayout notificationContainer = (LinearLayout)row.findViewById(R.id.notification_container);
		// Only the exact string "1" marks a notification as unread. Any other value gets the white
		// background.
		if(isUnread.equals("1")) {
			notificationContainer.setBackgroundColor(Color.rgb(235, 245, 250));
		}
		else {
			notificationContainer.setBackgroundColor(Color.rgb(255, 255, 255));
		}
		
		/* Load user pic */ 
		ImageView userpic = (ImageView)row.findViewById(R.id.userpic);
		String actorPicCacheFileSrc = FbProfileDataSource.getActorPicCacheFile(context, senderId);
		File actorPicCacheFile = new File(actorPicCacheFileSrc);
		if(actorPicCacheFile.exists()) {
			imageloader.sdLoad(actorPicCacheFileSrc, userpic);
		}
		else {
			userpic.setImageResource(R.drawable.img_profile_dummy);
			Utility.Log.w(DEBUG_TAG, "Post user pic is unavailable");
		}

		/* Apply title with bold style */
		TextView titleLabelTextView = (TextView)row.findViewById(R.id.title);
		Spannable titleLabelText;
		// The title is wrapped in a Spannable so that a style can be applied to part of its text.
		titleLabelText = Spannable.Factory.getInstance().newSpannable(titleString);
		
		// The span covers the first place the actor name occurs. For "Ann liked your post" and
		// "Ann", it is 0 to 3. An empty name, or one not in the title, gives an empty span at 0.
		int actorStartPosition = titleString.indexOf(actorName);
		int actorEndPosition = actorStartPosition + actorName.length();
		if(actorStartPosition < 0) actorStartPosition = actorEndPosition = 0;
		titleLabelText.setSpan(new StyleSpan(Typeface.BOLD), actorStartPosition, actorEndPosition, 0);
		titleLabelTextView.setText(titleLabelText);

		/* Apply body message */
		TextView body = (TextView)row.findViewById(R.id.body);
		body.setText(bodyString);

		/* Load notification pic */ 
		ImageView notificationico = (ImageView)row.findViewById(R.id.notification_icon);
		String notificationIconFileSrc = FbNotificationDataSource.getNotificationIconCacheFile(context, notificationId);
		File notificationIconFile = new File(notificationIconFileSrc);
		// The icon is set only when its cache file exists; otherwise it is cleared.
		if(notificationIconFile.exists()) {
			imageloader.sdLoad(notificationIconFileSrc, notificationico);
		}
		else {
			// Clearing the drawable keeps a reused row from showing the icon of the notification
			// it showed before.
			notificationico.setImageDrawable(null);
			Utility.Log.w(DEBUG_TAG, "Notification is unavailable");
		}

		/* Apply updated time */
		TextView updatedTime = (TextView)row.findViewById(R.id.updatedtime);
		// The updated time is written on every bind, so a reused row never keeps its previous
		// notification's time.
		updatedTime.setText(Utility.getFuzzyDate(updatedUnixTime, false));

	}

}
