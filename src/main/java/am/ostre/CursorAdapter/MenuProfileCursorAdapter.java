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
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

/**
 * Binds menu rows for profiles, with name, last change time and cached picture.
 */
public class MenuProfileCursorAdapter extends CursorAdapter {
	
	private static final String DEBUG_TAG = "group cursor adapter"; 
	
	protected int layout;
	protected Context context;
	protected Cursor cursor;
	private final ImageLoader imageloader = new ImageLoader();

	public MenuProfileCursorAdapter(Context context, Cursor c, int layout){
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
		String profileId = cursor.getString(cursor.getColumnIndex("_id"));
		String profileName = cursor.getString(cursor.getColumnIndex("name"));
		String profilePicSrc = FbProfileDataSource.getActorPicCacheFile(context, profileId);
		
		String lastUpdate = cursor.getString(cursor.getColumnIndex("last_update"));
		

		/* Apply name */
		TextView title = (TextView)row.findViewById(R.id.menu_item_name);
		title.setText(profileName);
		
		/* Apply last update */
		Utility.Log.d(DEBUG_TAG, "Profile id <" + profileId + "> last update " + lastUpdate);
		// last_update must be a decimal integer string, since a null or non-numeric value throws
		// here. Only values above 0 get a "Last change" label; the label is cleared otherwise.
		TextView lastUpdateLabel = (TextView)row.findViewById(R.id.menu_item_last_update);
		if(Integer.valueOf(lastUpdate) > 0) {
			lastUpdateLabel.setText("Last change " + Utility.getFuzzyDate(Integer.valueOf(lastUpdate), false));
		}
		else {
			lastUpdateLabel.setText("");
		}

		/* Load Profile pic */ 
		ImageView userpic = (ImageView)row.findViewById(R.id.menu_item_pic);
		File groupPicFile = new File(profilePicSrc);
		// The picture is loaded only when the cache file exists; otherwise the placeholder is shown.
		if(groupPicFile.exists()) {
			imageloader.sdLoad(profilePicSrc, userpic);
		}
		else {
			userpic.setImageResource(R.drawable.img_profile_dummy);
			Utility.Log.d(DEBUG_TAG, "Profile pic not available");
		}

	}

}
