package com.calviza.filliboyakatalog.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the app's XML response parsers: creates the pull parser and reads an element's text,
 * booleans and nested elements.
 */
public abstract class BaseXmlParser {

    /**
     * A parser over the stream, without namespace processing, positioned at START_DOCUMENT.
     */
    protected XmlPullParser createParser(InputStream is) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(is, null);
        return parser;
    }

    /**
     * Reads the text of the element whose start tag the parser is on and leaves the parser on its
     * end tag. An empty element gives "", and the text of nested elements is skipped.
     */
    protected String readXmlTextNoFail(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.TEXT:
                    if (depth == 1) {
                        text.append(parser.getText());
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
        return text.toString().trim();
    }

    /**
     * Reads the element's text as "true" or "false" (any case); any other text gives defaultValue.
     */
    protected boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws IOException, XmlPullParserException {
        String text = readXmlTextNoFail(parser);
        if ("true".equalsIgnoreCase(text)) {
            return true;
        }
        if ("false".equalsIgnoreCase(text)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Skips the element whose start tag the parser is on, with everything in it, and leaves the
     * parser on its end tag.
     */
    protected void skipTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        readXmlTextNoFail(parser);
    }
}
