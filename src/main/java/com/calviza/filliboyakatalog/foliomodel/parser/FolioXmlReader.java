/*
 * Turns one article's Folio.xml into an ArticleDescriptor in a single forward pass over an
 * XmlPullParser. readArticleFolioXml sets up the parser and hands it to a fresh Reading, which
 * holds the state of that parse: the target dimensions from the root, and each orientation's
 * rendition once its pages are read. readArticle sends orientation elements to readRendition,
 * which places pages end to end as tiles. It sends overlay elements to readOverlay, which reads
 * placements, states and click actions, and addToTiles then lists each top-level overlay on the
 * tiles it reaches. Placements look up their page's tile, so orientations must precede overlays,
 * and every attribute is read while the parser is still on its start tag.
 */
package com.calviza.filliboyakatalog.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.calviza.filliboyakatalog.foliomodel.Asset;
import com.calviza.filliboyakatalog.foliomodel.BaseOverlayAction;
import com.calviza.filliboyakatalog.foliomodel.ButtonOverlay;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.HtmlAsset;
import com.calviza.filliboyakatalog.foliomodel.HyperlinkOverlay;
import com.calviza.filliboyakatalog.foliomodel.ImageOverlay;
import com.calviza.filliboyakatalog.foliomodel.ImagePanOverlay;
import com.calviza.filliboyakatalog.foliomodel.ImageSequenceOverlay;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.MultiStateOverlay;
import com.calviza.filliboyakatalog.foliomodel.OnEventOverlayBinding;
import com.calviza.filliboyakatalog.foliomodel.OpenLinkAction;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.OverlayAction;
import com.calviza.filliboyakatalog.foliomodel.OverlayActionGroup;
import com.calviza.filliboyakatalog.foliomodel.PdfAsset;
import com.calviza.filliboyakatalog.foliomodel.RasterAsset;
import com.calviza.filliboyakatalog.foliomodel.ScrollableFrameOverlay;
import com.calviza.filliboyakatalog.foliomodel.SleepOverlayAction;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.foliomodel.Tile;
import com.calviza.filliboyakatalog.foliomodel.VideoOverlay;
import com.calviza.filliboyakatalog.foliomodel.WebviewOverlay;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an article's Folio.xml, the file at the top of the article's zip, into the descriptor that
 * ArticleParse applies to the article.
 * <p/>
 * Format. The root is &lt;article&gt;. Its attributes: id (required, the article's id in the
 * folio's manifest), formatVersion and targetViewerVersion ("major.minor.revision"),
 * targetDimensions ("1024x768"), alwaysDisplayOverlays and enableZooming ("true" or "false").
 * Its child elements, in this order:
 * <ul>
 * <li>Metadata, each an element named after its field, holding the value as text: title,
 * description, author, kicker; hasPhoto, hasVideo, hasAudio, hasSlideshow, isAdvertisement,
 * hideFromToc ("true" or "false"); portraitThumbnail, landscapeThumbnail, tocThumbnail (image
 * locations); lastUpdated ("yyyy-MM-dd'T'HH:mm:ss'Z'", UTC); any number of &lt;tag&gt;,
 * &lt;intent&gt; and &lt;otherMetadata name="key"&gt;value&lt;/otherMetadata&gt;. Absent ones leave the
 * article's value alone.</li>
 * <li>&lt;portrait&gt; and &lt;landscape&gt;, one per orientation the article is made for (the
 * article's orientations are those present). Attributes: layout ("horizontal": pages side by side,
 * or "vertical": pages stacked; required), smoothScrolling ("true" or "false"), pageCount (the
 * number of pages to report, when it is not the number of page elements). Children: one &lt;page&gt;
 * per tile, in reading order, each an asset element (below) with an optional &lt;thumbnail&gt; asset
 * child, a low-resolution raster image shown while the page loads. A page's size defaults to the
 * targetDimensions in its orientation. In a right-binding folio the pages of a horizontal layout
 * run from right to left, the first page rightmost.</li>
 * <li>&lt;overlays&gt;, after the orientations: the overlay elements (below). Where overlays overlap,
 * a later one lies above an earlier one.</li>
 * </ul>
 * An asset element has the attributes src (required, the location), type ("raster", "pdf" or
 * "html"; default "raster"), width and height (its size in pixels; default the size of what it
 * fills: its page, or its overlay's bounds). A location (src, uri, thumbnails, states) is relative
 * to the article's folder unless it has a scheme (http:, navto:, goto:, file: ...); relative ones
 * become file: URIs.
 * <p/>
 * Overlays. Each overlay element has the attributes id (actions name their target by it) and
 * contentDescription (optional), and a &lt;portrait&gt; and/or &lt;landscape&gt; child for each
 * orientation it is shown in, with the attributes page (the page's number in reading order, from 0;
 * default 0), x, y, width and height (its bounds in pixels, relative to that page). The overlay is
 * listed on every page its bounds reach. The bounds of every overlay, those in states too, are kept
 * in the article's content coordinates. The overlay elements, with their
 * own attributes (an absent one keeps the model's default) and children:
 * <ul>
 * <li>&lt;image&gt;: per orientation an &lt;asset&gt; (raster or pdf) and, for a pdf, an optional
 * raster &lt;pdfThumbnail&gt;.</li>
 * <li>&lt;imagePan&gt;, &lt;scrollableFrame&gt;: per orientation an &lt;asset&gt;, the larger content.</li>
 * <li>&lt;imageSequence&gt; autoStart, autoStartDelay (ms), framesPerSecond, loopCount (negative:
 * without end), reverseImageOrder, autoPlayStopAtLast, tapEnabled, swipeEnabled,
 * circularViewEnabled: per orientation one &lt;asset&gt; per frame, in order.</li>
 * <li>&lt;button&gt;: per orientation a &lt;normal&gt; and a &lt;down&gt; asset; and &lt;onClick&gt;
 * elements, each holding the action run on a tap (several actions in one onClick run in sequence).</li>
 * <li>&lt;hyperlink&gt; uri, requestNavigationConfirmation, upState and downState (optional image
 * locations).</li>
 * <li>&lt;multiState&gt; autoStart, autoStartDelay: &lt;state id="..."&gt; elements, each holding the
 * overlay elements shown in that state (their pages and bounds as for any overlay).</li>
 * <li>&lt;video&gt; uri, autoStart, autoStartDelay, playInContext, allowPause, showControls.</li>
 * <li>&lt;webview&gt; uri, scaleContentToFit, useTransparentBackground, userInteractionEnabled,
 * autoStart, autoStartDelay.</li>
 * </ul>
 * Actions: &lt;openLink uri requestConfirmation/&gt;, &lt;sleep timeInMs loopCount/&gt;,
 * &lt;sequence loopCount&gt; and &lt;parallel&gt; holding actions, and &lt;play/&gt;, &lt;pause/&gt;,
 * &lt;reset/&gt;, &lt;goToState stateId/&gt;, &lt;nextState/&gt;, &lt;previousState/&gt;, each with an
 * optional target (an overlay id; default the overlay whose binding runs it).
 * <p/>
 * Example:
 * <pre>
 * &lt;article id="story" formatVersion="2.0.0" targetDimensions="1024x768" enableZooming="false"&gt;
 *   &lt;title&gt;The story&lt;/title&gt;&lt;author&gt;A. Writer&lt;/author&gt;&lt;kicker&gt;Feature&lt;/kicker&gt;
 *   &lt;description&gt;A long read&lt;/description&gt;&lt;hasSlideshow&gt;true&lt;/hasSlideshow&gt;
 *   &lt;tocThumbnail&gt;toc.png&lt;/tocThumbnail&gt;&lt;tag&gt;feature&lt;/tag&gt;
 *   &lt;portrait layout="horizontal"&gt;
 *     &lt;page src="p1.png"&gt;&lt;thumbnail src="p1_small.jpg" width="192" height="256"/&gt;&lt;/page&gt;
 *     &lt;page src="p2.pdf" type="pdf"/&gt;
 *   &lt;/portrait&gt;
 *   &lt;landscape layout="vertical" smoothScrolling="true" pageCount="2"&gt;
 *     &lt;page src="story.html" type="html" width="1024" height="1536"/&gt;
 *   &lt;/landscape&gt;
 *   &lt;overlays&gt;
 *     &lt;button id="next"&gt;
 *       &lt;portrait page="1" x="600" y="900" width="120" height="60"&gt;
 *         &lt;normal src="next.png"/&gt;&lt;down src="next_down.png"/&gt;
 *       &lt;/portrait&gt;
 *       &lt;onClick&gt;&lt;nextState target="show"/&gt;&lt;/onClick&gt;
 *     &lt;/button&gt;
 *     &lt;multiState id="show" autoStart="true" autoStartDelay="1000"&gt;
 *       &lt;portrait page="1" x="84" y="100" width="600" height="400"/&gt;
 *       &lt;state id="one"&gt;
 *         &lt;image id="img1"&gt;&lt;portrait page="1" x="84" y="100" width="600" height="400"&gt;&lt;asset src="one.jpg"/&gt;&lt;/portrait&gt;&lt;/image&gt;
 *       &lt;/state&gt;
 *     &lt;/multiState&gt;
 *     &lt;hyperlink id="web" uri="http://127.0.0.1:18642/" requestNavigationConfirmation="true"&gt;
 *       &lt;portrait x="20" y="20" width="200" height="40"/&gt;&lt;landscape x="20" y="20" width="200" height="40"/&gt;
 *     &lt;/hyperlink&gt;
 *   &lt;/overlays&gt;
 * &lt;/article&gt;
 * </pre>
 * The reader is stateless: one instance serves every parse, on any thread.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser
{
    /**
     * Element names are compared with equals, so they are case-sensitive. The asset type and
     * layout values, by contrast, are compared ignoring case.
     */
    private static final String ARTICLE_TAG = "article";
    private static final String PORTRAIT_TAG = "portrait";
    private static final String LANDSCAPE_TAG = "landscape";
    private static final String OVERLAYS_TAG = "overlays";
    private static final String PAGE_TAG = "page";
    private static final String THUMBNAIL_TAG = "thumbnail";
    private static final String STATE_TAG = "state";
    private static final String ON_CLICK_TAG = "onClick";

    @Inject
    public FolioXmlReader()
    {
    }

    /**
     * Reads the Folio.xml in the stream, and closes the stream.
     *
     * @param root the article's folder, against which relative locations are resolved
     * @param isRightBinding whether the article's folio is bound on the right
     * @throws FolioReaderException when the document cannot be read
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inputStream, File root, boolean isRightBinding) throws FolioReaderException
    {
        try
        {
            // createParser is inherited. Whatever it does with the stream, the finally block below
            // closes it.
            XmlPullParser parser = createParser(inputStream);
            // nextTag skips leading whitespace to the first tag. require then throws
            // XmlPullParserException unless that tag is article, so a document with another root
            // ends as a FolioReaderException.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, ARTICLE_TAG);
            // A new Reading for each call keeps one article's renditions and target dimensions out
            // of another parse, even when calls run at the same time on different threads.
            return new Reading(parser, root, isRightBinding).readArticle();
        }
        catch (IOException e)
        {
            // I/O failures and unreadable or invalid content get different messages, and both keep
            // the original exception as the cause. Runtime exceptions are not caught here.
            throw new FolioReaderException("Folio.xml could not be read", e);
        }
        catch (XmlPullParserException e)
        {
            throw new FolioReaderException("Folio.xml is not a valid article manifest", e);
        }
        finally
        {
            // Closed whether the parse succeeds or fails. A failure to close is dropped, so it
            // cannot replace the descriptor or the parse error.
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }
    }

    /**
     * The tiles of one orientation, in place order (left to right, or top to bottom).
     */
    private static class Rendition
    {
        /**
         * Filled in reading order by readRendition, then reversed for a right-to-left rendition,
         * so that position i is the i-th tile from the left or top.
         */
        List<Tile> tiles = new ArrayList<Tile>();
        /**
         * True only for a horizontal layout in a right-binding folio. readPlacement uses it to
         * turn a reading-order page number into a list position.
         */
        boolean rightToLeft;
    }

    /**
     * The state of one parse.
     */
    private class Reading
    {
        private final XmlPullParser _parser;
        private final File _root;
        private final boolean _isRightBinding;
        /**
         * Null when the root has no targetDimensions. Pages then need their own width and height,
         * or readAssetAttributes throws.
         */
        private TargetDimension _targetDimensions;
        /**
         * Set when that orientation's element is read. It is null before then and when the element
         * is absent, and in both cases readPlacement rejects any placement in that orientation.
         */
        private Rendition _portrait;
        private Rendition _landscape;

        Reading(XmlPullParser parser, File root, boolean isRightBinding)
        {
            _parser = parser;
            _root = root;
            _isRightBinding = isRightBinding;
        }

        ArticleDescriptor readArticle() throws IOException, XmlPullParserException
        {
            ArticleDescriptor descriptor = new ArticleDescriptor();
            // All root attributes are read here, while the parser is still on the article start
            // tag; the child loop below moves it away for good. parseVersion and
            // parseTargetDimension are inherited helpers, and their failures end the parse.
            descriptor.id = requireAttribute("id");
            String text = _parser.getAttributeValue(null, "formatVersion");
            if (text != null)
            {
                descriptor.formatVersion = parseVersion(_parser, text);
            }
            text = _parser.getAttributeValue(null, "targetViewerVersion");
            if (text != null)
            {
                descriptor.targetViewerVersion = parseVersion(_parser, text);
            }
            text = _parser.getAttributeValue(null, "targetDimensions");
            if (text != null)
            {
                _targetDimensions = parseTargetDimension(_parser, text);
                descriptor.targetDimensions = _targetDimensions;
            }
            // Without a default, booleanAttribute gives null when the attribute is absent and
            // false for any text other than "true" in any case.
            descriptor.alwaysDisplayOverlays = booleanAttribute("alwaysDisplayOverlays");
            descriptor.enableZooming = booleanAttribute("enableZooming");

            // Children are dispatched by name. Any name other than an orientation or overlays is
            // handed to readMetadata.
            while (nextChild(_parser))
            {
                String tagName = _parser.getName();
                if (tagName.equals(PORTRAIT_TAG))
                {
                    // layout is required, and a missing or unknown value ends the parse. It is
                    // read before the pages so that readRendition knows which axis to place them
                    // along.
                    descriptor.portraitLayoutPolicy = parseLayout(requireAttribute("layout"));
                    descriptor.isPortraitSmoothscrolling = booleanAttribute("smoothScrolling");
                    // Null when absent; the number of page elements is not put in its place.
                    descriptor.portraitPages = integerAttribute("pageCount");
                    // Portrait pages default to narrow by wide: with targetDimensions 1024x768 a
                    // page is 768 wide and 1024 high.
                    Dimension pageSize = _targetDimensions == null ? null
                            : new Dimension(_targetDimensions.narrowDimension, _targetDimensions.wideDimension);
                    _portrait = readRendition(descriptor.portraitLayoutPolicy, pageSize);
                    descriptor.portraitTiles = _portrait.tiles;
                }
                else if (tagName.equals(LANDSCAPE_TAG))
                {
                    descriptor.landscapeLayoutPolicy = parseLayout(requireAttribute("layout"));
                    descriptor.isLandscapeSmoothscrolling = booleanAttribute("smoothScrolling");
                    descriptor.landscapePages = integerAttribute("pageCount");
                    // Landscape swaps the sides: 1024 wide by 768 high for the same target.
                    Dimension pageSize = _targetDimensions == null ? null
                            : new Dimension(_targetDimensions.wideDimension, _targetDimensions.narrowDimension);
                    _landscape = readRendition(descriptor.landscapeLayoutPolicy, pageSize);
                    descriptor.landscapeTiles = _landscape.tiles;
                }
                else if (tagName.equals(OVERLAYS_TAG))
                {
                    // Each child of overlays becomes one top-level overlay. A null result means an
                    // unknown element that readOverlay already skipped, and it is listed nowhere.
                    while (nextChild(_parser))
                    {
                        Overlay overlay = readOverlay();
                        if (overlay != null)
                        {
                            // Only top-level overlays are put on tiles. Overlays inside a
                            // multi-state overlay's states stay in their state's list alone.
                            addToTiles(overlay);
                        }
                    }
                }
                else
                {
                    readMetadata(descriptor, tagName);
                }
            }

            // The orientations come from which orientation elements were read, not from any
            // attribute. With neither element present, orientations keeps the value the new
            // descriptor started with.
            if (_portrait != null && _landscape != null)
            {
                descriptor.orientations = SupportedOrientations.BOTH;
            }
            else if (_portrait != null)
            {
                descriptor.orientations = SupportedOrientations.PORTRAIT_ONLY;
            }
            else if (_landscape != null)
            {
                descriptor.orientations = SupportedOrientations.LANDSCAPE_ONLY;
            }
            return descriptor;
        }

        private void readMetadata(ArticleDescriptor descriptor, String tagName) throws IOException, XmlPullParserException
        {
            if (tagName.equals("portraitThumbnail"))
            {
                // Thumbnail locations are resolved like any other location, so a relative one is
                // stored as the text of a file: URI inside the article's folder.
                descriptor.portraitThumbnail = resolve(readXmlTextNoFail(_parser)).toString();
            }
            else if (tagName.equals("landscapeThumbnail"))
            {
                descriptor.landscapeThumbnail = resolve(readXmlTextNoFail(_parser)).toString();
            }
            else if (tagName.equals("tocThumbnail"))
            {
                descriptor.tocThumbnail = resolve(readXmlTextNoFail(_parser)).toString();
            }
            else if (tagName.equals("lastUpdated"))
            {
                descriptor.lastUpdated = parseDate(_parser, readXmlTextNoFail(_parser));
            }
            else if (tagName.equals("tag"))
            {
                // The lists and the map are created on first use, so an article without such
                // elements leaves them null rather than empty. Repeated tags and intents are all
                // kept, in document order.
                if (descriptor.tags == null)
                {
                    descriptor.tags = new ArrayList<String>();
                }
                descriptor.tags.add(readXmlTextNoFail(_parser));
            }
            else if (tagName.equals("intent"))
            {
                if (descriptor.intents == null)
                {
                    descriptor.intents = new ArrayList<String>();
                }
                descriptor.intents.add(readXmlTextNoFail(_parser));
            }
            else if (tagName.equals("otherMetadata"))
            {
                if (descriptor.otherMetadata == null)
                {
                    descriptor.otherMetadata = new HashMap<String, String>();
                }
                // The name must be taken before the text, because reading the text moves the
                // parser off the start tag. A repeated name keeps the last value.
                String name = requireAttribute("name");
                descriptor.otherMetadata.put(name, readXmlTextNoFail(_parser));
            }
            else if (!readArticleText(_parser, descriptor))
            {
                // An element that readArticleText does not take is skipped whole, so the loop
                // stays on this element's children.
                skipTag(_parser);
            }
        }

        /**
         * Reads the pages of one orientation and lays them out as tiles.
         */
        private Rendition readRendition(LayoutType layout, Dimension pageSize) throws IOException, XmlPullParserException
        {
            Rendition rendition = new Rendition();
            while (nextChild(_parser))
            {
                // Only page children make tiles; any other child is skipped with its content.
                if (_parser.getName().equals(PAGE_TAG))
                {
                    Tile tile = new Tile();
                    // The page's attributes are read before its children. Its size defaults to the
                    // orientation's target page size, and a page without either size fails the
                    // parse.
                    tile.content = readAssetAttributes(pageSize);
                    while (nextChild(_parser))
                    {
                        if (_parser.getName().equals(THUMBNAIL_TAG))
                        {
                            // A thumbnail without width and height takes the page's size, whether
                            // that size came from the page's attributes or from the target.
                            tile.browseThumbnail = readAsset(tile.content.size);
                        }
                        else
                        {
                            skipTag(_parser);
                        }
                    }
                    rendition.tiles.add(tile);
                }
                else
                {
                    skipTag(_parser);
                }
            }

            // Only a horizontal layout runs right to left; vertical pages stack from top to bottom
            // whatever the binding.
            rendition.rightToLeft = _isRightBinding && layout == LayoutType.HORIZONTAL;
            if (rendition.rightToLeft)
            {
                // Reversed so the list runs in place order: pages A, B, C read in that order
                // become C, B, A, with A rightmost.
                Collections.reverse(rendition.tiles);
            }
            // Each tile starts where the previous one ends, along x for horizontal and along y for
            // vertical, so pages may differ in size. Two 768x1024 portrait pages side by side get
            // (0,0,768,1024) and (768,0,1536,1024).
            int offset = 0;
            for (int i = 0; i < rendition.tiles.size(); i++)
            {
                Tile tile = rendition.tiles.get(i);
                Dimension size = tile.content.size;
                // index is the position in place order, which differs from the reading-order page
                // number when the rendition runs right to left.
                tile.index = i;
                if (layout == LayoutType.HORIZONTAL)
                {
                    tile.bounds = new Rect(offset, 0, offset + size.width, size.height);
                    offset += size.width;
                }
                else
                {
                    // Vertical: two 1024x1536 pages get (0,0,1024,1536) and (0,1536,1024,3072).
                    tile.bounds = new Rect(0, offset, size.width, offset + size.height);
                    offset += size.height;
                }
            }
            return rendition;
        }

        /**
         * Reads the overlay element the parser is on, with the overlays of its states.
         *
         * @return the overlay, or null for an element that is no overlay (it is skipped)
         */
        private Overlay readOverlay() throws IOException, XmlPullParserException
        {
            String tagName = _parser.getName();
            // id and every other attribute are read before the child loop below, while the parser
            // is on the overlay's start tag. A missing id stays null.
            String id = _parser.getAttributeValue(null, "id");
            Overlay overlay;
            if (tagName.equals("image"))
            {
                overlay = new ImageOverlay(id);
            }
            else if (tagName.equals("imagePan"))
            {
                overlay = new ImagePanOverlay(id);
            }
            else if (tagName.equals("scrollableFrame"))
            {
                overlay = new ScrollableFrameOverlay(id);
            }
            else if (tagName.equals("imageSequence"))
            {
                ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
                // Each attribute falls back to the field's value as the constructor left it, so an
                // absent attribute keeps the model's default. Text other than "true" gives false,
                // while a non-number in an integer attribute fails the parse.
                sequence.autoStart = booleanAttribute("autoStart", sequence.autoStart);
                sequence.autoStartDelay = intAttribute("autoStartDelay", sequence.autoStartDelay);
                // Parsed as a float after trimming; text that is not a number fails the parse.
                String text = _parser.getAttributeValue(null, "framesPerSecond");
                if (text != null)
                {
                    sequence.framesPerSecond = parseFloat(text);
                }
                sequence.loopCount = intAttribute("loopCount", sequence.loopCount);
                sequence.reverseImageOrder = booleanAttribute("reverseImageOrder", sequence.reverseImageOrder);
                sequence.autoPlayStopAtLast = booleanAttribute("autoPlayStopAtLast", sequence.autoPlayStopAtLast);
                sequence.tapEnabled = booleanAttribute("tapEnabled", sequence.tapEnabled);
                sequence.swipeEnabled = booleanAttribute("swipeEnabled", sequence.swipeEnabled);
                sequence.circularViewEnabled = booleanAttribute("circularViewEnabled", sequence.circularViewEnabled);
                overlay = sequence;
            }
            else if (tagName.equals("button"))
            {
                overlay = new ButtonOverlay(id);
            }
            else if (tagName.equals("hyperlink"))
            {
                HyperlinkOverlay hyperlink = new HyperlinkOverlay(id);
                String text = _parser.getAttributeValue(null, "uri");
                // uri, upState and downState are optional. Those present are resolved against the
                // article's folder unless they carry a scheme.
                hyperlink.uri = text == null ? null : resolve(text);
                hyperlink.requestNavigationConfirmation = booleanAttribute("requestNavigationConfirmation", hyperlink.requestNavigationConfirmation);
                text = _parser.getAttributeValue(null, "upState");
                hyperlink.upStateAssetUri = text == null ? null : resolve(text);
                text = _parser.getAttributeValue(null, "downState");
                hyperlink.downStateAssetUri = text == null ? null : resolve(text);
                overlay = hyperlink;
            }
            else if (tagName.equals("multiState"))
            {
                MultiStateOverlay multiState = new MultiStateOverlay(id);
                multiState.autoStart = booleanAttribute("autoStart", multiState.autoStart);
                multiState.autoStartDelay = intAttribute("autoStartDelay", multiState.autoStartDelay);
                overlay = multiState;
            }
            else if (tagName.equals("video"))
            {
                VideoOverlay video = new VideoOverlay(id);
                String text = _parser.getAttributeValue(null, "uri");
                video.uri = text == null ? null : resolve(text);
                video.autoStart = booleanAttribute("autoStart", video.autoStart);
                video.autoStartDelay = intAttribute("autoStartDelay", video.autoStartDelay);
                video.playInContext = booleanAttribute("playInContext", video.playInContext);
                video.allowPause = booleanAttribute("allowPause", video.allowPause);
                video.showControls = booleanAttribute("showControls", video.showControls);
                overlay = video;
            }
            else if (tagName.equals("webview"))
            {
                WebviewOverlay webview = new WebviewOverlay(id);
                String text = _parser.getAttributeValue(null, "uri");
                webview.uri = text == null ? null : resolve(text);
                webview.scaleContentToFit = booleanAttribute("scaleContentToFit", webview.scaleContentToFit);
                webview.useTransparentBackground = booleanAttribute("useTransparentBackground", webview.useTransparentBackground);
                webview.userInteractionEnabled = booleanAttribute("userInteractionEnabled", webview.userInteractionEnabled);
                webview.autoStart = booleanAttribute("autoStart", webview.autoStart);
                webview.autoStartDelay = intAttribute("autoStartDelay", webview.autoStartDelay);
                overlay = webview;
            }
            else
            {
                // An unknown element is consumed whole and yields null, so the caller can drop it
                // and go on with the next sibling.
                skipTag(_parser);
                return null;
            }
            // Null when the attribute is absent.
            overlay.contentDescriptionForAutomation = _parser.getAttributeValue(null, "contentDescription");

            while (nextChild(_parser))
            {
                String childName = _parser.getName();
                if (childName.equals(PORTRAIT_TAG))
                {
                    // As well as returning the bounds, readPlacement stores that orientation's
                    // assets on the overlay as it reads the placement's children.
                    overlay.portraitBounds = readPlacement(overlay, true);
                }
                else if (childName.equals(LANDSCAPE_TAG))
                {
                    overlay.landscapeBounds = readPlacement(overlay, false);
                }
                else if (childName.equals(STATE_TAG) && overlay instanceof MultiStateOverlay)
                {
                    // The state element counts only under a multi-state overlay; under any other
                    // overlay it is skipped. Its children go through readOverlay again, so states
                    // can hold further multi-state overlays, and their placements use the same
                    // renditions, which puts their bounds in content coordinates too.
                    MultiStateOverlay.State state = new MultiStateOverlay.State(_parser.getAttributeValue(null, "id"));
                    while (nextChild(_parser))
                    {
                        Overlay stateOverlay = readOverlay();
                        if (stateOverlay != null)
                        {
                            state.overlays.add(stateOverlay);
                        }
                    }
                    ((MultiStateOverlay) overlay).states.add(state);
                }
                else if (childName.equals(ON_CLICK_TAG) && overlay instanceof ButtonOverlay)
                {
                    OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                    List<BaseOverlayAction> actions = readActions();
                    // The onClick element counts only under a button. A single action is bound as
                    // it is; zero or several are wrapped in a SEQUENCE group with loopCount 1, so
                    // an empty onClick binds an empty sequence. Each onClick adds its own binding,
                    // in document order.
                    if (actions.size() == 1)
                    {
                        binding.action = actions.get(0);
                    }
                    else
                    {
                        OverlayActionGroup group = new OverlayActionGroup();
                        group.type = OverlayActionGroup.Type.SEQUENCE;
                        group.actions = actions;
                        binding.action = group;
                    }
                    ((ButtonOverlay) overlay).bindings.add(binding);
                }
                else
                {
                    skipTag(_parser);
                }
            }
            return overlay;
        }

        /**
         * Reads an overlay's placement in one orientation and its assets for that orientation.
         *
         * @return the overlay's bounds in the article's content
         */
        private Rect readPlacement(Overlay overlay, boolean portrait) throws IOException, XmlPullParserException
        {
            // Needs the orientation's rendition to be read already, which is why the orientation
            // elements must come before overlays.
            Rendition rendition = portrait ? _portrait : _landscape;
            // page counts in reading order from 0 and defaults to 0. A page outside the
            // rendition's tiles, or a missing rendition, fails the parse.
            int page = intAttribute("page", 0);
            if (rendition == null || page < 0 || page >= rendition.tiles.size())
            {
                throw new XmlPullParserException("Overlay " + overlay.id + " is placed on page " + page
                        + ", which its orientation does not have", _parser, null);
            }
            // A right-to-left list runs opposite to reading order: with 3 pages, page 0 is at list
            // position 2, the rightmost tile.
            Rect pageBounds = rendition.tiles.get(rendition.rightToLeft ? rendition.tiles.size() - 1 - page : page).bounds;
            // x and y are offsets within the page; adding the page tile's origin turns them into
            // content coordinates. In the example in the class comment, the next button sits on
            // page 1 of two 768x1024 portrait pages, so it gets left 768 + 600 = 1368 and top 0 +
            // 900 = 900, which gives bounds (1368, 900, 1488, 960).
            int left = pageBounds.left + intAttribute("x", 0);
            int top = pageBounds.top + intAttribute("y", 0);
            // A missing width or height counts as 0, which gives an empty rect.
            Rect bounds = new Rect(left, top, left + intAttribute("width", 0), top + intAttribute("height", 0));
            // The size of these bounds is the default size of every asset under this placement.
            Dimension size = new Dimension(bounds.width(), bounds.height());

            while (nextChild(_parser))
            {
                String name = _parser.getName();
                // Only these four asset element names are read; any other child is skipped.
                if (!name.equals("asset") && !name.equals("pdfThumbnail") && !name.equals("normal") && !name.equals("down"))
                {
                    skipTag(_parser);
                    continue;
                }
                // The asset is read, and the parser moved past it, before the code checks whether
                // this overlay kind takes it. An asset with no field to hold it, such as normal
                // under image, is dropped, though a bad size or type still fails the parse.
                Asset asset = readAsset(size);
                if (overlay instanceof ImageOverlay)
                {
                    ImageOverlay image = (ImageOverlay) overlay;
                    if (name.equals("asset"))
                    {
                        if (portrait)
                        {
                            image.portraitAsset = asset;
                        }
                        else
                        {
                            image.landscapeAsset = asset;
                        }
                    }
                    else if (name.equals("pdfThumbnail"))
                    {
                        if (portrait)
                        {
                            image.portraitPdfThumbnail = asset;
                        }
                        else
                        {
                            image.landscapePdfThumbnail = asset;
                        }
                    }
                }
                else if (overlay instanceof ImagePanOverlay && name.equals("asset"))
                {
                    if (portrait)
                    {
                        ((ImagePanOverlay) overlay).portraitAsset = asset;
                    }
                    else
                    {
                        ((ImagePanOverlay) overlay).landscapeAsset = asset;
                    }
                }
                else if (overlay instanceof ScrollableFrameOverlay && name.equals("asset"))
                {
                    if (portrait)
                    {
                        ((ScrollableFrameOverlay) overlay).portraitAsset = asset;
                    }
                    else
                    {
                        ((ScrollableFrameOverlay) overlay).landscapeAsset = asset;
                    }
                }
                else if (overlay instanceof ImageSequenceOverlay && name.equals("asset"))
                {
                    ImageSequenceOverlay sequence = (ImageSequenceOverlay) overlay;
                    if (portrait)
                    {
                        // Frame lists are created with the first frame and keep document order. An
                        // orientation with no frames leaves its list null.
                        if (sequence.portraitAssets == null)
                        {
                            sequence.portraitAssets = new ArrayList<Asset>();
                        }
                        sequence.portraitAssets.add(asset);
                    }
                    else
                    {
                        if (sequence.landscapeAssets == null)
                        {
                            sequence.landscapeAssets = new ArrayList<Asset>();
                        }
                        sequence.landscapeAssets.add(asset);
                    }
                }
                else if (overlay instanceof ButtonOverlay)
                {
                    ButtonOverlay button = (ButtonOverlay) overlay;
                    if (name.equals("normal"))
                    {
                        if (portrait)
                        {
                            button.portraitNormalAsset = asset;
                        }
                        else
                        {
                            button.landscapeNormalAsset = asset;
                        }
                    }
                    else if (name.equals("down"))
                    {
                        if (portrait)
                        {
                            button.portraitDownAsset = asset;
                        }
                        else
                        {
                            button.landscapeDownAsset = asset;
                        }
                    }
                }
            }
            return bounds;
        }

        /**
         * Lists a top-level overlay in each tile that its bounds reach, and in the tile of its page.
         */
        private void addToTiles(Overlay overlay)
        {
            addToTiles(overlay, _portrait, overlay.portraitBounds);
            addToTiles(overlay, _landscape, overlay.landscapeBounds);
        }

        private void addToTiles(Overlay overlay, Rendition rendition, Rect bounds)
        {
            // Nothing is listed when the article lacks the orientation or the overlay is not shown
            // in it.
            if (rendition == null || bounds == null)
            {
                return;
            }
            for (Tile tile : rendition.tiles)
            {
                // Rect.intersects needs an overlap of positive size, so a tile is also taken when
                // it contains the overlay's top-left corner; this keeps an overlay of zero width
                // or height at a tile's left or top edge on that tile. With 768-wide tiles, an
                // overlay from x 700 to 900 lands in both tiles, and one from 1368 to 1488 lands
                // only in the second.
                if (Rect.intersects(tile.bounds, bounds) || tile.bounds.contains(bounds.left, bounds.top))
                {
                    tile.overlays.add(overlay);
                }
            }
        }

        /**
         * Reads the actions inside the element the parser is on; unknown elements are skipped.
         */
        private List<BaseOverlayAction> readActions() throws IOException, XmlPullParserException
        {
            List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
            // Loops over the children of the current element, whether that is onClick, sequence or
            // parallel, so groups can nest to any depth.
            while (nextChild(_parser))
            {
                String name = _parser.getName();
                if (name.equals("openLink"))
                {
                    // uri is required and requestConfirmation defaults to false. Both are read
                    // first, then skipTag moves past the element, so any children of openLink are
                    // ignored.
                    actions.add(new OpenLinkAction(resolve(requireAttribute("uri")), booleanAttribute("requestConfirmation", false)));
                    skipTag(_parser);
                }
                else if (name.equals("sleep"))
                {
                    SleepOverlayAction sleep = new SleepOverlayAction();
                    // An absent timeInMs keeps the field's 0, and an absent loopCount keeps 1.
                    sleep.timeInMs = intAttribute("timeInMs", sleep.timeInMs);
                    sleep.loopCount = intAttribute("loopCount", sleep.loopCount);
                    actions.add(sleep);
                    skipTag(_parser);
                }
                else if (name.equals("sequence") || name.equals("parallel"))
                {
                    OverlayActionGroup group = new OverlayActionGroup();
                    // loopCount is read before the recursion, while the parser is still on the
                    // group's start tag. The recursive call reads the group's children, so no
                    // skipTag follows, and parallel groups take a loopCount too.
                    group.type = name.equals("sequence") ? OverlayActionGroup.Type.SEQUENCE : OverlayActionGroup.Type.PARALLEL;
                    group.loopCount = intAttribute("loopCount", group.loopCount);
                    group.actions = readActions();
                    actions.add(group);
                }
                else
                {
                    // A name with no matching type is skipped and adds no action. stateId is
                    // copied whenever it is present, whatever the type.
                    OverlayAction.Type type = actionType(name);
                    if (type != null)
                    {
                        OverlayAction action = new OverlayAction();
                        action.type = type;
                        action.target = _parser.getAttributeValue(null, "target");
                        action.stateId = _parser.getAttributeValue(null, "stateId");
                        actions.add(action);
                    }
                    skipTag(_parser);
                }
            }
            return actions;
        }

        /**
         * Reads the asset element the parser is on, leaving the parser on its end tag.
         */
        private Asset readAsset(Dimension defaultSize) throws IOException, XmlPullParserException
        {
            Asset asset = readAssetAttributes(defaultSize);
            // skipTag moves past any children, so nothing inside an asset element is read.
            skipTag(_parser);
            return asset;
        }

        /**
         * Builds the asset from the attributes of the element the parser is on, which stays there.
         */
        private Asset readAssetAttributes(Dimension defaultSize) throws XmlPullParserException
        {
            // src is required; its location is resolved before the size and type are checked.
            Uri uri = resolve(requireAttribute("src"));
            String type = _parser.getAttributeValue(null, "type");
            Integer width = integerAttribute("width");
            Integer height = integerAttribute("height");
            Dimension size = defaultSize;
            // Either both sizes or neither: a width alone is an error, not a width with a default
            // height.
            if (width != null || height != null)
            {
                if (width == null || height == null)
                {
                    throw new XmlPullParserException("An asset needs both width and height", _parser, null);
                }
                size = new Dimension(width, height);
            }
            // With neither an explicit size nor a default, as when the root lacks
            // targetDimensions, the asset cannot be sized and the parse fails.
            if (size == null)
            {
                throw new XmlPullParserException("The asset " + uri + " has no size", _parser, null);
            }

            // type is compared ignoring case and defaults to raster; any other value fails the
            // parse.
            if (type == null || type.equalsIgnoreCase("raster"))
            {
                return new RasterAsset(uri, size);
            }
            else if (type.equalsIgnoreCase("pdf"))
            {
                return new PdfAsset(uri, size);
            }
            else if (type.equalsIgnoreCase("html"))
            {
                return new HtmlAsset(uri, size);
            }
            throw new XmlPullParserException("Unknown asset type " + type, _parser, null);
        }

        /**
         * A location with a scheme stays as it is; any other is a file in the article's folder.
         */
        private Uri resolve(String location)
        {
            // Relative paths go under the article folder: with folder R, "p1.png" becomes the
            // file: URI of R/p1.png, and "images/a.png" becomes that of R/images/a.png. A location
            // that starts with a scheme such as http: or navto: is returned as parsed.
            Uri uri = Uri.parse(location);
            return uri.getScheme() != null ? uri : Uri.fromFile(new File(_root, location));
        }

        private String requireAttribute(String name) throws XmlPullParserException
        {
            String value = _parser.getAttributeValue(null, name);
            if (value == null)
            {
                // The message names the element and the attribute. As an XmlPullParserException it
                // carries the parser position and leaves readArticleFolioXml as a
                // FolioReaderException.
                throw new XmlPullParserException("<" + _parser.getName() + "> needs the attribute " + name, _parser, null);
            }
            return value;
        }

        private Boolean booleanAttribute(String name)
        {
            String value = _parser.getAttributeValue(null, name);
            // Boolean.valueOf gives true only for "true" in any case, so " TRUE " reads as true
            // after trimming, while "yes" or "1" reads as false rather than as an error.
            return value == null ? null : Boolean.valueOf(value.trim());
        }

        private boolean booleanAttribute(String name, boolean defaultValue)
        {
            Boolean value = booleanAttribute(name);
            // The default applies only when the attribute is absent, not when its text is
            // something other than "true".
            return value == null ? defaultValue : value;
        }

        private Integer integerAttribute(String name) throws XmlPullParserException
        {
            String value = _parser.getAttributeValue(null, name);
            if (value == null)
            {
                return null;
            }
            try
            {
                // Surrounding spaces are allowed, so " 42 " reads as 42. Text such as "42px", or a
                // value beyond the int range, fails the parse.
                return Integer.valueOf(value.trim());
            }
            catch (NumberFormatException e)
            {
                throw new XmlPullParserException("Not a number: " + name + "=" + value, _parser, e);
            }
        }

        private int intAttribute(String name, int defaultValue) throws XmlPullParserException
        {
            Integer value = integerAttribute(name);
            // The default covers only absence; bad text has already thrown in integerAttribute.
            return value == null ? defaultValue : value;
        }

        private float parseFloat(String text) throws XmlPullParserException
        {
            try
            {
                // Trimmed first, so " 12.5 " gives 12.5.
                return Float.parseFloat(text.trim());
            }
            catch (NumberFormatException e)
            {
                throw new XmlPullParserException("Not a number: " + text, _parser, e);
            }
        }

        private LayoutType parseLayout(String text) throws XmlPullParserException
        {
            // Case is ignored, so "Horizontal" and "VERTICAL" are both accepted; any other value
            // fails the parse.
            if (text.equalsIgnoreCase("horizontal"))
            {
                return LayoutType.HORIZONTAL;
            }
            if (text.equalsIgnoreCase("vertical"))
            {
                return LayoutType.VERTICAL;
            }
            throw new XmlPullParserException("Unknown layout " + text, _parser, null);
        }
    }

    /**
     * @return the overlay action an element name stands for, or null
     */
    private static OverlayAction.Type actionType(String name)
    {
        // Names are matched exactly, case included, and each of the six maps to one
        // OverlayAction.Type.
        if (name.equals("play"))
        {
            return OverlayAction.Type.PLAY;
        }
        if (name.equals("pause"))
        {
            return OverlayAction.Type.PAUSE;
        }
        if (name.equals("reset"))
        {
            return OverlayAction.Type.RESET;
        }
        if (name.equals("goToState"))
        {
            return OverlayAction.Type.GO_TO_STATE;
        }
        if (name.equals("nextState"))
        {
            return OverlayAction.Type.NEXT_STATE;
        }
        if (name.equals("previousState"))
        {
            return OverlayAction.Type.PREVIOUS_STATE;
        }
        return null;
    }
}
