/*
 * Each constant names one overlay kind, and the declaration order fixes every ordinal, so
 * reordering changes ordinal() and compareTo results.
 */
package com.calviza.filliboyakatalog.foliomodel.parser;

/**
 * The kinds of overlay, one per overlay class of the folio model, as analytics reports them.
 * APPLICATION stands for links that the app itself opens, outside any overlay.
 */
public enum OverlayType
{
    BUTTON,
    HYPERLINK,
    IMAGE,
    IMAGE_PAN,
    IMAGE_SEQUENCE,
    MULTI_STATE,
    SCROLLABLE_FRAME,
    VIDEO,
    WEBVIEW,
    APPLICATION
}
