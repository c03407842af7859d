/*
 * Builds the XML credentials body for a sign-in request and reads the server's XML reply into a
 * DirectEntitlementResponse. createCredentialsPayload escapes both values as XML element content.
 * parseSignInResponse reads start tags with the pull-parser helpers inherited from BaseXmlParser
 * and closes the stream it was given.
 */
package com.calviza.filliboyakatalog.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.calviza.filliboyakatalog.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser {

    public static final String AUTH_TOKEN_TAG = "authToken";
    public static final String RESULT_TAG = "result";
    public static final String HTTP_RESPONSE_CODE_ATTR = "httpResponseCode";
    public static final String ERROR_CODE_ATTR = "errorCode";
    
    @Inject
    DirectEntitlementParser()
    {
        // prevent instantiation other than through Dagger to allow for constructor injection
    }
    
    public String createCredentialsPayload(String emailAddress, String password)
        throws DirectEntitlementParserException
    {
        Escaper xmlEscaper = XmlEscapers.xmlContentEscaper();
        
        // Null inputs become empty strings so that escape always receives a string and the
        // elements are written empty.
        if (emailAddress == null)
            emailAddress = "";

        if (password == null)
            password = "";
        
        // Only the two %s slots are filled. For example, an address of a&b is written as
        // <emailAddress>a&amp;b</emailAddress>.
        return String.format((java.util.Locale) null, "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>", xmlEscaper.escape(emailAddress),
                xmlEscaper.escape(password));
    }

    public DirectEntitlementResponse parseSignInResponse(InputStream xmlStream)
            throws DirectEntitlementParserException {
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        
        // A null stream returns a response that still has its defaults: httpResponseCode -1, and
        // token and errorCode null.
        if (xmlStream != null) {
            try {
                XmlPullParser parser = createParser(xmlStream);
    
                // The loop stops at the first END_TAG event that next returns, and it acts only on
                // START_TAG events.
                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        String tag = parser.getName();
    
                        if (tag.equals(RESULT_TAG)) {
                            // Integer.parseInt throws NumberFormatException on a missing or
                            // non-numeric attribute, and that exception is wrapped below.
                            response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, HTTP_RESPONSE_CODE_ATTR));
                            response.errorCode = parser.getAttributeValue(null, ERROR_CODE_ATTR);
                        } else if (tag.equals(AUTH_TOKEN_TAG)) {
                            response.token = readXmlTextNoFail(parser);
                        } else {
                            skipTag(parser);
                        }
                    }
                }
            } catch (IOException e) {
                // I/O, pull-parser and number-format failures are all rethrown as the same checked
                // exception, with the original kept as the cause.
                throw new DirectEntitlementParserException(e);
            } catch (XmlPullParserException e) {
                throw new DirectEntitlementParserException(e);
            } catch (NumberFormatException e) {
                throw new DirectEntitlementParserException(e);
            } finally {
                // Close failures are ignored so that they cannot replace the parsed result or an
                // exception that is already propagating.
                if (xmlStream != null) {
                    try {
                        xmlStream.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        
        return response;
    }

}
