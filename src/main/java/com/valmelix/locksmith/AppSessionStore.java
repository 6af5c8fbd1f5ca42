package com.valmelix.locksmith;

import android.content.ContentValues;
import android.content.Context;

import com.valmelix.mdm.appconfig.AppConfigItem;

import java.util.ArrayList;

/**
* This is the interface for the data store of app sessions.
*/
public interface AppSessionStore {
 
	/**
	* Write passed configuration item values to the data store.
	* @param items The configuration items to be stored.
	*/
	void write(Context context, ContentValues items) ;
 
	/**
	* Loads the entire app session data store.
	* @return The configuration items as an ArrayList.
	*/
	ArrayList<AppConfigItem> loadSessions(Context context) ;
 
	/**
	* Wipes existing sessions.
	*/
	public void clear(Context context);
}
