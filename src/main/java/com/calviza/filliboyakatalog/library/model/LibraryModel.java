/*
 * Holds the user's library: folios, subscriptions, the server's last-modified date, and whether
 * any subscription is currently active. It also coordinates the update, sign-in, sign-out and
 * subscribe operations that change this state. Folios and subscriptions are read lazily from their
 * DAOs into signaling maps on first access. At most one state-changing operation is registered at
 * a time: registerOperation stores it and hands it the current ModificationKey, which the
 * key-checked mutators compare by identity. operationComplete clears the slot and replaces the
 * key. A sign-in, sign-out or subscribe requested while an update runs cancels or suspends that
 * update and starts once the update's removed signal fires. State changes are announced on
 * _changedSignal as PropertyChange lists.
 */
package com.calviza.filliboyakatalog.library.model;

import com.calviza.filliboyakatalog.auth.AuthenticationProvider;
import com.calviza.filliboyakatalog.configuration.SettingsService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory;
import com.calviza.filliboyakatalog.library.operation.LibraryUpdate;
import com.calviza.filliboyakatalog.library.operation.SignIn;
import com.calviza.filliboyakatalog.library.operation.SignOut;
import com.calviza.filliboyakatalog.library.operation.Subscribe;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.FolioFactory;
import com.calviza.filliboyakatalog.model.PropertyChange;
import com.calviza.filliboyakatalog.model.Subscription;
import com.calviza.filliboyakatalog.model.Subscription.SubscriptionHashKey;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.purchasing.PurchasingService.PurchaseResponse;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.Signal.Handler;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.signal.SignalFactory.SignalImpl;
import com.calviza.filliboyakatalog.signal.collection.SignalingHashMap;
import com.calviza.filliboyakatalog.signal.collection.SignalingMap;
import com.calviza.filliboyakatalog.utils.KeyValidator;
import com.calviza.filliboyakatalog.utils.ModificationKey;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.Operation.DoubleStartException;
import com.calviza.filliboyakatalog.utils.operation.OperationOwner;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * One shared instance means every client sees the same maps, key and operation slot; the lock on
 * this instance guards the fields marked GuardedBy, and Java monitors are reentrant, so the nested
 * synchronized blocks below do not deadlock on themselves.
 */
@Singleton
@ThreadSafe
public class LibraryModel implements OperationOwner, KeyValidator {

    /** Property used to signal isSignedInChanged. */
    public static final String IS_SIGNED_IN = "isSignedIn";
    /** Property used to signal isCurrentlySubscribedChanged. */
    public static final String IS_CURRENTLY_SUBSCRIBED = "isCurrentlySubscribed";
    /** Property used to signal currentStateChangingOperationChanged. */
    public static final String CURRENT_STATE_CHANGING_OPERATION = "currentStateChangingOperation";

    //*********************************************************************
    //*************************** Utilities *******************************
    //*********************************************************************

    @Inject
    BackgroundExecutor _executor;
    /**
     * The injected fields are assigned by the inject adapter after the constructor returns, so
     * they are still null inside the constructor and only its two arguments may be used there.
     */
    @Inject
    FolioFactory _folioFactory;
    @Inject
    PersistenceManager _persistenceManager;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    LibraryOperationFactory _operationFactory;

    /**
     * Source of isSignedIn and of the authentication-changed signal that the constructor
     * subscribes to.
     */
    final AuthenticationProvider _authenticationProvider;

    //*********************************************************************
    //**************************** Globals ********************************
    //*********************************************************************

    @GuardedBy("this") //TODO: should the key only be accessible internally?
    protected ModificationKey _modificationKey = new ModificationKey();

    //*********************************************************************
    //**************************** Operations *****************************
    //*********************************************************************

    /** Map of the currently running operations */
    @GuardedBy("this")
    protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    /** Reference to a StateChangingOperation once one is enqueued for execution */
    @GuardedBy("this")
    protected Operation<?> _currentStateChangingOperation = null;

    //*********************************************************************
    //***************************** Models ********************************
    //*********************************************************************

