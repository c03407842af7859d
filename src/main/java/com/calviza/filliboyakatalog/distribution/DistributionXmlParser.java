/*
 * Turns distribution server responses into FolioDescriptor, SectionDescriptor and
 * ArticleDescriptor objects, or into a ticket string, a status flag or an entitlement result. Each
 * public static method makes its own reader, checks the root element with openRoot, walks the
 * root's children with nextChild and closes the stream in a finally block whatever the outcome.
 * readFolio is shared by the issue list, entitlement, manifest and metadata responses. It passes
 * section and article elements to readSection and readArticle, whose typed helpers turn element
 * text into numbers, versions, dates, dimensions and orientations. Malformed XML or values raise
 * XmlPullParserException, which every method except parseStatusResponse wraps in
 * DistributionParserException.
 */
package com.calviza.filliboyakatalog.distribution;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;
import com.calviza.filliboyakatalog.model.vo.SectionDescriptor;
import com.calviza.filliboyakatalog.utils.BaseXmlParser;
import com.calviza.filliboyakatalog.utils.Version;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads the distribution server's XML responses into descriptors. DistributionService calls the
 * static parse methods with the body of a successful response; each closes the stream.
 * <p/>
 * Format. Every value is the text of a child element named after the descriptor field it fills
 * (FolioDescriptor, SectionDescriptor, ArticleDescriptor); an absent element leaves its field null
 * ("no information"), and unknown elements are skipped. Value forms: versions "major.minor.revision"
 * (formatVersion, targetViewerVersion); dates "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC; booleans "true" or
 * "false"; targetDimensions "1024x768"; orientations "portrait", "landscape" or "both";
 * downloadPriority "high" or "normal"; md5 the lower-case hex MD5 of the part's zip.
 * <ul>
 * <li>folio: id, serverVersion, formatVersion, targetViewerVersion, date, lastUpdated, coverDate,
 * magazineTitle, folioNumber, description, issueId, filter, orientation, isRightBinding,
 * targetDimensions, subpath, hasSections, landscapePreviewVersion, portraitPreviewVersion,
 * downloadSize, isFree, productId, price, entitlementType, subscriberId, subscriberType, and the
 * lists &lt;sections&gt; (of &lt;section&gt;) and &lt;articles&gt; (of &lt;article&gt;).</li>
 * <li>section: name ("" is the default section), serverVersion.</li>
 * <li>article: id ("htmlresources" for the shared HTML resources part), serverId, serverVersion,
 * downloadSize, uncompressedSize, md5, downloadPriority, section (the name of its section), index,
 * orientations, title, description, author, kicker, hasPhoto, hasVideo, hasAudio, hasSlideshow,
 * isAdvertisement, hideFromToc, lastUpdated.</li>
 * </ul>
 * The responses:
 * <ul>
 * <li>GET /issues: root &lt;folios&gt;, one &lt;folio&gt; per issue with its folio-level fields; the
 * list is complete. isFree absent counts as false.</li>
 * <li>POST .../catalog/v2/{version}: root &lt;entitlement&gt; with &lt;downloadCompleteNonce&gt; and a
 * &lt;folio&gt; that carries at least id and formatVersion.</li>
 * <li>GET .../manifest/{version}: root &lt;folio&gt; with its sections and articles, each article with
 * its part fields (id, serverId, serverVersion, sizes, md5, section, index...).</li>
 * <li>GET .../{version}/articles/metadata: root &lt;folio&gt; whose articles carry their texts
 * (title, description, author, kicker, flags); it only updates the articles the folio already has.</li>
 * <li>GET /signInWithCredentials and /renewTicket: root &lt;ticket&gt; holding the ticket; an empty
 * ticket means the credentials or the old ticket were refused.</li>
 * <li>GET /verifyPurchaseAllowed and .../issueDownloadComplete: root &lt;status&gt; holding true or
 * false.</li>
 * </ul>
 * Examples:
 * <pre>
 * &lt;folios&gt;
 *   &lt;folio&gt;
 *     &lt;id&gt;issue1&lt;/id&gt;&lt;serverVersion&gt;1&lt;/serverVersion&gt;&lt;formatVersion&gt;2.0.0&lt;/formatVersion&gt;
 *     &lt;magazineTitle&gt;Katalog&lt;/magazineTitle&gt;&lt;folioNumber&gt;Spring&lt;/folioNumber&gt;
 *     &lt;date&gt;2014-03-01T00:00:00Z&lt;/date&gt;&lt;orientation&gt;both&lt;/orientation&gt;
 *     &lt;targetDimensions&gt;1024x768&lt;/targetDimensions&gt;&lt;isRightBinding&gt;false&lt;/isRightBinding&gt;
 *     &lt;portraitPreviewVersion&gt;1&lt;/portraitPreviewVersion&gt;&lt;landscapePreviewVersion&gt;1&lt;/landscapePreviewVersion&gt;
 *     &lt;downloadSize&gt;120000&lt;/downloadSize&gt;&lt;isFree&gt;true&lt;/isFree&gt;&lt;productId&gt;issue1&lt;/productId&gt;
 *   &lt;/folio&gt;
 * &lt;/folios&gt;
 *
 * &lt;entitlement&gt;
 *   &lt;downloadCompleteNonce&gt;n-42&lt;/downloadCompleteNonce&gt;
 *   &lt;folio&gt;&lt;id&gt;issue1&lt;/id&gt;&lt;formatVersion&gt;2.0.0&lt;/formatVersion&gt;&lt;/folio&gt;
 * &lt;/entitlement&gt;
 *
 * &lt;folio&gt;
 *   &lt;sections&gt;&lt;section&gt;&lt;name&gt;&lt;/name&gt;&lt;serverVersion&gt;1&lt;/serverVersion&gt;&lt;/section&gt;&lt;/sections&gt;
 *   &lt;articles&gt;
 *     &lt;article&gt;
 *       &lt;id&gt;cover&lt;/id&gt;&lt;serverId&gt;p1&lt;/serverId&gt;&lt;serverVersion&gt;1&lt;/serverVersion&gt;&lt;index&gt;0&lt;/index&gt;
 *       &lt;section&gt;&lt;/section&gt;&lt;downloadSize&gt;60000&lt;/downloadSize&gt;&lt;uncompressedSize&gt;64000&lt;/uncompressedSize&gt;
 *       &lt;md5&gt;0cc175b9c0f1b6a831c399e269772661&lt;/md5&gt;&lt;orientations&gt;both&lt;/orientations&gt;
 *     &lt;/article&gt;
 *   &lt;/articles&gt;
 * &lt;/folio&gt;
 *
 * &lt;folio&gt;
 *   &lt;articles&gt;
 *     &lt;article&gt;&lt;id&gt;cover&lt;/id&gt;&lt;title&gt;Cover&lt;/title&gt;&lt;kicker&gt;Spring&lt;/kicker&gt;&lt;author&gt;Editors&lt;/author&gt;&lt;/article&gt;
 *   &lt;/articles&gt;
 * &lt;/folio&gt;
 *
 * &lt;ticket&gt;T-1234&lt;/ticket&gt;
 *
 * &lt;status&gt;true&lt;/status&gt;
 * </pre>
 */
