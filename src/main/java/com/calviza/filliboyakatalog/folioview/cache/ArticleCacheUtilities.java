package com.calviza.filliboyakatalog.folioview.cache;

import android.util.LruCache;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.parser.FolioXmlReader;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.utils.factories.StreamFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps the descriptors read from article manifests as their parts are unzipped, so the reader can
 * show an article before the folio parse reaches it. The descriptors are kept in memory by article
 * root, the most recently stored ones first; safe to use from any thread.
 */
@Singleton
public class ArticleCacheUtilities {
    private static final int MAX_CACHED_ARTICLES = 64;

    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StreamFactory _streamFactory;

    private final LruCache<String, ArticleDescriptor> _cache =
            new LruCache<String, ArticleDescriptor>(MAX_CACHED_ARTICLES);

    @Inject
    public ArticleCacheUtilities() {
    }

    /**
     * Reads the manifest (Folio.xml) that was just unzipped into an article's root and keeps its
     * descriptor for that root. A manifest that cannot be read drops what was kept for the root.
     */
    public void postProcessManifestFile(File manifestFile, File root, boolean isRightBinding) {
        InputStream inputStream = null;
        try {
            inputStream = _streamFactory.createFileInputStream(manifestFile);
            ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(inputStream, root, isRightBinding);
            if (descriptor != null) {
                _cache.put(getKey(root), descriptor);
            } else {
                _cache.remove(getKey(root));
            }
        } catch (Exception e) {
            DpsLog.w(DpsLogCategory.FOLIO_PROCESSING, e, "Unable to cache the article manifest %s", manifestFile);
            _cache.remove(getKey(root));
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @return the descriptor kept for the article root, or null
     */
    public ArticleDescriptor readCachedArticleData(File root) {
        return _cache.get(getKey(root));
    }

    private static String getKey(File root) {
        return root.getAbsolutePath();
    }
}