    @GuardedBy("this")
    private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
    /**
     * Not guarded by the lock: _getSubscriptions claims it with getAndSet, so the subscription
     * load starts at most once, and isCurrentlySubscribed reads it to decide whether to trigger
     * that load.
     */
    protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);
    @GuardedBy("this")
    private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    @GuardedBy("this")
    private final SignalingHashMap<SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<SubscriptionHashKey, Subscription>();
    @GuardedBy("this")
    private String _serverLastModifiedDate = null;
    @GuardedBy("this")
    private Subscription _activeSubscription = null;

    //*********************************************************************
    //*************************** Dispatches ******************************
    //*********************************************************************

    private final SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

    //*********************************************************************
    //************************** Signal Handlers **************************
    //*********************************************************************

    private Handler<Operation<Void>> _chainedSignInHandler = null;

    /**
     * A single shared instance works here because sign-out takes no arguments; it runs once the
     * cancelled update is removed, and _signOut rechecks that no other state-changing operation
     * has registered since.
     */
    private final Handler<Operation<Void>> _chainedSignOutHandler = new Handler<Operation<Void>>() {
        @Override
        public void onDispatch(Operation<Void> operation) {
             _signOut();
        }
    };

    private final Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler =
            new Handler<List<PropertyChange<Subscription>>>() {
                @Override
                public void onDispatch(List<PropertyChange<Subscription>> changes) {
                    for(PropertyChange<Subscription> change : changes) {
                        // Only endDate matters, because a null end date is what makes a
                        // subscription active; other property changes are ignored, and a list
                        // carrying several endDate changes triggers one refresh per change.
                        if(change.getPropertyName().equals("endDate")) refreshIsCurrentlySubscribed();
                    }
                }
            };

    /**
     * Built per call in subscribe because it captures the product id and purchase response; it
     * clears itself after running.
     */
    private Handler<Operation<Void>> _chainedSubscribeHandler = null;

    private final Handler<Boolean> _authenticationChangedHandler = new Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean isSignedIn) {
            // The previous value is derived as the negation of the new one, so a dispatch of true
            // produces the change false to true.
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, IS_SIGNED_IN, !isSignedIn, isSignedIn ));
        }
    };

    private Handler<Operation<Void>> _signInFinishedHandler =
            new Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> operation) {
                    // Only a sign-in that ended COMPLETED refreshes the library; a cancelled or
                    // failed sign-in leaves it as it was.
                    if (OperationState.COMPLETED.equals(operation.getState()))
                        LibraryModel.this.update();
                }
            };

    private Handler<Operation<Void>> _subscribeFinishedHandler =
            new Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> operation) {
                    // Same rule as for sign-in: the library is updated only after a subscribe
                    // operation that reached COMPLETED.
                    if (OperationState.COMPLETED.equals(operation.getState()))
                        LibraryModel.this.update();
                }
            };

    //*********************************************************************
    //***************************** Getters *******************************
    //*********************************************************************

	/**
     * Get the folios associated with the user
     * @return folios
     */
    public SignalingMap<String, Folio> getFolios() {
        // Falls back to the _folios map itself if loading fails, so callers never receive null,
        // though the map may then be empty or partly filled.
        SignalingMap<String, Folio> result = null;
        try {
        	result = _getFolios();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
        } finally {
        	if (result == null) result = _folios;
        }
        return result;

    }
    private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
    	// The folios are marked loaded only after a complete read, so a failed read is retried on
    	// the next call, and a concurrent caller waits for the lock until loading finishes.
    	if(!_haveLoadedFolios.get()) {
    		synchronized (this) {
    			// The second check skips the reload when another thread finished loading while
    			// this one waited for the lock.
    			if(!_haveLoadedFolios.get()) try {
    				for(Folio folio : Folio.getDao()) {
    	    			// Keying by id means a retry after a partial read overwrites the earlier
    	    			// entries instead of duplicating them.
    	    			_folios.put(folio.getId(), folio);
    	    		}
    				_haveLoadedFolios.set(true);
    			} catch (SQLException e) {
    				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
    			}
    		}
    	}
    	return _folios;
    }
    /**
     * Get a map of all subscriptions the user has at one time had access to.
     * @return subscriptions
     */
    public SignalingMap<SubscriptionHashKey, Subscription> getSubscriptions() {
        // The first call triggers the one-time load from the database; later calls return the same
        // live map.
        return _getSubscriptions();
    }
    private SignalingHashMap<SubscriptionHashKey, Subscription> _getSubscriptions() {
    	// One-shot: a failure leaves the map empty, and the load never runs again. The flag is set
    	// first because refreshIsCurrentlySubscribed calls back into this method.
    	if(!_haveLoadedSubscriptions.getAndSet(true)) {
    		try {
    			synchronized (this) {
	    			// Each stored subscription is loaded under its hash key, so entries that share
	    			// a key leave only the last one read.
	    			for(Subscription subscription : Subscription.getDao())
	    				_subscriptions.put(subscription.getHashKey(), subscription);
	    			// Runs inside the lock and calls _getSubscriptions again; the flag is already
	    			// true by then, so the nested call returns the map without reloading.
	    			refreshIsCurrentlySubscribed();
    			}
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
			}
    	}
    	return _subscriptions;
    }

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() { return _changedSignal; }

    //*********************************************************************
    //***************************** Setters *******************************
    //*********************************************************************

    public void addFolios(ModificationKey key, List<Folio> folios) {
        // The key is checked before anything is touched; a rejected key throws and leaves the
        // folios unchanged.
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        try {
        	// Updates are collected by id outside the lock, so duplicates in the list collapse and
        	// the last one wins; for example, two folios with id a leave only the second.
        	Map<String, Folio> updates = new HashMap<String, Folio>();
			for(Folio folio : folios) {
				updates.put(folio.getId(), folio);
			}
			// Loading before merging puts the stored folios in the map first, so a new folio
			// overrides a stored one with the same id and not the other way round.
			SignalingHashMap<String, Folio> folioMap = _getFolios();
			synchronized (this) {
				folioMap.putAll(updates);
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
    }

    public void removeFolios(ModificationKey key, List<Folio> folios) {
        // Accepted either with the model's key or, failing that, with a key that every listed
        // folio accepts; an empty list with a wrong model key still throws, because the loop never
        // runs and isKeyValid stays false.
        boolean isKeyValid = validateKey(key);
        if(!isKeyValid) {
            // without the model's key, every folio must accept the key
            for(Folio folio : folios) {
                isKeyValid = folio.validateKey(key);
                // The first folio that rejects the key ends the check.
                if(!isKeyValid) break;
            }
        }
        if(!isKeyValid) throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

        try {
        	List<String> ids = new ArrayList<String>();
            for(Folio folio : folios) ids.add(folio.getId());
            SignalingHashMap<String, Folio> folioMap = _getFolios();
            synchronized (this) {
            	folioMap.removeAll(ids);
            }
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
    }

    public void addSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // Duplicate hash keys in the list collapse to the last subscription given.
        Map<SubscriptionHashKey, Subscription> updates = new HashMap<SubscriptionHashKey, Subscription>();
        for(Subscription subscription : subscriptions) {
            updates.put(subscription.getHashKey(), subscription);
        }
        SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionsMap = _getSubscriptions();
        synchronized (this) {
        	subscriptionsMap.putAll(updates);
        	// Recomputing inside the same lock as the merge makes the active-subscription state
        	// match the new set before another thread can change it.
        	refreshIsCurrentlySubscribed();
        }
    }

    public void removeSubscriptions(ModificationKey key, List<Subscription> subscriptions) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        List<SubscriptionHashKey> ids = new ArrayList<SubscriptionHashKey>();
        for(Subscription subscription : subscriptions) ids.add(subscription.getHashKey());
        SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionsMap = _getSubscriptions();
        synchronized (this) {
        	// If the removed subscriptions included the active one, the refresh that follows
        	// either selects another one with no end date or clears the active subscription and
        	// reports the change.
        	subscriptionsMap.removeAll(ids);
        	refreshIsCurrentlySubscribed();
        }
    }

    //*********************************************************************
    //***************************** Actions *******************************
    //*********************************************************************

    public void update() {
    	// Does nothing while any state-changing operation is registered, including another update.
    	if (getCurrentStateChangingOperation() != null) return;
        LibraryUpdate updateOperation = _operationFactory.createUpdate(this);

        // The operation was created just above, so a double start is not expected and is only
        // logged.
        try { updateOperation.start(_executor); } catch (DoubleStartException e) {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
        }
    }

    public void signIn(final String username, final String password) {
        // Three cases: with nothing running, sign in now; with a LibraryUpdate running, cancel it
        // and sign in once it is removed; with any other state-changing operation running, the
        // call is ignored.
        final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if(currentStateChangingOperation == null) {
            _signIn(username, password);
        } else if(currentStateChangingOperation instanceof LibraryUpdate) {
            _chainedSignInHandler = new Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> operation) {
                    _signIn(username, password);
                    // Cleared after use so the field holds a handler only while a chained sign-in
                    // is pending.
                    _chainedSignInHandler = null;
                }
            };
            ((LibraryUpdate)currentStateChangingOperation).getRemovedSignal().addOnce(_chainedSignInHandler);
            // The handler is registered before the cancel so that it is already in place when the
            // update is removed.
            currentStateChangingOperation.cancel();
        }
    }
    private void _signIn(String username, String password) {
        // Needed for the chained path: another state-changing operation may have registered
        // between the update's removal and this call, in which case the sign-in is dropped.
        if(getCurrentStateChangingOperation() != null) return;
        SignIn signInOperation = _operationFactory.createSignIn(username, password);
        // Attached before start so the operation cannot finish before the handler is listening.
        signInOperation.getRemovedSignal().addOnce(_signInFinishedHandler);
        try { signInOperation.start(_executor); } catch (DoubleStartException e) {
         DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
        }
    }

    public void signOut() {
        // Follows the same three cases as signIn, using the shared _chainedSignOutHandler instead
        // of building a new one.
        Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if (currentStateChangingOperation == null) {
            _signOut();
        } else if (currentStateChangingOperation instanceof LibraryUpdate) {
            LibraryUpdate updateOperation = (LibraryUpdate) currentStateChangingOperation;
            updateOperation.getRemovedSignal().addOnce(_chainedSignOutHandler);
            updateOperation.cancel();
        }
    }
    private void _signOut() {
        // Rechecked for the chained path, where another operation may have taken the slot after
        // the update was removed.
        if (getCurrentStateChangingOperation() != null) return;
        SignOut signOutOperation = _operationFactory.createSignOut();
        try { signOutOperation.start(_executor); } catch (Operation.DoubleStartException e) {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
        }
    }

    public void subscribe(final String pId, final PurchaseResponse pr) {
        // Unlike signIn and signOut, the running update is suspended rather than cancelled, and
        // the subscription starts only once that update's removed signal fires; any other
        // state-changing operation causes the call to be ignored.
        final Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();
        if(currentStateChangingOperation == null) {
            _subscribe(pId, pr);
        } else if(currentStateChangingOperation instanceof LibraryUpdate) {
            _chainedSubscribeHandler = new Handler<Operation<Void>>() {
                @Override
                public void onDispatch(Operation<Void> operation) {
                    _subscribe(pId, pr);
                    _chainedSubscribeHandler = null;
                }
            };
            ((LibraryUpdate)currentStateChangingOperation).getRemovedSignal().addOnce(_chainedSubscribeHandler);
            currentStateChangingOperation.suspend();
            //TODO: should we cancel?
        }
    }
    private void _subscribe(String pId, PurchaseResponse pr) {
        // Rechecked because the chained call runs later, when another state-changing operation may
        // already hold the slot.
        if(getCurrentStateChangingOperation() != null) return;
        Subscribe subscribeOperation = _operationFactory.createSubscribe(this, pId, pr);
        // Attached before start so a completed subscription always triggers the library update.
        subscribeOperation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
        try { subscribeOperation.start(_executor); } catch (DoubleStartException e) {
            DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
        }
    }

    //*********************************************************************
    //********************** Internal Constructor *************************
    //*********************************************************************

    @Inject
    public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
        // initialized properties
        _changedSignal = signalFactory.createSignal();
        // Registered here, rather than with injected fields, because the provider arrives as a
        // constructor argument; sign-in changes are forwarded from construction on.
        _authenticationProvider = authenticationProvider;
        // signal handlers
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
    }

    //*********************************************************************
    //******************** Mutex/Operation Locking ************************
    //*********************************************************************

    /** Implementation of KeyValidator */
    @Override
    public synchronized boolean validateKey(ModificationKey key) {
        // Identity comparison: only the exact key object last handed out passes, a key from before
        // an operationComplete fails, and null always fails because _modificationKey is never
        // null.
        return key == _modificationKey;
    }
    /** Implementation of OperationOwner */
    @Override
    public synchronized SignalingMap<String, Operation<?>> getCurrentOperations() { return _currentOperations; }
    /** Implementation of OperationOwner */
    @Override
    public synchronized Operation<?> getCurrentStateChangingOperation() {
        return _currentStateChangingOperation;
    }

    /** Implementation of OperationOwner */
    @Override
    public synchronized void registerOperation(Operation<?> operation) {
        // Operations that do not change state are only recorded in _currentOperations; a
        // state-changing one must find the slot empty, receives the current key, and causes a
        // change from null to itself to be dispatched.
        List<PropertyChange<LibraryModel>> changes = null;
        if(operation.isStateChanging()) {
            if(_currentStateChangingOperation != null)
                throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
            _currentStateChangingOperation = operation;
            _currentStateChangingOperation.provideKey(_modificationKey);
            changes = PropertyChange.createList(this, CURRENT_STATE_CHANGING_OPERATION, null, _currentStateChangingOperation);
        }
        _currentOperations.put(operation.getId(), operation);
        // The whole method is synchronized, so listeners of this change run while the model's lock
        // is held.
        if(null != changes) _changedSignal.dispatch(changes);
    }

    /** Implementation of OperationOwner */
    @Override
    public synchronized void operationComplete(Operation<?> operation) {
        // Every finished operation is dropped from the running map by id.
        _currentOperations.remove(operation.getId());

        if (_currentStateChangingOperation == operation) {
            _currentStateChangingOperation = null;
            // A fresh key makes any copy of the old key held by the finished operation fail
            // validateKey from now on.
            _modificationKey = new ModificationKey();

            List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this,
                    CURRENT_STATE_CHANGING_OPERATION, operation, null);
            _changedSignal.dispatch(changes);
        }
    }

    //*********************************************************************
    //*************** Internal Public Model Accessors *********************
    //*********************************************************************

    public synchronized String getServerLastModifiedDate() {
        return _serverLastModifiedDate;
    }

    public void setServerLastModifiedDate(ModificationKey key, String date) {
        if (!validateKey(key))
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        // validateKey takes the lock itself, so the check and this write happen under two separate
        // lock acquisitions.
        synchronized (this) {
            _serverLastModifiedDate = date;
        }
    }

    /**
     * Asks the provider on every call; the value is not cached here.
     */
    public boolean isSignedIn() { return _authenticationProvider.isAuthenticated(); }
    public boolean isCurrentlySubscribed() {
    	// Triggers the subscription load on first use, so the answer reflects stored subscriptions
    	// even if nothing has read them yet.
    	if(!_haveLoadedSubscriptions.get()) _getSubscriptions();
        return _activeSubscription != null;
    }
    private void refreshIsCurrentlySubscribed() {
    	// Fetched before taking the lock, since the first call may itself load the map.
    	SignalingHashMap<SubscriptionHashKey, Subscription> _subscriptionMap = _getSubscriptions();
    	boolean hadActiveSubscription;
    	boolean hasActiveSubscription = false;
    	boolean isSubscribedHasChanged = false;
    	synchronized (this) {
    		// The first subscription in the map's iteration order with no end date becomes the
    		// active one; later ones with no end date are not considered.
    		for(Subscription subscription : _subscriptionMap.values()) {
                if(subscription.getEndDate() == null) {
                    hasActiveSubscription = true;
                    if(_activeSubscription != subscription) {
                        isSubscribedHasChanged = true;
                        // The handler moves from the old active subscription to the new one, so
                        // only the active subscription's endDate changes trigger refreshes.
                        if(_activeSubscription != null) _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        _activeSubscription = subscription;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    break;
                }
            }
    		// No subscription without an end date remains, so a previously active one is cleared
    		// and reported as a change.
    		if(!hasActiveSubscription && _activeSubscription != null) {
                _activeSubscription = null;
                isSubscribedHasChanged = true;
            }
    		// Derived rather than recorded: if anything changed, the old state was the opposite of
    		// the new one. For example, going from none to active gives the pair false, true, and so
    		// does a switch from one active subscription to another.
    		hadActiveSubscription = !hasActiveSubscription;
    	}
    	// Dispatched after the lock is released, so listeners of this change run without holding
    	// the model's lock.
    	if(isSubscribedHasChanged) _changedSignal.dispatch(PropertyChange.createList(this, IS_CURRENTLY_SUBSCRIBED, hadActiveSubscription, hasActiveSubscription));
    }

    //*********************************************************************
    //************************* Internal Use ******************************
    //*********************************************************************

    public void persist() {
        try {
			// Subscriptions are written before folios; an SQLException from any write skips all
			// writes after it and is only logged.
			for(Subscription subscription : _getSubscriptions().values()) subscription.persist();
			for(Folio folio : _getFolios().values()) folio.persist();
        } catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
	}
}
