/*
 * Static helpers that load app-config policies from the store and read single settings from them,
 * or add extra values to a config Bundle before it goes to an app. loadPolicy looks records up by
 * package plus the APP_CONFIG_POLICY code, and each getter parses the bytes again through
 * getConfig. The inject methods change the Bundle passed in and only act for the package each one
 * checks. Certificate tags are resolved through the cert store, and a notification is shown when
 * no active certificate matches.
 */
package com.valmelix.mdm.appconfig;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import com.valmelix.locksmith.AppConfigStore;
import com.valmelix.locksmith.CertStore;
import com.valmelix.locksmith.ConfigProvider;
import com.valmelix.locksmith.GlobalKeyHolder;
import com.valmelix.locksmith.LocksmithPreferences;
import com.valmelix.locksmith.MiClientConnector;
import com.valmelix.locksmith.R;
import com.valmelix.locksmith.secure.HexUtils;
import com.valmelix.locksmith.ui.NotificationHelper;
import com.valmelix.locksmith.util.Util;
import com.valmelix.logger.LogHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class AppConfigHelper {

	private static final String tag = "f";

	/**
	 * Both fields alias the same singleton.
	 */
	private static CertStore certStore = DatabaseHelper.INSTANCE;
	/**
	 * loadPolicy treats a null store as having no policy.
	 */
	private static AppConfigStore store = DatabaseHelper.INSTANCE;
	
	public static boolean isPolicyAbsent(Context context, String policyFlag){
		return DatabaseHelper.INSTANCE.getValue(context, policyFlag) == null;
	}

	/**
	 * Once the flag has been stored this returns early, so the upgrade value is worked out only on
	 * the first call. The value is true only when a policy exists for the checked package and its
	 * status is CONFIG_APPLIED_SUCCESS.
	 */
	public static void saveLicenseTracking(Context context) {
		if (LocksmithPreferences.hasDivideUpgradeFlag(context)) {
			LogHelper.discard(tag,
					"Divide upgrade flag exists. isUpgrade "
							+ LocksmithPreferences
									.getDivideUpgradeFlag(context)
				);
			return;
		}
		AppConfig config = loadPolicy(context,
				"valmelix.com.enterproid.divide.pim");
		boolean isUpgrade = config != null
				&& config.getStatus() == AppConfig.ConfigStatus.CONFIG_APPLIED_SUCCESS;

		LogHelper.discard(tag,
				"Saving Divide license tracking information. isUpgrade: "
						+ isUpgrade);
		LocksmithPreferences.setDivideUpgradeFlag(context, isUpgrade);
	}
	
	/**
	 * Estimates from -1 to 3 return false at once, while -2 or 4 go on to the cached auth policy
	 * for this app's own package. Any exception, including a missing policyType entry, is printed
	 * and gives false.
	 */
	public static boolean isPolicyRetired(Context context) {
		int vspResult = LocksmithPreferences.getVspEstimate(context);
		if (vspResult > -2 && vspResult < 4) {
			return false;
		}
		NameCodePair key = new NameCodePair(context.getPackageName(), AppConfig.PolicyType.AUTH_POLICY.getCode());
		AppConfig auth = GlobalKeyHolder.INSTANCE.getCachedConfig(key);
		if (auth != null) {
			try {
				NSObject root = PropertyListParser.parse(auth.getConfigBytes());
				NSObject policy = ((NSDictionary)root).objectForKey("policyType");
				return "RETIRE".equals(policy.toString());
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Returns null when there is no policy, when its bytes do not parse, or when the key is
	 * absent.
	 */
	public static String getAllowOpen(Context context, String policyName){
		AppConfig config = loadPolicy(context, policyName);
		if(config != null){
			Bundle bundle = config.getConfig();
			if(bundle != null){
				return bundle.getString("MI_AC_ALLOW_OPEN");
			}
		}
		return null;
		
	}
	
	public static String getAutoLockIgnore(Context context, String policyName){
		AppConfig config = loadPolicy(context, policyName);
		if(config != null){
			Bundle bundle = config.getConfig();
			if(bundle != null){
				return bundle.getString("AC_IGNORE_AUTO_LOCK_ALLOWED");
			}
		}
		return null;
		
	}
	
	public static String getCertAuthServices(Context context, String policyName){
		AppConfig config = loadPolicy(context, policyName);
		if(config != null){
			Bundle bundle = config.getConfig();
			if(bundle != null){
				return bundle.getString("ES_CERT_AUTH_SERVICES");
			}
		}
		return null;
	}

	/**
	 * The service-specific key comes first: for service VPN it reads VPN_CERT and falls back to
	 * ES_DEFAULT_CERT.
	 */
	public static String getCert(Context context, String policyName, String service){
		AppConfig config = loadPolicy(context, policyName);
		if(config != null){
			Bundle bundle = config.getConfig();
			if(bundle != null){
				String cert = bundle.getString(service + "_CERT");
				if (cert == null) {
					cert = bundle.getString("ES_DEFAULT_CERT");
				}
				return cert;
			}
		}
		return null;

	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static byte[] getCertPassword(Context context, String policyName, String service){
		AppConfig config = loadPolicy(context, policyName);
		if(config != null){
			Bundle bundle = config.getConfig();
			if(bundle != null){
				byte[] certPwd = null;
				if (bundle.get(service + "_CERT_MI_CERT_PW") != null) {
					certPwd = bundle.getString(service + "_CERT_MI_CERT_PW").getBytes(StandardCharsets.UTF_8);
				} else if (bundle.get("ES_DEFAULT_CERT_MI_CERT_PW") != null) {
					certPwd = bundle.getString("ES_DEFAULT_CERT_MI_CERT_PW").getBytes(StandardCharsets.UTF_8);
				}
				return certPwd;
			}
		}
		return null;

	}

	/**
	 * Uses the same lookup order as getCertPassword, but returns the string itself.
	 */
	public static String getCertPasswordString(Context context, String policyName, String service){
		AppConfig config = loadPolicy(context, policyName);
		if(config != null){
			Bundle bundle = config.getConfig();
			if(bundle != null){
				String certPwd = bundle.getString(service + "_CERT_MI_CERT_PW");
				if(certPwd == null){
					certPwd = bundle.getString("ES_DEFAULT_CERT_MI_CERT_PW");
				}
				return certPwd;
			}
		}
		return null;

	}

	/**
	 * Determines whether the specified feature flag is enabled in the current
	 * app config.
	 * @return True if the flag is enabled.
	 */
	public static boolean isFlagEnabled(Context context, String flag){
		if(!isConfigApplied(context)){
			return false;
		}		
		boolean enabled = false;
		
		String pkgName = context.getPackageName();		
		Cursor c = context.getContentResolver().query(ConfigProvider.appConfigUri, new String[]{pkgName}, null, null, null);
		if(c == null){
			LogHelper.warn(tag, String.format("Failed to retrieve %s app config.", pkgName));
			return enabled;
		}
		
		try{
			int keyCol = c.getColumnIndex("key");
			int valCol = c.getColumnIndex("value");
			if(c.moveToFirst()){
				do{
					String key = c.getString(keyCol);
					String value = c.getString(valCol);
					if(key == null || value == null){
						// In a do-while loop, continue jumps to the moveToNext condition, so rows
						// with a null key or value are skipped and not retried.
						continue;
					}
					
					if(key.equalsIgnoreCase(flag) && value.equalsIgnoreCase(Boolean.TRUE.toString())){
						enabled = true;
						break;
					}
				}while(c.moveToNext());
			}
		}finally{
			c.close();
		}
		
		return enabled;
	}
	
	/**
	 * Every key containing _MI_CERT_TAG is resolved; for example, VPN_MI_CERT_TAG fills VPN and
	 * VPN_MI_CERT_PW. The keys are copied first, as filling adds keys to the bundle.
	 */
	public static void injectCertTags(Context context, Bundle config) {
		if(config == null) return;
		for(String key: new ArrayList<>(config.keySet())) {
			if(key.contains("_MI_CERT_TAG")) {
				injectCertPassword(context, key, config);
			}
		}
	}

	/**
	 * Acts for one package only. It overwrites any ent_name and server_name already in the bundle
	 * with the registered enterprise values.
	 */
	public static void injectDocsAtWorkConfig(Context context, String pkgName, Bundle config){
		if ("valmelix.com.elrero.orion.android".equals(pkgName)) {
			if (config != null) {
				String enterpriseName = MiClientConnector.getRegisteredEnterpriseName(context);
				String enterpriseServerName = MiClientConnector.getRegisteredServerInfo(context);

				LogHelper.info(tag, "Injecting additional Docs@Work config. Enterprise Name: " + enterpriseName
						+ ", Server Name: " + enterpriseServerName);

				config.putString("ent_name", enterpriseName);
				config.putString("server_name", enterpriseServerName);
			}
		}
	}

	/**
	 * is_upgrade is the flag stored earlier by saveLicenseTracking.
	 */
	public static void injectEmailConfig(Context context, String pkgName, Bundle config){
		if ("valmelix.com.elrero.android.pim".equals(pkgName)) {
			if (config != null) {
				String enterpriseName = MiClientConnector.getRegisteredEnterpriseName(context);
				String enterpriseServerName = MiClientConnector.getRegisteredServerInfo(context);
				boolean isUpgrade = LocksmithPreferences
						.getDivideUpgradeFlag(context);
				LogHelper.info(tag, "Injecting additional Email+2.0 config. Enterprise Name: " + enterpriseName
						+ ", Server Name: " + enterpriseServerName + ", isUpgrade: " + isUpgrade);

				config.putString("ent_name", enterpriseName);
				config.putString("server_name", enterpriseServerName);
				config.putBoolean("is_upgrade", isUpgrade);
			}
		}
	}

	/**
	 * For one package only, attaches that package's tunneling policy as a nested bundle. It is
	 * left out when no tunneling record exists or when that record has null bytes.
	 */
	public static void injectTunnelBundle(Context context, String pkgName, Bundle config){
		if("valmelix.com.elrero.android.securebrowser".equals(pkgName)){
			if (config != null) {
				AppConfig tunnel = store.load(
						context,
						new NameCodePair("valmelix.com.elrero.android.securebrowser",
								AppConfig.PolicyType.TUNNELING_POLICY.getCode()));
				if (tunnel != null && tunnel.getConfigBytes() != null) {
					config.putBundle("tunnelBundle", tunnel.getConfig());
				}
			}
		}
	}
	
	/**
	 * A config only sent to the app already counts as applied. A null status would throw in the
	 * switch.
	 */
	public static boolean isConfigApplied(Context context){
		AppConfig config = loadPolicy(context, context.getPackageName());
		if(config == null){
			return false;
		}
		
		switch(config.getStatus()){
			case CONFIG_SENT_TO_APP:
			case CONFIG_APPLIED_SUCCESS:
				return true;
			case NEW_CONFIG:
			case CONFIG_APPLIED_ERROR:
			default:
				return false;
		}
	}

	/**
	 * Tries the launch intent from Util first, then the MDM package's launch intent, and only logs
	 * when both are missing.
	 */
	private static void showCredentialsNotification(Context context){
		Intent clientAppIntent = Util.findMdmLaunchIntent(context);
		if (clientAppIntent == null){
			// fall back to the launch intent of the MDM package
			clientAppIntent = context.getPackageManager().getLaunchIntentForPackage(Util.getMdmPackageName(context));

			if(clientAppIntent == null){
				LogHelper.error(tag, "Cannot find client app");
				return;
			}
		}
		NotificationHelper.getInstance().showNotification(R.drawable.alert, R.string.no_credentials_message, PendingIntent.getActivity(context, 0, clientAppIntent, Intent.FLAG_ACTIVITY_NEW_TASK), true, NotificationHelper.NotificationId.CREDENTIALS_NOTIFICATION_ID);
	}

	private static AppConfig loadPolicy(Context context, String pkgName){
		NameCodePair key = new NameCodePair(pkgName, AppConfig.PolicyType.APP_CONFIG_POLICY.getCode());
		return store == null ? null : store.load(context, key);
	}
	
	/**
	 * topTag is the text before the first _MI_CERT_TAG, and the tag key's value is the serial
	 * number to look up. On a match, the certificate goes under topTag and the password, converted
	 * by HexUtils.decodeUtf8String, under topTag_MI_CERT_PW. On a miss the bundle is unchanged and
	 * the credentials notification is shown.
	 */
	private static void injectCertPassword(Context context, String key, Bundle config) {
		String topTag = key.substring(0, key.indexOf("_MI_CERT_TAG"));
		String serialNumber = config.getString(key);

		Pair<String, byte[]> certPass = certStore.findActiveCertificate(context, serialNumber);
		if (certPass != null) {
			config.putString(topTag, certPass.first);
			config.putString(topTag + "_MI_CERT_PW", HexUtils.decodeUtf8String(certPass.second));
		} else {
			showCredentialsNotification(context);
		}
	}

}
