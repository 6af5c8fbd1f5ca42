package com.valmelix.locksmith.login.password;

import com.valmelix.logger.LogHelper;

import java.util.Objects;

/**
 * A representation of the policy attributes that control password entry.
 */
public class PasswordPolicyDigest {

    /**
     * The source of settings for the input parameter to the constructor.
     */
    public enum Source {

        /**
         * Signals that default settings will be provided.
         */
        DEFAULT,

        /**
         * Signals that current settings will be provided.
         */
        CURRENT;
    }

    // The type or complexity of password required
    private PasswordSettings.ComplexityRule passwordType;

    // The minimum required length or count of characters in the password
    private int minPasswordLength;

    // The minimum required count of "complex" characters in the password
    private int minComplexChars;

    // Whether to enforce a minimum passcode strength
    private boolean enforcePasscodeStrength;

    // The minimum passcode strength required when enforced
    private int minPasscodeStrength;

    // The password mode to be used
    private PasswordSettings.PasswordMode authenticationMechanism;

    // Whether a password is required
    private boolean passwordRequired;

    /**
     * Creates settings for the given source of password policy attributes.
     *
     * @param source the source of the policy attributes
     */
    public PasswordPolicyDigest(Source source) {
        // A null source matches neither branch, so every field keeps its Java default: zero, false
        // or null.
        if (source == Source.CURRENT) {
            // Each field is copied from the shared settings at construction time; later changes to
            // the settings do not reach this object.
            passwordType = PasswordSettings.getInstance().getComplexity();
            minPasswordLength = PasswordSettings.getInstance().getMinLength();
            minComplexChars = PasswordSettings.getInstance().getMinSymbols();
            enforcePasscodeStrength = PasswordSettings.getInstance().isStrengthMeterEnabled();
            minPasscodeStrength = PasswordSettings.getInstance().getGoodStrengthScore();
            authenticationMechanism = PasswordSettings.getInstance().getMode();
            passwordRequired = PasswordSettings.getInstance().isComplexityEnabled();
        } else if (source == Source.DEFAULT) {
            // Only the complexity rule and the mode come from settings constants; the remaining
            // defaults are fixed here.
            passwordType = PasswordSettings.DEFAULT_COMPLEXITY;
            minPasswordLength = 4;
            minComplexChars = 0;
            enforcePasscodeStrength = false;
            minPasscodeStrength = 1;
            authenticationMechanism = PasswordSettings.DEFAULT_MODE;
            passwordRequired = true;
        }
    }

    /**
     * Creates saved settings for the given password policy attributes.
     *
     * @return a new policy digest loaded from saved settings
     */
    public static PasswordPolicyDigest fromPreferences() {
        // With no saved digest this reads an empty string, which yields an object whose fields all
        // hold Java defaults.
        String policyDigest = PasswordPrefs.getPasswordPolicyAttributes();
        return new PasswordPolicyDigest(policyDigest);
    }

    /**
     * Normalizes legacy saved policy digests so older record formats can be
     * migrated to the current digest shape.
     *
     * @param storedDigest the saved digest string
     * @return the normalized digest string
     */
    public static String normalizeDigest(String storedDigest) {
        // An empty string means nothing is saved, so there is nothing to migrate.
        if (storedDigest.isEmpty()) {
            return storedDigest;
        }

        // The current format from toString has seven tokens, so it matches neither branch and
        // comes back unchanged.
        String[] tokens = storedDigest.split("&");
        // Six tokens with keys is the keyed format that predates the passwordRequired field.
        if (tokens.length == 6 && storedDigest.contains("=")) {
            return parseKeyedDigest(tokens);
        }
        // Five tokens is the unkeyed format, with neither a mode nor passwordRequired.
        if (tokens.length == 5) {
            return parseLegacyDigest(tokens);
        }
        return storedDigest;
    }

