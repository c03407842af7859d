/*
 * Creates, updates, describes and locates a folio's shared non-article part, and stores it through
 * one ORMLite DAO that is created when first needed. A new part is filled from a server descriptor
 * and joins its section. Later descriptors go through updateWith, which takes the write lock,
 * records each changed value as a PropertyChange and dispatches the list after unlocking.
 * createArticleInstallationDescriptor does the reverse under the read lock and can add the local
 * install state. getRoot fixes where the files live, and compareTo makes the part sort before
 * articles on a tie.
 */
package com.calviza.filliboyakatalog.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.model.vo.ArticleInstallationDescriptor;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * A folio part that is not an article: the folio's "htmlresources" part, whose files the HTML
 * articles share. It is installed in a directory named after its id inside the folio's root, next
 * to the articles' directories.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart>
{
    /**
     * Filled by static injection; getDao needs it.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * A single DAO shared by every OtherFolioPart, created on the first getDao call.
     */
    static Dao<OtherFolioPart, String> _dao = null;

    /**
     * The static injection of _persistenceManager must have happened before the first call.
     */
    public static Dao<OtherFolioPart, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(OtherFolioPart.class);
        }
        return _dao;
    }

    /**
     * No-arg constructor for ORMLite loading.
     */
    OtherFolioPart()
    {
    }

    /**
     * Builds a new part from a server descriptor. It joins the section that the descriptor names,
     * or the default section "".
     */
    public OtherFolioPart(ArticleDescriptor descriptor, Folio folio)
    {
        super(NEW_INSTANCE);

        _folio = folio;
        _id = descriptor.id;
        _serverId = descriptor.serverId;
        // The descriptor holds boxed values that may be null, so the version and sizes go through
        // safeAssign.
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        _downloadSize = safeAssign(descriptor.downloadSize);
        _uncompressedSize = safeAssign(descriptor.uncompressedSize);
        _md5 = descriptor.md5;
        // A missing priority keeps the field's initial value instead of writing null over it.
        _downloadPriority = descriptor.downloadPriority != null ? descriptor.downloadPriority : _downloadPriority;

        // A descriptor without a section name puts the part in the folio's "" section. The part
        // joins whatever the folio's sections map holds under that name.
        associateSection(_getFolio().getSections().get(descriptor.section != null ? descriptor.section : ""));

        // Only a descriptor that carries a root sets one; otherwise getRoot derives it on its
        // first call.
        if (descriptor.root != null)
        {
            _root = descriptor.root;
        }
    }

    /**
     * Registers the part in the object cache, then runs the parent setup.
     */
    @Override
    public void postConstruct()
    {
        // The part is cached before the parent setup runs.
        addToCache(OtherFolioPart.class);
        super.postConstruct();
    }

    /**
     * Applies a later server descriptor. A field changes only when the descriptor has a non-null
     * value that differs from it, so absent values never clear stored ones. When something
     * changes, the part is marked unpersisted and the method returns true. The changes, plus
     * derived-property changes from getCalculatedChanges, are dispatched only after the write lock
     * is released.
     */
    @Override
    public boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor)
    {
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        List<PropertyChange<OtherFolioPart>> changes = new ArrayList<PropertyChange<OtherFolioPart>>();
        try
        {
            // Snapshot of the derived values taken before any field changes; getCalculatedChanges
            // compares against it at the end.
            Queue<Object> oldValues = getCalculatedPropertyValues();

            // A mismatched id throws inside the try. The lock is still released, and with the list
            // still empty nothing is dispatched.
            if (!_id.equals(descriptor.id))
            {
                throw new IllegalArgumentException("An OtherFolioPart cannot be updated with an ArticleDescriptor that has a different ID");
            }

            if (descriptor.serverId != null && !descriptor.serverId.equals(_serverId))
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, "serverId", _serverId, descriptor.serverId));
                _serverId = descriptor.serverId;
            }
            // Example: stored version 3 with descriptor version 4 records 3 -> 4; a null
            // descriptor version leaves 3 in place.
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion)
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, CURRENT_SERVER_VERSION, _currentServerVersion, descriptor.serverVersion));
                _currentServerVersion = descriptor.serverVersion;
            }
            if (descriptor.downloadSize != null && _downloadSize != descriptor.downloadSize)
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, DOWNLOAD_SIZE, _downloadSize, descriptor.downloadSize));
                _downloadSize = descriptor.downloadSize;
            }
            if (descriptor.uncompressedSize != null && _uncompressedSize != descriptor.uncompressedSize)
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, UNCOMPRESSED_SIZE, _uncompressedSize, descriptor.uncompressedSize));
                _uncompressedSize = descriptor.uncompressedSize;
            }
            if (descriptor.md5 != null && !descriptor.md5.equals(_md5))
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, MD5, _md5, descriptor.md5));
                _md5 = descriptor.md5;
            }
            if (descriptor.downloadPriority != null && !descriptor.downloadPriority.equals(_downloadPriority))
            {
                changes.add(new PropertyChange<OtherFolioPart>(this, DOWNLOAD_PRIORITY, _downloadPriority, descriptor.downloadPriority));
                _downloadPriority = descriptor.downloadPriority;
            }
            // Sections are matched by name, as for articles.
            if (descriptor.section != null && (_getSection() == null || !_getSection().getName().equals(descriptor.section)))
            {
                // The old and new section are both recorded before associateSection moves the
                // part.
                Section newSection = _getFolio().getSections().get(descriptor.section);
                changes.add(new PropertyChange<OtherFolioPart>(this, SECTION, _getSection(), newSection));
                associateSection(newSection);
            }

            // With no direct change, the persisted flag is untouched and the finally block
            // dispatches nothing.
            if (changes.isEmpty())
            {
                return false;
            }
            _persisted.set(false);
            // Derived-property changes are appended after the direct ones in the dispatched list.
            changes.addAll(getCalculatedChanges(oldValues));
            return true;
        }
        finally
        {
            _writeLock.unlock();
            if (!changes.isEmpty())
            {
                _changedSignal.dispatch(changes);
            }
        }
    }

    /**
     * Copies the part's server state into a new descriptor under the read lock. With
     * includeLocalData it also copies the root, the installed version, the installed flag and the
     * local storage id.
     */
    @Override
    public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeLocalData)
    {
        _readLock.lock();
        try
        {
            // A part without an id cannot be described; the throw still releases the read lock
            // through finally.
            if (_id == null)
            {
                throw new IllegalArgumentException("Invalid part because its ID is null");
            }

            ArticleInstallationDescriptor descriptor = new ArticleInstallationDescriptor();
            descriptor.id = _id;
            descriptor.serverId = _serverId;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.downloadSize = _downloadSize;
            descriptor.uncompressedSize = _uncompressedSize;
            descriptor.md5 = _md5;
            descriptor.downloadPriority = _downloadPriority;
            // The section is written by name, the same key that the constructor and updateWith use
            // to look it up.
            descriptor.section = _getSection() != null ? _getSection().getName() : null;

            // Without local data, this method leaves the install fields of the descriptor unset.
            if (includeLocalData)
            {
                descriptor.root = _root;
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
     * Derived once from the folio root and the part's id, so the articles find the shared files
     * at ../{id} from their own directories.
     */
    @Override
    public File getRoot()
    {
        // Computed on the first call only, so a later change to the folio root does not move it.
        // Example: folio root /data/f1 and id htmlresources give /data/f1/htmlresources.
        if (_root == null)
        {
            _root = new File(_getFolio().getRoot(), getId());
        }
        return _root;
    }

    /**
     * On a tie an OtherFolioPart comes before the articles, which use its files.
     */
    @Override
    public int compareTo(FolioPart<?> another)
    {
        // Example: if the parent ordering ties with an Article, -1 puts this part first; a tie
        // with any other part stays 0.
        int compare = super.compareTo(another);
        if (compare == 0 && another instanceof Article)
        {
            compare = -1;
        }
        return compare;
    }

    /**
     * Gives the parent's persistence code the shared static DAO.
     */
    @Override
    protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    public String toString()
    {
        return "[OtherFolioPart " + getId() + "]";
    }
}
