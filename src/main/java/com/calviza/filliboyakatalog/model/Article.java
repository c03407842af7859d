/*
 * Models one article of a folio as an ORMLite row: its title, page counts, layout tiles,
 * thumbnails, display flags and the reader's scroll position. New articles are built from an
 * ArticleDescriptor and the owning Folio; stored ones are loaded through the shared static DAO and
 * completed in postConstruct, which rebuilds tags, intents and other metadata from a Base64 string
 * column. updateWith merges a later descriptor under the write lock, records each changed property
 * and dispatches the list on the changed signal after unlocking. persist serializes the
 * collections back into that column before FolioPart writes the row. Accessors read under the read
 * lock, and scroll position changes go out on a separate signal.
 */
package com.calviza.filliboyakatalog.model;

import android.net.Uri;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.foliomodel.Tile;
import com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory;
import com.calviza.filliboyakatalog.library.operation.PartDownload;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.model.vo.ArticleInstallationDescriptor;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.signal.ChangeSignalMessage;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.ModificationKey;
import com.calviza.filliboyakatalog.utils.Version;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class Article extends FolioPart<Article>
{
    public static final String DEFAULT_MANIFEST = "Folio.xml";
    public static final String META_INF_DIRECTORY = "META-INF";

    public static final String INDEX = "index";
    public static final String ORIENTATIONS = "orientations";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String AUTHOR = "author";
    public static final String HAS_PHOTO = "hasPhoto";
    public static final String HAS_VIDEO = "hasVideo";
    public static final String HAS_AUDIO = "hasAudio";
    public static final String HAS_SLIDESHOW = "hasSlideshow";
    public static final String KICKER = "kicker";
    public static final String IS_ADVERTISEMENT = "isAdvertisement";
    public static final String HIDE_FROM_TOC = "hideFromToc";
    public static final String PORTRAIT_PAGES = "portraitPages";
    public static final String LANDSCAPE_PAGES = "landscapePages";
    public static final String PORTRAIT_TILES = "portraitTiles";
    public static final String PORTRAIT_LAYOUT_POLICY = "portraitLayoutPolicy";
    public static final String PORTRAIT_SMOOTHSCROLLING = "portraitSmoothScrolling";
    public static final String LANDSCAPE_TILES = "landscapeTiles";
    public static final String LANDSCAPE_LAYOUT_POLICY = "landscapeLayoutPolicy";
    public static final String LANDSCAPE_SMOOTHSCROLLING = "landscapeSmoothScrolling";
    public static final String TARGET_DIMENSIONS = "targetDimensions";
    public static final String FORMAT_VERSION = "formatVersion";
    public static final String TARGET_VIEWER_VERSION = "targetViewerVersion";
    public static final String LANDSCAPE_THUMBNAIL = "landscapeThumbnail";
    public static final String PORTRAIT_THUMBNAIL = "portraitThumbnail";
    public static final String TOC_THUMBNAIL = "tocThumbnail";
    public static final String LAST_UPDATED = "lastUpdated";
    public static final String ALWAYS_DISPLAY_OVERLAYS = "alwaysDisplayOverlays";
    public static final String ENABLE_ZOOMING = "enableZooming";
    public static final String TAGS = "tags";
    public static final String INTENTS = "intents";
    public static final String OTHER_METADATA = "otherMetadata";
    public static final String SCROLL_POSITION = "articleScrollPosition";
    public static final String COLLECTION_DATA = "collectionData";
    public static final String IS_ARTICLE_MANIFEST_LOADED = "isArticleManifestLoaded";

    /**
     * Set by Article$$StaticInjection; it must be in place before the first getDao call, which
     * dereferences it.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    /**
     * Shared by every Article and created on first use by getDao.
     */
    static Dao<Article, String> _dao = null;

    /**
     * Returns the cached DAO, creating it through the persistence manager on the first call only;
     * a SQLException from createDao leaves _dao null, so the next call tries again.
     */
    public static Dao<Article, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Article.class);
        }

        return _dao;
    }


    /**
     * Created in postConstruct, so it is null on an instance that has not been through
     * postConstruct yet.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

    /**
     * Stored as a serialized blob; a new article starts at the beginning.
     */
    @DatabaseField(columnName=SCROLL_POSITION, dataType=DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

    @DatabaseField(columnName=ORIENTATIONS)
    private SupportedOrientations _orientations = null;
    @DatabaseField(columnName=TITLE)
    private String _title = null;
    @DatabaseField(columnName=DESCRIPTION, dataType=DataType.LONG_STRING)
    private String _description = null;
    @DatabaseField(columnName=AUTHOR)
    private String _author = null;
    @DatabaseField(columnName=KICKER)
    private String _kicker = null;
    @DatabaseField(columnName=HAS_PHOTO)
    private boolean _hasPhoto = false;
    @DatabaseField(columnName=HAS_VIDEO)
    private boolean _hasVideo = false;
    @DatabaseField(columnName=HAS_AUDIO)
    private boolean _hasAudio = false;
    @DatabaseField(columnName=HAS_SLIDESHOW)
    private boolean _hasSlideshow = false;
    @DatabaseField(columnName=IS_ADVERTISEMENT)
    private boolean _isAdvertisement = false;
    @DatabaseField(columnName=HIDE_FROM_TOC)
    private boolean _hideFromToc = false;
    /**
     * Page counts start at -1 here; the descriptor constructor replaces them through safeAssign.
     */
    @DatabaseField(columnName=PORTRAIT_PAGES)
    private int _portraitPages = -1;
    @DatabaseField(columnName=LANDSCAPE_PAGES)
    private int _landscapePages = -1;
    private List<Tile> _portraitTiles = null;
    private LayoutType _portraitLayoutPolicy = null;
    @DatabaseField(columnName=PORTRAIT_SMOOTHSCROLLING)
    private boolean _isPortraitSmoothscrolling = false;
    private List<Tile> _landscapeTiles = null;
    private LayoutType _landscapeLayoutPolicy = null;
    @DatabaseField(columnName=LANDSCAPE_SMOOTHSCROLLING)
    private boolean _isLandscapeSmoothscrolling = false;
    @DatabaseField(columnName=TARGET_DIMENSIONS, dataType=DataType.SERIALIZABLE)
    private TargetDimension _targetDimensions = null;
    @DatabaseField(columnName=FORMAT_VERSION, dataType=DataType.SERIALIZABLE)
    private Version _formatVersion = null;
    @DatabaseField(columnName=TARGET_VIEWER_VERSION, dataType=DataType.SERIALIZABLE)
    private Version _targetViewerVersion = null;
    @DatabaseField(columnName=PORTRAIT_THUMBNAIL)
    private String _portraitThumbnail = null;
    @DatabaseField(columnName=LANDSCAPE_THUMBNAIL)
    private String _landscapeThumbnail = null;
    @DatabaseField(columnName=TOC_THUMBNAIL)
    private String _tocThumbnail = null;
    @DatabaseField(columnName=LAST_UPDATED)
    private Date _lastUpdated = null;
    /**
     * The only display flag whose default is true.
     */
    @DatabaseField(columnName=ALWAYS_DISPLAY_OVERLAYS)
    private boolean _alwaysDisplayOverlays = true;
    @DatabaseField(columnName=ENABLE_ZOOMING)
    private boolean _enableZooming = false;
    /**
     * Base64 text of the serialized tags, intents and metadata, rebuilt by persist and decoded by
     * postConstruct. The empty default makes postConstruct skip decoding for an article that was
     * never serialized.
     */
    @DatabaseField(columnName=COLLECTION_DATA, dataType=DataType.LONG_STRING)
    private String _collectionData = "";
    /**
     * Not columns themselves; they reach the database only through _collectionData.
     */
    private ArrayList<String> _tags = null;
    private ArrayList<String> _intents = null;
    private HashMap<String, String> _otherMetadata = null;
    @DatabaseField(columnName=INDEX)
    private int _index = 0;

    /**
     * Filled by Article$$InjectAdapter.injectMembers; createDownload depends on
     * _operationWorkerFactory being set.
     */
    @Inject FolioFactory _folioFactory;
    @Inject LibraryOperationFactory _operationWorkerFactory;

    /**
     * Used by the inject adapter's get and by ORMLite when it builds an object for a loaded row.
     */
    Article()
    {
    }

    /**
     * Builds a new article from a server descriptor. The folio is required because the section
     * lookup below and getRoot both go through it.
     */
    public Article(ArticleDescriptor descriptor, Folio folio)
    {
        super(NEW_INSTANCE);

        _folio = folio;
        // The folio is checked before any descriptor field is read, so a null folio fails with
        // this message even when the descriptor is also null.
        if (_folio == null)
        {
            throw new IllegalArgumentException("A valid Folio must be provided for all new Articles");
        }


        _id = descriptor.id;
        _serverId = descriptor.serverId;
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);
        _uncompressedSize = safeAssign(descriptor.uncompressedSize);
        _md5 = descriptor.md5;
        // A descriptor without a priority keeps the default inherited from FolioPart.
        _downloadPriority = descriptor.downloadPriority != null ? descriptor.downloadPriority : _downloadPriority;

        _portraitPages = safeAssign(descriptor.portraitPages);
        _landscapePages = safeAssign(descriptor.landscapePages);
        _orientations = descriptor.orientations;

        _portraitTiles = descriptor.portraitTiles;
        _portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
        _isPortraitSmoothscrolling = safeAssign(descriptor.isPortraitSmoothscrolling);

        _landscapeTiles = descriptor.landscapeTiles;
        _landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
        _isLandscapeSmoothscrolling = safeAssign(descriptor.isLandscapeSmoothscrolling);

        _title = descriptor.title;
        _description = descriptor.description;
        _author = descriptor.author;
        _kicker = descriptor.kicker;
        _hasPhoto = safeAssign(descriptor.hasPhoto);
        _hasVideo = safeAssign(descriptor.hasVideo);
        _hasAudio = safeAssign(descriptor.hasAudio);
        _hasSlideshow = safeAssign(descriptor.hasSlideshow);
        _isAdvertisement = safeAssign(descriptor.isAdvertisement);
        _hideFromToc = safeAssign(descriptor.hideFromToc);
        _targetDimensions = descriptor.targetDimensions;
        _formatVersion = descriptor.formatVersion;
        _targetViewerVersion = descriptor.targetViewerVersion;
        _portraitThumbnail = descriptor.portraitThumbnail;
        _landscapeThumbnail = descriptor.landscapeThumbnail;
        _tocThumbnail = descriptor.tocThumbnail;
        _lastUpdated = descriptor.lastUpdated;
        _alwaysDisplayOverlays = safeAssign(descriptor.alwaysDisplayOverlays);
        _enableZooming = safeAssign(descriptor.enableZooming);

        // The lists and map are stored by reference, so this article and the descriptor share the
        // same collection objects.
        _tags = descriptor.tags;
        _intents = descriptor.intents;
        _otherMetadata = descriptor.otherMetadata;

        _index = safeAssign(descriptor.index);

        // Sections are looked up by name in the folio.
        if (descriptor.section != null)
        {
            // The section name is resolved to a Section object of the folio.
            associateSection(_getFolio().getSections().get(descriptor.section));
        }
        else
        {
            // An article with no section name is filed under the folio's section entry keyed by
            // the empty string.
            associateSection(_getFolio().getSections().get(""));
        }

        // Only an explicit root is taken; otherwise getRoot derives it from the folio on first
        // use.
        if (descriptor.root != null)
        {
            _root = descriptor.root;
        }
    }

    /**
     * Finishes an instance after construction or loading: registers it in the Article cache, lets
     * FolioPart complete its setup, creates the scroll signal, then restores the collections from
     * _collectionData.
     */
    @Override
    public void postConstruct()
    {
        addToCache(Article.class);

        super.postConstruct();

        _scrollPositionChangedSignal = _signalFactory.createSignal();

        //Populates content from _collectionData
        if (_collectionData.length() > 0)
        {
            try
            {
                // Base64.DEFAULT matches the encodeToString call in persist.
                byte[] collectionBytes = Base64.decode(_collectionData, Base64.DEFAULT);
                // Objects are read in the order persist writes them: tags, then intents, then
                // metadata. Changing one order without the other would assign the wrong object or
                // throw ClassCastException. A null written by persist reads back as null.
                ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(collectionBytes));
                _tags = (ArrayList<String>) objectStream.readObject();
                _intents = (ArrayList<String>) objectStream.readObject();
                _otherMetadata = (HashMap<String, String>) objectStream.readObject();
                objectStream.close();
            }
            catch (StreamCorruptedException e)
            {
                // A failed read is only logged. Collections read before the failure keep their
                // decoded values and the rest keep what they held, which for a loaded row is null.
                DpsLog.w(DpsLogCategory.DATABASE, e, "Article's collectionData field seem to be getting corrupted");
            }
            catch (IOException e)
            {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field could not be read");
            }
            catch (ClassNotFoundException e)
            {
                DpsLog.wtf(DpsLogCategory.DATABASE, e, "Article's collectionData field contained unknown classes");
            }
        }
    }

    /**
     * Merges a newer descriptor into this article and returns true when anything changed. A null
     * descriptor field means no news and never clears a value. Example: title "Intro" over a
     * stored null records TITLE with old null and new "Intro", while "Intro" over "Intro" records
     * nothing. Listeners receive the list only after the write lock is released.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor articleDescriptor)
    {
        if (!validateKey(modificationKey))
        {
            // Callers without the article's modification key are rejected before the lock is
            // taken.
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        // Declared outside the try so the finally block can dispatch whatever was collected.
        List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
        try
        {
            // Snapshot of derived values taken before any field changes, so getCalculatedChanges
            // can compare after; setting tiles on an article with none, for example, flips
            // isArticleManifestLoaded from false to true.
            Queue<Object> oldValues = getCalculatedPropertyValues();

            if (!_id.equals(articleDescriptor.id))
            {
                // Thrown inside the try so finally still unlocks; no change has been recorded yet,
                // so nothing is dispatched.
                throw new IllegalArgumentException("An Article cannot be updated with an ArticleDescriptor that has a different ID");
            }

            if (articleDescriptor.index != null && _index != articleDescriptor.index)
            {
                changes.add(new PropertyChange<Article>(this, INDEX, _index, articleDescriptor.index));
                _index = articleDescriptor.index;
            }

            if (articleDescriptor.serverId != null && (_serverId == null || !_serverId.equals(articleDescriptor.serverId)))
            {
                changes.add(new PropertyChange<Article>(this, "serverId", _serverId, articleDescriptor.serverId));
                _serverId = articleDescriptor.serverId;
            }

            if (articleDescriptor.serverVersion != null && _currentServerVersion != articleDescriptor.serverVersion)
            {
                changes.add(new PropertyChange<Article>(this, "currentServerVersion", _currentServerVersion, articleDescriptor.serverVersion));
                _currentServerVersion = articleDescriptor.serverVersion;
            }

            if (articleDescriptor.downloadSize != null && _downloadSize != articleDescriptor.downloadSize)
            {
                // The old value is reported as a Long to match the descriptor's type.
                changes.add(new PropertyChange<Article>(this, "downloadSize", Long.valueOf(_downloadSize), articleDescriptor.downloadSize));
                _downloadSize = articleDescriptor.downloadSize.intValue();
            }

            if (articleDescriptor.uncompressedSize != null && _uncompressedSize != articleDescriptor.uncompressedSize)
            {
                changes.add(new PropertyChange<Article>(this, "uncompressedSize", Long.valueOf(_uncompressedSize), articleDescriptor.uncompressedSize));
                _uncompressedSize = articleDescriptor.uncompressedSize.intValue();
            }

            if (articleDescriptor.md5 != null && (_md5 == null || !_md5.equals(articleDescriptor.md5)))
            {
                changes.add(new PropertyChange<Article>(this, "md5", _md5, articleDescriptor.md5));
                _md5 = articleDescriptor.md5;
            }

            if (articleDescriptor.orientations != null && (_orientations == null || !_orientations.equals(articleDescriptor.orientations)))
            {
                changes.add(new PropertyChange<Article>(this, ORIENTATIONS, _orientations, articleDescriptor.orientations));
                _orientations = articleDescriptor.orientations;
            }

            if (articleDescriptor.title != null && (_title == null || !_title.equals(articleDescriptor.title)))
            {
                changes.add(new PropertyChange<Article>(this, TITLE, _title, articleDescriptor.title));
                _title = articleDescriptor.title;
            }

            if (articleDescriptor.description != null && (_description == null || !_description.equals(articleDescriptor.description)))
            {
                changes.add(new PropertyChange<Article>(this, DESCRIPTION, _description, articleDescriptor.description));
                _description = articleDescriptor.description;
            }

            if (articleDescriptor.author != null && (_author == null || !_author.equals(articleDescriptor.author)))
            {
                changes.add(new PropertyChange<Article>(this, AUTHOR, _author, articleDescriptor.author));
                _author = articleDescriptor.author;
            }

            if (articleDescriptor.kicker != null && (_kicker == null || !_kicker.equals(articleDescriptor.kicker)))
            {
                changes.add(new PropertyChange<Article>(this, KICKER, _kicker, articleDescriptor.kicker));
                _kicker = articleDescriptor.kicker;
            }

            if (articleDescriptor.hasPhoto != null && _hasPhoto != articleDescriptor.hasPhoto)
            {
                changes.add(new PropertyChange<Article>(this, HAS_PHOTO, _hasPhoto, articleDescriptor.hasPhoto));
                _hasPhoto = articleDescriptor.hasPhoto;
            }

            if (articleDescriptor.hasAudio != null && _hasAudio != articleDescriptor.hasAudio)
            {
                changes.add(new PropertyChange<Article>(this, HAS_AUDIO, _hasAudio, articleDescriptor.hasAudio));
                _hasAudio = articleDescriptor.hasAudio;
            }

            if (articleDescriptor.hasSlideshow != null && _hasSlideshow != articleDescriptor.hasSlideshow)
            {
                changes.add(new PropertyChange<Article>(this, HAS_SLIDESHOW, _hasSlideshow, articleDescriptor.hasSlideshow));
                _hasSlideshow = articleDescriptor.hasSlideshow;
            }

            if (articleDescriptor.hasVideo != null && _hasVideo != articleDescriptor.hasVideo)
            {
                changes.add(new PropertyChange<Article>(this, HAS_VIDEO, _hasVideo, articleDescriptor.hasVideo));
                _hasVideo = articleDescriptor.hasVideo;
            }

            if (articleDescriptor.isAdvertisement != null && _isAdvertisement != articleDescriptor.isAdvertisement)
            {
                changes.add(new PropertyChange<Article>(this, IS_ADVERTISEMENT, _isAdvertisement, articleDescriptor.isAdvertisement));
                _isAdvertisement = articleDescriptor.isAdvertisement;
            }

            if (articleDescriptor.hideFromToc != null && _hideFromToc != articleDescriptor.hideFromToc)
            {
                changes.add(new PropertyChange<Article>(this, HIDE_FROM_TOC, _hideFromToc, articleDescriptor.hideFromToc));
                _hideFromToc = articleDescriptor.hideFromToc;
            }

            if (articleDescriptor.downloadPriority != null && (_downloadPriority == null || !_downloadPriority.equals(articleDescriptor.downloadPriority)))
            {
                changes.add(new PropertyChange<Article>(this, "downloadPriority", _downloadPriority, articleDescriptor.downloadPriority));
                _downloadPriority = articleDescriptor.downloadPriority;
            }

            if (articleDescriptor.portraitPages != null && _portraitPages != articleDescriptor.portraitPages)
            {
                changes.add(new PropertyChange<Article>(this, PORTRAIT_PAGES, _portraitPages, articleDescriptor.portraitPages));
                _portraitPages = articleDescriptor.portraitPages;
            }

            if (articleDescriptor.landscapePages != null && _landscapePages != articleDescriptor.landscapePages)
            {
                changes.add(new PropertyChange<Article>(this, LANDSCAPE_PAGES, _landscapePages, articleDescriptor.landscapePages));
                _landscapePages = articleDescriptor.landscapePages;
            }

            // Sections are compared by name, and any non-null name differs when no section is set
            // yet. The change records the old and new Section objects rather than their names.
            if (articleDescriptor.section != null && (_getSection() == null || !_getSection().getName().equals(articleDescriptor.section)))
            {
                Section newSection = _getFolio().getSections().get(articleDescriptor.section);
                changes.add(new PropertyChange<Article>(this, "section", _getSection(), newSection));
                associateSection(newSection);
            }

            if (articleDescriptor.portraitTiles != null && (_portraitTiles == null || !_portraitTiles.equals(articleDescriptor.portraitTiles)))
            {
                changes.add(new PropertyChange<Article>(this, PORTRAIT_TILES, _portraitTiles, articleDescriptor.portraitTiles));
                _portraitTiles = articleDescriptor.portraitTiles;
            }

            if (articleDescriptor.portraitLayoutPolicy != null && (_portraitLayoutPolicy == null || !_portraitLayoutPolicy.equals(articleDescriptor.portraitLayoutPolicy)))
            {
                changes.add(new PropertyChange<Article>(this, PORTRAIT_LAYOUT_POLICY, _portraitLayoutPolicy, articleDescriptor.portraitLayoutPolicy));
                _portraitLayoutPolicy = articleDescriptor.portraitLayoutPolicy;
            }

            if (articleDescriptor.isPortraitSmoothscrolling != null && _isPortraitSmoothscrolling != articleDescriptor.isPortraitSmoothscrolling)
            {
                changes.add(new PropertyChange<Article>(this, PORTRAIT_SMOOTHSCROLLING, _isPortraitSmoothscrolling, articleDescriptor.isPortraitSmoothscrolling));
                _isPortraitSmoothscrolling = articleDescriptor.isPortraitSmoothscrolling;
            }

            if (articleDescriptor.landscapeTiles != null && (_landscapeTiles == null || !_landscapeTiles.equals(articleDescriptor.landscapeTiles)))
            {
                changes.add(new PropertyChange<Article>(this, LANDSCAPE_TILES, _landscapeTiles, articleDescriptor.landscapeTiles));
                _landscapeTiles = articleDescriptor.landscapeTiles;
            }

            if (articleDescriptor.landscapeLayoutPolicy != null && (_landscapeLayoutPolicy == null || !_landscapeLayoutPolicy.equals(articleDescriptor.landscapeLayoutPolicy)))
            {
                changes.add(new PropertyChange<Article>(this, LANDSCAPE_LAYOUT_POLICY, _landscapeLayoutPolicy, articleDescriptor.landscapeLayoutPolicy));
                _landscapeLayoutPolicy = articleDescriptor.landscapeLayoutPolicy;
            }

            if (articleDescriptor.isLandscapeSmoothscrolling != null && _isLandscapeSmoothscrolling != articleDescriptor.isLandscapeSmoothscrolling)
            {
                changes.add(new PropertyChange<Article>(this, LANDSCAPE_SMOOTHSCROLLING, _isLandscapeSmoothscrolling, articleDescriptor.isLandscapeSmoothscrolling));
                _isLandscapeSmoothscrolling = articleDescriptor.isLandscapeSmoothscrolling;
            }

            if (articleDescriptor.targetDimensions != null && (_targetDimensions == null || !_targetDimensions.equals(articleDescriptor.targetDimensions)))
            {
                changes.add(new PropertyChange<Article>(this, TARGET_DIMENSIONS, _targetDimensions, articleDescriptor.targetDimensions));
                _targetDimensions = articleDescriptor.targetDimensions;
            }

            if (articleDescriptor.formatVersion != null && (_formatVersion == null || !_formatVersion.equals(articleDescriptor.formatVersion)))
            {
                changes.add(new PropertyChange<Article>(this, FORMAT_VERSION, _formatVersion, articleDescriptor.formatVersion));
                _formatVersion = articleDescriptor.formatVersion;
            }

            if (articleDescriptor.targetViewerVersion != null && (_targetViewerVersion == null || !_targetViewerVersion.equals(articleDescriptor.targetViewerVersion)))
            {
                changes.add(new PropertyChange<Article>(this, TARGET_VIEWER_VERSION, _targetViewerVersion, articleDescriptor.targetViewerVersion));
                _targetViewerVersion = articleDescriptor.targetViewerVersion;
            }

            if (articleDescriptor.portraitThumbnail != null && (_portraitThumbnail == null || !_portraitThumbnail.equals(articleDescriptor.portraitThumbnail)))
            {
                changes.add(new PropertyChange<Article>(this, PORTRAIT_THUMBNAIL, _portraitThumbnail, articleDescriptor.portraitThumbnail));
                _portraitThumbnail = articleDescriptor.portraitThumbnail;
            }

            if (articleDescriptor.landscapeThumbnail != null && (_landscapeThumbnail == null || !_landscapeThumbnail.equals(articleDescriptor.landscapeThumbnail)))
            {
                changes.add(new PropertyChange<Article>(this, LANDSCAPE_THUMBNAIL, _landscapeThumbnail, articleDescriptor.landscapeThumbnail));
                _landscapeThumbnail = articleDescriptor.landscapeThumbnail;
            }

            if (articleDescriptor.tocThumbnail != null && (_tocThumbnail == null || !_tocThumbnail.equals(articleDescriptor.tocThumbnail)))
            {
                changes.add(new PropertyChange<Article>(this, TOC_THUMBNAIL, _tocThumbnail, articleDescriptor.tocThumbnail));
                _tocThumbnail = articleDescriptor.tocThumbnail;
            }

            if (articleDescriptor.lastUpdated != null && (_lastUpdated == null || !_lastUpdated.equals(articleDescriptor.lastUpdated)))
            {
                changes.add(new PropertyChange<Article>(this, LAST_UPDATED, _lastUpdated, articleDescriptor.lastUpdated));
                _lastUpdated = articleDescriptor.lastUpdated;
            }

            if (articleDescriptor.alwaysDisplayOverlays != null && _alwaysDisplayOverlays != articleDescriptor.alwaysDisplayOverlays)
            {
                changes.add(new PropertyChange<Article>(this, ALWAYS_DISPLAY_OVERLAYS, _alwaysDisplayOverlays, articleDescriptor.alwaysDisplayOverlays));
                _alwaysDisplayOverlays = articleDescriptor.alwaysDisplayOverlays;
            }

            if (articleDescriptor.enableZooming != null && _enableZooming != articleDescriptor.enableZooming)
            {
                changes.add(new PropertyChange<Article>(this, ENABLE_ZOOMING, _enableZooming, articleDescriptor.enableZooming));
                _enableZooming = articleDescriptor.enableZooming;
            }

            if (articleDescriptor.tags != null && (_tags == null || !_tags.equals(articleDescriptor.tags)))
            {
                changes.add(new PropertyChange<Article>(this, TAGS, _tags, articleDescriptor.tags));
                _tags = articleDescriptor.tags;
            }

            if (articleDescriptor.intents != null && (_intents == null || !_intents.equals(articleDescriptor.intents)))
            {
                changes.add(new PropertyChange<Article>(this, INTENTS, _intents, articleDescriptor.intents));
                _intents = articleDescriptor.intents;
            }

            if (articleDescriptor.otherMetadata != null && (_otherMetadata == null || !_otherMetadata.equals(articleDescriptor.otherMetadata)))
            {
                changes.add(new PropertyChange<Article>(this, OTHER_METADATA, _otherMetadata, articleDescriptor.otherMetadata));
                _otherMetadata = articleDescriptor.otherMetadata;
            }

            // With no changes the persisted flag is left alone. Otherwise it is cleared so the
            // next persist writes the row, and derived changes are appended after the direct ones.
            if (changes.isEmpty())
            {
                return false;
            }
            else
            {
                _persisted.set(false);
                changes.addAll(getCalculatedChanges(oldValues));
                return true;
            }
        }
        finally
        {
            _writeLock.unlock();
            // Dispatch happens after the unlock, so listeners run outside the write lock.
            if (!changes.isEmpty())
            {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Copies this article into a new installation descriptor under the read lock. Identity, sizes,
     * checksum, layout policies, text and flags are always filled. includeLocalData adds
     * device-side state: root, page counts, thumbnails, display options and install status. Tiles,
     * target dimensions, versions, TOC thumbnail, intents and other metadata are left unset in
     * both cases.
     */
    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeLocalData)
    {
        _readLock.lock();
        try
        {
            if (_id == null)
            {
                throw new IllegalArgumentException("Invalid article becasue it's ID is null");
            }

            ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();

            descriptor.id = _id;
            descriptor.serverId = _serverId;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.downloadSize = _downloadSize;
            descriptor.uncompressedSize = _uncompressedSize;
            descriptor.md5 = _md5;
            descriptor.downloadPriority = _downloadPriority;
            descriptor.orientations = _orientations;
            descriptor.portraitLayoutPolicy = _portraitLayoutPolicy;
            descriptor.isPortraitSmoothscrolling = _isPortraitSmoothscrolling;
            descriptor.landscapeLayoutPolicy = _landscapeLayoutPolicy;
            descriptor.isLandscapeSmoothscrolling = _isLandscapeSmoothscrolling;
            descriptor.title = _title;
            descriptor.author = _author;
            descriptor.hasPhoto = _hasPhoto;
            descriptor.hasVideo = _hasVideo;
            descriptor.hasAudio = _hasAudio;
            descriptor.hasSlideshow = _hasSlideshow;
            descriptor.isAdvertisement = _isAdvertisement;
            descriptor.hideFromToc = _hideFromToc;
            descriptor.lastUpdated = _lastUpdated;
            // Section name, or null when the article has no section.
            descriptor.section = _getSection() != null ? _getSection().getName() : null;

            descriptor.index = _index;
            descriptor.kicker = _kicker;
            descriptor.description = _description;
            descriptor.tags = _tags;

            if (includeLocalData)
            {
                descriptor.root = _root;
                descriptor.portraitPages = _portraitPages;
                descriptor.landscapePages = _landscapePages;
                descriptor.portraitThumbnail = _portraitThumbnail;
                descriptor.landscapeThumbnail = _landscapeThumbnail;
                descriptor.enableZooming = _enableZooming;
                descriptor.alwaysDisplayOverlays = _alwaysDisplayOverlays;
                descriptor.installedVersion = _installedVersion;
                descriptor.isInstalled = _isInstalled;
                descriptor.localStorageId = _localStorageId;
            }

            return descriptor;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Appends the manifest-loaded flag after the superclass values; getCalculatedChanges must take
     * the entries back in that order.
     */
    @Override
    protected Queue<Object> getCalculatedPropertyValues()
    {
        Queue<Object> oldValues = super.getCalculatedPropertyValues();
        oldValues.add(isArticleManifestLoaded());
        return oldValues;
    }

    /**
     * The superclass is called first, matching the order in which getCalculatedPropertyValues
     * added its values, and the next entry is then taken as the old manifest-loaded flag.
     */
    @Override
    protected List<PropertyChange<Article>> getCalculatedChanges(Queue<Object> oldValues)
    {
        List<PropertyChange<Article>> changes = super.getCalculatedChanges(oldValues);

        //This should really never happen
        if (oldValues.peek() == null)
        {
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }

        Object oldValue = oldValues.remove();
        // The Boolean is unboxed, so values are compared. Example: old false and tiles now present
        // gives true, recording a change from false to true.
        if ((Boolean)oldValue != isArticleManifestLoaded())
        {
            changes.add(new PropertyChange<Article>(this, IS_ARTICLE_MANIFEST_LOADED, oldValue, isArticleManifestLoaded()));
        }

        return changes;
    }

    /**
     * Derived on first call from the folio root and the local storage id, then cached in _root; it
     * is not guarded by the read lock.
     */
    @Override
    public File getRoot()
    {
        if (_root == null)
        {
            _root = new File(_getFolio().getRoot(), getLocalStorageId());
        }
        return _root;
    }

    /**
     * Accessors like this one read a single field under the read lock and release it in finally.
     */
    public int getIndex()
    {
        _readLock.lock();
        try
        {
            return _index;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public SupportedOrientations getOrientations()
    {
        _readLock.lock();
        try
        {
            return _orientations;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getTitle()
    {
        _readLock.lock();
        try
        {
            return _title;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getDescription()
    {
        _readLock.lock();
        try
        {
            return _description;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getAuthor()
    {
        _readLock.lock();
        try
        {
            return _author;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getKicker()
    {
        _readLock.lock();
        try
        {
            return _kicker;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hasPhoto()
    {
        _readLock.lock();
        try
        {
            return _hasPhoto;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hasVideo()
    {
        _readLock.lock();
        try
        {
            return _hasVideo;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hasAudio()
    {
        _readLock.lock();
        try
        {
            return _hasAudio;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hasSlideshow()
    {
        _readLock.lock();
        try
        {
            return _hasSlideshow;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isAdvertisement()
    {
        _readLock.lock();
        try
        {
            return _isAdvertisement;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean hideFromToc()
    {
        _readLock.lock();
        try
        {
            return _hideFromToc;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getPortraitPages()
    {
        _readLock.lock();
        try
        {
            return _portraitPages;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getLandscapePages()
    {
        _readLock.lock();
        try
        {
            return _landscapePages;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<Tile> getPortraitTiles()
    {
        _readLock.lock();
        try
        {
            return _portraitTiles;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public LayoutType getPortraitLayoutPolicy()
    {
        _readLock.lock();
        try
        {
            return _portraitLayoutPolicy;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isPortraitSmoothscrolling()
    {
        _readLock.lock();
        try
        {
            return _isPortraitSmoothscrolling;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<Tile> getLandscapeTiles()
    {
        _readLock.lock();
        try
        {
            return _landscapeTiles;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public LayoutType getLandscapeLayoutPolicy()
    {
        _readLock.lock();
        try
        {
            return _landscapeLayoutPolicy;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isLandscapeSmoothscrolling()
    {
        _readLock.lock();
        try
        {
            return _isLandscapeSmoothscrolling;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public TargetDimension getTargetDimensions()
    {
        _readLock.lock();
        try
        {
            return _targetDimensions;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Version getFormatVersion()
    {
        _readLock.lock();
        try
        {
            return _formatVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Version getTargetViewerVersion()
    {
        _readLock.lock();
        try
        {
            return _targetViewerVersion;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Uri getPortraitThumbnail()
    {
        _readLock.lock();
        try
        {
            // Thumbnails are stored as strings so they fit a column, and each call parses a new
            // Uri; a null string stays null.
            return _portraitThumbnail == null ? null : Uri.parse(_portraitThumbnail);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Uri getLandscapeThumbnail()
    {
        _readLock.lock();
        try
        {
            return _landscapeThumbnail == null ? null : Uri.parse(_landscapeThumbnail);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Uri getTocThumbnail()
    {
        _readLock.lock();
        try
        {
            return _tocThumbnail == null ? null : Uri.parse(_tocThumbnail);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getLastUpdated()
    {
        _readLock.lock();
        try
        {
            return _lastUpdated;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean alwaysDisplayOverlays()
    {
        _readLock.lock();
        try
        {
            return _alwaysDisplayOverlays;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean enableZooming()
    {
        _readLock.lock();
        try
        {
            return _enableZooming;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<String> getTags()
    {
        _readLock.lock();
        try
        {
            // Returns the stored list itself, not a copy.
            return _tags;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public List<String> getIntents()
    {
        _readLock.lock();
        try
        {
            return _intents;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isArticleManifestLoaded()
    {
        _readLock.lock();
        try
        {
            // True when either orientation has tiles, even an empty list; false only when both are
            // null, as on a freshly loaded row.
            return !(_portraitTiles == null && _landscapeTiles == null);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Operation<PartDownload.Progress> createDownload()
    {
        // Uses the injected factory and takes no lock.
        return _operationWorkerFactory.createPartDownload(this);
    }

    public Map<String, String> getOtherMetadata()
    {
        _readLock.lock();
        try
        {
            return _otherMetadata;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public ScrollPosition getScrollPosition()
    {
        _readLock.lock();
        try
        {
            return _scrollPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Stores a new scroll position and tells listeners when asked to or when the interval index
     * window moved. Equal positions change nothing and keep the persisted flag, but
     * forcePageUpdate still dispatches. Example: a different offset inside the same window with
     * forcePageUpdate false is stored and marked unpersisted, but sends no signal.
     */
    public void setScrollPosition(ScrollPosition scrollPosition, Object source, boolean forcePageUpdate)
    {
        _writeLock.lock();
        // Captured after locking so the old value in the message matches what this call replaced.
        ScrollPosition oldScrollPosition = _scrollPosition;
        boolean dispatch = forcePageUpdate;
        try
        {
            if (!_scrollPosition.equals(scrollPosition))
            {
                //Dispatch when forced or when the index window has changed
                dispatch |= !_scrollPosition.equalsIntervalIndexWindow(scrollPosition);

                _scrollPosition = scrollPosition;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        // Dispatched after the unlock; source is passed through so listeners can tell who moved
        // the position.
        if (dispatch)
        {
            _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldScrollPosition, scrollPosition, source));
        }
    }

    public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
    {
        // Null until postConstruct has run.
        return _scrollPositionChangedSignal;
    }

    @Override
    protected Dao<Article, String> getInternalDao() throws SQLException
    {
        // Gives FolioPart's persistence the shared static DAO.
        return getDao();
    }

    /**
     * Writes the row only when it is marked unpersisted. The collections are first serialized into
     * _collectionData in the order postConstruct reads them; if serialization fails the error is
     * logged and super.persist still writes the previous _collectionData.
     */
    @Override
    public void persist() throws SQLException
    {
        _readLock.lock();
        try
        {
            if (!_persisted.get())
            {
                //Serializes the _collectionData field
                try
                {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                    ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
                    objectStream.writeObject(_tags);
                    objectStream.writeObject(_intents);
                    objectStream.writeObject(_otherMetadata);
                    objectStream.close();
                    // postConstruct decodes with the same Base64.DEFAULT.
                    _collectionData = Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT);
                    byteStream.close();
                }
                catch (IOException e)
                {
                    DpsLog.wtf(DpsLogCategory.DATABASE, e, "There was a problem serializing the Article collections");
                }
                //End: Serializes the _collectionData field

                super.persist();
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public int compareTo(FolioPart<?> another)
    {
        //On a tie, Articles are ordered by index and placed after OtherFolioParts
        int compare = super.compareTo(another);
        // A null argument keeps the superclass result.
        if (compare == 0 && another != null)
        {
            if (another instanceof Article)
            {
                // Example: index 2 against index 5 gives -1 and equal indexes give 0.
                compare = this._index < ((Article)another)._index ? -1 : (this._index == ((Article)another)._index ? 0 : 1);
            }
            else if (another instanceof OtherFolioPart)
            {
                // Other part types that are not OtherFolioPart keep the tie of 0.
                compare = 1;
            }
        }

        return compare;
    }

    @Override
    public String toString()
    {
        // Prints the id, for example "[Article abc]".
        return "[Article " + getId() + "]";
    }
}
