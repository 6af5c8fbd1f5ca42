package com.valmelix.locksmith;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.valmelix.locksmith.util.Util;

import java.util.ArrayList;

import wrapping.actions.ActionNames;

/**
 *
 * Provides custom resolver for wrapped VIEW intents of web links: the platform browsers and the
 * trusted wrapped apps that view the link.
 *
 */
public class SelectBrowserActivity extends AbstractSelectShareActivity {

    private static boolean isWebLink(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @Override
    protected void addCustomTargets(ArrayList<Intent> list, Intent originalIntent) {
        String action = ActionNames.unwrap(originalIntent.getAction());
        if (!Intent.ACTION_VIEW.equals(action) || !isWebLink(originalIntent.getData())) {
            return;
        }
        list.addAll(Util.resolveActivities(this, sanitizeIntent(originalIntent), true));
    }

    @Override
    protected void addDefaultTargets(ArrayList<Intent> list, Intent originalIntent) {
        list.addAll(Util.resolveActivities(this, originalIntent, false));
    }

    @Override
    protected void launchSingle(Intent intent) {
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = adapter.intentForPosition(which);
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }
}
