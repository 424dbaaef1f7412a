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

/*
 * adapter class which formats app page layout chosen by user
 */
public class SearchResultCursorAdapter extends CursorAdapter {

	private static final String DEBUG_TAG = "group cursor adapter";
	protected Context               context;
	protected Cursor                cursor;
	protected int                   layout;
	private final ImageLoader imageloader = new ImageLoader();

	public SearchResultCursorAdapter( Context context, Cursor c, int layout ) {	
		super( context, c );
		this.layout  = layout;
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
		
		// The _id column is used as the profile id that names the cached picture file.
		String profileId   = cursor.getString( cursor.getColumnIndex( "_id" ) );
		String profileName = cursor.getString( cursor.getColumnIndex( "name" ) );
		String profilePicSrc = FbProfileDataSource.getActorPicCacheFile( context, profileId );
		
		// bind profile name
		
		TextView title = (TextView) row.findViewById( R.id.menu_item_name );
		title.setText( profileName );
		
		// add profile picture
		
		ImageView userpic = (ImageView) row.findViewById( R.id.menu_item_pic );

		File groupPicFile = new File( profilePicSrc ); 	
		// When no cached picture exists, the placeholder is shown, so a recycled row does not keep
		// the picture it last showed.
		if( groupPicFile.exists() ) {
			imageloader.sdLoad( profilePicSrc, userpic );
		} else {
			userpic.setImageResource( R.drawable.img_profile_dummy );
			Utility.Log.d( DEBUG_TAG, "Profile pic not available" );
		}

		
	}

}
