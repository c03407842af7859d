/*
 * Parses one article's manifest: builds the path to Folio.xml under the article's root, opens it
 * through the injected file and stream factories, reads it with the folio XML reader, and applies
 * the resulting descriptor to the article. The four injected fields must be filled by the members
 * injector before doWork runs. Missing-manifest and reader failures are logged, then rethrown to
 * the caller.
 */
package com.calviza.filliboyakatalog.model.operation;

import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.parser.FolioReaderException;
import com.calviza.filliboyakatalog.foliomodel.parser.FolioXmlReader;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.factories.StreamFactory;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class ArticleParse extends Operation<Void>
{
    @Inject
    FolioXmlReader _folioXmlReader;
    @Inject
    StreamFactory _streamFactory;
    @Inject
    FileUtils _fileUtils;
    @Inject
    PersistenceManager _persistenceManager;

    /**
     * Binding direction handed unchanged to the XML reader for this article.
     */
    boolean _isRightBinding = false;

    private Article _article;

    public ArticleParse(Article article_, boolean isRightBinding_)
    {
        super(true);

        _article = article_;
        _isRightBinding = isRightBinding_;

        setOwner(article_);
    }

    @Override
    public void doWork() throws FileNotFoundException, URISyntaxException, FolioReaderException, Throwable
    {
        try
        {
            File root = _article.getRoot();

            // The manifest always sits directly in the article root, e.g. root /data/a1 gives
            // /data/a1/Folio.xml.
            File articleManifest = _fileUtils.createFile(root.getAbsolutePath() + File.separatorChar + "Folio.xml");

            InputStream inputStream = _streamFactory.createFileInputStream(articleManifest);

            ArticleDescriptor descriptor = _folioXmlReader.readArticleFolioXml(inputStream, root, _isRightBinding);

            _article.updateWith(_key, descriptor);
        }
        catch (FileNotFoundException e)
        {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", (Object) null);
            // Rethrowing lets the running operation record the failure rather than leaving the
            // article silently unparsed.
            throw e;
        }
        catch (FolioReaderException e)
        {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }
}
