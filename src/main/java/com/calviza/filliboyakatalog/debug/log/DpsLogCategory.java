/*
 * Log categories, each carrying a tag of at most 23 characters and a mutable enabled flag that
 * DpsLog checks before writing anything. Every constant starts enabled except PREVIEW_IMAGES and
 * RENDERER, which use the two-argument constructor to start disabled. setEnabled changes the flag
 * on the shared enum constant, so it affects every caller in the process.
 */
package com.calviza.filliboyakatalog.debug.log;

/**
 * This log catagory is used to differentiate between logging from certain areas of code.
 * Use DpsLog.toast() to show a string Toast message. 
 */
public enum DpsLogCategory
{
    ACTIVITY("ACTIVITY"),
    ANALYTICS("ANALYTICS"),
    AUTHENTICATION("AUTHENTICATION"),
    AUTH_VIEW("AUTH VIEW"),
    BACKGROUND_SERVICE("BACKGROUND SERVICE"),
    BITMAP_POOLING("BITMAP POOLING"),
    CONFIG("CONFIG"),
    CONTENT_LIFECYCLE("CONTENT LIFECYCLE"),
    DATABASE("DATABASE"),
    DISTRIBUTION("DISTRIBUTION"),
    DOWNLOAD("DOWNLOAD"),
    ENTITLEMENT("ENTITLEMENT"),
    EXTERNAL_INTENT_HANDLER("EXTERNAL INTENT HANDLER"),
    FOLIO_ARCHIVE("FOLIO ARCHIVE"),
    FOLIO_CACHE_STRATEGY("FOLIO CACHE STRATEGY"),
    FOLIO_CONTROLLER("FOLIO CONTROLLER"),
    FOLIO_PROCESSING("FOLIO PROCESSING"),
    FOLIO_VIEW("FOLIO VIEW"),
    FOLIO_VIEWMODEL("FOLIO VIEWMODEL"),
    GESTURE("GESTURE"),
    PURCHASING("PURCHASING"),
    HYPERLINKS("HYPERLINKS"),
    IMAGE_VIEW_LOADING("IMAGE VIEW LOADING"),
    JS_BRIDGE("JS BRIDGE"),
    LIBRARY_UPDATE("LIBRARY_UPDATE"),
    LIBRARY_VIEW("LIBRARY VIEW"),
    LOG_TEST("LOG TEST"),
    MEMORY("MEMORY"),
    MODEL("MODEL"),
    MSO("MSO"),
    NETWORK("NETWORK"),
    OPERATIONS("OPERATIONS"),
    OVERLAYS("OVERLAYS"),
    PDF("PDF"),
    PREVIEW_IMAGES("PREVIEW IMAGES", false),
    REMOTE_IMAGE_SERVICE("REMOTE IMAGE SERVICE"),
    RENDERER("RENDERER", false),
    SETTINGS("SETTINGS"),
    TOC("TOC"),
    TEMPORARY("TEMPORARY"),
    PERFORMANCE("PERFORMANCE"),
    UTILS("UTILS"),
    VIDEO("VIDEO"),
    WEBVIEW("WEBVIEW"),
    HTML("HTML");

    private static final String INVALID_TAG = "INVALIDTAG";
    /**
     * Android rejects log tags longer than 23 characters on older API levels, so longer tags are
     * cut to this length.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private boolean _isEnabled = true;
    private final String _tag;

    DpsLogCategory(String tag)
    {
        String tempTag = INVALID_TAG;

        // A null tag falls back to INVALID_TAG instead of failing.
        if (tag != null)
        {
            tempTag = tag;
        }

        if (tempTag.length() > MAX_TAG_LENGTH)
        {
            // For example, a 30-character tag keeps only its first 23 characters; "EXTERNAL INTENT
            // HANDLER" is exactly 23 and stays whole.
            tempTag = tempTag.substring(0, MAX_TAG_LENGTH);
        }
        _tag = tempTag;
    }

    /** Allows for setting the enabled state by default. */
    DpsLogCategory(String tag, boolean isEnabled)
    {
        this(tag);
        // Assigned after the chained constructor so it overrides the default of true.
        _isEnabled = isEnabled;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public void setEnabled(boolean isEnabled)
    {
        _isEnabled = isEnabled;
    }

    public String getTag()
    {
        return _tag;
    }
}