    private static String parseLegacyDigest(String[] tokens) {
        final String tag = "PasswordPolicyDigest";
        // Starting from current settings fills the fields the legacy record lacks (mode and
        // passwordRequired) before the positional values overwrite the rest.
        PasswordPolicyDigest policy = new PasswordPolicyDigest(Source.CURRENT);
        for (int idx = 0; idx < tokens.length; ++idx) {
            String token = tokens[idx];
            switch (idx) {
                case 0:
                    // Values are positional: 0 is the complexity code, 1 the length, 2 the complex
                    // count, 3 the strength flag, 4 the strength score. A non-numeric value makes
                    // parseInt throw NumberFormatException.
                    policy.passwordType = PasswordSettings.ComplexityRule.fromCode(Integer.parseInt(token));
                    break;
                case 1:
                    policy.minPasswordLength = Integer.parseInt(token);
                    break;
                case 2:
                    policy.minComplexChars = Integer.parseInt(token);
                    break;
                case 3:
                    policy.enforcePasscodeStrength = Boolean.parseBoolean(token);
                    break;
                case 4:
                    policy.minPasscodeStrength = Integer.parseInt(token);
                    break;
                default:
                    LogHelper.warn(tag, "Unknown password policy token: " + token);
                    break;
            }
        }
        // The result is in the current keyed seven-field format.
        return policy.toString();
    }

    private static String parseKeyedDigest(String[] tokens) {
        final String tag = "PasswordPolicyDigest";
        // As with the legacy format, passwordRequired keeps the current setting because this
        // record does not carry it.
        PasswordPolicyDigest policy = new PasswordPolicyDigest(Source.CURRENT);
        for (int idx = 0; idx < tokens.length; ++idx) {
            String token = tokens[idx];
            // Only the text after the first '=' is used. Key names are ignored and position alone
            // decides the field. A token with no '=' gives indexOf -1, so the whole token becomes
            // the value.
            String value = token.substring(token.indexOf("=") + 1);
            switch (idx) {
                case 0:
                    policy.passwordType = PasswordSettings.ComplexityRule.fromName(value);
                    break;
                case 1:
                    policy.minPasswordLength = Integer.parseInt(value);
                    break;
                case 2:
                    policy.minComplexChars = Integer.parseInt(value);
                    break;
                case 3:
                    policy.enforcePasscodeStrength = Boolean.parseBoolean(value);
                    break;
                case 4:
                    policy.minPasscodeStrength = Integer.parseInt(value);
                    break;
                case 5:
                    policy.authenticationMechanism = PasswordSettings.PasswordMode.fromName(value);
                    break;
                default:
                    LogHelper.warn(tag, "Unknown password policy token: " + token);
                    break;
            }
        }
        return policy.toString();
    }

    /**
     * Creates a policy digest from the given string.
     *
     * @param digest the string representation of a policy digest
     */
    private PasswordPolicyDigest(String digest) {
        // Fields are matched by key name, not position, so their order in the string does not
        // matter. A field that is absent keeps its Java default.
        for (String policyAttribute : digest.split("&")) {
            String[] components = policyAttribute.split("=");
            // A token with no '=' or with more than one is skipped rather than rejected.
            if (components.length != 2) {
                continue;
            }

            // Parse each field based on which value it represents
            String adminField = components[0];
            // Key names are matched case-insensitively, but the enum values go through valueOf,
            // which is case-sensitive and throws IllegalArgumentException on an unknown name.
            String adminValue = components[1];
            if ("passwordType".equalsIgnoreCase(adminField)) {
                passwordType = PasswordSettings.ComplexityRule.valueOf(adminValue);
            } else if ("minPasswordLength".equalsIgnoreCase(adminField)) {
                minPasswordLength = Integer.parseInt(adminValue);
            } else if ("minComplexChars".equalsIgnoreCase(adminField)) {
                minComplexChars = Integer.parseInt(adminValue);
            } else if ("enforcePasscodeStrength".equalsIgnoreCase(adminField)) {
                enforcePasscodeStrength = Boolean.parseBoolean(adminValue);
            } else if ("minPasscodeStrength".equalsIgnoreCase(adminField)) {
                minPasscodeStrength = Integer.parseInt(adminValue);
            } else if ("authenticationMechanism".equalsIgnoreCase(adminField)) {
                authenticationMechanism = PasswordSettings.PasswordMode.valueOf(adminValue);
            } else if ("passwordRequired".equalsIgnoreCase(adminField)) {
                passwordRequired = Boolean.parseBoolean(adminValue);
            }
        }
    }

