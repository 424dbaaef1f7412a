/*
 * Shared base for the friend, group and page refresh jobs. Each subclass supplies its FQL and a
 * subscription type, and the overridden profile-fetch hooks turn every stored profile into a
 * stream setting of that type. Once all profiles are stored, any profile of that type that is
 * missing from the result is unsubscribed.
 */
package am.ostre.FacebookJob.Refresh;

import am.ostre.DataSource.FbProfileDataSource;
import am.ostre.DataSource.StreamSettingDataSource;
import am.ostre.FacebookJob.FetchFbProfileAbstractJob;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public abstract class RefreshFbSubscribedProfileAbstractJob extends FetchFbProfileAbstractJob {

    private static final long serialVersionUID = 9103329458812557301L;

    public RefreshFbSubscribedProfileAbstractJob() {
    }
    
	@Override
	public abstract String getFetchFql();

	/**
	 * This value is used both to tag each new setting and to scope the unsubscribe pass, so each
	 * subclass must return its own distinct type.
	 */
	public abstract String getSubscribedType();

    @Override
    protected void onProfileStored(String id, String name, String profilePictureUrl,
    		SQLiteDatabase db, Context context){
        // The parent hook runs first, and then the setting is stored under the subclass's type,
        // keyed by the profile id.
        super.onProfileStored(id, name, profilePictureUrl, db, context);
        StreamSettingDataSource.storeSetting(
			getSubscribedType(),
			id,
			0,
			0,
			1,
			0,
			0,
            db
		);
    }

    @Override
    protected void onProfilesStored(List<String> storedProfiles, SQLiteDatabase db){
        // Only profiles of this job's type are considered, so a friends refresh never unsubscribes
        // groups or pages.
        super.onProfilesStored(storedProfiles, db);
        //unsubscribe profiles of this type not included in the list
        FbProfileDataSource.unsubscribeProfiles(getSubscribedType(), storedProfiles, db);
    }
    
}
