/*
 * Holds the password and login policy as one lazily created instance, filled at construction from
 * the appconnect policy XML stored in LocksmithPreferences. Parsing runs through Xml.parse with a
 * PolicyXmlHandler given this instance, and afterwards values change only through loadFromXml and
 * the protected setters. Fields start at the defaults declared here, and PasswordPolicy,
 * PasswordHistory and FingerprintUtils read them through the getters. The nested enums carry
 * numeric codes and name lookups for the policy values.
 */
package com.valmelix.locksmith.login.password;

import android.util.Xml;

import com.valmelix.locksmith.LockSmithWrapper;
import com.valmelix.locksmith.LocksmithPreferences;
import com.valmelix.locksmith.MiClientConnector;
import com.valmelix.locksmith.login.biometric.fingerprint.FingerprintUtils;

import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

public class PasswordSettings {
    static final PasswordMode DEFAULT_MODE = PasswordMode.PASSWORD;
    static final ComplexityRule DEFAULT_COMPLEXITY = ComplexityRule.SIMPLE;
    static final LockoutAction DEFAULT_LOCKOUT = LockoutAction.BLOCK;
    /**
     * 15 minutes, that is 900000 ms.
     */
    static final long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(15);
    private static PasswordSettings instance = null;
    /**
     * Set after the constructor's load attempt, whether or not any XML was present or parsed.
     */
    private boolean loaded;

    private boolean complexityEnabled = true;
    private PasswordMode mode = DEFAULT_MODE;
    private ComplexityRule complexity = DEFAULT_COMPLEXITY;
    /**
     * Defaults: 4 characters minimum, no required symbols, and a failure threshold of 0, which
     * makes the block and retire checks in PasswordPolicy return false.
     */
    private int minLength = 4;
    private int minSymbols = 0;
    private int failureThreshold = 0;
    /**
     * Defaults to 0, which turns off the maximum-age check.
     */
    private int maxAgeDays;
    /**
     * One history entry by default; PasswordHistory stores entries without hashes when this is 0
     * or less.
     */
    private int historySize = 1;
    private LockoutAction lockoutAction = DEFAULT_LOCKOUT;
    private long lockoutTimeoutMillis = DEFAULT_TIMEOUT;
    private boolean fingerprintAllowed = false;
    private boolean strengthMeterEnabled = false;
    /**
     * Compared with the zxcvbn score in PasswordPolicy.estimateStrength: lower is POOR, equal is
     * GOOD, higher is STRONG.
     */
    private int goodStrengthScore = 1;
    private boolean sequenceCheckEnabled = false;


    public boolean isFingerprintAllowed() {
        return fingerprintAllowed;
    }

    public PasswordMode getMode() {
        return mode;
    }

    public boolean isStrengthMeterEnabled() {
        return strengthMeterEnabled;
    }

    public long getLockoutTimeoutMillis() {
        return lockoutTimeoutMillis;
    }

    public boolean isSequenceCheckEnabled() {
        return sequenceCheckEnabled;
    }

    public LockoutAction getLockoutAction() {
        return lockoutAction;
    }

    public int getFailureThreshold() {
        return failureThreshold;
    }

    public int getMaxAgeDays() {
        return maxAgeDays;
    }

    public int getMinSymbols() {
        return minSymbols;
    }

    public int getGoodStrengthScore() {
        return goodStrengthScore;
    }

    protected void setGoodStrengthScore(int goodStrengthScore) {
        this.goodStrengthScore = goodStrengthScore;
    }

    public int getMinLength() {
        return minLength;
    }

    protected void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getHistorySize() {
        return historySize;
    }

    protected void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public boolean isComplexityEnabled() {
        return complexityEnabled;
    }

    protected void setComplexityEnabled(boolean complexityEnabled) {
        this.complexityEnabled = complexityEnabled;
    }

    public ComplexityRule getComplexity() {
        return complexity;
    }

    protected void setComplexity(ComplexityRule complexity) {
        this.complexity = complexity;
    }

    public boolean isLoaded() {
        return loaded;
    }

    private PasswordSettings() {
        // Loading happens once, when getInstance first creates the instance.
        loadFromXml(LocksmithPreferences.getAppconnectPolicy(LockSmithWrapper.getAppContext()));
        loaded = true;
    }

    public static PasswordSettings getInstance() {
        if (instance == null) {
            instance = new PasswordSettings();
        }
        return instance;
    }