    /**
     * Returns the authentication mechanism specified in the policy.
     *
     * @return the authentication mechanism value
     */
    public PasswordSettings.PasswordMode getAuthenticationMechanism() {
        return authenticationMechanism;
    }

    /**
     * Determines whether this digest represents a password policy the same as given policy digest.
     * This differs from equals() in that the minimum passcode strength is only compared when
     * passcode strength is enforced.
     *
     * @param policyDigest the digest to be compared
     * @return {@code true} if the policy digests represent the same password policy content; {@code
     * false} otherwise
     */
    public boolean isSameAs(Object policyDigest) {
        if (!(policyDigest instanceof PasswordPolicyDigest)) {
            return false;
        }

        // The strength score counts only when this digest enforces strength. The enforcement flags
        // must already be equal, so the result is the same from either side.
        PasswordPolicyDigest target = (PasswordPolicyDigest) policyDigest;
        return passwordType == target.passwordType &&
                minPasswordLength == target.minPasswordLength &&
                minComplexChars == target.minComplexChars &&
                enforcePasscodeStrength == target.enforcePasscodeStrength &&
                (!enforcePasscodeStrength || minPasscodeStrength == target.minPasscodeStrength) &&
                authenticationMechanism == target.authenticationMechanism &&
                passwordRequired == target.passwordRequired;
    }

    /**
     * Determines whether this digest represents a password policy the same as given policy digest.
     *
     * @param policyDigest the digest to be compared
     * @return {@code true} if this digest represents the same password policy; {@code false}
     * otherwise
     */
    @Override
    public boolean equals(Object policyDigest) {
        if (!(policyDigest instanceof PasswordPolicyDigest)) {
            return false;
        }
        PasswordPolicyDigest target = (PasswordPolicyDigest) policyDigest;
        // Unlike isSameAs, this compares every field, including an unenforced strength score.
        return passwordType == target.passwordType &&
                minPasswordLength == target.minPasswordLength &&
                minComplexChars == target.minComplexChars &&
                enforcePasscodeStrength == target.enforcePasscodeStrength &&
                minPasscodeStrength == target.minPasscodeStrength &&
                authenticationMechanism == target.authenticationMechanism &&
                passwordRequired == target.passwordRequired;
    }

    /**
     * Saves this digest as the current set of policy attributes.
     */
    public void save() {
        PasswordPrefs.setPasswordPolicyAttributes(this.toString());
    }

    @Override
    public int hashCode() {
        // This hashes the same seven fields that equals compares, so equal digests hash alike.
        // Digests that are only isSameAs may hash differently.
        return Objects.hash(
                passwordType, minPasswordLength, minComplexChars, enforcePasscodeStrength,
                minPasscodeStrength, authenticationMechanism, passwordRequired);
    }

    /**
     * Converts the policy digest to a string.
     *
     * @return the string representation of this digest
     */
    @Override
    public String toString() {
        // Keys here must match the names the string constructor looks for, or saved values would
        // silently fall back to defaults.
        String passwordTypeField = "passwordType=" + passwordType;
        String minPasswordLengthField = "minPasswordLength=" + minPasswordLength;
        String minComplexCharacterField = "minComplexChars=" + minComplexChars;
        String enforcePasscodeStrengthField = "enforcePasscodeStrength=" + enforcePasscodeStrength;
        String minPasscodeStrengthField = "minPasscodeStrength=" + minPasscodeStrength;
        String authenticationMechanismField =
                "authenticationMechanism=" + authenticationMechanism;
        String passwordRequiredField = "passwordRequired=" + passwordRequired;
        // Seven '&'-joined fields, the shape normalizeDigest leaves untouched; adding or removing
        // a field changes the token counts it relies on.
        return new StringBuilder(passwordTypeField)
                .append("&")
                .append(minPasswordLengthField)
                .append("&")
                .append(minComplexCharacterField)
                .append("&")
                .append(enforcePasscodeStrengthField)
                .append("&")
                .append(minPasscodeStrengthField)
                .append("&")
                .append(authenticationMechanismField)
                .append("&")
                .append(passwordRequiredField)
                .toString();
    }
}
