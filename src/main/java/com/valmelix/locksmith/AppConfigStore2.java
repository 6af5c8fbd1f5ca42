package com.valmelix.locksmith;

import android.content.ContentValues;
import android.content.Context;

import com.valmelix.mdm.appconfig.AppConfigItem;

import java.util.ArrayList;

/**
* This is the interface for app configuration data store.
*/
public interface AppConfigStore2 {
 
	/**
	* Write passed configuration item values to the data store.
	* @param items The configuration items to be stored.
	*/
	void write(Context context, ContentValues items) ;
 
	/**
	* Loads the entire app configuration data store.
	* @return The configuration items as an ArrayList.
	*/
	ArrayList<AppConfigItem> loadConfigs(Context context) ;
 
	/**
	* Wipes existing configuration.
	*/
	public void clear(Context context);
}
