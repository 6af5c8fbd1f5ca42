/*
 * Holds device policy values parsed from an XML document by a SAX handler. parse passes the string
 * to PolicyXmlHandler, which creates a fresh DevicePolicy in startDocument. The handler tracks
 * whether it is inside an AppConnectPolicy or SecurityPolicy characteristic element and copies
 * recognized parm name/value pairs into that object's private fields. A null input returns a
 * shared default instance without parsing. The getters then expose the values, with durations
 * already converted to milliseconds.
 */
package com.valmelix.locksmith.setup;

import android.util.Xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DevicePolicy {

    public static class PolicyXmlHandler extends DefaultHandler {

        /**
         * True only between the start and end of a characteristic element whose type attribute is
         * exactly AppConnectPolicy; while it is set, parm elements are read as app settings.
         */
        boolean appConnectPolicyActive;

        /**
         * Set the same way for type SecurityPolicy. Both flags are assigned from the same type
         * value, so they are never true at once.
         */
        boolean securityPolicyActive;

        /**
         * Created anew in startDocument, so each parse fills its own instance.
         */
        private DevicePolicy result;

        public DevicePolicy getResult() {
            return result;
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
        }

        @Override
        public void endDocument() throws SAXException {
            super.endDocument();
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            // Closing any characteristic element clears both flags, so parm elements outside a
            // policy section are ignored.
            if ("characteristic".equalsIgnoreCase(localName)) {
                appConnectPolicyActive = false;
                securityPolicyActive = false;
            }
        }

        @Override
        public void startDocument() throws SAXException {
            super.startDocument();
            result = new DevicePolicy();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            if ("characteristic".equalsIgnoreCase(localName)) {
                // Element names are compared ignoring case, but the type value must match case
                // exactly; for example, appconnectpolicy sets neither flag.
                appConnectPolicyActive =  "AppConnectPolicy".equals(attributes.getValue("type"));
                securityPolicyActive =  "SecurityPolicy".equals(attributes.getValue("type"));
            } else if (securityPolicyActive && "parm".equalsIgnoreCase(localName)) {
                if("SECURITY_LOG_ENCRYPTION_ENABLED".equalsIgnoreCase(attributes.getValue("name"))){
                    // Boolean.parseBoolean yields true only for the text true in any case; a
                    // missing or different value gives false.
                    result.securityLogEncryptionEnabled = Boolean.parseBoolean(attributes.getValue("value"));
                }
            }else if (appConnectPolicyActive && "parm".equalsIgnoreCase(localName)) {
                String parm = attributes.getValue("name");
                if ("OUTOFCONTACTWIPETIMEOUT".equalsIgnoreCase(parm)) {
                    // The value is in days and must parse as a long. For example, 2 becomes 2 ×
                    // 86,400,000 = 172,800,000 ms.
                    result.outOfContactWipeTimeoutMs = Long.parseLong(attributes.getValue("value")) * 24 * 60 * 60 * 1000;
                } else if ("AUTHINTERVAL".equalsIgnoreCase(parm)) {
                    // Converts minutes to milliseconds; for example, 5 becomes 300,000 ms.
                    result.authIntervalMs = Long.parseLong(attributes.getValue("value")) * 60 * 1000;
                } else if ("CAMERAPOLICY".equalsIgnoreCase(parm)) {
                    result.cameraAllowed = Boolean.parseBoolean(attributes.getValue("value"));
                } else if ("GALLERYPOLICY".equalsIgnoreCase(parm)) {
                    result.galleryAllowed = Boolean.parseBoolean(attributes.getValue("value"));
                } else if ("STREAMINGMEDIA".equalsIgnoreCase(parm)) {
                    result.streamingMediaAllowed = Boolean.parseBoolean(attributes.getValue("value"));
                } else if ("ANDROIDPASTEBOARDPOLICY".equalsIgnoreCase(parm)) {
                    // String policies are stored as given, and are null if the attribute is
                    // absent.
                    result.pasteboardPolicy = attributes.getValue("value");
                } else if ("WEBPOLICY".equalsIgnoreCase(parm)) {
                    result.webAllowed = Boolean.parseBoolean(attributes.getValue("value"));
                } else if ("ALLOW_NON_APPCONNECT_APPS_IN_WAW".equalsIgnoreCase(parm)) {
                    result.allowNonAppConnectAppsInWaw = Boolean.parseBoolean(attributes.getValue("value"));
                } else if ("SCREENCAPTUREPOLICY".equalsIgnoreCase(parm)) {
                    result.screenCapturePolicy = Boolean.parseBoolean(attributes.getValue("value"));
                } else if ("CONTACTSPOLICY".equalsIgnoreCase(parm)) {
                    result.contactsPolicy = attributes.getValue("value");
                } else if ("NOTIFICATIONPOLICY".equalsIgnoreCase(parm)) {
                    result.notificationPolicy = attributes.getValue("value");
                }
            }
        }
    }

    /**
     * Returned for a null policy string, and the same instance is shared by every such call. Its
     * values match those of a freshly constructed, unparsed DevicePolicy.
     */
    private static final DevicePolicy DEFAULT;
    static {
        DEFAULT = new DevicePolicy();
        DEFAULT.cameraAllowed = false;
        DEFAULT.galleryAllowed = false;
        DEFAULT.streamingMediaAllowed = false;
        DEFAULT.webAllowed = true;
        DEFAULT.allowNonAppConnectAppsInWaw = false;
        DEFAULT.securityLogEncryptionEnabled = false;
    }

    public static DevicePolicy parse(String policy) {
        if (policy == null) {
            return DEFAULT;
        }
        PolicyXmlHandler handler = new PolicyXmlHandler();
        try {
            // If parsing throws SAXException, the stack trace is printed and whatever the handler
            // had filled in so far is returned.
            Xml.parse(policy, handler);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return handler.getResult();
    }

    /**
     * Stays -1 when the policy has no OUTOFCONTACTWIPETIMEOUT parm; authIntervalMs below does the
     * same for AUTHINTERVAL.
     */
    private long outOfContactWipeTimeoutMs = -1;

    private long authIntervalMs = -1;

    private boolean cameraAllowed;

    private boolean galleryAllowed;

    private boolean streamingMediaAllowed;

    /**
     * Unlike the other flags this defaults to true, so it becomes false only when a WEBPOLICY parm
     * has a value other than true.
     */
    private boolean webAllowed = true;

    private String pasteboardPolicy;

    private boolean allowNonAppConnectAppsInWaw;

    private boolean screenCapturePolicy;

    private String contactsPolicy;

    private String notificationPolicy;

    private boolean securityLogEncryptionEnabled;

    public boolean getAllowNonAppConnectAppsInWaw() {
        return allowNonAppConnectAppsInWaw;
    }

    public long getAuthIntervalMs() {
        return authIntervalMs;
    }

    public String getPasteboardPolicy() {
        return pasteboardPolicy;
    }

    public long getOutOfContactWipeTimeoutMs() {
        return outOfContactWipeTimeoutMs;
    }

    public boolean getCameraAllowed() {
        return cameraAllowed;
    }

    public boolean getGalleryAllowed() {
        return galleryAllowed;
    }

    public boolean getStreamingMediaAllowed() {
        return streamingMediaAllowed;
    }

    public boolean getWebAllowed() {
        return webAllowed;
    }

    @Override
    public String toString() {
        // Includes only the two durations, both in milliseconds.
        return "Out of Contact Wipe Timeout = " + getOutOfContactWipeTimeoutMs()
                + ", Auth Interval = " + getAuthIntervalMs();
    }

    public boolean getSecurityLogEncryptionEnabled() {
        return securityLogEncryptionEnabled;
    }

}
