/*
 * Handles the SAX events of a policy XML document and copies each recognized parm value onto the
 * PasswordSettings given to the constructor. A parm is applied only while inside a characteristic
 * whose type attribute is exactly AppConnectPolicy, tracked by a flag that each characteristic
 * start sets and any characteristic end clears. Parameter names match regardless of case, and a
 * value that does not parse as a number is skipped so the setting keeps its earlier value.
 */
package com.valmelix.locksmith.login.password;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that applies the AppConnectPolicy parameters of a policy XML document to the
 * password settings.
 */
public final class PolicyXmlHandler extends DefaultHandler {

    /**
     * Receives every applied value directly as parsing proceeds; the handler builds no separate
     * result.
     */
    private PasswordSettings policy;

    /**
     * True only from the start of an AppConnectPolicy characteristic until the next characteristic
     * end.
     */
    private boolean inAppConnectPolicy;

    public PolicyXmlHandler(PasswordSettings policy) {
        this.policy = policy;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        // Any characteristic end clears the flag, so after a characteristic nested inside the
        // policy ends, the outer element's remaining parms are not applied.
        inAppConnectPolicy = inAppConnectPolicy && !("characteristic".equalsIgnoreCase(localName));
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if ("characteristic".equalsIgnoreCase(localName)) {
            // The type match is case-sensitive, unlike the element name match; starting a
            // characteristic of any other type clears the flag.
            inAppConnectPolicy = "AppConnectPolicy".equals(attributes.getValue("type"));
        } else if (inAppConnectPolicy && "parm".equalsIgnoreCase(localName)) {
            String setting = attributes.getValue("name");
            // The catch is per element, so one bad number skips only that parm and parsing
            // continues.
            try {
                if ("PASSWORDREQUIRED".equalsIgnoreCase(setting)) {
                    // A missing value attribute gives Boolean.valueOf(null), which is false. A
                    // numeric setting without a number is skipped instead.
                    policy.setComplexityEnabled(Boolean.valueOf(attributes.getValue("value")));
                } else if ("MINPASSWORDCOMPLEXCHARS".equalsIgnoreCase(setting)) {
                    policy.setMinSymbols(Integer.parseInt(attributes.getValue("value")));
                } else if ("INACTIVITYTIMEOUTMINS".equalsIgnoreCase(setting)) {
                    // Minutes become milliseconds: a value of 15 gives 900000.
                    policy.setLockoutTimeoutMillis(Integer.parseInt(attributes.getValue("value")) * 60 * 1000L);
                } else if ("MAXPASSWORDFAILEDATTEMPTS".equalsIgnoreCase(setting)) {
                    policy.setFailureThreshold(Integer.parseInt(attributes.getValue("value")));
                } else if ("MAXPASSWORDFAILEDATTEMPTSACTIONTYPE".equalsIgnoreCase(setting)) {
                    int actionType = Integer.parseInt(attributes.getValue("value"));
                    policy.setLockoutAction(PasswordSettings.LockoutAction.fromCode(actionType));
                } else if ("MINPASSWORDLENGTH".equalsIgnoreCase(setting)) {
                    policy.setMinLength(Integer.parseInt(attributes.getValue("value")));
                } else if ("HISTORY".equalsIgnoreCase(setting)) {
                    policy.setHistorySize(Integer.parseInt(attributes.getValue("value")));
                } else if ("MAXAGE".equalsIgnoreCase(setting)) {
                    policy.setMaxAgeDays(Integer.parseInt(attributes.getValue("value")));
                } else if ("PASSWORDTYPE".equalsIgnoreCase(setting)) {
                    int passwordType = Integer.parseInt(attributes.getValue("value"));
                    policy.setComplexity(PasswordSettings.ComplexityRule.fromCode(passwordType));
                } else if ("ALLOW_ANDROID_RECOVER_PASSCODE".equalsIgnoreCase(setting)) {
                    // Boolean.parseBoolean gives true only for "true" in any case; any other text
                    // or a missing value gives false.
                    policy.setFingerprintAllowed(Boolean.parseBoolean(attributes.getValue("value")));
                } else if ("ENFORCE_PASSCODE_STRENGTH".equalsIgnoreCase(setting)) {
                    policy.setStrengthMeterEnabled(Boolean.parseBoolean(attributes.getValue("value")));
                } else if ("MINIMUM_PASSCODE_STRENGTH".equalsIgnoreCase(setting)) {
                    int minPasscodeStrength = Integer.parseInt(attributes.getValue("value"));
                    // Maps a 1 to 100 value into bands of twenty: 1 to 20 gives 0, 21 to 40 gives
                    // 1, 55 gives (54 / 20) = 2, 81 to 100 gives 4; zero or less gives 0.
                    int numStrongRange = minPasscodeStrength > 0 ? (minPasscodeStrength - 1) / 20 : 0; // index for 0-highest => 0-4
                    policy.setGoodStrengthScore(numStrongRange);
                } else if ("CUR_AUTH_MECHANISM".equalsIgnoreCase(setting)) {
                    int authMechanism = Integer.parseInt(attributes.getValue("value"));
                    policy.setMode(PasswordSettings.PasswordMode.fromCode(authMechanism));
                } else if ("LOCK_CONTAINER_ON_DEVICELOCK".equalsIgnoreCase(setting)) {
                    policy.setSequenceCheckEnabled(Boolean.parseBoolean(attributes.getValue("value")));
                }
            } catch (NumberFormatException e) {
                // A numeric parm without a number is skipped and its setting keeps its value.
            }
        }
    }
}
