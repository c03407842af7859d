/*
 * Supplies the parsing steps that the app's XML readers build on. It creates a pull parser, reads
 * an element's own text, and steps through child elements. It also turns text into versions,
 * dates, target dimensions, booleans and article fields. All the methods keep one rule: a read of
 * an element starts on its start tag and ends on its end tag. That end tag is exactly where
 * nextChild expects the parser to be when it looks for the next sibling.
 */
package com.calviza.filliboyakatalog.utils;

import android.util.Xml;

import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the app's XML response parsers: creates the pull parser and reads an element's text,
 * booleans and nested elements, and the value forms and article texts that the readers share.
 */
public abstract class BaseXmlParser {

    /**
     * The quoted T and Z are matched as literal text, so the time zone comes from parseDate
     * setting UTC, not from the string.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * A parser over the stream, without namespace processing, positioned at START_DOCUMENT.
     */
    protected XmlPullParser createParser(InputStream is) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespace processing off, getName returns a prefixed tag name exactly as written,
        // so the names compared in readArticleText must match it exactly.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser work out the encoding from the XML declaration or the
        // stream.
        parser.setInput(is, null);
        return parser;
    }

    /**
     * Reads the text of the element whose start tag the parser is on and leaves the parser on its
     * end tag. An empty element gives "", and the text of nested elements is skipped.
     */
    protected String readXmlTextNoFail(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        // Depth counts open elements, starting from the one being read. It reaches 0 only on that
        // element's own end tag, which is where the loop stops.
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
                    // Only text directly inside the element is kept. For an element holding x,
                    // then a child holding y, then z, the result is "xz".
                    if (depth == 1) {
                        text.append(parser.getText());
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // A stream that ends before the element closes fails here rather than
                    // returning partial text.
                    throw new XmlPullParserException("Unexpected end of document", parser, null);
                default:
                    break;
            }
        }
        // Trimming drops the indentation and newlines around the value, so content that is only
        // whitespace gives "".
        return text.toString().trim();
    }

    /**
     * Reads the element's text as "true" or "false" (any case); any other text gives defaultValue.
     */
    protected boolean readTextAsBoolean(XmlPullParser parser, boolean defaultValue) throws IOException, XmlPullParserException {
        String text = readXmlTextNoFail(parser);
        // "TRUE" and "False" are accepted, while "1", "yes" and "" all fall through to
        // defaultValue.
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
        // Reading the text walks the element to its end tag with the same depth counting, and the
        // text is then discarded.
        readXmlTextNoFail(parser);
    }

    /**
     * Moves to the next child element of the element the parser is in.
     *
     * @return true on the child's start tag, false on the parent's end tag
     */
    protected static boolean nextChild(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event;
        // Text, whitespace and comment events between children are passed over. The first END_TAG
        // met ends the search, and it is the parent's end tag only if the parser started on the
        // parent's start tag or on a previous child's end tag.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document", parser, null);
            }
        }
        return false;
    }

    /**
     * "major.minor.revision"; any other text throws.
     */
    protected static Version parseVersion(XmlPullParser parser, String text) throws XmlPullParserException {
        try {
            // The IllegalArgumentException from Version.fromString is wrapped, so callers handle
            // one exception type that carries the parser position.
            return Version.fromString(text);
        } catch (IllegalArgumentException e) {
            throw new XmlPullParserException("Not a version: " + text, parser, e);
        }
    }

    /**
     * "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC; any other text throws.
     */
    protected static Date parseDate(XmlPullParser parser, String text) throws XmlPullParserException {
        // A new SimpleDateFormat is made on each call because the class keeps parse state and
        // cannot be shared between threads. Locale.US keeps the digits and field rules independent
        // of the device locale.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(text);
        } catch (ParseException e) {
            throw new XmlPullParserException("Not a date: " + text, parser, e);
        }
    }

    /**
     * "1024x768" gives that rendition; any other text throws.
     */
    protected static TargetDimension parseTargetDimension(XmlPullParser parser, String text) throws XmlPullParserException {
        // "1024x768" splits into "1024" and "768". "1024x" splits into a single part, because
        // trailing empty strings are dropped. "x768" gives an empty first part, and parseInt fails
        // on it. Both bad cases end in the catch.
        String[] sides = text.split("x");
        try {
            if (sides.length != 2) {
                // Throwing NumberFormatException here sends a wrong part count through the same
                // catch and message as bad numbers.
                throw new NumberFormatException(text);
            }
            return new TargetDimension(Integer.parseInt(sides[0].trim()), Integer.parseInt(sides[1].trim()));
        } catch (NumberFormatException e) {
            throw new XmlPullParserException("Not a target dimension: " + text, parser, e);
        }
    }

    /**
     * Reads the element the parser is on into the article field of the same name when it is one of
     * the article's texts (title, description, author, kicker) or flags (hasPhoto, hasVideo,
     * hasAudio, hasSlideshow, isAdvertisement, hideFromToc), and leaves the parser on its end tag.
     *
     * @return whether it was one of them; if not, the parser has not moved
     */
    protected boolean readArticleText(XmlPullParser parser, ArticleDescriptor descriptor) throws IOException, XmlPullParserException {
        // Tag names are compared exactly, so case matters: "Title" is not read, and the method
        // returns false.
        String tagName = parser.getName();
        if (tagName.equals("title")) {
            descriptor.title = readXmlTextNoFail(parser);
        } else if (tagName.equals("description")) {
            descriptor.description = readXmlTextNoFail(parser);
        } else if (tagName.equals("author")) {
            descriptor.author = readXmlTextNoFail(parser);
        } else if (tagName.equals("kicker")) {
            descriptor.kicker = readXmlTextNoFail(parser);
        } else if (tagName.equals("hasPhoto")) {
            // Flags default to false, so a flag element whose text is neither true nor false sets
            // the field to false.
            descriptor.hasPhoto = readTextAsBoolean(parser, false);
        } else if (tagName.equals("hasVideo")) {
            descriptor.hasVideo = readTextAsBoolean(parser, false);
        } else if (tagName.equals("hasAudio")) {
            descriptor.hasAudio = readTextAsBoolean(parser, false);
        } else if (tagName.equals("hasSlideshow")) {
            descriptor.hasSlideshow = readTextAsBoolean(parser, false);
        } else if (tagName.equals("isAdvertisement")) {
            descriptor.isAdvertisement = readTextAsBoolean(parser, false);
        } else if (tagName.equals("hideFromToc")) {
            descriptor.hideFromToc = readTextAsBoolean(parser, false);
        } else {
            // Returning before any read leaves the parser on the start tag, so the caller can
            // handle or skip the element itself.
            return false;
        }
        return true;
    }
}