public class DistributionXmlParser extends BaseXmlParser
{
    /**
     * Root and list element names. Field elements are matched by literal names inside the read
     * methods. SECTION_TAG also names an article's section-name child in readArticle.
     */
    private static final String FOLIOS_TAG = "folios";
    private static final String FOLIO_TAG = "folio";
    private static final String ENTITLEMENT_TAG = "entitlement";
    private static final String DOWNLOAD_COMPLETE_NONCE_TAG = "downloadCompleteNonce";
    private static final String TICKET_TAG = "ticket";
    private static final String STATUS_TAG = "status";
    private static final String SECTIONS_TAG = "sections";
    private static final String SECTION_TAG = "section";
    private static final String ARTICLES_TAG = "articles";
    private static final String ARTICLE_TAG = "article";

    /**
     * Instances are made only inside the static parse methods, one per call, because readFolio and
     * the text helpers it calls are instance methods.
     */
    private DistributionXmlParser()
    {
    }

    /**
     * Reads the issue list (root folios) into one descriptor per folio element.
     */
    public static List<FolioDescriptor> parseFolioCollectionXml(InputStream is) throws IOException, DistributionParserException
    {
        DistributionXmlParser reader = new DistributionXmlParser();
        try
        {
            // A body whose root is not folios makes openRoot throw XmlPullParserException, which
            // the catch below turns into a DistributionParserException.
            XmlPullParser parser = reader.openRoot(is, FOLIOS_TAG);
            List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
            // Each pass stands on the start tag of one child of folios. Every branch must consume
            // that child entirely (readFolio or skipTag) so that the next nextChild call resumes
            // after it.
            while (nextChild(parser))
            {
                if (parser.getName().equals(FOLIO_TAG))
                {
                    FolioDescriptor descriptor = reader.readFolio(parser);
                    // Only isFree gets a default, and only in this response: a listed folio
                    // without that element comes out false, while its other absent fields stay
                    // null. Entitlement and manifest folios keep a null isFree.
                    if (descriptor.isFree == null)
                    {
                        descriptor.isFree = false;
                    }
                    descriptors.add(descriptor);
                }
                else
                {
                    reader.skipTag(parser);
                }
            }
            // An issue list with no folio children gives an empty list, not null.
            return descriptors;
        }
        catch (XmlPullParserException e)
        {
            // Malformed XML, a wrong root or a bad value all end here, for example a serverVersion
            // of 2147483648, which is past int range. The partly built list is dropped.
            throw new DistributionParserException("Unreadable issue list", e);
        }
        finally
        {
            // Runs on return and on every exception, including an IOException while reading, so
            // callers never close the body themselves.
            close(is);
        }
    }

