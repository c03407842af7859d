/*
 * Key for the preview caches: equals and hashCode use the folio id, orientation, version and
 * width, so the memory cache key and the disk file name change together whenever any of them does.
 */
package com.calviza.filliboyakatalog.library.preview;

import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.Orientation;

/**
 * Names one cover preview: the folio, the orientation of the preview image and the width in pixels
 * it is scaled to (the height follows the image's aspect ratio). The folio's preview version for
 * that orientation is part of the identity, so a new version on the server is a new preview.
 */
public class PreviewDescriptor {

    private final Folio _folio;
    private final Orientation _orientation;
    private final int _width;
    private final String _folioId;
    private final int _version;

    public PreviewDescriptor(Folio folio, Orientation orientation, int width) {
        _folio = folio;
        _orientation = orientation;
        _width = width;
        // The id and version are copied now; a later change of the folio's preview version leaves
        // this descriptor naming the old one.
        _folioId = folio.getId();
        // Any orientation other than LANDSCAPE takes the portrait version.
        _version = orientation == Orientation.LANDSCAPE ? folio.getLandscapePreviewVersion() : folio.getPortraitPreviewVersion();
    }

    public Folio getFolio() {
        return _folio;
    }

    public Orientation getOrientation() {
        return _orientation;
    }

    public int getWidth() {
        return _width;
    }

    /**
     * A file name for this preview: folio id, orientation, preview version and width, with any
     * character outside [A-Za-z0-9._-] replaced by '_'.
     */
    public String getCacheFileName() {
        final String name = _folioId + "_" + _orientation + "_" + _version + "_" + _width;
        // Each disallowed character is replaced on its own; an id "a/b" gives a name that begins
        // "a_b_".
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PreviewDescriptor)) {
            return false;
        }
        final PreviewDescriptor other = (PreviewDescriptor) obj;
        // The Folio object itself is not compared, so descriptors made from different Folio
        // instances with the same id match.
        return _width == other._width
                && _version == other._version
                && (_orientation == null ? other._orientation == null : _orientation.equals(other._orientation))
                && (_folioId == null ? other._folioId == null : _folioId.equals(other._folioId));
    }

    @Override
    public int hashCode() {
        // Built from the same four values as equals, as hashing requires.
        int result = 17;
        result = 31 * result + (_folioId == null ? 0 : _folioId.hashCode());
        result = 31 * result + (_orientation == null ? 0 : _orientation.hashCode());
        result = 31 * result + _version;
        result = 31 * result + _width;
        return result;
    }

    @Override
    public String toString() {
        return "[Preview " + _folioId + " " + _orientation + " v" + _version + " w" + _width + "]";
    }
}
