/*
 * Carries one folio's values as plain public fields with no behaviour of its own. Its subclass
 * adds installation state for snapshots. The nested section and part descriptors are applied in
 * turn by the Section, Article and OtherFolioPart code.
 */
package com.calviza.filliboyakatalog.model.vo;

import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.utils.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The values that the distribution server (issue list, entitlement check, manifest, metadata) or
 * a library operation gives for one folio, applied by Folio's constructor and Folio.updateWith.
 * A null field means "no information" and leaves the folio's value alone. The section and article
 * lists are never null; an empty list leaves the folio's sections or articles alone.
 */
public class FolioDescriptor implements Serializable
{
    /**
     * Serialized snapshots of the subclass are read against this value, so changing it breaks
     * reading earlier snapshots.
     */
    private static final long serialVersionUID = 1L;

    /** required: a folio is created and updated by its id */
    public String id;
    /**
     * Together with the preview versions, this is boxed so that null can mean "not given".
     */
    public Integer serverVersion;
    public Version formatVersion;
    /** null on a new folio means Folio.MINIMUM_VIEWER_VERSION */
    public Version targetViewerVersion;
    public Date date;
    public Date lastUpdated;
    public Date coverDate;
    public String magazineTitle;
    public String folioNumber;
    public String description;
    public String issueId;
    public String filter;
    public SupportedOrientations orientation;
    public Boolean isRightBinding;
    public TargetDimension targetDimensions;
    /** a non-empty subpath makes the folio a stage folio */
    public String subpath;
    public Boolean hasSections;
    public Integer landscapePreviewVersion;
    public Integer portraitPreviewVersion;
    public Long downloadSize;

    /**
     * The fields from here to subscriberType describe the purchase and entitlement state of the
     * folio.
     */
    public Boolean isFree;
    public String productId;
    public String price;
    public String entitlementType;
    public String subscriberId;
    public String subscriberType;

    /**
     * As with every nullable field, a null root leaves the folio's current root alone.
     */
    public File root;

    /**
     * When true, the article descriptors only update the folio's existing parts: none is added
     * and none is removed.
     */
    public boolean updateOnly = false;

    /**
     * Both lists start empty, so a descriptor that sets neither leaves the folio's sections and
     * parts unchanged.
     */
    public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
    /** articles, and the "htmlresources" part under that id */
    public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();
}
