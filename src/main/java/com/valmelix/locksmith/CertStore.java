/*
 * Declares access to derived credentials and to the active certificate of a given type, plus
 * constants naming trusted packages and an Intent for launching each.
 */
package com.valmelix.locksmith;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public interface CertStore {

    String[] trustedPackages = {
            "valmelix.com.elrero.android.pivd",
            "valmelix.com.intercede.mcm"
    };


    /**
     * Built when the interface's fields are first initialized, so LockSmithWrapper.appContext must
     * already be set; getLaunchIntentForPackage gives null for an uninstalled package, leaving a
     * null value in the map.
     */
    Map<String, Intent> launchIntents = Collections.unmodifiableMap(new HashMap<String, Intent>(trustedPackages.length) {
        {
            put("valmelix.com.elrero.android.pivd", new Intent("valmelix.intent.action.RESUME_PIVD"));
            put("valmelix.com.intercede.mcm",
                    LockSmithWrapper.appContext.getPackageManager().getLaunchIntentForPackage("valmelix.com.intercede.mcm"));
        }
    });

    Cursor getDerivedCredentials(Context context);

    Pair<String, byte[]> findActiveCertificate(Context context, String certificateType);

    void deleteDerivedCredentials(Context context, String whereClause, String[] whereArgs);

    long insertDerivedCredential(Context context, ContentValues values);
}
