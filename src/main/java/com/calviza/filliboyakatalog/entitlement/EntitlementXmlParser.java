/*
 * Turns XML bodies from the entitlement service into TicketResponse and EntitlementsResponse
 * objects, and turns error bodies into thrown EntitlementException subtypes. Each parse method
 * builds a pull parser over the given stream with createParser and walks the root's children in a
 * loop that skips non-start events and unknown tags. It then closes the stream in a finally block,
 * so a stream can be read only once. Entitlement lists are read by nested helpers that descend
 * through entitlements, entitlement and subscriberInfo. The three throw methods read the error
 * body with parseError, try their own specific codes, then fall back to the shared HTTP-status
 * mapping and finally to UNKNOWN_ERROR.
 */
package com.calviza.filliboyakatalog.entitlement;

import com.calviza.filliboyakatalog.entitlement.exceptions.EntitlementException;
import com.calviza.filliboyakatalog.entitlement.exceptions.EntitlementsRetrievalException;
import com.calviza.filliboyakatalog.entitlement.exceptions.ReceiptRegistrationException;
import com.calviza.filliboyakatalog.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses entitlement service responses and their error bodies.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {
    /**
     * Element names expected in the response XML; matching uses String.equals, so it is exact and
     * case-sensitive.
     */
    private static final String RESPONSE_TAG                    = "response";
    private static final String ENTITLEMENTS_DETAILS_RESPONSE_TAG = "entitlementsDetailsResponse";
    private static final String ENTITLEMENTS_TAG                = "entitlements";
    private static final String ENTITLEMENT_TAG                 = "entitlement";
    private static final String TICKET_TAG                      = "ticket";
    private static final String IS_LOGGED_IN_TAG                = "isLoggedIn";
    private static final String PRODUCT_ID_TAG                  = "productId";
    private static final String SOURCE_TAG                     = "source";
    private static final String SUBSCRIBER_INFO_TAG             = "subscriberInfo";
    private static final String SUBSCRIBER_ID_TAG               = "id";
    private static final String SUBSCRIBER_TYPE_TAG             = "type";
    private static final String HTTP_STATUS_TAG                 = "httpStatus";
    private static final String ERROR_CODE_TAG                  = "errorCode";
    private static final String ERROR_MESSAGE_TAG               = "errorMessage";

    /**
     * Values of the errorCode element that select a specific exception; the last two are typed
     * Object, but equals still dispatches to String.equals at runtime, so they compare the same
     * way as the others.
     */
    private static final String INVALID_PURCHASE                = "INVALID_PURCHASE";
    private static final String INVALID_BROKER                  = "INVALID_BROKER";
    private static final String INVALID_TICKET                  = "INVALID_TICKET";
    private static final String INVALID_ARGUMENTS               = "INVALID_ARGUMENTS";
    private static final String STORE_DOWN                      = "STORE_DOWN";
    private static final Object VERIFICATION_FAILED             = "VERIFICATION_FAILED";
    private static final Object PUBLICATION_CONFIGURATION       = "PUBLICATION_CONFIGURATION";

    @Inject
    public EntitlementXmlParser() {
    }

    public TicketResponse parseTicketResponse(InputStream is) throws EntitlementParserException {
        TicketResponse response = new TicketResponse();

        try {
            XmlPullParser parser = createParser(is);
            parser.nextTag();
            // The root must be a response element, otherwise require throws
            // XmlPullParserException, which is rethrown as EntitlementParserException.
            parser.require(XmlPullParser.START_TAG, null, RESPONSE_TAG);

            // Iterate through the document
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    // ignore whitespace
                    continue;
                }

                // The loop stops at the first END_TAG it sees, so each branch must consume its
                // child through that child's own end tag; the next END_TAG is then the root's, and
                // parsing ends there.
                String tagName = parser.getName();
                if (tagName.equals(TICKET_TAG)) {
                    // A repeated tag overwrites the earlier value; a missing one leaves ticket
                    // null and isLoggedIn false.
                    response.ticket = readXmlTextNoFail(parser);
                } else if (tagName.equals(IS_LOGGED_IN_TAG)) {
                    response.isLoggedIn = readTextAsBoolean(parser, false);
                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            throw new EntitlementParserException(e);
        } catch (XmlPullParserException e) {
            throw new EntitlementParserException(e);
        } finally {
            // The stream is closed here on success and on failure alike, so callers must not read
            // it again; close failures are dropped so they cannot replace the result or the parse
            // exception.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return response;
    }

    public EntitlementsResponse parseEntitlementsResponse(InputStream is) throws EntitlementParserException {
        EntitlementsResponse response = new EntitlementsResponse();
        // Created up front so the ticket fields can be stored directly; it is non-null even if
        // neither ticket nor isLoggedIn appears.
        response.ticketResponse = new TicketResponse();

        try {
            XmlPullParser parser = createParser(is);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, ENTITLEMENTS_DETAILS_RESPONSE_TAG);

            // Iterate through the document
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    // ignore whitespace
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals(TICKET_TAG)) {
                    response.ticketResponse.ticket = readXmlTextNoFail(parser);
                } else if (tagName.equals(IS_LOGGED_IN_TAG)) {
                    response.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
                } else if (tagName.equals(ENTITLEMENTS_TAG)) {
                    // entitlements stays null when this element is absent and becomes an empty
                    // list when it is present but has no entitlement children.
                    response.entitlements = parseEntitlements(parser);
                } else {
                    skipTag(parser);
                }
            }

        } catch (IOException e) {
            throw new EntitlementParserException(e);
        } catch (XmlPullParserException e) {
            throw new EntitlementParserException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return response;
    }


    /**
     * Always ends by throwing: first the receipt-specific codes, then the generic status mapping,
     * then ReceiptRegistrationException UNKNOWN_ERROR. For example, status 400 with errorCode
     * INVALID_TICKET matches no case here and breaks, and throwGenericEntitlementError throws
     * EntitlementException INVALID_TICKET. Status 503 with STORE_DOWN throws
     * ReceiptRegistrationException STORE_DOWN instead of the generic SERVICE_UNAVAILABLE.
     */
    public void throwReceiptRegistrationError(InputStream is) throws EntitlementException {
        ResponseError error = parseError(is);
        switch (error.responseCode) {
        case 400: /* bad request */
            // The constant is the receiver, so a null errorCode yields false instead of throwing.
            if (INVALID_PURCHASE.equals(error.errorCode)) {
                throw new ReceiptRegistrationException(ReceiptRegistrationException.INVALID_PURCHASE, error.errorMessage, true);
            } else if (INVALID_BROKER.equals(error.errorCode)) {
                throw new ReceiptRegistrationException(ReceiptRegistrationException.INVALID_BROKER, error.errorMessage, true);
            } else if (PUBLICATION_CONFIGURATION.equals(error.errorCode)) {
                throw new ReceiptRegistrationException(ReceiptRegistrationException.PUBLICATION_CONFIGURATION, error.errorMessage, true);
            }
            break;

        case 503: /* service unavailable */
            if (STORE_DOWN.equals(error.errorCode)) {
                throw new ReceiptRegistrationException(ReceiptRegistrationException.STORE_DOWN, error.errorMessage, true);
            }
            break;

        default: 
            break;
        }

        // Reached only when no receipt-specific case threw. It throws for 401, 404, 500 and 503,
        // and for 400 with INVALID_TICKET or INVALID_ARGUMENTS, so the next line runs only for
        // other statuses or other 400 codes.
        throwGenericEntitlementError(error);
        // The fallback uses the two-argument constructor, so temporary is not set here.
        throw new ReceiptRegistrationException(EntitlementException.UNKNOWN_ERROR, error.errorMessage);
    }

    /**
     * Same three-stage order as the receipt method, with VERIFICATION_FAILED under 503 as the only
     * specific case; a 503 with any other code ends as the generic SERVICE_UNAVAILABLE.
     */
    public void throwEntitlementsRetrievalError(InputStream is) throws EntitlementException {
        ResponseError error = parseError(is);
        switch (error.responseCode) {
        case 503: /* service unavailable */
            if (VERIFICATION_FAILED.equals(error.errorCode)) {
                throw new EntitlementsRetrievalException(EntitlementsRetrievalException.VERIFICATION_FAILED, error.errorMessage, true);
            }
            break;

        default:            
            break;
        }

        throwGenericEntitlementError(error);
        throw new EntitlementsRetrievalException(EntitlementException.UNKNOWN_ERROR, error.errorMessage);
    }

    /**
     * Has no specific cases: the generic mapping runs directly, and anything it lets through
     * becomes EntitlementsRetrievalException UNKNOWN_ERROR.
     */
    public void throwTicketParseError(InputStream is) throws EntitlementException {
        ResponseError error = parseError(is);
        throwGenericEntitlementError(error);

        // default
        throw new EntitlementsRetrievalException(EntitlementException.UNKNOWN_ERROR, error.errorMessage);        
    }


    /**
     * Returns normally only for a status it does not map, or for 400 with an unlisted errorCode;
     * callers then throw their own fallback. A status of 0, the default when no httpStatus element
     * was read, takes the default branch.
     */
    private void throwGenericEntitlementError(ResponseError error) throws EntitlementException {
        switch (error.responseCode) {
        case 400: /* bad request */
            if (INVALID_TICKET.equals(error.errorCode)) {
                throw new EntitlementException(EntitlementException.INVALID_TICKET, error.errorMessage, true);
            } else if (INVALID_ARGUMENTS.equals(error.errorCode)) {
                throw new EntitlementException(EntitlementException.INVALID_ARGUMENTS, error.errorMessage, true);
            }
            break;

        case 401: /* unauthorized */
            // This is the only mapping marked as not temporary.
            throw new EntitlementException(EntitlementException.UNAUTHORIZED, error.errorMessage, false);

        case 404: /* not found */
            throw new EntitlementException(EntitlementException.NOT_FOUND, error.errorMessage, true);

        case 500: /* internal server error */
            throw new EntitlementException(EntitlementException.UNKNOWN_ERROR, error.errorMessage, true);

        case 503: /* service unavailable */
            throw new EntitlementException(EntitlementException.SERVICE_UNAVAILABLE, error.errorMessage, true);

        default:
            break;
        }
    }

    /**
     * Unlike the response parsers it does not check the root element's name, so any root whose
     * children carry httpStatus, errorCode and errorMessage is accepted. Parse and read failures
     * become EntitlementException UNKNOWN_ERROR without the original cause attached.
     */
    private ResponseError parseError(InputStream is) throws EntitlementException {
        ResponseError error = new ResponseError();
        try {
            XmlPullParser parser = createParser(is);
            parser.nextTag();

            // Iterate through the document
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    // ignore whitespace
                    continue;
                }

                String tagName = parser.getName();
                if (tagName.equals(HTTP_STATUS_TAG)) {
                    // The text is converted with Integer.parseInt, so "503" becomes 503 and
                    // selects the 503 cases in the switches above.
                    error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
                } else if (tagName.equals(ERROR_CODE_TAG)) {
                    error.errorCode = readXmlTextNoFail(parser);
                } else if (tagName.equals(ERROR_MESSAGE_TAG)) {
                    error.errorMessage = readXmlTextNoFail(parser);
                } else {
                    skipTag(parser);
                }
            }
        } catch (XmlPullParserException e) {
            throw new EntitlementException(EntitlementException.UNKNOWN_ERROR, "Unable to parse server error message");
        } catch (IOException e) {
            throw new EntitlementException(EntitlementException.UNKNOWN_ERROR, "Trouble reading server error message");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return error;
    }

    /**
     * Collects each entitlement child in document order and skips any other child element.
     */
    private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, ENTITLEMENTS_TAG);

        List<Entitlement> entitlements = new ArrayList<Entitlement>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                // ignore whitespace
                continue;
            }

            String tagName = parser.getName();
            if (tagName.equals(ENTITLEMENT_TAG)) {
                entitlements.add(parseEntitlement(parser));
            } else {
                skipTag(parser);
            }
        }

        return entitlements;
    }

    /**
     * The source element is stored in the entitlement's type field; subscriberInfo is handled by a
     * helper that writes into this same object.
     */
    private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, ENTITLEMENT_TAG);

        Entitlement entitlement = new Entitlement();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                // ignore whitespace
                continue;
            }

            String tagName = parser.getName();
            if (tagName.equals(PRODUCT_ID_TAG)) {
                entitlement.productId = readXmlTextNoFail(parser);
            } else if (tagName.equals(SOURCE_TAG)) {
                entitlement.type = readXmlTextNoFail(parser);
            } else if (tagName.equals(SUBSCRIBER_INFO_TAG)) {
                parseSubscriberInfo(entitlement, parser);
            } else {
                skipTag(parser);
            }
        }

        return entitlement;
    }

    /**
     * Fills subscriberId and subscriberType on the given entitlement instead of returning a value.
     * On return the parser sits on subscriberInfo's end tag, as the caller's loop needs.
     */
    private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, SUBSCRIBER_INFO_TAG);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                // ignore whitespace
                continue;
            }

            String tagName = parser.getName();
            if (tagName.equals(SUBSCRIBER_ID_TAG)) {
                entitlement.subscriberId = readXmlTextNoFail(parser);
            } else if (tagName.equals(SUBSCRIBER_TYPE_TAG)) {
                entitlement.subscriberType = readXmlTextNoFail(parser);
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Holds one parsed error body; the defaults of 0 and empty strings stand when elements are
     * missing, so a body with no httpStatus falls through every switch to UNKNOWN_ERROR.
     */
    private class ResponseError {
        public int responseCode = 0;
        public String errorCode = "";
        public String errorMessage = "";
    }
}
