/*
 * Holds one subscription period as a database row, built either from a receipt or by ORMLite when
 * a row is loaded. Either way it must be injected and post-constructed before its change signal
 * exists. updateWith, under the library's modification key, can change only the end date; it then
 * marks the object dirty and dispatches the change after releasing the lock. persist writes the
 * row only when it is dirty and not yet deleted, and unpersist deletes it once. The two atomic
 * flags are the state that persist and unpersist share.
 */
package com.calviza.filliboyakatalog.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.persistence.Persistable;
import com.calviza.filliboyakatalog.persistence.PostConstruct;
import com.calviza.filliboyakatalog.purchasing.Receipt;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.utils.ModificationKey;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A store subscription period, made from a subscription receipt. A period is identified by its
 * product and start date (its SubscriptionHashKey); one without an end date is running. It is
 * changed only by operations that hold the library's modification key.
 */
@DatabaseTable
public class Subscription implements Persistable, PostConstruct
{
    // Column names, also used as property names
    public static final String ID = "id";
    /**
     * These names are also the property names in PropertyChange lists; updateWith reports
     * END_DATE.
     */
    public static final String PRODUCT_ID = "productId";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";

    /**
     * Filled by static injection; getDao needs it.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * This is shared by all instances and created on the first getDao call from the statically
     * injected manager. That injection must therefore have run before any persist or unpersist.
     */
    static Dao<Subscription, String> _dao = null;

    public static Dao<Subscription, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Subscription.class);
        }
        return _dao;
    }

    /**
     * postConstruct needs _signalFactory, and updateWith needs _libraryModel; both come from
     * instance injection.
     */
    @Inject
    SignalFactory _signalFactory;
    @Inject
    LibraryModel _libraryModel;

    /**
     * The hash key in text form, so that a period has one row.
     */
    @DatabaseField(columnName = ID, id = true)
    private String _id = null;
    @DatabaseField(columnName = PRODUCT_ID)
    private String _productId = null;
    @DatabaseField(columnName = START_DATE)
    private Date _startDate = null;
    @DatabaseField(columnName = END_DATE)
    private Date _endDate = null;

    /**
     * This is null until postConstruct runs, so an updateWith that changes the end date needs the
     * object to be post-constructed first.
     */
    private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
    /**
     * This makes shouldPostConstruct return false afterwards, so ModelObjectCache.put does not
     * inject or post-construct this object a second time.
     */
    private boolean _hasPostConstructed = false;
    /**
     * When false, the row differs from the fields and persist must write it. It starts false for a
     * receipt-built period and is set true for a loaded one.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once set, persist never writes again, and unpersist never issues a second delete.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * No-arg constructor for ORMLite loading; a loaded subscription has nothing to write.
     */
    Subscription()
    {
        _persisted.set(true);
    }

    public Subscription(Receipt receipt)
    {
        _productId = receipt.productId;
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;
        // The id is the text form of the hash key. For example, product "p" starting at epoch
        // millis 1000 gives "p@1000".
        _id = getHashKey().toString();
    }

    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    public synchronized SubscriptionHashKey getHashKey()
    {
        return new SubscriptionHashKey(_productId, _startDate);
    }

    /**
     * @return the end of the period, or null while it is running
     */
    public synchronized Date getEndDate()
    {
        return _endDate;
    }

    public Signal<List<PropertyChange<Subscription>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * Applies a newer receipt for the same period: only its end date can change.
     *
     * @return true if the end date changed
     */
    public boolean updateWith(ModificationKey key, Receipt receipt)
    {
        // The key is checked before this object is locked.
        if (!_libraryModel.validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<Subscription>> changes = null;
        synchronized (this)
        {
            // A receipt with another product or start date throws here, before any field is
            // touched.
            if (!getHashKey().equals(new SubscriptionHashKey(receipt.productId, receipt.subscriptionStartDate)))
            {
                throw new IllegalArgumentException("A Subscription cannot be updated with a Receipt of another subscription period");
            }
            Date endDate = receipt.subscriptionEndDate;
            // This is a null-safe comparison. A stored null with a receipt null is no change. A
            // stored date with a receipt null is a change to running, and a stored null with a
            // receipt date is a change to ended.
            if (endDate == null ? _endDate != null : !endDate.equals(_endDate))
            {
                // The list is built before the assignment so that it carries the old value
                // alongside the new one.
                changes = PropertyChange.createList(this, END_DATE, _endDate, endDate);
                _endDate = endDate;
                // Clearing the flag makes the next persist write the new end date.
                _persisted.set(false);
            }
        }
        // Listeners run outside the lock.
        if (changes != null)
        {
            _changedSignal.dispatch(changes);
        }
        // The result is true exactly when a change was dispatched.
        return changes != null;
    }

    @Override
    public void persist() throws SQLException
    {
        // getAndSet clears the dirty state atomically, so concurrent persist calls write at most
        // once per change. After unpersist nothing is written, though the flag is still set.
        if (!_persisted.getAndSet(true) && !_unpersisted.get())
        {
            // createOrUpdate matches on the id column, inserting a new row or overwriting the
            // existing one.
            getDao().createOrUpdate(this);
        }
    }

    @Override
    public void unpersist() throws SQLException
    {
        // Only the first call deletes; later calls do nothing.
        if (!_unpersisted.getAndSet(true))
        {
            getDao().delete(this);
            // Setting this marks any pending change as handled, in line with the row being gone.
            _persisted.set(true);
        }
    }

    @Override
    public String toString()
    {
        return "[Subscription " + getHashKey() + "]";
    }

    /**
     * Identifies a subscription period by product and start date.
     */
    public static class SubscriptionHashKey
    {
        private final String _productId;
        private final Date _startDate;

        public SubscriptionHashKey(String productId, Date startDate)
        {
            _productId = productId;
            _startDate = startDate;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
            {
                return true;
            }
            if (!(o instanceof SubscriptionHashKey))
            {
                return false;
            }
            SubscriptionHashKey other = (SubscriptionHashKey) o;
            // A null field equals only a null field.
            return (_productId == null ? other._productId == null : _productId.equals(other._productId))
                    && (_startDate == null ? other._startDate == null : _startDate.equals(other._startDate));
        }

        @Override
        public int hashCode()
        {
            // Product and start date are combined with the usual 31 multiplier, and a null part
            // counts as 0.
            int result = _productId != null ? _productId.hashCode() : 0;
            return 31 * result + (_startDate != null ? _startDate.hashCode() : 0);
        }

        @Override
        public String toString()
        {
            // The start date appears as epoch millis, and a null start date leaves nothing after
            // "@".
            return _productId + "@" + (_startDate != null ? _startDate.getTime() : "");
        }
    }
}
