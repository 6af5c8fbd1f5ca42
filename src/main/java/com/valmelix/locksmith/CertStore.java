package com.valmelix.locksmith;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public interface ExternalAppRegistry {

    Set<String> allowedPackages = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "valmelix.com.elrero.android.pivd",
            "valmelix.com.intercede.mcm"
    )));


    Map<String, Intent> launchIntents = Collections.unmodifiableMap(new HashMap<String, Intent>(allowedPackages.size()) {
        {
            put("valmelix.com.elrero.android.pivd", new Intent("valmelix.intent.action.RESUME_PIVD"));
            put("valmelix.com.intercede.mcm",
                    LockSmithWrapper.appContext.getPackageManager().getLaunchIntentForPackage("valmelix.com.intercede.mcm"));
        }
    });

    Cursor query(Context context);

    Pair<String, byte[]> getEntry(Context context, String pkg);

    void delete2(Context context, String pkg, String[] args);

    long insert2(Context context, ContentValues values);
}
