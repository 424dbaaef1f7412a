/*
 * Lists friends so the user can choose whom to invite. Each friend's status comes from three JSON
 * arrays of uids given to the constructor. Registered is checked first, then redeemed, then sent,
 * and a friend found in none of them has no status. A friend with a status shows an icon in place
 * of a checkbox. Only friends without a status can be checked. The checked set lives in a map
 * keyed by uid, so checkbox state survives row reuse. Callers toggle entries with setCheckedItem
 * and read them with getCheckedItems.
 */
package am.ostre.CursorAdapter;

import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.ImageLoader;
import am.ostre.R;
import am.ostre.Utility;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class InviteFriendCursorAdapter extends CursorAdapter {
	
	private static final String DEBUG_TAG = "group cursor adapter"; 
	
	/**
	 * These status codes are returned by getFriendStatus and compared against in bindView.
	 */
	public static int FRIEND_STATUS_NULL = 0;
	public static int FRIEND_STATUS_INVITATION_SENT = 1;
	public static int FRIEND_STATUS_INVITATION_REDEMEED = 2;
	public static int FRIEND_STATUS_ALREADY_REGISTERED = 3;
	
	protected int layout;
	protected Context context;
	protected Cursor cursor;
	private final ImageLoader imageloader = new ImageLoader();
	private final JSONArray friendsAlreadyRegistered;
	private final JSONArray invitationsRedeemed;
	private final JSONArray invitationsSent;

	/**
	 * Uid mapped to itself, so the map works as a set of chosen friends. getCheckedItems hands out
	 * this same map, not a copy.
	 */
	public HashMap<String,String> checked = new HashMap<String,String>();

	public InviteFriendCursorAdapter(Context context, Cursor c, int layout, JSONArray friendsAlreadyRegistered, JSONArray invitationsRedeemed, JSONArray invitationsSent){
		super(context, c);
		this.layout = layout;
		this.friendsAlreadyRegistered = friendsAlreadyRegistered;
		this.invitationsRedeemed = invitationsRedeemed;
		this.invitationsSent = invitationsSent;
	}
	
	/**
	 * Only friends without a status can be toggled. For a registered, redeemed or already-invited
	 * uid the call changes nothing, so such friends never enter the checked set.
	 */
	public void setCheckedItem(String key, boolean value) {
		if(getFriendStatus(key) == FRIEND_STATUS_NULL) {
			if(value) {
				this.checked.put(String.valueOf(key), String.valueOf(key));
			}
			else {
				this.checked.remove(String.valueOf(key));
			}
		}
	}
	
	public boolean isCheckedItem(String key) {
		return this.checked.containsKey(String.valueOf(key));
	}
	
	public HashMap<String,String> getCheckedItems() {
		return this.checked;
	}
	
	/**
	 * The first array that contains the uid decides the result. A uid listed as both registered
	 * and invited is reported as registered. Each call scans up to all three arrays in full.
	 */
	public int getFriendStatus(String uid) {
		return isUidInUserArray(friendsAlreadyRegistered, uid)
				? FRIEND_STATUS_ALREADY_REGISTERED
				: (isUidInUserArray(invitationsRedeemed, uid)
					? FRIEND_STATUS_INVITATION_REDEMEED
					: (isUidInUserArray(invitationsSent, uid)
						? FRIEND_STATUS_INVITATION_SENT
						: FRIEND_STATUS_NULL));
	}

	/**
	 * Matching is exact string equality against each element. If reading any element throws, the
	 * scan stops and false is returned, even when a later element would match.
	 */
	private boolean isUidInUserArray(JSONArray jsonArray, String uid) {
		try {
			for(int i=0; jsonArray.length() > i; i++) {
				if(uid.equals(jsonArray.getString(i))) {
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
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
		String profileId = cursor.getString(cursor.getColumnIndex("_id"));
		String profileName = cursor.getString(cursor.getColumnIndex("name"));
		String profilePicSrc = FbProfileDataSource.getActorPicCacheFile(context, profileId);

		// prepare view mode
		LinearLayout container = (LinearLayout)row.findViewById(R.id.invite_friend_container);
		CheckBox checkbox = (CheckBox)row.findViewById(R.id.checkbox);
		
		container.setTag(profileId);
		checkbox.setTag(profileId);
		
		/* Apply name */
		TextView title = (TextView)row.findViewById(R.id.name);
		title.setText(profileName);

		/* Load Profile pic */ 
		ImageView userpic = (ImageView)row.findViewById(R.id.userpic);
		
		/* Handle checkbox */
		ImageView statusImg = (ImageView)row.findViewById(R.id.status);
		// The branches test statuses in the same priority order as getFriendStatus. Each test
		// calls it again, repeating the array scans up to three times per row.
		if(getFriendStatus(profileId) == FRIEND_STATUS_ALREADY_REGISTERED) {
			statusImg.setVisibility(View.VISIBLE);
			checkbox.setVisibility(View.GONE);
			statusImg.setImageResource(R.drawable.hasostream);
		}
		else if(getFriendStatus(profileId) == FRIEND_STATUS_INVITATION_REDEMEED) {
			statusImg.setVisibility(View.VISIBLE);
			checkbox.setVisibility(View.GONE);
			statusImg.setImageResource(R.drawable.inviteaccepted);
		}
		else if(getFriendStatus(profileId) == FRIEND_STATUS_INVITATION_SENT) {
			statusImg.setVisibility(View.VISIBLE);
			checkbox.setVisibility(View.GONE);
			statusImg.setImageResource(R.drawable.invited);
		}
		else {
			// Only a friend without a status gets a checkbox. Its checked state is restored from
			// the map, because a reused checkbox keeps whatever state it last had.
			statusImg.setVisibility(View.GONE);
			checkbox.setVisibility(View.VISIBLE);
			
			if(isCheckedItem(profileId)) {
				checkbox.setChecked(true);
			}
			else {
				checkbox.setChecked(false);
			}
		}
		
		
		// The picture is loaded only when the cache file exists. Otherwise the placeholder is set,
		// which also clears a reused row's old picture.
		File groupPicFile = new File(profilePicSrc);
		if(groupPicFile.exists()) {
			imageloader.sdLoad(profilePicSrc, userpic);
		}
		else {
			Utility.Log.d(DEBUG_TAG, "Profile pic not available");
			userpic.setImageResource(R.drawable.img_profile_dummy);
		}

	}

}
