/*
 * Keeps one shared write helper and one shared read helper, each built on first request and
 * returned on every later call.
 */
package am.ostre.db;

import android.content.Context;

public class DbAccessor {
	public static DbConnectionHelper WriteDbHelper = null;
	public static DbConnectionHelper ReadDbHelper = null;
	
	public static DbConnectionHelper getWriteDbHelper(Context context){
		// Only the first caller's context is used; later contexts are ignored once the helper
		// exists.
		if(WriteDbHelper == null){
			WriteDbHelper = new DbConnectionHelper(context, DbConnectionHelper.WRITABLE_CONNECTION);
		}
		return WriteDbHelper;
	}
	public static DbConnectionHelper getReadDbHelper(Context context){
		
		if(ReadDbHelper == null){
			ReadDbHelper = new DbConnectionHelper(context, DbConnectionHelper.READABLE_CONNECTION);
		}
		return ReadDbHelper;
	}
}
