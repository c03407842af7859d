/*
 * Base class for persisted content items that track a server version, an installed version and
 * flag, at most one state-changing operation, a temp file and a root directory. Readers take the
 * read lock and mutators take the write lock. Before changing anything, a mutator snapshots the
 * derived flags canDownload, canArchive and canUpdate. After releasing the lock, it dispatches a
 * list of PropertyChange records, including any derived flag that flipped, through _changedSignal.
 * Each mutation clears _persisted, and persist writes through the subclass DAO only while the
 * object is dirty and has not been unpersisted. postConstruct must run after injection and before
 * any mutation, because it creates the signal.
 */
package com.calviza.filliboyakatalog.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.persistence.ModelObjectCache;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.persistence.PostConstruct;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.signal.collection.SignalingHashMap;
import com.calviza.filliboyakatalog.signal.collection.SignalingMap;
import com.calviza.filliboyakatalog.utils.KeyValidator;
import com.calviza.filliboyakatalog.utils.ModificationKey;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentImpl<T> implements Content<T>, KeyValidator, PostConstruct {
    /**
     * Type of the token that selects the constructor for brand-new instances; NEW_INSTANCE is the
     * shared token.
     */
    protected static class NewInstanceKey{}
    public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();
    /**
     * Compared by identity in validateKey. It is handed to the registered state-changing operation
     * and replaced in operationComplete, so the old key stops working.
     */
    protected ModificationKey modificationKey = new ModificationKey();
    /**
     * The lock is reentrant, so a thread holding the write lock can still call read-locked methods
     * such as canDownload.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    private boolean _hasPostConstructed = false;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    BackgroundExecutor _executor;
    
    @Inject
    SignalFactory _signalFactory;

    /**
     * Stays null until postConstruct, so dispatching or getChangedSignal before then sees null.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
    
    /**
     * Holds every registered operation keyed by its id, whether or not it changes state.
     */
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /**
     * Property names used in change records for the three derived flags.
     */
    public final static String CAN_DOWNLOAD = "canDownload";
    public final static String CAN_ARCHIVE = "canArchive";
    public final static String CAN_UPDATE = "canUpdate";


    // BEGIN OPERATIONS SUPPORT
    @DatabaseField(columnName = CURRENT_SERVER_VERSION)
    protected int _currentServerVersion = -1;
    // END OPERATIONS SUPPORT

    // BEGIN INSTALLATION SUPPORT
    @DatabaseField(columnName = INSTALLED_VERSION)
    protected int _installedVersion = -1;

    @DatabaseField(columnName = IS_INSTALLED)
    protected boolean _isInstalled = false;

    /**
     * False for rows loaded from the database, so the first access reloads the stored operation by
     * id. The new-instance constructor sets it to true, since there is nothing to reload.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    /**
     * foreign = true stores only the operation's id in this column.
     */
    @DatabaseField(columnName = CURRENT_STATE_CHANGING_OPERATION, foreign = true)
    protected Operation<?> _currentStateChangingOperation = null;

    @DatabaseField(columnName = TEMP_FILE, dataType = DataType.SERIALIZABLE)
    protected File _tempFile = null;

    /**
     * _root represents the root of this object's storage structure,
     * located at {externalFilesDir}/{localStorageId}.
     */
    @DatabaseField(columnName = ROOT, dataType = DataType.SERIALIZABLE)
    protected File _root = null;
    // END INSTALLATION SUPPORT

    // BEGIN PERSISTANCE SUPPORT
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once set by unpersist, persist never writes this object again.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    // END PERSISTANCE SUPPORT

    public final static String CURRENT_SERVER_VERSION  = "currentServerVersion";
    /**
     * Column names, also used as property names in change records.
     */
    public final static String INSTALLED_VERSION       = "installedVersion";
    public final static String IS_INSTALLED            = "isInstalled";
    public final static String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";
    public final static String TEMP_FILE               = "tempFile";
    public final static String ROOT                    = "localRoot";

    /**
     * Starts marked as stored, so persist writes nothing until a field changes.
     */
    ContentImpl(){
        _persisted.set(true);
    }

    public final static String LOCAL_STORAGE_ID  = "localStorageId";
    /**
     * Gives the item a random UUID as its primary key and leaves it dirty, so the first persist
     * inserts the row.
     */
    public ContentImpl(NewInstanceKey newKey){
        _localStorageId = UUID.randomUUID().toString();
        _haveLoadedCurrentStateChangingOperation.set(true);
        _persisted.set(false);
    }

    // BEGIN POSTCONSTRUCT
    @Override
    public void postConstruct(){
        // Setting the flag makes shouldPostConstruct return false afterwards, so the signal is
        // created once per call sequence that honours it.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct(){
        return !_hasPostConstructed;
    }
    // END POSTCONSTRUCT

    /**
     * Used to add the pojo back to the DAO's object cache.
     */
    protected void addToCache(Class<T> typeClass){
        // Puts this object back into the DAO's cache under its local storage id. A SQLException is
        // logged rather than thrown.
        try {
            @SuppressWarnings({ "rawtypes"})
            ModelObjectCache cache = (ModelObjectCache) getInternalDao().getObjectCache();
            cache.silentPut(typeClass, _localStorageId, getTyped());
        } catch (SQLException e){
            DpsLog.e(DpsLogCategory.DATABASE, e, "The was a problem adding an [%s] to the database cache", this);
        }
    }

    // BEGIN OPERATIONS SUPPORT

    /**
     * @see com.calviza.filliboyakatalog.model.Content#getCurrentOperations()
     */
    @Override
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        // Returns the live map, not a copy; the lock only guards reading the field.
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }
    @Override
    public Operation<?> getCurrentStateChangingOperation(){
        return this._getCurrentStateChangingOperation();
    }
    /**
     * Lazily reloads the persisted state-changing operation on first access.
     */
    protected Operation<?> _getCurrentStateChangingOperation(){
        // getAndSet makes the reload run only on the first call. If no operation was stored, the
        // call just flips the flag. A reloaded operation is also added to _currentOperations. If
        // the lookup returns null, the field becomes null.
        if(!_haveLoadedCurrentStateChangingOperation.getAndSet(true) && _currentStateChangingOperation != null){
            try {
                _currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
                if(_currentStateChangingOperation != null){
                    this._currentOperations.put(_currentStateChangingOperation.getId(), _currentStateChangingOperation);
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load [%s] from the database", this);
            }
        }
        _readLock.lock();
        try {
            return _currentStateChangingOperation;
        } finally {
            _readLock.unlock();
        }
    }
    @Override
    public void registerOperation(Operation<?> operation){
        // change stays null unless the state-changing operation actually changes, and only then is
        // anything dispatched.
        List<PropertyChange<T>> change = null;
        Queue<Object> queue = null;
        _writeLock.lock();
        try {
            // Snapshot of the derived flags before mutating, consumed later by
            // getCalculatedChanges.
            queue = getCalculatedPropertyValues();
            if(operation.isStateChanging()){
                Operation<?> existing = _getCurrentStateChangingOperation();
                // A second state-changing operation is rejected. The same instance, or another
                // instance with the same id, is accepted.
                if (existing != null
                        && !existing.equals(operation)
                        && !existing.getId().equals(operation.getId())
                        ){
                    throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
                }
                // Identity comparison: re-registering the same instance emits no change, while a
                // different instance with the same id replaces the stored one.
                if(_getCurrentStateChangingOperation() != operation){
                    _currentStateChangingOperation = operation;
                    _persisted.set(false);
                    change = PropertyChange.createList(this, CURRENT_STATE_CHANGING_OPERATION, null, _getCurrentStateChangingOperation());
                }
                // The key is handed over even when nothing changed, so the operation can call
                // key-guarded setters such as setInstalled.
                operation.provideKey(modificationKey);
                if (change != null) {
                    // The persist task takes the read lock, so it cannot write until this method
                    // releases the write lock.
                    backgroundPersist();
                }
            }

            _currentOperations.put(operation.getId(), operation);
        } finally {
            // The change list is built after unlocking, so listeners run without the write lock
            // held. Example: registering a state-changing operation on an item with
            // installedVersion -1 and not installed turns canDownload from true to false. The list
            // then holds the operation change plus a canDownload change from true to false.
            _writeLock.unlock();
            if (change != null){
                change.addAll(getCalculatedChanges(queue));
                _changedSignal.dispatch(change);
            }
        }
    }

    /**
     * Runs persist on the executor with a null result. The caller does not wait, and a
     * SQLException is only logged on the executor thread.
     */
    private void backgroundPersist(){
        FutureTask<?> persistBG = new FutureTask<Object>(new Runnable() {

            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", ContentImpl.this);
                }
            }
        }, null);
        _executor.execute(persistBG);
    }
    @Override
    public void operationComplete(Operation<?> operation) {
        List<PropertyChange<T>> change = null;
        Queue<Object> queue = null;
        _writeLock.lock();
        try {
            queue = getCalculatedPropertyValues();
            // Removal is by id, so a different instance with the same id is removed as well.
            _currentOperations.remove(operation.getId());
            // Only the exact stored instance clears the state-changing slot. A fresh key is then
            // issued, so holders of the old one, including the finished operation, are rejected.
            if (_getCurrentStateChangingOperation() == operation){
                _currentStateChangingOperation = null;
                _persisted.set(false);
                this.modificationKey = new ModificationKey();
                change = PropertyChange.createList(this, CURRENT_STATE_CHANGING_OPERATION, operation, null);
            }
        } finally {
            _writeLock.unlock();
            if (change != null){
                change.addAll(getCalculatedChanges(queue));
                _changedSignal.dispatch(change);
            }
        }
        try {
            // Runs synchronously every time; it writes nothing when no field changed, because
            // _persisted is still true.
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", this);
        }
    }    
    // END OPERATIONS SUPPORT


    // BEGIN PROACTIVE SUPPORT

    /**
     * @see com.calviza.filliboyakatalog.model.Content#getCurrentServerVersion()
     */
    @Override
    public int getCurrentServerVersion() {
        _readLock.lock();
        try {
            return _currentServerVersion;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void markForDeletion(ModificationKey key){
        // The key is checked before the lock is taken.
        if(!this.validateKey(key)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        int oldVersion = this._currentServerVersion;
        Queue<Object> queue = null;
        try {
            queue = getCalculatedPropertyValues();
            // -1 means no server version. canUpdate becomes false, and a change record is
            // dispatched even when the value was already -1. Example: version 5 dispatches a
            // change from 5 to -1.
            this._currentServerVersion = -1;
            _persisted.set(false);
        } finally {
            _writeLock.unlock();
            // The change is built and dispatched in finally, after the write lock is released.
            List<PropertyChange<T>> change = PropertyChange.createList(this, CURRENT_SERVER_VERSION, oldVersion, _currentServerVersion);
            change.addAll(getCalculatedChanges(queue));
            _changedSignal.dispatch(change);
        }
    }
    // END PROACTIVE SUPPORT



    // BEGIN INSTALLATION SUPPORT
    /**
     * This represents the version number of the data package that this object tracks that has been installed
     * @see com.calviza.filliboyakatalog.model.Content#getInstalledVersion()
     */
    @Override
    public int getInstalledVersion() {
        _readLock.lock();
        try {
            return this._installedVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @see com.calviza.filliboyakatalog.model.Content#isInstalled()
     */
    @Override
    public boolean isInstalled() {
        _readLock.lock();
        try {
            return _isInstalled;
        } finally {
            _readLock.unlock();
        }

    }

    /**
     * @see com.calviza.filliboyakatalog.model.Content#canDownload()
     */
    @Override
    public boolean canDownload() {
        // True only with no state-changing operation, the item not installed, and installedVersion
        // -1. Going through the lazy getter may trigger the one-time reload under the read lock.
        _readLock.lock();
        try {
            if (_getCurrentStateChangingOperation() == null){
                if (!_isInstalled && _installedVersion == -1){
                    return true;
                }
            }
            return false;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @see com.calviza.filliboyakatalog.model.Content#canArchive()
     */
    @Override
    public boolean canArchive() {
        // True only when the item is installed and no state-changing operation is pending.
        _readLock.lock();
        try {
            if (_getCurrentStateChangingOperation() == null){
                if (this._isInstalled){
                    return true;
                }
            }
            return false;
        } finally {
            _readLock.unlock();
        }
    }


    /**
     * @see com.calviza.filliboyakatalog.model.Content#canUpdate()
     */
    @Override
    public boolean canUpdate() {
        // Reads the field directly, so it never triggers the lazy reload. Example: installed 3 and
        // server 4 gives true; server -1 or installed -1 gives false.
        _readLock.lock();
        try {
            if (this._currentStateChangingOperation == null){
                if (_installedVersion > -1 &&
                        _currentServerVersion != -1 && 
                        _installedVersion != _currentServerVersion){
                    return true;
                }
            }
            return false;
        } finally {
            _readLock.unlock();
        }
    }

    @Override
    public void setInstalledVersion(ModificationKey key, int newVersion){
        if(!this.validateKey(key)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<T>> changevals =  new ArrayList<PropertyChange<T>>();
        _writeLock.lock();
        try {
            // Setting the same version does nothing and dispatches nothing.
            if (_installedVersion != newVersion){
                Queue<Object> queue = getCalculatedPropertyValues();
                changevals.add(new PropertyChange<T>(this, INSTALLED_VERSION, _installedVersion, newVersion));
                _installedVersion = newVersion;
                _persisted.set(false);
                changevals.addAll(getCalculatedChanges(queue));
            }
        } finally {
            _writeLock.unlock();
            if(changevals.size() > 0){
                _changedSignal.dispatch(changevals);
            }
        }
    }

    @Override
    public void setInstalled(ModificationKey key, boolean isInstalled) {
        if(!this.validateKey(key)){
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        // The change record takes the old value before the assignment; equal values dispatch
        // nothing.
        if (this._isInstalled != isInstalled){
            List<PropertyChange<T>> changevals =  new ArrayList<PropertyChange<T>>();
            Queue<Object> queue = getCalculatedPropertyValues();
            changevals.add(new PropertyChange<T>(this, IS_INSTALLED, this._isInstalled, isInstalled));
            _writeLock.lock();
            try {
                _isInstalled = isInstalled;
                _persisted.set(false);
            } finally {
                _writeLock.unlock();
                changevals.addAll(getCalculatedChanges(queue));
                if(changevals.size() > 0){
                    _changedSignal.dispatch(changevals);
                }
            }
        }
    }

    /**
     * The key check runs under the write lock because this call may replace _tempFile.
     */
    @Override
    public File getTempFile(ModificationKey key) throws IOException {
        _writeLock.lock();
        try {
            if(!this.validateKey(key)){
                throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
            }
            // A new file is created when none is recorded or the recorded one was deleted. Its
            // name starts with the local storage id and ends with "temp_folio", and it is placed
            // in the app cache directory.
            if (this._tempFile == null || !this._tempFile.exists()){
                File dir = MainApplication.getAppContext().getCacheDir();
                _tempFile = File.createTempFile(_localStorageId, "temp_folio", dir);
                // Marked dirty so the new path gets stored.
                _persisted.set(false);
            }
            return this._tempFile;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Takes the write lock because it may assign _root; the nested getLocalStorageId read lock is
     * allowed by reentrancy.
     */
    public File getRoot() {
        _writeLock.lock();
        try {
            if (this._root == null){
                File dir = MainApplication.getAppContext().getExternalFilesDir(null);
                _root = new File(dir, getLocalStorageId());
                _persisted.set(false);
            }
            return this._root;
        } finally {
            _writeLock.unlock();
        }
    }
    // END INSTALLATION SUPPORT

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        } finally {
            _readLock.unlock();
        }
    }
    /**
     * Primary key column; the DAO's type is keyed by String for this reason.
     */
    @DatabaseField(columnName = LOCAL_STORAGE_ID, id=true)
    protected String _localStorageId;

    @Override
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return this._changedSignal;
    }
    
    /**
     * The order download, archive, update must match the order in which getCalculatedChanges
     * consumes the queue.
     */
    protected Queue<Object> getCalculatedPropertyValues(){
        Queue<Object> result = new LinkedList<Object>();
        result.add(this.canDownload());
        result.add(this.canArchive());
        result.add(this.canUpdate());
        return result;
    }
    
    /**
     * Consumes exactly three entries and throws if the queue is short or an entry is null.
     * Example: a snapshot of [true, false, false] followed by a current state of [false, false,
     * false] yields a single canDownload change from true to false.
     */
    protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues){
        List<PropertyChange<T>> result = new ArrayList<PropertyChange<T>>();
        if (oldValues.peek() == null){
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        Object oldValue = oldValues.remove();
        if (this.safeAssign((Boolean)oldValue) != this.canDownload()){
            result.add(new PropertyChange<T>(this, CAN_DOWNLOAD, oldValue, this.canDownload()));
        }
        if (oldValues.peek() == null){
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        oldValue = oldValues.remove();
        if (this.safeAssign((Boolean)oldValue) != this.canArchive()){
            result.add(new PropertyChange<T>(this, CAN_ARCHIVE, oldValue, this.canArchive()));
        }
        if (oldValues.peek() == null){
            throw new IllegalArgumentException("The provided oldValues appears to be malformed");
        }
        oldValue = oldValues.remove();
        if (this.safeAssign((Boolean)oldValue) != this.canUpdate()){
            result.add(new PropertyChange<T>(this, CAN_UPDATE, oldValue, this.canUpdate()));
        }
        return result;
    }

    /**
     * Overloads that turn null into false or -1.
     */
    protected boolean safeAssign(Boolean value){
        return value != null ? value.booleanValue() : false;
    }
    protected int safeAssign(Integer value){
        return value != null ? value.intValue() : -1;
    }
    protected long safeAssign(Long value){
        return value != null ? value.longValue() : -1;
    }
    /**
     * @see com.calviza.filliboyakatalog.utils.KeyValidator#validateKey(ModificationKey)
     */
    @Override
    public boolean validateKey(ModificationKey key) {
        // Identity comparison, so an equal but distinct key object is rejected.
        _readLock.lock();
        try {
            return key == modificationKey;
        } finally {
            _readLock.unlock();
        }
    }    
    @SuppressWarnings("unchecked")
    private T getTyped(){
        return (T)this;
    }
    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet marks the object clean before writing, and no write happens after
            // unpersist.
            if (!this._persisted.getAndSet(true) && !this._unpersisted.get()){
                this.getInternalDao().createOrUpdate(getTyped());
            }
        } finally {
            _readLock.unlock();
        }
    }
    /**
     * Each subclass supplies the DAO for its own table, keyed by the local storage id.
     */
    protected abstract Dao<T,String> getInternalDao()
    throws SQLException;

    @Override
    public void unpersist() throws SQLException {
        _writeLock.lock();
        try {
            // Deletes only once. Setting _persisted together with the _unpersisted flag keeps
            // persist from re-creating the row.
            if (!this._unpersisted.getAndSet(true)){
                this.getInternalDao().delete(this.getTyped());
                this._persisted.set(true);
            }
        } finally {
            _writeLock.unlock();
        }
    }

}