    /**
     * @return the ticket (root ticket), or "" when the server refused the sign-in or renewal
     */
    public static String parseTicketResponse(InputStream is) throws IOException, DistributionParserException
    {
        DistributionXmlParser reader = new DistributionXmlParser();
        try
        {
            XmlPullParser parser = reader.openRoot(is, TICKET_TAG);
            // The root's text is the whole result; no child elements are read.
            return reader.readXmlTextNoFail(parser);
        }
        catch (XmlPullParserException e)
        {
            throw new DistributionParserException("Unreadable ticket response", e);
        }
        finally
        {
            close(is);
        }
    }

    /**
     * @return the status (root status); false when it is not "true" or the body cannot be read
     */
    public static boolean parseStatusResponse(InputStream is) throws IOException
    {
        DistributionXmlParser reader = new DistributionXmlParser();
        try
        {
            XmlPullParser parser = reader.openRoot(is, STATUS_TAG);
            // false is passed as the default, so by the contract above any text other than true
            // yields false.
            return reader.readTextAsBoolean(parser, false);
        }
        catch (XmlPullParserException e)
        {
            // Unlike the other methods, a parse failure is logged and reported as false rather
            // than thrown, so callers see an unreadable status as a refusal. An IOException still
            // propagates.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "Unreadable status response");
            return false;
        }
        finally
        {
            close(is);
        }
    }

