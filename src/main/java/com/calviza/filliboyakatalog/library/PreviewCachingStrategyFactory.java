/*
 * Builds a preview caching strategy for a given cover grid, handing each one the shared injected
 * preview provider.
 */
package com.calviza.filliboyakatalog.library;

import com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the preview caching strategy of a cover grid (LibraryActivity makes one per start).
 */
@Singleton
public class PreviewCachingStrategyFactory {

    @Inject
    FolioPreviewProvider _previewProvider;

    @Inject
    public PreviewCachingStrategyFactory() {
    }

    public PreviewCachingStrategy create(CoverGridView gridView) {
        return new PreviewCachingStrategy(gridView, _previewProvider);
    }
}
