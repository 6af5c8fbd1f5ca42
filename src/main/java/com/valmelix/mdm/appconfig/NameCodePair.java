/*
 * Holds an immutable name and integer code that compare by value. Two pairs are equal when they
 * have the same exact class, equal names (both null also counts) and the same code, and hashCode
 * combines the same two fields.
 */
package com.valmelix.mdm.appconfig;

public class NameCodePair {
	private final String
		name;
	private final int
		code;

	public NameCodePair(String name, int code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
	    return name;
	}
	public int getCode() {
	    return code;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		// An exact class match is required, so an instance of a subclass never equals a plain
		// pair.
		if (NameCodePair.class != obj.getClass()) {
			return false;
		}
		
		NameCodePair other = (NameCodePair) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		}
		else {
			if (!name.equals(other.name)) {
				return false;
			}
		}
		if (code != other.code) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// For example, a null name with code 5 gives 31*1+0=31, and then 31*31+5=966.
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + code;
		return result;
	}
}
