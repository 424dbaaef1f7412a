package am.ostre.db;

import android.content.Context;

/**
 * Each helper is built on the first call and kept; later calls return it and ignore their context.
 */
public class DbAccessor {
	public static DbConnectionHelper WriteDbHelper = null;
	public static DbConnectionHelper ReadDbHelper = null;
	
	public static DbConnectionHelper getWriteDbHelper(Context context){
		if(WriteDbHelper == null){
			// 1 = writable connection
			WriteDbHelper = new DbConnectionHelper(context,1);
		}
		return WriteDbHelper;
	}
	public static DbConnectionHelper getReadDbHelper(Context context){
		
		if(ReadDbHelper == null){
			// 0 = readable connection
			ReadDbHelper = new DbConnectionHelper(context,0);
		}
		return ReadDbHelper;
	}
}
