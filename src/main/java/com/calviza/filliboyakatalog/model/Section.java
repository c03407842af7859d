/*
 * Each section loads its folio and its parts from the database at most once, on first access. It
 * keeps the parts in a signaling map keyed by part id. Parts enter and leave through addPart and
 * removePart, and the size sum, the update check and persist all walk that map. updateWith applies
 * server descriptors and dispatches PropertyChange lists after unlocking.
 * createSectionInstallationDescriptor and updateInstallationWith save and restore the local
 * install state.
 */
package com.calviza.filliboyakatalog.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.model.vo.SectionDescriptor;
import com.calviza.filliboyakatalog.model.vo.SectionInstallationDescriptor;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.signal.collection.SignalingHashMap;
import com.calviza.filliboyakatalog.signal.collection.SignalingMap;
import com.calviza.filliboyakatalog.utils.ModificationKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A named group of a folio's parts that is downloaded and updated as one unit. Every folio has
 * the default section "". A section is downloaded by a SectionDownload and updated by a
 * SectionUpdate; it persists its parts along with itself.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements PartGroup<Section>, Comparable<Section>
{
    // Column names, also used as property names
    public static final String NAME = "name";
    public static final String FOLIO = "folioId";

    /**
     * Filled by static injection; getDao needs it.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * A single DAO shared by every Section, created on the first getDao call.
     */
    static Dao<Section, String> _dao = null;

    /**
     * The static injection of _persistenceManager must have happened before the first call.
     */
    public static Dao<Section, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Section.class);
        }
        return _dao;
    }

    @DatabaseField(columnName = NAME)
    private String _name = null;

    /**
     * After loading from the database this may hold only the folio's localStorageId; _getFolio()
     * replaces it with the stored folio once.
     */
    @DatabaseField(columnName = FOLIO, foreign = true)
    private Folio _folio = null;

    /**
     * Once true, _getFolio never queries for the folio again; associateFolio and the descriptor
     * constructor set it without any query.
     */
    private final AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
    /**
     * Once true, _getPartsMap never queries for parts again.
     */
    private final AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
    /**
     * Keyed by part id, so a second part with the same id replaces the first.
     */
    private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();

    /**
     * No-arg constructor for ORMLite loading.
     */
    Section()
    {
    }

    /**
     * Builds a new, empty section of folio; parts join it through FolioPart.associateSection.
     */
    public Section(SectionDescriptor descriptor, Folio folio)
    {
        super(NEW_INSTANCE);
        _folio = folio;
        _name = descriptor.name;
        // The descriptor's version may be null, so it goes through safeAssign.
        _currentServerVersion = safeAssign(descriptor.serverVersion);
        // nothing is stored for a new section yet
        _haveLoadedFolio.set(true);
        _haveLoadedParts.set(true);
    }

    /**
     * Registers the section in the object cache, then runs the parent setup.
     */
    @Override
    public void postConstruct()
    {
        // The section is cached before the parent setup runs.
        addToCache(Section.class);
        super.postConstruct();
    }

    public String getName()
    {
        _readLock.lock();
        try
        {
            return _name;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Folio getFolio()
    {
        return _getFolio();
    }

    /**
     * The one-time load is guarded by a monitor on the flag, so concurrent first calls wait for a
     * single query. getAndSet marks the load done before the query runs. A failed query or a
     * missing row is therefore never retried, and the loaded placeholder stays.
     */
    private Folio _getFolio()
    {
        synchronized (_haveLoadedFolio)
        {
            // Only a non-null folio field is resolved, and only its localStorageId is used for the
            // query.
            if (!_haveLoadedFolio.getAndSet(true) && _folio != null)
            {
                try
                {
                    Folio folio = Folio.getDao().queryForId(_folio.getLocalStorageId());
                    // A missing row keeps the placeholder instead of setting the field to null.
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
        // The field is read under the read lock, which orders it with associateFolio's write under
        // the write lock.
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

    /**
     * Sets the folio this section belongs to, as when a download restores its stored sections.
     */
    public void associateFolio(Folio folio)
    {
        // Setting the flag here stops a later _getFolio from replacing the given folio with a
        // stored one.
        _writeLock.lock();
        try
        {
            // A reference comparison: only a different object marks the section unpersisted.
            if (_folio != folio)
            {
                _folio = folio;
                _persisted.set(false);
            }
            _haveLoadedFolio.set(true);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public SignalingMap<String, FolioPart<?>> getPartsMap()
    {
        return _getPartsMap();
    }

    /**
     * Loads the stored parts of this section once, as Folio does for its parts.
     */
    private SignalingHashMap<String, FolioPart<?>> _getPartsMap()
    {
        // getAndSet marks the parts as loaded before the queries run. A failed query is logged and
        // never retried, and the map keeps whatever was put before the failure.
        if (!_haveLoadedParts.getAndSet(true))
        {
            try
            {
                // Articles and other parts are queried separately by their section column;
                // SelectArg binds this section as the query argument. If an id occurs in both
                // results, the other part, put second, wins.
                List<Article> articles = Article.getDao().queryBuilder().where().eq(FolioPart.SECTION, new SelectArg(this)).query();
                for (Article article : articles)
                {
                    _partsMap.put(article.getId(), article);
                }
                List<OtherFolioPart> otherFolioParts = OtherFolioPart.getDao().queryBuilder().where().eq(FolioPart.SECTION, new SelectArg(this)).query();
                for (OtherFolioPart otherFolioPart : otherFolioParts)
                {
                    _partsMap.put(otherFolioPart.getId(), otherFolioPart);
                }
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the parts of [%s]", this);
            }
        }
        _readLock.lock();
        try
        {
            // Returns the live map, not a copy, so callers see later additions and removals.
            return _partsMap;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Called by FolioPart.associateSection.
     */
    void addPart(FolioPart<?> part)
    {
        _writeLock.lock();
        try
        {
            // Going through _getPartsMap loads the stored parts first, so they are not skipped
            // when the first access is an add.
            _getPartsMap().put(part.getId(), part);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Called by FolioPart.associateSection and FolioPart.orphan; removes the entry only if it is
     * this part.
     */
    void removePart(FolioPart<?> part)
    {
        _writeLock.lock();
        try
        {
            // An identity check: a different object registered under the same id stays, so a
            // replaced part cannot remove its successor.
            if (_getPartsMap().get(part.getId()) == part)
            {
                _getPartsMap().remove(part.getId());
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * The sum of the known download sizes of the section's parts.
     */
    @Override
    public long getDownloadSize()
    {
        long downloadSize = 0;
        // Sums over a snapshot of the values, and parts of zero or negative size add nothing.
        // Example: sizes 100, -1 and 50 give 150.
        for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_getPartsMap().values()))
        {
            if (part.getDownloadSize() > 0)
            {
                downloadSize += part.getDownloadSize();
            }
        }
        return downloadSize;
    }

    /**
     * An installed section can also update when one of its parts can: a part that the server has
     * in a newer version, or a part that is not installed yet. The default section keeps its
     * server version, so only its parts show that it changed.
     */
    @Override
    public boolean canUpdate()
    {
        // The parent's own check runs first; parts are scanned only when it says no.
        if (super.canUpdate())
        {
            return true;
        }
        _readLock.lock();
        try
        {
            // A section with a running state-changing operation, or one that is not installed,
            // never reports an update through its parts.
            if (_currentStateChangingOperation != null || !_isInstalled)
            {
                return false;
            }
            // Example: an installed, idle section whose three parts include one that is not
            // installed returns true.
            for (FolioPart<?> part : _getPartsMap().values())
            {
                if (!part.isInstalled() || part.canUpdate())
                {
                    return true;
                }
            }
            return false;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Applies a section descriptor from the server.
     *
     * @return true if any value changed
     */
    public boolean updateWith(ModificationKey modificationKey, SectionDescriptor descriptor)
    {
        // The key is checked before locking; through _getFolio, this may run the one-time folio
        // query.
        if (!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
        try
        {
            Queue<Object> oldValues = getCalculatedPropertyValues();

            // A null-safe comparison: a null name matches only a null descriptor name. A mismatch
            // throws inside the try, so the lock is released and nothing is dispatched.
            if (_name == null ? descriptor.name != null : !_name.equals(descriptor.name))
            {
                throw new IllegalArgumentException("A Section cannot be updated with a SectionDescriptor that has a different name");
            }

            // Only the server version can change here. Example: stored 2, descriptor 5 records 2
            // -> 5 and marks the section unpersisted; a null descriptor version leaves it.
            if (descriptor.serverVersion != null && _currentServerVersion != descriptor.serverVersion)
            {
                changes.add(new PropertyChange<Section>(this, CURRENT_SERVER_VERSION, _currentServerVersion, descriptor.serverVersion));
                _currentServerVersion = descriptor.serverVersion;
            }

            if (changes.isEmpty())
            {
                return false;
            }
            _persisted.set(false);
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
     * Applies a descriptor taken by createSectionInstallationDescriptor, as when a failed folio
     * update is rolled back.
     *
     * @return true if anything was updated
     */
    public boolean updateInstallationWith(ModificationKey modificationKey, SectionInstallationDescriptor descriptor)
    {
        // updateWith takes and releases the lock and dispatches its own changes first. The install
        // fields below change without any PropertyChange; they only clear the persisted flag and
        // set the result.
        boolean isUpdated = updateWith(modificationKey, descriptor);

        _writeLock.lock();
        try
        {
            // Each install field is applied only when present and different, so null values in the
            // descriptor leave the stored ones.
            if (descriptor.installedVersion != null && _installedVersion != descriptor.installedVersion)
            {
                _installedVersion = descriptor.installedVersion;
                _persisted.set(false);
                isUpdated = true;
            }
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
     * Copies the name, the server version and the install state under the read lock. Passing the
     * result to updateInstallationWith later puts these values back.
     */
    public SectionInstallationDescriptor createSectionInstallationDescriptor()
    {
        _readLock.lock();
        try
        {
            SectionInstallationDescriptor descriptor = new SectionInstallationDescriptor();
            descriptor.name = _name;
            descriptor.serverVersion = _currentServerVersion;
            descriptor.installedVersion = _installedVersion;
            descriptor.isInstalled = _isInstalled;
            descriptor.localStorageId = _localStorageId;
            return descriptor;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Besides the section's own key, the keys of its folio (and so the library's) are accepted.
     */
    @Override
    public boolean validateKey(ModificationKey key)
    {
        // Example: a key that opens the folio opens every section of it. _getFolio may run the
        // one-time folio query here.
        if (super.validateKey(key))
        {
            return true;
        }
        Folio folio = _getFolio();
        return folio != null && folio.validateKey(key);
    }

    /**
     * Writes the section's row, then its parts'.
     */
    @Override
    public void persist() throws SQLException
    {
        // Parts are persisted from a snapshot of the map after the section's own persist. If a
        // part throws, the parts after it are skipped while the section has already been written.
        super.persist();
        for (FolioPart<?> part : new ArrayList<FolioPart<?>>(_getPartsMap().values()))
        {
            part.persist();
        }
    }

    /**
     * Sections are queued for download in the order of their names; the default section "" comes
     * first.
     */
    @Override
    public int compareTo(Section another)
    {
        // A null name sorts as "" and so ties with the default section. Example: names "b", "",
        // "a" sort as "", "a", "b".
        String name = getName() != null ? getName() : "";
        String anotherName = another.getName() != null ? another.getName() : "";
        return name.compareTo(anotherName);
    }

    @Override
    protected Dao<Section, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    public String toString()
    {
        return "[Section " + getName() + "]";
    }
}