    /**
     * Reads the entitlement check (root entitlement): the nonce that the download-complete call
     * returns, and the folio's descriptor.
     */
    public static EntitlementVerificationResponse parseEntitlementVerificationResponse(InputStream is) throws IOException, DistributionParserException
    {
        DistributionXmlParser reader = new DistributionXmlParser();
        try
        {
            XmlPullParser parser = reader.openRoot(is, ENTITLEMENT_TAG);
            EntitlementVerificationResponse response = new EntitlementVerificationResponse();
            // Children may come in any order. A missing nonce or folio leaves that field of the
            // response null, and a repeated one overwrites the earlier value.
            while (nextChild(parser))
            {
                String tagName = parser.getName();
                if (tagName.equals(DOWNLOAD_COMPLETE_NONCE_TAG))
                {
                    response.downloadCompleteNonce = reader.readXmlTextNoFail(parser);
                }
                else if (tagName.equals(FOLIO_TAG))
                {
                    // Every folio field the element carries is read, not only id and
                    // formatVersion.
                    response.folioDescriptor = reader.readFolio(parser);
                }
                else
                {
                    reader.skipTag(parser);
                }
            }
            return response;
        }
        catch (XmlPullParserException e)
        {
            throw new DistributionParserException("Unreadable entitlement response", e);
        }
        finally
        {
            close(is);
        }
    }

    /**
     * Reads a folio's manifest (root folio) with its sections and its parts.
     */
    public static FolioDescriptor parseManifestResponse(InputStream is) throws IOException, DistributionParserException
    {
        DistributionXmlParser reader = new DistributionXmlParser();
        try
        {
            // The root element is itself the folio, so readFolio starts on it directly with no
            // list loop around it.
            return reader.readFolio(reader.openRoot(is, FOLIO_TAG));
        }
        catch (XmlPullParserException e)
        {
            throw new DistributionParserException("Unreadable manifest", e);
        }
        finally
        {
            close(is);
        }
    }

    /**
     * Reads a folio's article metadata (root folio). The result only updates the folio's existing
     * articles: it adds and removes none.
     */
    public static FolioDescriptor parseMetadataResponse(InputStream is) throws IOException, DistributionParserException
    {
        DistributionXmlParser reader = new DistributionXmlParser();
        try
        {
            FolioDescriptor descriptor = reader.readFolio(reader.openRoot(is, FOLIO_TAG));
            // readFolio never sets updateOnly, so in this class only the metadata call produces a
            // descriptor carrying it. The manifest call reads the same shape without it.
            descriptor.updateOnly = true;
            return descriptor;
        }
        catch (XmlPullParserException e)
        {
            throw new DistributionParserException("Unreadable article metadata", e);
        }
        finally
        {
            close(is);
        }
    }

    /**
     * @return the parser on the start tag of the root, which must be rootName
     */
    private XmlPullParser openRoot(InputStream is, String rootName) throws IOException, XmlPullParserException
    {
        XmlPullParser parser = createParser(is);
        // nextTag skips whitespace, comments and the XML declaration to reach the first start tag.
        // Non-whitespace text before the root raises XmlPullParserException.
        parser.nextTag();
        // A null namespace accepts the root in any namespace. A different root name, for example
        // folios given to parseManifestResponse, throws XmlPullParserException.
        parser.require(XmlPullParser.START_TAG, null, rootName);
        return parser;
    }

