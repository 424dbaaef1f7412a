/*
 * Adds nothing to PostCursorAdapter: it forwards the context, cursor, row layout and database
 * unchanged, so binding follows the parent.
 */
package am.ostre.CursorAdapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/*
 * adapter class which binds the single post shown on top of its comments
 */
public class SinglePostCursorAdapter extends PostCursorAdapter {

	public SinglePostCursorAdapter( Context context, Cursor c, int layout, SQLiteDatabase database ) {
		super( context, c, layout, database );
	}

}
