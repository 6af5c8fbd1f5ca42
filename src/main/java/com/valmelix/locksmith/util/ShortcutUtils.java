/*
 * Reads the app shortcuts that an activity declares through its "android.app.shortcuts" meta-data
 * XML resource, taken from the owning package's resources, and turns each shortcut element into a
 * label and intent pair. getShortcuts walks the document and passes each shortcut start tag to
 * parseShortcut. parseShortcut reads the attributes through parseShortcutAttributes and then takes
 * child elements until an end tag. Any lookup or parse failure is logged, and the shortcuts
 * gathered up to that point are returned.
 */
package com.valmelix.locksmith.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;

import com.valmelix.logger.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ShortcutUtils {

    /**
     * Holds one parsed shortcut; label stays null when the element has no shortcutLongLabel
     * attribute.
     */
    public static class ShortcutInfo {
        public String label;
        public Intent intent;
    }

    /**
     * A result of 0 means no shortcuts resource, and getShortcuts then returns an empty list.
     */
    private static int getShortcutsResId(ActivityInfo ai) {
        Bundle bundle = ai.metaData;

        if (bundle != null && bundle.containsKey("android.app.shortcuts"))
            return ai.metaData.getInt("android.app.shortcuts");

        return 0;
    }

    public static List<ShortcutInfo> getShortcuts(Context context, ActivityInfo ai) {
        List<ShortcutInfo> shortcuts = new ArrayList<>();

        if (ai == null)
            return shortcuts;

        int metaRes = getShortcutsResId(ai);

        if (metaRes == 0)
            return shortcuts;

        XmlResourceParser xml = null;
        try {
            PackageManager pm = context.getPackageManager();
            // The resource id belongs to the target package's resource table, so the XML must be
            // read through that package's Resources rather than the caller's.
            Resources res = pm.getResourcesForApplication(ai.packageName);
            xml = res.getXml(metaRes);
            AttributeSet attrs = Xml.asAttributeSet(xml);
            int type;

            while ((type = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    String name = xml.getName();

                    if (name.equals("shortcut")) {
                        ShortcutInfo shortcut = parseShortcut(xml, res, attrs);

                        if (shortcut != null)
                            shortcuts.add(shortcut);
                    }
                }
            }
        } catch (Exception e) {
            LogHelper.errorWithCause("ShortcutUtils", "getShortcut is failed", e);
        } finally {
            // Runs on success and after exceptions, so the parser is always released.
            if (xml != null)
                xml.close();
        }

        return shortcuts;
    }

    private static ShortcutInfo parseShortcut(XmlResourceParser xml,
                                              Resources res,
                                              AttributeSet attrs)
        throws IOException, XmlPullParserException {
        ShortcutInfo result = parseShortcutAttributes(xml, res);

        if (result == null)
            return null;

        int type;

        // Ends at the first END_TAG this loop sees, which is normally the closing shortcut tag;
        // the intent child is handed whole to Intent.parseIntent.
        while ((type = xml.next()) != XmlPullParser.END_TAG) {
            if (type != XmlPullParser.START_TAG)
                continue;

            String name = xml.getName();

            if (name.equals("intent"))
                result.intent = Intent.parseIntent(res, xml, attrs);
        }

        // A shortcut without an intent child is dropped.
        return result.intent == null ? null : result;
    }

    private static ShortcutInfo parseShortcutAttributes(XmlResourceParser xml, Resources res) {
        ShortcutInfo result = new ShortcutInfo();

        for (int i = 0; i < xml.getAttributeCount(); i++) {
            String key = xml.getAttributeName(i);
            String value = xml.getAttributeValue(i);
            // Values of the form "@<id>" are resolved as string resources
            if (!"icon".equals(key) && value.startsWith("@")) {
                // For example, "@123" is looked up as string id 123; if parsing or the lookup
                // fails, the raw "@123" is kept. Icon values are left unresolved.
                try {
                    value = res.getString(Integer.parseInt(value.substring(1)));
                } catch (Exception e) {
                    LogHelper.warn("ShortcutUtils", "can't find resource string value");
                }
            }

            switch (key) {
                case "enabled":
                    // Any value other than "true" (case-insensitive) drops the whole shortcut, and
                    // attributes after it are not read.
                    if (!Boolean.parseBoolean(value))
                        return null;

                    break;
                case "shortcutLongLabel":
                    result.label = value;
                    break;
                case "shortcutShortLabel":
                // These attributes are recognised but unused, so they are not logged as unhandled.
                case "shortcutId":
                    break;
                default:
                    LogHelper.d("ShortcutUtils", "unhandled attribute " + key);
                    break;
            }
        }

        return result;
    }
}
