/*
 * Carries one part's values as public fields with no behaviour of its own. It is Serializable so
 * that its subclass can travel inside a serialized FolioInstallationDescriptor snapshot.
 */
package com.calviza.filliboyakatalog.model.vo;

import com.calviza.filliboyakatalog.foliomodel.LayoutType;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.foliomodel.Tile;
import com.calviza.filliboyakatalog.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The values that a folio's manifest or metadata, or an article's own Folio.xml, give for one
 * folio part (an article, or the "htmlresources" part), applied by the Article and OtherFolioPart
 * constructors and their updateWith. A null field means "no information" and leaves the part's
 * value alone.
 */
public class ArticleDescriptor implements Serializable
{
    /**
     * Snapshots are deserialized against this class. Changing this value makes snapshots written
     * earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /** required: a part is matched by its id */
    public String id;

    // download
    public String serverId;
    /**
     * The boxed types let each value be null, which is what allows "no information".
     */
    public Integer serverVersion;
    public Long downloadSize;
    public Long uncompressedSize;
    /** lower-case hex MD5 of the part's download */
    public String md5;
    public String downloadPriority;
    /** name of the section that holds the part; null means the default section "" */
    public String section;
    /**
     * Like every other field, a null here leaves the part's current value as it is.
     */
    public File root;

    // layout
    public Integer index;
    public Integer portraitPages;
    public Integer landscapePages;
    public SupportedOrientations orientations;
    /**
     * Together with the orientation and layout-policy fields, this describes how the part is laid
     * out in each orientation.
     */
    public List<Tile> portraitTiles;
    public LayoutType portraitLayoutPolicy;
    public Boolean isPortraitSmoothscrolling;
    public List<Tile> landscapeTiles;
    public LayoutType landscapeLayoutPolicy;
    public Boolean isLandscapeSmoothscrolling;
    public TargetDimension targetDimensions;
    public Version formatVersion;
    public Version targetViewerVersion;
    public Boolean alwaysDisplayOverlays;
    public Boolean enableZooming;

    // table of contents
    public String title;
    public String description;
    public String author;
    public String kicker;
    public Boolean hasPhoto;
    public Boolean hasVideo;
    public Boolean hasAudio;
    public Boolean hasSlideshow;
    public Boolean isAdvertisement;
    public Boolean hideFromToc;
    public String portraitThumbnail;
    public String landscapeThumbnail;
    public String tocThumbnail;
    public Date lastUpdated;
    /**
     * tags and intents are declared as ArrayList, and otherMetadata as HashMap, which are concrete
     * Serializable types, so serialization does not depend on which List or Map implementation a
     * caller supplies.
     */
    public ArrayList<String> tags;
    public ArrayList<String> intents;
    /**
     * This holds metadata entries that have no dedicated field, keyed by name.
     */
    public HashMap<String, String> otherMetadata;
}
