/*
 * Lists the two ways a rendition's tiles are placed, chosen by the layout attribute.
 */
package com.calviza.filliboyakatalog.foliomodel;

/**
 * How an article's tiles are laid out: side by side (paged horizontally) or stacked (scrolled
 * vertically).
 */
public enum LayoutType
{
    HORIZONTAL,
    VERTICAL
}
