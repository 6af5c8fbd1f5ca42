/*
 * Declares the storage contract for AppConfig records keyed by NameCodePair: bulk insert and bulk
 * update from ContentValues arrays, single load and save, a load of the full map, lookups by name,
 * and a raw query by uri, path and param. Every method except the ContentValues conversion takes a
 * Context.
 */
package com.valmelix.locksmith;

import android.content.ContentValues;
import android.content.Context;

import com.valmelix.mdm.appconfig.AppConfig;
import com.valmelix.mdm.appconfig.ConfigListener;
import com.valmelix.mdm.appconfig.NameCodePair;

import java.util.HashMap;

public interface AppConfigStore {

    boolean bulkInsert(Context context, ContentValues[] values);

    boolean bulkUpdate(Context context, ContentValues[] values, ConfigListener listener);

    AppConfig fromContentValues(final ContentValues values);

    String query(final Context context, final String uri, final String path, final String param);

    AppConfig load(final Context context, final NameCodePair pair);

    HashMap<NameCodePair, AppConfig> loadAll(final Context context);

    boolean save(final Context context, final AppConfig appConfig);

    boolean exists(final Context context, final String name);

    String getValue(final Context context, final String name);

}
