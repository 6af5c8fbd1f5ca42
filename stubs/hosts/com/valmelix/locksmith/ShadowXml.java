package com.valmelix.locksmith;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the device's native Expat parser behind android.util.Xml.parse(String, ContentHandler), which
 * Robolectric cannot load: the JDK's SAX parser with namespace processing on, as Android's ExpatReader has it
 * (so handlers get local names). Registered for every test in robolectric.properties.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.parse(new InputSource(new StringReader(xml)));
        } catch (javax.xml.parsers.ParserConfigurationException | java.io.IOException e) {
            // Android throws AssertionError on IOException; this stub throws SAXException.
            throw new SAXException(e);
        }
    }
}