    /**
     * Reads the element the parser is on as a folio and leaves the parser on its end tag.
     */
    private FolioDescriptor readFolio(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        FolioDescriptor descriptor = new FolioDescriptor();
        // The chain of name checks lets children appear in any order. A repeated element
        // overwrites the earlier value, and an unknown one is skipped with its whole subtree.
        while (nextChild(parser))
        {
            String tagName = parser.getName();
            if (tagName.equals("id"))
            {
                // Text fields such as id and titles are stored as read, so an empty element keeps
                // its text, whereas the typed readers below turn empty text into null.
                descriptor.id = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("serverVersion"))
            {
                descriptor.serverVersion = readInteger(parser);
            }
            else if (tagName.equals("formatVersion"))
            {
                descriptor.formatVersion = readVersion(parser);
            }
            else if (tagName.equals("targetViewerVersion"))
            {
                descriptor.targetViewerVersion = readVersion(parser);
            }
            else if (tagName.equals("date"))
            {
                descriptor.date = readDate(parser);
            }
            else if (tagName.equals("lastUpdated"))
            {
                descriptor.lastUpdated = readDate(parser);
            }
            else if (tagName.equals("coverDate"))
            {
                descriptor.coverDate = readDate(parser);
            }
            else if (tagName.equals("magazineTitle"))
            {
                descriptor.magazineTitle = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("folioNumber"))
            {
                descriptor.folioNumber = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("description"))
            {
                descriptor.description = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("issueId"))
            {
                descriptor.issueId = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("filter"))
            {
                descriptor.filter = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("orientation"))
            {
                descriptor.orientation = readOrientations(parser);
            }
            else if (tagName.equals("isRightBinding"))
            {
                // isRightBinding, hasSections and isFree all read with false as the fallback.
                descriptor.isRightBinding = readTextAsBoolean(parser, false);
            }
            else if (tagName.equals("targetDimensions"))
            {
                descriptor.targetDimensions = readTargetDimension(parser);
            }
            else if (tagName.equals("subpath"))
            {
                descriptor.subpath = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("hasSections"))
            {
                descriptor.hasSections = readTextAsBoolean(parser, false);
            }
            else if (tagName.equals("landscapePreviewVersion"))
            {
                descriptor.landscapePreviewVersion = readInteger(parser);
            }
            else if (tagName.equals("portraitPreviewVersion"))
            {
                descriptor.portraitPreviewVersion = readInteger(parser);
            }
            else if (tagName.equals("downloadSize"))
            {
                // Read as Long, so byte counts past 2147483647 still parse.
                descriptor.downloadSize = readLong(parser);
            }
            else if (tagName.equals("isFree"))
            {
                descriptor.isFree = readTextAsBoolean(parser, false);
            }
            else if (tagName.equals("productId"))
            {
                descriptor.productId = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("price"))
            {
                descriptor.price = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("entitlementType"))
            {
                descriptor.entitlementType = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("subscriberId"))
            {
                descriptor.subscriberId = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("subscriberType"))
            {
                descriptor.subscriberType = readXmlTextNoFail(parser);
            }
            else if (tagName.equals(SECTIONS_TAG))
            {
                // This nested loop walks the children of sections and ends on its end tag, after
                // which the outer loop goes on with the folio's next child. Children that are not
                // section elements are skipped.
                while (nextChild(parser))
                {
                    if (parser.getName().equals(SECTION_TAG))
                    {
                        descriptor.sectionDescriptors.add(readSection(parser));
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            else if (tagName.equals(ARTICLES_TAG))
            {
                while (nextChild(parser))
                {
                    if (parser.getName().equals(ARTICLE_TAG))
                    {
                        // Articles are appended in document order and never deduplicated, so two
                        // article elements with the same id give two descriptors.
                        descriptor.articleDescriptors.add(readArticle(parser));
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            else
            {
                skipTag(parser);
            }
        }
        return descriptor;
    }

    /**
     * The name is stored without the empty-to-null rule the numeric readers apply. This keeps an
     * empty name element, which denotes the default section, apart from an absent one.
     */
    private SectionDescriptor readSection(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        SectionDescriptor descriptor = new SectionDescriptor();
        while (nextChild(parser))
        {
            String tagName = parser.getName();
            if (tagName.equals("name"))
            {
                descriptor.name = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("serverVersion"))
            {
                descriptor.serverVersion = readInteger(parser);
            }
            else
            {
                skipTag(parser);
            }
        }
        return descriptor;
    }

    private ArticleDescriptor readArticle(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        while (nextChild(parser))
        {
            String tagName = parser.getName();
            if (tagName.equals("id"))
            {
                descriptor.id = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("serverId"))
            {
                descriptor.serverId = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("serverVersion"))
            {
                descriptor.serverVersion = readInteger(parser);
            }
            else if (tagName.equals("downloadSize"))
            {
                descriptor.downloadSize = readLong(parser);
            }
            else if (tagName.equals("uncompressedSize"))
            {
                descriptor.uncompressedSize = readLong(parser);
            }
            else if (tagName.equals("md5"))
            {
                descriptor.md5 = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("downloadPriority"))
            {
                descriptor.downloadPriority = readXmlTextNoFail(parser);
            }
            else if (tagName.equals(SECTION_TAG))
            {
                descriptor.section = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("index"))
            {
                descriptor.index = readInteger(parser);
            }
            else if (tagName.equals("orientations"))
            {
                descriptor.orientations = readOrientations(parser);
            }
            else if (tagName.equals("lastUpdated"))
            {
                descriptor.lastUpdated = readDate(parser);
            }
            else if (!readArticleText(parser, descriptor))
            {
                skipTag(parser);
            }
        }
        return descriptor;
    }

    /**
     * An empty element gives null.
     */
    private Integer readInteger(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = readXmlTextNoFail(parser);
        try
        {
            // Empty text gives null rather than 0, which keeps "no information" apart from a real
            // zero. Integer.valueOf accepts a sign, so "-1" parses, while "1.5" or "2147483648"
            // fails.
            return text.isEmpty() ? null : Integer.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            // Rethrown as XmlPullParserException tied to the parser, so the public methods report
            // it like any other malformed XML.
            throw new XmlPullParserException("Not a number: " + text, parser, e);
        }
    }

    /**
     * An empty element gives null.
     */
    private Long readLong(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = readXmlTextNoFail(parser);
        try
        {
            // Same rule as readInteger, but 64-bit: "3000000000" parses here, whereas readInteger
            // would reject it.
            return text.isEmpty() ? null : Long.valueOf(text);
        }
        catch (NumberFormatException e)
        {
            throw new XmlPullParserException("Not a number: " + text, parser, e);
        }
    }

    /**
     * An empty element gives null.
     */
    private Version readVersion(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = readXmlTextNoFail(parser);
        // Empty text is mapped to null first, so parseVersion only sees non-empty text such as
        // "2.0.0".
        return text.isEmpty() ? null : parseVersion(parser, text);
    }

    /**
     * An empty element gives null.
     */
    private Date readDate(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = readXmlTextNoFail(parser);
        return text.isEmpty() ? null : parseDate(parser, text);
    }

    /**
     * "1024x768" gives that rendition; an empty element gives null.
     */
    private TargetDimension readTargetDimension(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = readXmlTextNoFail(parser);
        // As with versions and dates, parseTargetDimension only receives non-empty text.
        return text.isEmpty() ? null : parseTargetDimension(parser, text);
    }

    /**
     * "portrait", "landscape" or "both" (any case); an empty element gives null.
     */
    private SupportedOrientations readOrientations(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String text = readXmlTextNoFail(parser);
        if (text.isEmpty())
        {
            return null;
        }
        // Matched with equalsIgnoreCase, so "Both" or "LANDSCAPE" also match. Each word maps to a
        // constant with a different name, for example portrait to PORTRAIT_ONLY.
        if (text.equalsIgnoreCase("both"))
        {
            return SupportedOrientations.BOTH;
        }
        if (text.equalsIgnoreCase("portrait"))
        {
            return SupportedOrientations.PORTRAIT_ONLY;
        }
        if (text.equalsIgnoreCase("landscape"))
        {
            return SupportedOrientations.LANDSCAPE_ONLY;
        }
        // Any other non-empty text, such as "upright", is an error rather than null and fails the
        // whole response.
        throw new XmlPullParserException("Not an orientation: " + text, parser, null);
    }

    /**
     * Null-safe and quiet: an IOException from close is dropped, so it cannot replace the result
     * already returned or the exception already in flight.
     */
    private static void close(InputStream is)
    {
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }
}
