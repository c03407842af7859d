/*
 * Base class of the downloadable parts of a folio, holding the columns they share and the links to
 * their folio and section. After loading from the database those links are placeholders, which
 * _getFolio and _getSection swap once for the stored objects. associateFolio, associateSection and
 * orphan keep both ends of each link in step: they update the part's field under its write lock
 * and then the parts of the folio or section. Getters read under the read lock, setters need a key
 * that validateKey accepts, and each change clears _persisted so that the next persist writes it.
 */
package com.calviza.filliboyakatalog.model;

import com.j256.ormlite.field.DatabaseField;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.model.vo.ArticleInstallationDescriptor;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A part of a folio that is downloaded on its own: an article, or the folio's shared HTML
 * resources (an OtherFolioPart). A part belongs to one folio and to one of its sections; both are
 * stored as references by their localStorageId. Parts download in the order of compareTo, which
 * puts parts of high download priority first.
 */
public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>>
{
    // Column names. They are also the property names carried by this class's PropertyChanges.
    public static final String ID = "id";
    public static final String FOLIO = "folioId";
    public static final String SECTION = "section";
    public static final String DOWNLOAD_SIZE = "downloadSize";
    public static final String UNCOMPRESSED_SIZE = "uncompressedSize";
    public static final String MD5 = "md5";
    public static final String DOWNLOAD_PRIORITY = "downloadPriority";

    /**
     * Download priority of a part that is downloaded before the other parts of its section.
     */
    public static final String HIGH_DOWNLOAD_PRIORITY = "high";
    /**
     * Download priority of a part whose descriptor gives none.
     */
    public static final String DEFAULT_DOWNLOAD_PRIORITY = "normal";

    /**
     * Used by delete to remove files recursively.
     */
    @Inject
    FileUtils _fileUtils;

    /**
     * The part's id within its folio, as the manifest names it; not unique across folios.
     */
    @DatabaseField(columnName = ID)
    protected String _id = null;

    /**
     * After loading from the database this may hold only the folio's localStorageId; _getFolio()
     * replaces it with the stored folio once.
     */
    @DatabaseField(columnName = FOLIO, foreign = true)
    protected Folio _folio = null;

    /**
     * Like _folio, a placeholder after loading until _getSection swaps it.
     */
    @DatabaseField(columnName = SECTION, foreign = true)
    protected Section _section = null;

    /**
     * -1 means unknown.
     */
    @DatabaseField(columnName = DOWNLOAD_SIZE)
    protected long _downloadSize = -1;

    /**
     * -1 means unknown here too.
     */
    @DatabaseField(columnName = UNCOMPRESSED_SIZE)
    protected long _uncompressedSize = -1;

    /**
     * Lower-case hex MD5 of the part's download.
     */
    @DatabaseField(columnName = MD5)
    protected String _md5 = null;

    /**
     * Any value other than "high" in any letter case ranks like the default in compareTo, and null
     * does too.
     */
    @DatabaseField(columnName = DOWNLOAD_PRIORITY)
    protected String _downloadPriority = DEFAULT_DOWNLOAD_PRIORITY;

    /**
     * Not a column: the manifest gives it again before every download of the folio.
     */
    protected String _serverId = null;

    /**
     * Each flag guards a one-time lookup and is also the lock that lookup holds.
     */
    private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

    /**
     * No-arg constructor used when loading from the database.
     */
    FolioPart()
    {
    }

    /**
     * Constructor for a brand-new part; it has no stored folio or section to load.
     */
    protected FolioPart(NewInstanceKey newKey)
    {
        super(newKey);
        // A new part's links are real objects or null, so there is nothing to look up.
        _haveLoadedFolio.set(true);
        _haveLoadedSection.set(true);
    }

    /**
     * Finds a stored part by its localStorageId, looking in the Article table, then the
     * OtherFolioPart table.
     *
     * @return the part, or null if neither table has it
     */
    public static FolioPart<?> queryForId(String localStorageId) throws SQLException
    {
        // Article is tried first, so if both tables held the id, the Article would be returned.
        FolioPart<?> part = Article.getDao().queryForId(localStorageId);
        if (part == null)
        {
            part = OtherFolioPart.getDao().queryForId(localStorageId);
        }
        return part;
    }

    /**
     * Applies a descriptor from the server to this part.
     *
     * @return true if any value changed
     */
    public abstract boolean updateWith(ModificationKey modificationKey, ArticleDescriptor descriptor);

    /**
     * @return a snapshot of this part; with includeLocalData, its installation state too
     */
    public abstract ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeLocalData);

    /**
     * Applies a descriptor taken by createArticleInstallationDescriptor(true), as when a failed
     * folio update is rolled back.
     *
     * @return true if anything was updated
     */
    public boolean updateInstallationWith(ModificationKey modificationKey, ArticleInstallationDescriptor descriptor)
    {
        if (!validateKey(modificationKey))
        {
            // The key is checked before the descriptor, so a wrong key fails first even when the
            // descriptor is null.
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        if (descriptor == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        // updateWith runs before the lock is taken and reports its own changes; the local fields
        // below only add to that result.
        boolean isUpdated = updateWith(modificationKey, descriptor);

        _writeLock.lock();
        try
        {
            // A null field in the descriptor leaves the value as it is; with installedVersion 3
            // against a stored 2, the version becomes 3 and the part is marked for writing.
            if (descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion)
            {
                _installedVersion = descriptor.installedVersion;
                _persisted.set(false);
                isUpdated = true;
            }
            // A different localStorageId replaces the part's storage id, so a rolled back part can
            // take back the id it had when the descriptor was taken.
            if (descriptor.localStorageId != null && !descriptor.localStorageId.equals(_localStorageId))
            {
                _localStorageId = descriptor.localStorageId;
                _persisted.set(false);
                isUpdated = true;
            }
            if (descriptor.isInstalled != null && _isInstalled != descriptor.isInstalled)
            {
                _isInstalled = descriptor.isInstalled;
                _persisted.set(false);
                isUpdated = true;
            }
        }
        finally
        {
            _writeLock.unlock();
        }
        return isUpdated;
    }

    /**
     * Besides this part's own key, the keys of its folio (and so the library's) and of its
     * section are accepted: the folio and section change their parts with their own keys.
     */
    @Override
    public boolean validateKey(ModificationKey key)
    {
        // The part's own key is checked first and needs no database access.
        if (super.validateKey(key))
        {
            return true;
        }
        // Reaching here may load the folio and section from the database on first use.
        Folio folio = _getFolio();
        if (folio != null && folio.validateKey(key))
        {
            return true;
        }
        Section section = _getSection();
        return section != null && section.validateKey(key);
    }

    public String getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getServerId()
    {
        _readLock.lock();
        try
        {
            return _serverId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getMd5()
    {
        _readLock.lock();
        try
        {
            return _md5;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getDownloadPriority()
    {
        _readLock.lock();
        try
        {
            return _downloadPriority;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public long getDownloadSize()
    {
        _readLock.lock();
        try
        {
            return _downloadSize;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public long getUncompressedSize()
    {
        _readLock.lock();
        try
        {
            return _uncompressedSize;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Goes through _getFolio, so the first call may query the database.
     */
    public Folio getFolio()
    {
        return _getFolio();
    }

    /**
     * @return the folio, or null once the part is orphaned
     */
    protected Folio _getFolio()
    {
        // Runs at most once. The lookup goes through the object cache, so a folio that is already
        // loaded comes back as that same instance.
        synchronized (_haveLoadedFolio)
        {
            // getAndSet marks the load as done before trying, so a failed query or a missing row
            // leaves the placeholder and is never retried.
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null)
            {
                try
                {
                    // The placeholder carries only the id, which is used here to fetch the full
                    // row.
                    Folio folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                    if (folio != null)
                    {
                        _folio = folio;
                    }
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the folio of [%s]", this);
                }
            }
        }
        // The lookup's lock is released before the read lock is taken, so the two are never held
        // together.
        _readLock.lock();
        try
        {
            return _folio;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Section getSection()
    {
        return _getSection();
    }

    /**
     * @return the section, or null once the part is orphaned
     */
    protected Section _getSection()
    {
        synchronized (_haveLoadedSection)
        {
            // Same one-time load as _getFolio, for the section.
            if (!_haveLoadedSection.getAndSet(true) && _section != null)
            {
                try
                {
                    Section section = Section.getDao().queryForId(_section.getLocalStorageId());
                    if (section != null)
                    {
                        _section = section;
                    }
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the section of [%s]", this);
                }
            }
        }
        _readLock.lock();
        try
        {
            return _section;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Moves this part into folio's parts, out of those of the folio it had.
     */
    public void associateFolio(Folio folio)
    {
        Folio oldFolio = _getFolio();
        // Compared by identity, so passing the same folio, or null again, changes nothing.
        if (oldFolio == folio)
        {
            return;
        }
        _writeLock.lock();
        try
        {
            // Marks the part for writing so the new folio reference reaches the database on the
            // next persist.
            _folio = folio;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
        // The folio's maps are changed outside this part's lock; they take the folio's own lock.
        if (oldFolio != null)
        {
            // Removed from the old folio before being added to the new one, so it is never in both
            // folios' parts at once.
            oldFolio.removePart(this);
        }
        if (folio != null)
        {
            folio.addPart(this);
        }
    }

    /**
     * Moves this part into section's parts, out of those of the section it had.
     */
    public void associateSection(Section section)
    {
        // Works like associateFolio, on the section's parts.
        Section oldSection = _getSection();
        if (oldSection == section)
        {
            return;
        }
        _writeLock.lock();
        try
        {
            _section = section;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
        if (oldSection != null)
        {
            oldSection.removePart(this);
        }
        if (section != null)
        {
            section.addPart(this);
        }
    }

    /**
     * Detaches this part from its folio and its section. The stored row keeps it until delete()
     * or until it is associated again.
     */
    public void orphan()
    {
        // Read before the fields are cleared, so the old folio and section can still be told to
        // drop the part afterwards.
        Folio oldFolio = _getFolio();
        Section oldSection = _getSection();
        _writeLock.lock();
        try
        {
            _folio = null;
            _section = null;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
        if (oldSection != null)
        {
            oldSection.removePart(this);
        }
        if (oldFolio != null)
        {
            oldFolio.removePart(this);
        }
    }

    /**
     * Deletes the part's installed files and temporary download, then its row.
     */
    public void delete() throws SQLException
    {
        // The fields are copied under the read lock, and the lock is let go before the slow file
        // deletion.
        File root;
        File tempFile;
        _readLock.lock();
        try
        {
            // The fields are read directly: an orphaned article can no longer derive its root.
            root = _root;
            tempFile = _tempFile;
        }
        finally
        {
            _readLock.unlock();
        }
        // Files go before the row, so a failing unpersist still leaves no files behind; a missing
        // root or temp file is skipped.
        if (root != null && root.exists())
        {
            _fileUtils.recursiveDelete(root, null);
        }
        if (tempFile != null && tempFile.exists())
        {
            _fileUtils.recursiveDelete(tempFile, null);
        }
        unpersist();
    }

    public void setRoot(ModificationKey key, File root)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try
        {
            // An equal root changes nothing, so setting the same root again does not mark the part
            // for writing.
            if (root == null ? _root != null : !root.equals(_root))
            {
                _root = root;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Parts of high download priority come first; all others tie. Subclasses refine ties.
     */
    @Override
    public int compareTo(FolioPart<?> another)
    {
        if (another == null)
        {
            // A part sorts before null.
            return -1;
        }
        int rank = priorityRank(getDownloadPriority());
        int anotherRank = priorityRank(another.getDownloadPriority());
        // A "HIGH" part against a "normal" one gives ranks 0 and 1 and a result of -1, so the high
        // part goes first; two normal parts give 0.
        return rank < anotherRank ? -1 : (rank == anotherRank ? 0 : 1);
    }

    private static int priorityRank(String downloadPriority)
    {
        // A null priority ranks 1, because equalsIgnoreCase on the constant returns false for
        // null.
        return HIGH_DOWNLOAD_PRIORITY.equalsIgnoreCase(downloadPriority) ? 0 : 1;
    }
}
