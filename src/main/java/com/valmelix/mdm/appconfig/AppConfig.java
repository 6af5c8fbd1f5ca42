/*
 * Holds one stored policy record and turns its property-list bytes into an Android Bundle on
 * request. The nested enums give feature states, the config lifecycle, pending actions and the
 * numeric policy type codes that typeId refers to. getConfig parses the bytes with the plist
 * library, then toBundle and putArray walk the dictionary recursively. getKey pairs the package
 * with the type id, and the dispatcher and helper use that same pair to look records up.
 */
package com.valmelix.mdm.appconfig;

import android.os.Bundle;

import com.dd.plist.NSArray;
import com.dd.plist.NSData;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One stored policy for a package: the raw config bytes plus row id, status and error string. The
 * bundle is parsed again from the bytes on every getConfig call.
 */
public class AppConfig{
			
	/**
	 * getCode returns the ordinal, so the codes follow declaration order: DISABLED is 0, ENABLED
	 * is 1 and PENDING_DISABLE is 5. Reordering or inserting constants changes every later code.
	 */
	public enum FeatureState {
		DISABLED, ENABLED, UNSUPPORTED, ERROR, PENDING_ENABLE, PENDING_DISABLE;
		
		public int getCode(){
			return ordinal();
		}
	}
	
	public enum ConfigStatus {
		NEW_CONFIG, CONFIG_SENT_TO_APP, CONFIG_APPLIED_SUCCESS, CONFIG_APPLIED_ERROR
	}
	
	public enum PendingAction {
		PENDING_ENABLE, PENDING_DISABLE
	}
	
	/**
	 * Unlike FeatureState, these codes are fixed numbers and do not follow declaration order, so
	 * reordering the constants is harmless.
	 */
	public enum PolicyType {
		APP_CONFIG_POLICY(105),
		AUTH_POLICY(103),
		SCREEN_CAPTURE_POLICY(107),
		TUNNELING_POLICY(104);
		
		private final int code;
		
		PolicyType(int code){
			this.code = code;
		}
		
		public int getCode(){
			return code;
		}
		
		/**
		 * Scans the four constants in turn and returns null for any other code, for example 106,
		 * so callers must check for null.
		 */
		static PolicyType fromCode(int code) {
			for (PolicyType pt: PolicyType.values()) {
				if (code == pt.getCode()) return pt;
			}
			return null;
		}
	}
	
	private long id;
	private String uuid;
	private String packageName;
	private ConfigStatus status;
	
	private PendingAction pendingAction;
	private int typeId;
	/**
	 * Raw property-list bytes, which may be null. getConfigBytes returns this same array
	 * reference.
	 */
	private byte[] configBytes;
	private String errorString;
	
	protected AppConfig(long id, String packageName, String uuid, PendingAction pendingAction, int typeId, byte[] configBytes, 
		ConfigStatus status, String errorString){		
        this.id = id;
        this.packageName = packageName;
        this.uuid = uuid;
        this.pendingAction = pendingAction;
        this.typeId = typeId;
        this.configBytes = configBytes;
        this.status = status;
        this.errorString = errorString;
	}

	/**
	 * An empty array adds nothing, so the name is absent from the bundle rather than mapped to an
	 * empty list. The element kind is taken from the last item only, and the other items are cast to
	 * that same kind.
	 */
	private static void putArray(Bundle bundle, String name, NSArray array) {
		if(array.count() == 0) {
			return;
		}
		NSObject last = array.lastObject();
		if(last instanceof NSString) {
			ArrayList<String> strl = new ArrayList<>();
			for(NSObject item: array.getArray()) {
				strl.add(((NSString)item).toString());
			}
			bundle.putStringArrayList(name, strl);
		} else if(last instanceof NSDictionary) {
			ArrayList<Bundle> bunl = new ArrayList<>();
			for(NSObject item: array.getArray()) {
				bunl.add(toBundle((NSDictionary)item));
			}
			bundle.putParcelableArrayList(name, bunl);
		}
	}
	
	/**
	 * Copies each dictionary entry by its plist type: strings, numbers, data, nested dictionaries
	 * (which become nested Bundles) and arrays (through putArray). Values of any other plist type
	 * are left out. For numbers isReal is tested first, then isInteger, then isBoolean, which
	 * gives a long, an int or a boolean.
	 */
	private static Bundle toBundle(NSDictionary object) {
		Bundle bundle = new Bundle();
		for (String name: object.allKeys()) {
			NSObject value = object.objectForKey(name);
			if (value instanceof NSString) {
				bundle.putString(name, value.toString());
			} else if(value instanceof NSNumber){
				NSNumber number = (NSNumber)value;
				if (number.isReal()) {
					bundle.putLong(name, number.longValue());
				} else if (number.isInteger()) {
					bundle.putInt(name, number.intValue());
				} else if (number.isBoolean()) {
					bundle.putBoolean(name, number.boolValue());
				}
			} else if (value instanceof NSData) {
				bundle.putByteArray(name, ((NSData)value).bytes());
			} else if (value instanceof NSDictionary) {
				bundle.putBundle(name, toBundle((NSDictionary)value));
			} else if (value instanceof NSArray) {
				putArray(bundle, name, (NSArray)value);
			}
		}
		return bundle;
	}
	
	/**
	 * Any parse exception, and a ClassCastException when the root is not a dictionary, is printed
	 * and becomes null, so callers cannot tell a bad payload from a missing one.
	 */
	private static Bundle parseBundle(byte[] bytes) {
		try {
			NSObject root = PropertyListParser.parse(bytes);
			return toBundle((NSDictionary)root);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Parses again on every call, so each caller gets a new Bundle it can change without touching
	 * the stored bytes.
	 */
	public Bundle getConfig(){
		if(configBytes == null) return null;
		return parseBundle(configBytes);
	}
	
	protected byte[] getConfigBytes(){
		return configBytes;
	}

	public String getErrorString(){
		return errorString;
	}

	/**
	 * Every field except pendingAction takes part in equality, and hashCode matches the same field set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (AppConfig.class != obj.getClass())
			return false;
		AppConfig other = (AppConfig) obj;
		if (!Arrays.equals(configBytes, other.configBytes))
			return false;
		if (errorString == null) {
			if (other.errorString != null)
				return false;
		} else if (!errorString.equals(other.errorString))
			return false;
		if (id != other.id)
			return false;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		if (status != other.status)
			return false;
		if (typeId != other.typeId)
			return false;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}
	
	public long getId(){
		return id;
	}
	
	public String getPackageName(){
		return packageName;
	}

    /**
     * Package name plus type id. This is the same pair the dispatcher's bundle cache and the store
     * use as a key.
     */
    public NameCodePair getKey() {
        return new NameCodePair(packageName, typeId);
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(configBytes);
		result = prime * result
				+ ((errorString == null) ? 0 : errorString.hashCode());
		// Folds the high and low 32 bits of the long id into one int.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result
				+ ((packageName == null) ? 0 : packageName.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + typeId;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}
	
	public PendingAction getPendingAction(){
		return pendingAction;
	}
	
	public ConfigStatus getStatus(){
		return status;
	}

	public int getTypeId(){
		return typeId;
	}
	
	public String getUuid(){
		return uuid;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setStatus(ConfigStatus status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		// Calls getConfig, so each call parses the bytes again, and the config part prints as null
		// when parsing fails.
		return String.format("pkg: %s \n\tuuid: %s \n\ttypeId: %d \n\tStatus: %s \n\tConfig: %s", getPackageName(), getUuid(), getTypeId(), getStatus(), getConfig()); 
	}

}
