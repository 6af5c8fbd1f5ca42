/*
 * Applies a brand theme to a context, picked by a package name stored in the private preferences
 * file branding_sp, or by Util's MDM package name when none is stored. The package-to-theme map is
 * built once from two parallel arrays, and unknown names get the default theme.
 */
package com.valmelix.locksmith;

import android.content.Context;
import android.content.SharedPreferences;

import com.valmelix.logger.LogHelper;
import com.valmelix.locksmith.util.Util;

import java.util.HashMap;
import java.util.Map;

public final class BrandingHelper {

    private static final String[] brandingPackages = new String[] {
            "com.elrero",
            "de.telekom.mdm",
            "com.elrero.vodafone.MIClient"
    };

    /**
     * Paired with brandingPackages by index, so both arrays must keep the same length and order.
     */
    private static final int[] brandingThemes = new int[] {
            R.style.Theme_MIDefault,
            R.style.Theme_MIDT,
            R.style.Theme_MIVoda
    };

    private static Map<String, Integer> themeByPackage = new HashMap<>();

    static {
        for (int i = 0; i < brandingPackages.length; i++) {
            themeByPackage.put(brandingPackages[i], brandingThemes[i]);
        }
    }


    public static void applyTheme(final Context context) {
        context.setTheme(getThemeResId(context));
    }

    private static int getThemeResId(final Context context) {
        // The stored name is read, and logged, twice; a name missing from the map falls back to
        // Theme_MIDefault.
        if (themeByPackage.containsKey(getBrandingPackage(context))) {
            return themeByPackage.get(getBrandingPackage(context));
        } else {
            return R.style.Theme_MIDefault;
        }
    }

    private static String getBrandingPackage(final Context context) {
        final String result = getPrefs(context).getString("branding_pkg",
                Util.getMdmPackageName(context));
        LogHelper.d("Branding", "getBranding .. pkg: " + result);
        return result;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("branding_sp", Context.MODE_PRIVATE);
    }

    public static void setBrandingPackage(Context context, String pkg) {
        final SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString("branding_pkg", pkg);
        // commit writes the preference synchronously before returning.
        editor.commit();
    }
}