    public void loadFromXml(String policyXml)
    {
        // Null or empty XML leaves every value as it was.
        if ((policyXml == null) || (policyXml.isEmpty())) {
           return;
        }
        PolicyXmlHandler handler = new PolicyXmlHandler(this);
        try {
            Xml.parse(policyXml, handler);
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }

    protected void setFingerprintAllowed(boolean enableFingerprint) {
        fingerprintAllowed = enableFingerprint;
    }

    protected void setMode(PasswordMode newMode)
    {

        if (newMode == PasswordMode.FINGERPRINT) {
            // FINGERPRINT needs hardware support and must not be blocked.
            if (FingerprintUtils.isHardwareSupported(LockSmithWrapper.getAppContext()) && (!MiClientConnector.isFingerprintBlocked())) {
                mode = PasswordMode.FINGERPRINT;
            } else {
                // Otherwise fall back to PASSWORD.
                mode = PasswordMode.PASSWORD;
            }
        } else {
            mode = newMode;
        }
    }

    protected void setStrengthMeterEnabled(boolean strengthMeterEnabledParam) {
        strengthMeterEnabled = strengthMeterEnabledParam;
    }

    protected void setLockoutTimeoutMillis(long timeout) {
        lockoutTimeoutMillis = timeout;
    }

    protected void setSequenceCheckEnabled(boolean enableSequenceCheck) {
        sequenceCheckEnabled = enableSequenceCheck;
    }

    protected void setFailureThreshold(int maxFailures) {
        failureThreshold = maxFailures;
    }

    protected void setLockoutAction(LockoutAction action) {
        lockoutAction = action;
    }

    protected void setMaxAgeDays(int maxAge) {
        maxAgeDays = maxAge;
    }

    protected void setMinSymbols(int minNumberOfSymbols) {
        minSymbols = minNumberOfSymbols;
    }

    /**
     * Codes differ from declaration order, so a policy number must be mapped with fromCode, not
     * ordinal. fromName matches constant names ignoring case and returns null when none match,
     * while fromCode returns UNKNOWN. Example: "complex" gives COMPLEX and code 7 gives UNKNOWN.
     */
    public static enum ComplexityRule {
        UNKNOWN(-1),
        ALPHANUMERIC(0),
        SIMPLE(1),
        DONTCARE(2),
        COMPLEX(3),
        SIMPLE_NUMERIC(4);

        private int value;

        private ComplexityRule(int aValue) {
            value = aValue;
        }

        public int getValue() {
            return value;
        }

        public static ComplexityRule fromName(String name) {
            for (ComplexityRule c : ComplexityRule.values()) {
                if (c.toString().equalsIgnoreCase(name)) {
                    return c;
                }
            }
            return null;
        }

        public static ComplexityRule fromCode(int value) {
            for (ComplexityRule c : ComplexityRule.values()) {
                if (c.value == value) {
                    return c;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * fromCode maps 0 to BLOCK, 1 to RETIRE and any other code to UNKNOWN.
     */
    public static enum LockoutAction {
        UNKNOWN(-1),
        BLOCK(0),
        RETIRE(1);
        private int value;
        private LockoutAction(int aValue) {
            value = aValue;
        }
        public static LockoutAction fromCode(int value) {
            for (LockoutAction a : LockoutAction.values()) {
                if (a.value == value) {
                    return a;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * NONE is what PasswordPolicy.estimateStrength returns when the strength meter is turned off.
     */
    public static enum PasswordStrength {
        NONE,
        POOR,
        GOOD,
        STRONG;
    }

    /**
     * As with ComplexityRule, fromName returns null for an unknown name and fromCode returns
     * UNKNOWN for an unknown code.
     */
    public static enum PasswordMode {
        UNKNOWN(-1),
        PASSWORD(0),
        FINGERPRINT(1);
        private int value;

        private PasswordMode(int aValue) {
            value = aValue;
        }

        public static PasswordMode fromName(String name) {
            for (PasswordMode p : PasswordMode.values()) {
                if (p.toString().equalsIgnoreCase(name)) {
                    return p;
                }
            }
            return null;
        }

        public static PasswordMode fromCode(int value) {
            for (PasswordMode p : PasswordMode.values()) {
                if (p.value == value) {
                    return p;
                }
            }
            return UNKNOWN;
        }
    }

}
