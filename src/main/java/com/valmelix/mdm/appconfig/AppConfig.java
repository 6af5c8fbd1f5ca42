package com.valmelix.mdm.appconfig;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One stored policy for a package: the raw config bytes plus version, status and signature. The
 * bundle is parsed again from the bytes on every getConfig call.
 */
public class AppConfig{
			
	/**
	 * getCode is the ordinal, so reordering these constants changes every stored or transmitted
	 * code.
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
		 * Returns null for an unknown code, and callers must handle that.
		 */
		static PolicyType fromCode(int code) {
			for (PolicyType pt: PolicyType.values()) {
				if (code == pt.getCode()) return pt;
			}
			return null;
		}
	}
	
	private long version;
	private String uuid;
	private String packageName;
	private ConfigStatus status;
	
	private PendingAction source;
	private int typeId;
	private byte[] configBytes;
	private String signature;
	
	protected AppConfig(long version, String packageName, String uuid, PendingAction source, int typeId, byte[] configBytes, 
		ConfigStatus status, String signature){		
        this.version = version;
        this.packageName = packageName;
        this.uuid = uuid;
        this.source = source;
        this.typeId = typeId;
        this.configBytes = configBytes;
        this.status = status;
        this.signature = signature;
	}

	/**
	 * An empty array adds nothing, so the name is absent from the bundle rather than mapped to an
	 * empty list. The element kind is taken from the first item only, and later items are cast to
	 * that same kind.
	 */
	private static void putArray(Bundle bundle, String name, a.a.a.b_2 array) {
		if(array.j() == 0) {
			return;
		}
		a.a.a.g first = array.l();
		if(first instanceof a.a.a.i) {
			ArrayList<String> strl = new ArrayList<>();
			for(a.a.a.g item: array.k()) {
				strl.add(((a.a.a.i)item).toString());
			}
			bundle.putStringArrayList(name, strl);
		} else if(first instanceof a.a.a.e_2) {
			ArrayList<Bundle> bunl = new ArrayList<>();
			for(a.a.a.g item: array.k()) {
				bunl.add(toBundle((a.a.a.e_2)item));
			}
			bundle.putParcelableArrayList(name, bunl);
		}
	}
	
	private static Bundle toBundle(a.a.a.e_2 object) {
		Bundle bundle = new Bundle();
		for (String name: object.j()) {
			a.a.a.g value = object.m(name);
			if (value instanceof a.a.a.i) {
				bundle.putString(name, value.toString());
			} else if(value instanceof a.a.a.f){
				a.a.a.f number = (a.a.a.f)value;
				// Only the first matching representation is stored, so a value that passes the
				// first check becomes a long even when it would fit an int.
				if (number.o()) {
					bundle.putLong(name, number.p());
				} else if (number.n()) {
					bundle.putInt(name, number.l());
				} else if (number.m()) {
					bundle.putBoolean(name, number.j());
				}
			} else if (value instanceof a.a.a.c_2) {
				bundle.putByteArray(name, ((a.a.a.c_2)value).j());
			} else if (value instanceof a.a.a.e_2) {
				bundle.putBundle(name, toBundle((a.a.a.e_2)value));
			} else if (value instanceof a.a.a.b_2) {
				putArray(bundle, name, (a.a.a.b_2)value);
			}
		}
		return bundle;
	}
	
	/**
	 * Any parse failure, including a root that is not an object, yields null instead of an
	 * exception.
	 */
	private static Bundle parseBundle(byte[] bytes) {
		try {
			a.a.a.g root = a.a.a.a_2.d(bytes);
			return toBundle((a.a.a.e_2)root);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a freshly parsed Bundle each time, so changes made to it are never written back into
	 * this config.
	 */
	public Bundle getConfig(){
		if(configBytes == null) return null;
		return parseBundle(configBytes);
	}
	
	protected byte[] getConfigBytes(){
		return configBytes;
	}

	public String getSignature(){
		return signature;
	}

	/**
	 * Every field except source takes part in equality, and hashCode matches the same field set.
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
		if (signature == null) {
			if (other.signature != null)
				return false;
		} else if (!signature.equals(other.signature))
			return false;
		if (version != other.version)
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
	
	public long getVersion(){
		return version;
	}
	
	public String getPackageName(){
		return packageName;
	}

    public NameCodePair getKey() {
        return new NameCodePair(packageName, typeId);
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(configBytes);
		result = prime * result
				+ ((signature == null) ? 0 : signature.hashCode());
		result = prime * result + (int) (version ^ (version >>> 32));
		result = prime * result
				+ ((packageName == null) ? 0 : packageName.hashCode());
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + typeId;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}
	
	public PendingAction getSource(){
		return source;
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

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setVersion(long version) {
		this.version = version;
	}
	
	public void setStatus(ConfigStatus status) {
		this.status = status;
	}
	
	@Override
	public String toString() {
		// Parses the config bytes, so logging a config costs a full parse.
		return String.format("pkg: %s \n\tuuid: %s \n\ttypeId: %d \n\tStatus: %s \n\tConfig: %s", getPackageName(), getUuid(), getTypeId(), getStatus(), getConfig()); 
	}

}
