/*
 * Models one folio, which holds articles, sections and other parts, as an ORMLite-mapped row whose
 * properties are read and written under inherited read and write locks and whose children live in
 * signalling collections. A folio is either built from a FolioDescriptor, which creates all of its
 * children at once, or built empty by ORMLite, in which case sections and parts are fetched from
 * their DAOs the first time they are accessed. updateWith and updateInstallationWith merge
 * descriptors into the fields and children and collect PropertyChange records, which are sent on
 * the changed signal after the write lock is released. download, update, archive and purchase
 * create library operations and start them on the background executor. A purchase that completes
 * triggers download, and a finished archive refreshes the library model. Mutating methods require
 * a ModificationKey that this folio or the library model accepts.
 */
package com.calviza.filliboyakatalog.model;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.TargetDimension;
import com.calviza.filliboyakatalog.library.model.LibraryModel;
import com.calviza.filliboyakatalog.library.operation.BaseFolioDownload;
import com.calviza.filliboyakatalog.library.operation.FolioArchive;
import com.calviza.filliboyakatalog.library.operation.FolioDownload;
import com.calviza.filliboyakatalog.library.operation.FolioPurchase;
import com.calviza.filliboyakatalog.library.operation.FolioUpdate;
import com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory;
import com.calviza.filliboyakatalog.model.vo.ArticleDescriptor;
import com.calviza.filliboyakatalog.model.vo.ArticleInstallationDescriptor;
import com.calviza.filliboyakatalog.model.vo.FolioDescriptor;
import com.calviza.filliboyakatalog.model.vo.FolioInstallationDescriptor;
import com.calviza.filliboyakatalog.model.vo.SectionDescriptor;
import com.calviza.filliboyakatalog.model.vo.SectionInstallationDescriptor;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.purchasing.PurchasingActivity;
import com.calviza.filliboyakatalog.signal.ChangeSignalMessage;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;
import com.calviza.filliboyakatalog.signal.collection.SignalingArrayList;
import com.calviza.filliboyakatalog.signal.collection.SignalingHashMap;
import com.calviza.filliboyakatalog.signal.collection.SignalingMap;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.KeyValidator;
import com.calviza.filliboyakatalog.utils.ModificationKey;
import com.calviza.filliboyakatalog.utils.Version;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Represents a single folio. A folio contains zero or more articles.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio>, KeyValidator
{
	/**
	 * default manifest name
	 */
	public static final String DEFAULT_MANIFEST = "Folio.xml";

	/**
	 * minimum viewer version needed to display this folio
	 */
	public static final Version MINIMUM_VIEWER_VERSION = new Version(20, 0, 0);

	// ********************************** table/column names **************************************/
	public static final String ID = "id";
	/**
	 * These constants double as ORMLite column names and as property names in PropertyChange
	 * records, so renaming one changes both the schema and the names that change listeners
	 * receive.
	 */
	public static final String FOLIO_FORMAT_VERSION = "folioFormatVersion";
	public static final String TARGET_VIEWER_VERSION = "targetViewerVersion";
	public static final String DATE = "date";
	public static final String LAST_UPDATED = "lastUpdated";
	public static final String MAGAZINE_TITLE = "magazineTitle";
	public static final String FOLIO_NUMBER = "folioNumber";
	public static final String DESCRIPTION = "description";
	public static final String ORIENTATION = "orientation";
	public static final String IS_RIGHT_BINDING = "isRightBinding";
	public static final String DOWNLOAD_SIZE = "downloadSize";
	public static final String SUBPATH = "subpath";
	public static final String PRICE = "price";
	public static final String FILTER = "filter";
	public static final String COVER_DATE = "coverDate";
	public static final String ISSUE_ID = "issueId";
	public static final String PRODUCT_ID = "productId";
	public static final String IS_FREE = "isFree";
	public static final String ENTITLEMENT_TYPE = "entitlementType";
	public static final String SUBSCRIBER_ID = "subscriberId";
	public static final String SUBSCRIBER_TYPE = "subscriberType";
	/**
	 * CAN_PURCHASE, and IS_COMPATIBLE below, name calculated properties that getCalculatedChanges
	 * reports; no field in this class is mapped to either of them.
	 */
	public static final String CAN_PURCHASE = "canPurchase";
	public static final String TARGET_DIMENSIONS = "targetDimensions";
	public static final String HAS_SECTIONS = "hasSections";
	public static final String SCROLL_POSITION = "folioScrollPosition";
	public static final String IS_VIEWABLE = "isViewable";
	public static final String LANDSCAPE_PREVIEW_VERSION = "landscapePreviewVersion";
	public static final String PORTRAIT_PREVIEW_VERSION = "portraitPreviewVersion";
	public static final String IS_COMPATIBLE = "isCompatible";

	// ********************************** private fields *******************************************/
	/** htmlresources id (per folio) */
	private static final String HTML_RESOURCES = "htmlresources";

	/** data access object */
	static Dao<Folio, String> _dao = null;

	// ********************************** injected fields ******************************************/
	@Inject
	static PersistenceManager _persistenceManager;
	/**
	 * Filled by member injection after construction. The descriptor constructor sets _folioFactory
	 * itself, because addDefaultSection reads that field while the constructor is still running,
	 * before injection has happened.
	 */
	@Inject
	LibraryOperationFactory _libraryOperationFactory;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	FolioFactory _folioFactory;
	@Inject
	BackgroundExecutor _executor;
	@Inject
	FileUtils _fileUtils;

	// ********************************** signals ****************************************/
	private SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	// ********************************** handler overrides ****************************************/
	private Signal.Handler<Operation<Void>> _purchaseFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		// Attached to a purchase's removed signal. Only a purchase whose final state is COMPLETED
		// leads into download; any other end state leaves the folio as it was.
		@Override
		public void onDispatch(Operation<Void> dispatchedItem)
		{
			if (OperationState.COMPLETED.equals(dispatchedItem.getState()))
			{
				Folio.this.download();
			}
		}
	};

	private Signal.Handler<Operation<Void>> _archiveFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		// No state check is made here, so the library model is refreshed after every archive
		// operation is removed, whether or not it succeeded.
		@Override
		public void onDispatch(Operation<Void> dispatchedItem)
		{
			_libraryModel.update();
		}
	};

	// ********************************** member fields *********************************************/

	private AtomicBoolean _haveLoadedSections = new AtomicBoolean(false);
	/**
	 * Sections keyed by name. The entry under the empty name "" is the default section: download
	 * and update hand it to their operations, and both section merges skip it when pruning.
	 */
	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
	/**
	 * Flags for the one-time lazy load in _getSections and _getPartsMap. They start false, so a
	 * folio that ORMLite builds queries its children on first access, and getAndSet makes sure
	 * that load is attempted at most once.
	 */
	private AtomicBoolean _haveLoadedParts = new AtomicBoolean(false);
	/**
	 * Every part keyed by its id, including the htmlresources part, which the constructor and
	 * updateArticles keep out of _articles.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
	/**
	 * Articles sorted by index through ArticleComparatorByIndex, in reverse for right-binding
	 * folios; addPart, removePart and reset change this list together with _partsMap.
	 */
	private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
	/**
	 * SERIALIZABLE stores the Version object as a serialized value in one column, rather than
	 * spreading it over several columns; the other SERIALIZABLE fields below are stored the same
	 * way.
	 */
	@DatabaseField(columnName = FOLIO_FORMAT_VERSION, dataType = DataType.SERIALIZABLE)
	private Version _formatVersion = null;
	@DatabaseField(columnName = TARGET_VIEWER_VERSION, dataType = DataType.SERIALIZABLE)
	private Version _targetViewerVersion = null;
	@DatabaseField(columnName = DATE)
	private Date _date = null;
	@DatabaseField(columnName = LAST_UPDATED)
	private Date _lastUpdated = null;
	@DatabaseField(columnName = MAGAZINE_TITLE)
	private String _magazineTitle = null;
	@DatabaseField(columnName = FOLIO_NUMBER)
	private String _folioNumber = null;
	@DatabaseField(columnName = DESCRIPTION, dataType = DataType.LONG_STRING)
	private String _description = null;
	@DatabaseField(columnName = ORIENTATION)
	private SupportedOrientations _supportedOrientations = null;
	@DatabaseField(columnName = IS_RIGHT_BINDING)
	private boolean _isRightBinding = false;
	@DatabaseField(columnName = SUBPATH)
	private String _subpath = null;
	@DatabaseField(columnName = PRICE)
	private String _price = null;
	@DatabaseField(columnName = FILTER)
	private String _filter = null;
	@DatabaseField(columnName = COVER_DATE)
	private Date _coverDate = null;
	@DatabaseField(columnName = ISSUE_ID)
	private String _issueId = null;
	@DatabaseField(columnName = PRODUCT_ID)
	private String _productId = null;
	@DatabaseField(columnName = IS_FREE)
	private boolean _isFree = false;
	/**
	 * Starts as the empty string rather than null; canPurchase and canDownload treat null and ""
	 * alike through Strings.isNullOrEmpty.
	 */
	@DatabaseField(columnName = ENTITLEMENT_TYPE)
	private String _entitlementType = "";
	@DatabaseField(columnName = SUBSCRIBER_ID)
	private String _subscriberId = null;
	@DatabaseField(columnName = SUBSCRIBER_TYPE)
	private String _subscriberType = null;
	/**
	 * Defaults to ScrollPosition.BEGINNING, which is also the value reset puts back.
	 */
	@DatabaseField(columnName = SCROLL_POSITION, dataType = DataType.SERIALIZABLE)
	private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
	@DatabaseField(columnName = IS_VIEWABLE)
	private boolean _isViewable = false;
	/**
	 * Both preview versions default to -1; updateWith replaces them only when the descriptor
	 * carries a non-null value that differs from the current one.
	 */
	@DatabaseField(columnName = LANDSCAPE_PREVIEW_VERSION)
	private int _landscapePreviewVersion = -1;
	@DatabaseField(columnName = PORTRAIT_PREVIEW_VERSION)
	private int _portraitPreviewVersion = -1;
	@DatabaseField(columnName = HAS_SECTIONS)
	private boolean _hasSections = false;

	// ********************************** database fields ******************************************/
	@DatabaseField(columnName = ID, unique = true)
	private String _id;
	@DatabaseField(columnName = TARGET_DIMENSIONS, dataType = DataType.SERIALIZABLE)
	private TargetDimension _targetDimensions;
	@DatabaseField(columnName = DOWNLOAD_SIZE)
	private long _downloadSize;

	// ********************************** constructor **********************************************/

	/**
	 * Returns the single {@link Dao} instance for this class
	 * 
	 * @return a {@link Dao}
	 * @throws SQLException
	 *             if an error occurs accessing the database
	 */
	public static Dao<Folio, String> getDao() throws SQLException
	{
		// Creates the DAO on first use through the statically injected PersistenceManager, so
		// static injection must already have run; every later call returns the cached instance.
		if (null == _dao)
		{
			_dao = _persistenceManager.createDao(Folio.class);
		}
		return _dao;
	}

	/**
	 * default constructor
	 */
	Folio()
	{
		// need an empty constructor for ORMLite
	}

	/**
	 * Constructs a new {@link Folio} from the specified {@link FolioDescriptor}
	 * 
	 * @param folioDescriptor
	 *            the {@link FolioDescriptor} to copy information from
	 * @param folioFactory
	 *            a {@link FolioFactory} to use when creating new objects
	 */
	public Folio(FolioDescriptor folioDescriptor, FolioFactory folioFactory)
	{
		super(NEW_INSTANCE);
		// Assigned before any other work because addDefaultSection, called further down, reads
		// this field rather than the parameter, and member injection has not happened yet at this
		// point.
		_folioFactory = folioFactory;
		if (null == folioDescriptor.id)
		{
			throw new IllegalArgumentException("A Folio cannot be created without an ID");
		}
		this._id = folioDescriptor.id;
		this._formatVersion = folioDescriptor.formatVersion;
		// A missing target viewer version falls back to MINIMUM_VIEWER_VERSION (20.0.0), so a
		// folio built from a descriptor has a version for isCompatible to compare against.
		this._targetViewerVersion = (null == folioDescriptor.targetViewerVersion) ? MINIMUM_VIEWER_VERSION : folioDescriptor.targetViewerVersion;
		this._date = folioDescriptor.date;
		this._lastUpdated = folioDescriptor.lastUpdated;
		this._magazineTitle = folioDescriptor.magazineTitle;
		this._folioNumber = folioDescriptor.folioNumber;
		this._description = folioDescriptor.description;
		this._supportedOrientations = folioDescriptor.orientation;
		this._isRightBinding = safeAssign(folioDescriptor.isRightBinding);
		this._targetDimensions = folioDescriptor.targetDimensions;
		this._subpath = folioDescriptor.subpath;
		this._filter = folioDescriptor.filter;
		this._coverDate = folioDescriptor.coverDate;
		this._issueId = folioDescriptor.issueId;
		this._productId = folioDescriptor.productId;
		this._isFree = safeAssign(folioDescriptor.isFree);
		this._currentServerVersion = safeAssign(folioDescriptor.serverVersion);
		this._hasSections = safeAssign(folioDescriptor.hasSections);
		this._price = folioDescriptor.price;
		this._entitlementType = folioDescriptor.entitlementType;
		this._subscriberId = folioDescriptor.subscriberId;
		this._subscriberType = folioDescriptor.subscriberType;
		this._landscapePreviewVersion = safeAssign(folioDescriptor.landscapePreviewVersion);
		this._portraitPreviewVersion = safeAssign(folioDescriptor.portraitPreviewVersion);
		this._downloadSize = safeAssign(folioDescriptor.downloadSize);

		// unless this Folio is being deserialized, it is safe to set loaded flags since we know there is
		// nothing in the database for this Folio yet
		this._haveLoadedParts.set(true);
		this._haveLoadedSections.set(true);
		
		// The descriptor's sections are added before addDefaultSection runs, so a descriptor that
		// already has a section named "" keeps it and no second default section is built.
		for (SectionDescriptor sectionDescriptor : folioDescriptor.sectionDescriptors)
		{
			Section section = folioFactory.createSection(sectionDescriptor, this);
			this._sections.put(section.getName(), section);
		}

		addDefaultSection();

		for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors)
		{
			// The htmlresources id is matched case-insensitively with Locale.US, so
			// "HTMLResources" also matches and the device locale cannot change the result. That
			// part goes into _partsMap only, not into _articles.
			if (!articleDescriptor.id.toLowerCase(Locale.US).equals(HTML_RESOURCES))
			{
				Article article = folioFactory.createArticle(articleDescriptor, this);
				_articles.add(article);
				this._partsMap.put(article.getId(), article);
			}
			else
			{
				// "htmlresources" is a special case - it doesnt have the same structure as other Articles
				OtherFolioPart folioPart = folioFactory.createOtherFolioPart(articleDescriptor, this);
				this._partsMap.put(folioPart.getId(), folioPart);
			}
		}

		// When the descriptor has no root, _root keeps the value ContentImpl gave it.
		if (folioDescriptor.root != null)
		{
			this._root = folioDescriptor.root;
		}
	}

	/**
	 * Registers this instance in the cache and creates its signals
	 */
	@Override
	public void postConstruct()
	{
		// Registers the instance in the cache under Folio.class, runs the superclass setup, and
		// then creates the scroll signal from the inherited _signalFactory. The signal stays null
		// until this method runs, so postConstruct must run before setScrollPosition needs to
		// dispatch.
		addToCache(Folio.class);
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();
	}

	// ********************************** public methods *******************************************/

	/**
	 * Schedules this {@link Folio} for download
	 */
	public void download()
	{
		// Creating and starting the operation happens inside a task on the executor, so the caller
		// returns at once and any lazy section load runs off the calling thread. The FutureTask's
		// null result is discarded, which leaves the caller no handle to wait on.
		_executor.execute(new FutureTask<Void>(new Runnable()
		{
			@Override
			public void run()
			{
				FolioDownload folioDownload = _libraryOperationFactory.createFolioDownload(Folio.this);
				// Only the default section "" is added to the download operation.
				folioDownload.addSection(Folio.this._getSections().get(""));
				try
				{
					folioDownload.start(_executor);
				}
				catch (Operation.DoubleStartException e)
				{
					// The exception is logged as a warning and the task ends without retrying.
					DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
				}
			}
		}, null));
	}

	/**
	 * Schedules this Folio for update
	 */
	public void update()
	{
		// Follows the same pattern as download but creates a FolioUpdate. Unlike archive and
		// purchase, it does not first check for a running state-changing operation.
		_executor.execute(new FutureTask<Void>(new Runnable()
		{
			@Override
			public void run()
			{
				FolioUpdate folioUpdate = _libraryOperationFactory.createFolioUpdate(Folio.this);
				folioUpdate.addSection(Folio.this._getSections().get(""));
				try
				{
					folioUpdate.start(_executor);
				}
				catch (Operation.DoubleStartException e)
				{
					DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
				}
			}
		}, null));
	}

	/**
	 * Schedules this {@link Folio} for archive
	 */
	public void archive()
	{
		// Does nothing when ContentImpl reports a state-changing operation in progress, so an
		// archive is not started on top of one. The operation is created and started on the
		// calling thread.
		if (_getCurrentStateChangingOperation() == null)
		{
			FolioArchive folioArchive = _libraryOperationFactory.createFolioArchive(this);
			// The handler is registered before start, so it is already in place whenever the
			// operation is removed.
			folioArchive.getRemovedSignal().add(_archiveFinishedHandler);
			try
			{
				folioArchive.start(_executor);
			}
			catch (Operation.DoubleStartException e)
			{
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
	}

	/**
	 * Schedules a purchase that will automatically lead into a download when the purchase is completed
	 * 
	 * @param purchasingActivity
	 */
	public void purchase(PurchasingActivity purchasingActivity)
	{
		// Like archive, this returns without any effect while another state-changing operation is
		// in progress.
		if (_getCurrentStateChangingOperation() == null)
		{
			FolioPurchase folioPurchase = _libraryOperationFactory.createFolioPurchase(this, purchasingActivity);
			// The handler turns a completed purchase into a call to download().
			folioPurchase.getRemovedSignal().add(this._purchaseFinishedHandler);
			try
			{
				folioPurchase.start(_executor);
			}
			catch (Operation.DoubleStartException e)
			{
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}
	}

	/**
	 * Update this folio with a {@link FolioDescriptor}
	 * 
	 * @param descriptor
	 *            the {@link FolioDescriptor}
	 * @return true , this object was updated
	 */
	public boolean updateWith(ModificationKey modificationKey, FolioDescriptor descriptor)
	{
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		// The write lock is taken before the calculated values are captured, so that snapshot and
		// the field writes below happen inside the same locked block. The lock is released before
		// sections and articles are merged, because those helpers take the lock themselves.
		_writeLock.lock();
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		// Holds the values of the calculated properties from before the update: those the
		// superclass adds, then canPurchase and isCompatible. getCalculatedChanges compares them
		// with the values after the update.
		Queue<Object> oldValues = getCalculatedPropertyValues();
		try
		{
			// The id check sits inside the try block, so the lock is released by finally when it
			// throws.
			if (!this._id.equals(descriptor.id))
			{
				throw new IllegalArgumentException("A Folio cannot be updated with a FolioDescriptor that has a different ID");
			}
			else
			{
				// Every field follows the same rule. A null descriptor value means the value was
				// not supplied and leaves the field alone; a differing value records a
				// PropertyChange with the old and new values and is then assigned. A descriptor
				// therefore cannot clear any of these fields back to null.
				if (null != descriptor.formatVersion && (null == this._formatVersion || !this._formatVersion.equals(descriptor.formatVersion)))
				{
					changes.add(new PropertyChange<Folio>(this, FOLIO_FORMAT_VERSION, this._formatVersion, descriptor.formatVersion));
					this._formatVersion = descriptor.formatVersion;
				}
				if (null != descriptor.targetViewerVersion && (null == this._targetViewerVersion || !this._targetViewerVersion.equals(descriptor.targetViewerVersion)))
				{
					changes.add(new PropertyChange<Folio>(this, TARGET_VIEWER_VERSION, this._targetViewerVersion, descriptor.targetViewerVersion));
					this._targetViewerVersion = descriptor.targetViewerVersion;
				}
				if (null != descriptor.date && (null == this._date || !this._date.equals(descriptor.date)))
				{
					changes.add(new PropertyChange<Folio>(this, DATE, this._date, descriptor.date));
					this._date = descriptor.date;
				}
				if (null != descriptor.lastUpdated && (null == this._lastUpdated || !this._lastUpdated.equals(descriptor.lastUpdated)))
				{
					changes.add(new PropertyChange<Folio>(this, LAST_UPDATED, this._lastUpdated, descriptor.lastUpdated));
					this._lastUpdated = descriptor.lastUpdated;
				}
				if (null != descriptor.magazineTitle && (null == this._magazineTitle || !this._magazineTitle.equals(descriptor.magazineTitle)))
				{
					changes.add(new PropertyChange<Folio>(this, MAGAZINE_TITLE, this._magazineTitle, descriptor.magazineTitle));
					this._magazineTitle = descriptor.magazineTitle;
				}
				if (null != descriptor.folioNumber && (null == this._folioNumber || !this._folioNumber.equals(descriptor.folioNumber)))
				{
					changes.add(new PropertyChange<Folio>(this, FOLIO_NUMBER, this._folioNumber, descriptor.folioNumber));
					this._folioNumber = descriptor.folioNumber;
				}
				if (null != descriptor.description && (null == this._description || !this._description.equals(descriptor.description)))
				{
					changes.add(new PropertyChange<Folio>(this, DESCRIPTION, this._description, descriptor.description));
					this._description = descriptor.description;
				}
				// Boolean and numeric descriptor values are unboxed for the comparison once the
				// null check has passed.
				if (null != descriptor.isRightBinding && this._isRightBinding != descriptor.isRightBinding)
				{
					changes.add(new PropertyChange<Folio>(this, IS_RIGHT_BINDING, this._isRightBinding, descriptor.isRightBinding));
					this._isRightBinding = descriptor.isRightBinding;
				}

				if (null != descriptor.targetDimensions && (null == this._targetDimensions || !this._targetDimensions.equals(descriptor.targetDimensions)))
				{
					changes.add(new PropertyChange<Folio>(this, TARGET_DIMENSIONS, this._targetDimensions, descriptor.targetDimensions));
					this._targetDimensions = descriptor.targetDimensions;
				}

				if (null != descriptor.subpath && (null == this._subpath || !this._subpath.equals(descriptor.subpath)))
				{
					changes.add(new PropertyChange<Folio>(this, SUBPATH, this._subpath, descriptor.subpath));
					this._subpath = descriptor.subpath;
				}
				if (null != descriptor.filter && (null == this._filter || !this._filter.equals(descriptor.filter)))
				{
					changes.add(new PropertyChange<Folio>(this, FILTER, this._filter, descriptor.filter));
					this._filter = descriptor.filter;
				}
				if (null != descriptor.coverDate && (null == this._coverDate || !this._coverDate.equals(descriptor.coverDate)))
				{
					changes.add(new PropertyChange<Folio>(this, COVER_DATE, this._coverDate, descriptor.coverDate));
					this._coverDate = descriptor.coverDate;
				}
				if (null != descriptor.issueId && (null == this._issueId || !this._issueId.equals(descriptor.issueId)))
				{
					changes.add(new PropertyChange<Folio>(this, ISSUE_ID, this._issueId, descriptor.issueId));
					this._issueId = descriptor.issueId;
				}
				if (null != descriptor.productId && (null == this._productId || !this._productId.equals(descriptor.productId)))
				{
					changes.add(new PropertyChange<Folio>(this, PRODUCT_ID, this._productId, descriptor.productId));
					this._productId = descriptor.productId;
				}
				if (null != descriptor.isFree && this._isFree != descriptor.isFree)
				{
					changes.add(new PropertyChange<Folio>(this, IS_FREE, this._isFree, descriptor.isFree));
					this._isFree = descriptor.isFree;
				}
				if (null != descriptor.serverVersion && this._currentServerVersion != descriptor.serverVersion)
				{
					// currentServerVersion has no column constant in this class, so its property
					// name is written out as a literal.
					changes.add(new PropertyChange<Folio>(this, "currentServerVersion", this._currentServerVersion, descriptor.serverVersion));
					this._currentServerVersion = descriptor.serverVersion;
				}
				if (null != descriptor.hasSections && this._hasSections != descriptor.hasSections)
				{
					changes.add(new PropertyChange<Folio>(this, HAS_SECTIONS, this._hasSections, descriptor.hasSections));
					this._hasSections = descriptor.hasSections;
				}

				if (null != descriptor.price && (null == this._price || !this._price.equals(descriptor.price)))
				{
					changes.add(new PropertyChange<Folio>(this, PRICE, this._price, descriptor.price));
					this._price = descriptor.price;
				}

				if (null != descriptor.landscapePreviewVersion && this._landscapePreviewVersion != descriptor.landscapePreviewVersion)
				{
					changes.add(new PropertyChange<Folio>(this, LANDSCAPE_PREVIEW_VERSION, this._landscapePreviewVersion, descriptor.landscapePreviewVersion));
					this._landscapePreviewVersion = descriptor.landscapePreviewVersion;
				}
				if (null != descriptor.portraitPreviewVersion && this._portraitPreviewVersion != descriptor.portraitPreviewVersion)
				{
					changes.add(new PropertyChange<Folio>(this, PORTRAIT_PREVIEW_VERSION, this._portraitPreviewVersion, descriptor.portraitPreviewVersion));
					this._portraitPreviewVersion = descriptor.portraitPreviewVersion;
				}
				if (null != descriptor.downloadSize && this._downloadSize != descriptor.downloadSize)
				{
					changes.add(new PropertyChange<Folio>(this, DOWNLOAD_SIZE, this._downloadSize, descriptor.downloadSize));
					this._downloadSize = descriptor.downloadSize;
				}

				if (null != descriptor.entitlementType && (null == this._entitlementType || !this._entitlementType.equals(descriptor.entitlementType)))
				{
					changes.add(new PropertyChange<Folio>(this, ENTITLEMENT_TYPE, this._entitlementType, descriptor.entitlementType));
					this._entitlementType = descriptor.entitlementType;
				}
				if (null != descriptor.subscriberId && (null == this._subscriberId || !this._subscriberId.equals(descriptor.subscriberId)))
				{
					changes.add(new PropertyChange<Folio>(this, SUBSCRIBER_ID, this._subscriberId, descriptor.subscriberId));
					this._subscriberId = descriptor.subscriberId;
				}
				if (null != descriptor.subscriberType && (null == this._subscriberType || !this._subscriberType.equals(descriptor.subscriberType)))
				{
					changes.add(new PropertyChange<Folio>(this, SUBSCRIBER_TYPE, this._subscriberType, descriptor.subscriberType));
					this._subscriberType = descriptor.subscriberType;
				}
				// The folio's orientation is derived from its articles, and the descriptor's own
				// orientation field plays no part here. The fold starts from the first article's
				// value, narrows it with lowestCommonSupportedOrientation for each article whose
				// orientations are not null, and stops as soon as the result is NONE.
				if (!descriptor.articleDescriptors.isEmpty())
				{
					SupportedOrientations supportedOrientations = descriptor.articleDescriptors.get(0).orientations;
					for (ArticleDescriptor articleDescriptor : descriptor.articleDescriptors)
					{
						if (articleDescriptor.orientations != null)
						{
							supportedOrientations = SupportedOrientations.lowestCommonSupportedOrientation(supportedOrientations, articleDescriptor.orientations);
							if (supportedOrientations == SupportedOrientations.NONE)
							{
								break;// fast forward
							}
						}
					}
					// A null result leaves the field unchanged; any other value that differs from
					// the current one records an ORIENTATION change.
					if (null != supportedOrientations && (null == this._supportedOrientations || !this._supportedOrientations.equals(supportedOrientations)))
					{
						changes.add(new PropertyChange<Folio>(this, ORIENTATION, this._supportedOrientations, supportedOrientations));
						this._supportedOrientations = supportedOrientations;
					}

				}
			}
		}
		finally
		{
			// Unlocked before the children are merged; updateSections and updateArticles then take
			// the write lock on their own.
			_writeLock.unlock();
		}
		// An empty list is treated as "no information" and leaves the children untouched. Passing
		// it to the merge would remove every non-default section, or every uninstalled part, that
		// the descriptor fails to name.
		if (!descriptor.sectionDescriptors.isEmpty())
		{
			updateSections(descriptor.sectionDescriptors);
		}

		if (!descriptor.articleDescriptors.isEmpty())
		{
			updateArticles(descriptor.articleDescriptors, descriptor.updateOnly);
		}

		boolean isUpdated;
		// Only top-level field changes decide the return value and whether anything is dispatched.
		// Changes made to sections and articles above are not counted, and calculated changes are
		// added only when at least one field changed.
		if (changes.isEmpty())
		{
			isUpdated = false;
		}
		else
		{
			changes.addAll(getCalculatedChanges(oldValues));
			// Clears the persisted flag, marking the row as needing to be written again.
			_persisted.set(false);
			// Dispatched after the lock has been released, so listeners can call back into the
			// folio without waiting on this update.
			_changedSignal.dispatch(changes);
			isUpdated = true;
		}
		return isUpdated;
	}

	/**
	 * * <br>
	 * Update the {@link Folio]} with the new properties from (@link {@link FolioInstallationDescriptor} <br>
	 * 
	 * @param modificationKey
	 * @param descriptor
	 * @return true , if anything was updated
	 * 
	 */
	public boolean updateInstallationWith(ModificationKey modificationKey, FolioInstallationDescriptor descriptor)
	{
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		if (descriptor == null)
		{
			throw new IllegalArgumentException("Input parameter can not be null");
		}

		boolean isUpdated = false;
		// Content fields are merged first through updateWith, which sends its own change signal.
		// The installation fields below change without any PropertyChange being recorded or
		// dispatched.
		isUpdated = updateWith(modificationKey, descriptor);

		// The write lock covers the installation fields and the merge of the children's
		// installation state.
		_writeLock.lock();
		try
		{
			// A null installation value is ignored. A change clears the persisted flag and makes
			// the method return true.
			if (descriptor.installedVersion != null && this._installedVersion != descriptor.installedVersion)
			{
				this._installedVersion = descriptor.installedVersion;
				this._persisted.set(false);
				isUpdated = true;
			}

			if (descriptor.localStorageId != null && this._localStorageId != descriptor.localStorageId)
			{
				this._localStorageId = descriptor.localStorageId;
				this._persisted.set(false);
				isUpdated = true;
			}

			// If we dont have this property, default value 'false' should be okay
			if (descriptor.isInstalled != null && this._isInstalled != descriptor.isInstalled)
			{
				this._isInstalled = descriptor.isInstalled;
				this._persisted.set(false);
				isUpdated = true;
			}

			// As in updateWith, an empty list leaves the matching children untouched.
			if (!descriptor.sectionInstallationDescriptors.isEmpty())
			{
				updateSectionsInstallation(descriptor.sectionInstallationDescriptors);
			}

			if (!descriptor.articleInstallationDescriptors.isEmpty())
			{
				updateArticlesInstallation(descriptor.articleInstallationDescriptors);
			}

		}
		finally
		{
			_writeLock.unlock();
		}
		return isUpdated;
	}

	/**
	 * Create a {@link FolioInstallationDescriptor} that contains all the properties associated with this {@link Folio}
	 * 
	 * @return
	 */
	public FolioInstallationDescriptor createFolioInstallationDescriptor()
	{
		FolioInstallationDescriptor descriptor = null;
		// All fields are copied under the read lock, so the descriptor is a consistent snapshot
		// against concurrent writers.
		_readLock.lock();
		try
		{
			// A folio without an id makes this method throw; the finally block still releases the
			// read lock.
			if (null == _id)
			{
				throw new IllegalArgumentException("Invalid folio becasue it's ID is null");
			}
			else
			{
				descriptor = new FolioInstallationDescriptor();

				descriptor.id = this._id;
				descriptor.formatVersion = this._formatVersion;
				descriptor.targetViewerVersion = this._targetViewerVersion;
				descriptor.date = this._date;
				descriptor.lastUpdated = this._lastUpdated;
				descriptor.magazineTitle = this._magazineTitle;
				descriptor.folioNumber = this._folioNumber;
				descriptor.description = this._description;
				descriptor.orientation = this._supportedOrientations;
				descriptor.isRightBinding = this._isRightBinding;
				descriptor.targetDimensions = this._targetDimensions;
				descriptor.subpath = this._subpath;
				descriptor.filter = this._filter;
				descriptor.coverDate = this._coverDate;
				descriptor.issueId = this._issueId;
				descriptor.productId = this._productId;
				descriptor.isFree = this._isFree;
				descriptor.serverVersion = this._currentServerVersion;
				descriptor.hasSections = this._hasSections;
				descriptor.price = this._price;
				descriptor.landscapePreviewVersion = this._landscapePreviewVersion;
				descriptor.portraitPreviewVersion = this._portraitPreviewVersion;
				descriptor.downloadSize = this._downloadSize;
				descriptor.subscriberId = this._subscriberId;
				descriptor.subscriberType = this._subscriberType;
				descriptor.entitlementType = this._entitlementType;
				descriptor.root = this._root;
				descriptor.installedVersion = _installedVersion;
				descriptor.isInstalled = this._isInstalled;
				descriptor.localStorageId = this._localStorageId;

				// Install and update all the sections
				for (Section section : this._getSections().values())
				{
					// Each section, and each part below, builds its own installation descriptor.
					// Reaching them through the getters may run the lazy database load first.
					SectionInstallationDescriptor sectionInstallationDescriptor = section.createSectionInstallationDescriptor();
					descriptor.sectionInstallationDescriptors.add(sectionInstallationDescriptor);
				}

				// Install and update all the parts and articles
				for (FolioPart<?> part : this._getPartsMap().values())
				{
					// Every entry in _partsMap is included, the htmlresources part among them, and
					// each is called with true.
					descriptor.articleInstallationDescriptors.add(part.createArticleInstallationDescriptor(true));
				}

			}
		}
		finally
		{
			_readLock.unlock();
		}
		return descriptor;
	}

	@Override
	protected Queue<Object> getCalculatedPropertyValues()
	{
		// canPurchase and then isCompatible are appended after the superclass values.
		// getCalculatedChanges must remove them in that same order once the superclass has taken
		// its own values from the head of the queue.
		Queue<Object> oldValues = super.getCalculatedPropertyValues();
		boolean canPurchase = this.canPurchase();
		oldValues.add(canPurchase);
		oldValues.add(this.isCompatible());
		return oldValues;
	}


	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues)
	{
		// The superclass takes its values from the head of the queue first, which leaves this
		// class's two booleans next in line.
		List<PropertyChange<Folio>> propertyChanges = super.getCalculatedChanges(oldValues);

		// Both entries are boxed booleans, so an empty head means the queue ran short and it was
		// not built by getCalculatedPropertyValues.
		if(oldValues.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		boolean canPurchase = (Boolean) oldValues.remove();
		// Example: a folio with price "1.99", not free, no entitlement and no operation reported
		// true before the update; if the update sets _isFree to true, canPurchase is now false,
		// and a CAN_PURCHASE change from true to false is added.
		if (canPurchase != this.canPurchase())
		{
			propertyChanges.add(new PropertyChange<Folio>(this, CAN_PURCHASE, canPurchase, this.canPurchase()));
		}

		if(oldValues.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		boolean isCompatible = (Boolean) oldValues.remove();
		if (isCompatible != this.isCompatible())
		{
			propertyChanges.add(new PropertyChange<Folio>(this, IS_COMPATIBLE, isCompatible, this.isCompatible()));
		}
		return propertyChanges;
	}

	// ********************************** private methods ********************************************/
	/**
	 * * <br>
	 * Recreate the {@link Section}s using the section descriptors provided <br>
	 * 
	 * @param sectionDescriptors
	 */
	private void updateSections(List<SectionDescriptor> sectionDescriptors)
	{
		Map<String, Section> sectionsToAdd = new HashMap<String, Section>();
		List<String> sectionNamesToRemove = new ArrayList<String>();
		// Starts by assuming that every current section will be removed, working on a clone of the
		// map, and then takes off each section the descriptors name.
		HashMap<String, Section> pendingSectionsToRemove = (HashMap<String, Section>) this._getSections().clone(); // first, assume that all
																													// sections will be
																													// removed
		// remove the ones we find
		for (SectionDescriptor sectionDescriptor : sectionDescriptors)
		{
			// Existing sections are updated in place with the folio's own modification key. Names
			// not found here get new sections, which are only put into the map later, under the
			// lock.
			Section section = _getSections().get(sectionDescriptor.name);
			if (null != section)
			{
				pendingSectionsToRemove.remove(section.getName());
				section.updateWith(this.modificationKey, sectionDescriptor);
			}
			else
			{
				Section newSection = _folioFactory.createSection(sectionDescriptor, this);
				sectionsToAdd.put(newSection.getName(), newSection);
			}
		}

		List<Section> sectionsToDelete = new ArrayList<Section>();
		for (String sectionName : pendingSectionsToRemove.keySet())
		{
			// The default section "" is kept even when the descriptors do not name it.
			if (!sectionName.equals(""))
			{
				Section pendingSectionToRemove = _getSections().get(sectionName);
				if (null != pendingSectionToRemove)
				{
					// Installed sections are only marked for deletion and stay in the map.
					// Sections that are not installed are taken out of the map and unpersisted.
					if (pendingSectionToRemove.isInstalled())
					{
						pendingSectionToRemove.markForDeletion(this.modificationKey);
					}
					else
					{
						sectionNamesToRemove.add(sectionName);
						sectionsToDelete.add(pendingSectionToRemove);
					}
				}
			}
		}
		// All map changes are applied together under the write lock. Unpersisting happens after
		// the unlock, so the database work does not hold the lock.
		_writeLock.lock();
		try
		{
			_getSections().putAll(sectionsToAdd);
			_getSections().removeAll(sectionNamesToRemove);
		}
		finally
		{
			_writeLock.unlock();
		}

		for (Section sectionToRemove : sectionsToDelete)
		{
			try
			{
				// A database failure is logged and the loop goes on with the remaining sections;
				// the section has already left the map either way.
				sectionToRemove.unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Section: " + sectionToRemove.getName(), e);
			}
		}
	}

	/**
	 * * <br>
	 * Re/Create the {@link Section}s using the section descriptors provided <br>
	 * 
	 * @param sectionInstallationDescriptors
	 */
	private void updateSectionsInstallation(List<SectionInstallationDescriptor> sectionInstallationDescriptors)
	{
		// Unlike updateSections, the whole merge runs under the write lock, database deletes
		// included. Sections the descriptors do not name are removed even when they are installed,
		// because there is no markForDeletion step here.
		_writeLock.lock();
		try
		{
			HashMap<String, Section> sectionsToDelete = (HashMap<String, Section>) this._getSections().clone();

			Map<String, Section> newSections = new HashMap<String, Section>();
			for (SectionInstallationDescriptor sectionInstallationDescriptor : sectionInstallationDescriptors)
			{
				Section section = _getSections().get(sectionInstallationDescriptor.name);
				if (section != null)
				{
					sectionsToDelete.remove(section.getName());
					section.updateInstallationWith(this.modificationKey, sectionInstallationDescriptor);
				}
				else
				{
					// New sections are built from the installation descriptor and take on its
					// installation state straight away.
					Section sectionToAdd = _folioFactory.createSection(sectionInstallationDescriptor, this);
					sectionToAdd.updateInstallationWith(this.modificationKey, sectionInstallationDescriptor);
					newSections.put(sectionToAdd.getName(), sectionToAdd);
				}
			}
			// New sections are added before the removal pass. sectionsToDelete was cloned before
			// this, so a newly added section can never become a removal candidate.
			_getSections().putAll(newSections);
			List<String> sectionNamesToRemove = new ArrayList<String>();
			List<Section> sectionsToRemove = new ArrayList<Section>();
			for (String sectionName : sectionsToDelete.keySet())
			{
				// The default section "" is never removed by this merge.
				if (!sectionName.equals(""))
				{
					Section section = _getSections().get(sectionName);
					if (null != section)
					{
						sectionNamesToRemove.add(sectionName);
						sectionsToRemove.add(section);
					}
				}
			}
			_getSections().removeAll(sectionNamesToRemove);
			for (Section sectionToRemove : sectionsToRemove)
			{
				try
				{
					sectionToRemove.unpersist();
				}
				catch (SQLException e)
				{
					DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Section: " + sectionToRemove.getName(), e);
				}
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * * <br>
	 * Recrated the {@link Article}s using the Article descriptors provided <br>
	 * 
	 * @param articleDescriptors
	 */
	private void updateArticles(List<ArticleDescriptor> articleDescriptors, boolean updateOnly)
	{
		// Uses the same scheme as updateSections, applied to _partsMap. With updateOnly set,
		// existing parts are still updated but nothing is created or removed, so only the final
		// sort has any further effect.
		Map<String, FolioPart<?>> partsToAdd = new HashMap<String, FolioPart<?>>();
		List<Article> articlesToAdd = new ArrayList<Article>();
		List<Article> articlesToRemove = new ArrayList<Article>();
		List<String> partNamesToRemove = new ArrayList<String>();
		List<FolioPart<?>> partsToRemove = new ArrayList<FolioPart<?>>();
		HashMap<String, FolioPart<?>> pendingPartsToRemove = (HashMap<String, FolioPart<?>>) this._getPartsMap().clone(); // first, assume that all
																														// parts will be
																														// removed
		// remove the ones we find
		for (ArticleDescriptor articleDescriptor : articleDescriptors)
		{
			// Parts are matched by id; an existing htmlresources part matches here like any other
			// part.
			FolioPart<?> part = _getPartsMap().get(articleDescriptor.id);
			if (null != part)
			{
				pendingPartsToRemove.remove(part.getId());
				part.updateWith(this.modificationKey, articleDescriptor);
			}
			else if (!updateOnly)
			{
				// A new htmlresources descriptor becomes an OtherFolioPart that goes into
				// partsToAdd but not into articlesToAdd.
				if (!articleDescriptor.id.toLowerCase(Locale.US).equals(HTML_RESOURCES))
				{
					Article newArticle = _folioFactory.createArticle(articleDescriptor, this);
					articlesToAdd.add(newArticle);
					partsToAdd.put(newArticle.getId(), newArticle);
				}
				else
				{
					// "htmlresources" is a special case - it doesnt have the same structure as other Articles
					OtherFolioPart folioPart = _folioFactory.createOtherFolioPart(articleDescriptor, this);
					partsToAdd.put(folioPart.getId(), folioPart);
				}
			}
		}

		if (!updateOnly)
		{
			for (String pendingPartName : pendingPartsToRemove.keySet())
			{
				FolioPart<?> pendingFolioPartToRemove = _getPartsMap().get(pendingPartName);
				if (null != pendingFolioPartToRemove)
				{
					// Installed parts are marked for deletion and stay in the map. Only
					// uninstalled parts are removed and unpersisted.
					if (pendingFolioPartToRemove.isInstalled())
					{
						pendingFolioPartToRemove.markForDeletion(this.modificationKey);
					}
					else
					{
						// An article has to leave both _articles and _partsMap; other parts are
						// only in _partsMap.
						if (pendingFolioPartToRemove instanceof Article)
						{
							articlesToRemove.add((Article) pendingFolioPartToRemove);
						}
						partNamesToRemove.add(pendingPartName);
						partsToRemove.add(pendingFolioPartToRemove);
					}
				}
			}
		}

		// Additions and removals to both collections happen in one locked block, so anyone else
		// holding the lock sees the list and the map change together.
		_writeLock.lock();
		try
		{
			if (!updateOnly)
			{
				_getArticles().addAll(articlesToAdd);
				_getPartsMap().putAll(partsToAdd);
				_getArticles().removeAll(articlesToRemove);
				_getPartsMap().removeAll(partNamesToRemove);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		for (FolioPart<?> partToRemove : partsToRemove)
		{
			try
			{
				// Database failures are logged per part; the part is already out of the
				// collections by this point.
				partToRemove.unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Part: " + partToRemove.getId(), e);
			}
		}

		// The articles are sorted by index after every merge, outside the lock, and in descending
		// order for right-binding folios.
		Collections.sort(_getArticles(), new ArticleComparatorByIndex(_isRightBinding));

	}

	/**
	 * * <br>
	 * Recreate the {@link Article}s using the {@link ArticleInstallationDescriptor}s provided <br>
	 * 
	 * @param articleInstallationDescriptors
	 */
	private void updateArticlesInstallation(List<ArticleInstallationDescriptor> articleInstallationDescriptors)
	{
		// The whole merge runs under the write lock. Parts that the descriptors do not name are
		// removed and unpersisted whether or not they are installed, and the htmlresources part is
		// handled the same way as any other part.
		_writeLock.lock();
		try
		{
			HashMap<String, FolioPart<?>> partsToDelete = (HashMap<String, FolioPart<?>>) this._getPartsMap().clone();

			Map<String, FolioPart<?>> partsToAdd = new HashMap<String, FolioPart<?>>();
			List<Article> articlesToAdd = new ArrayList<Article>();
			for (ArticleInstallationDescriptor articleInstallationDescriptor : articleInstallationDescriptors)
			{
				FolioPart<?> part = _getPartsMap().get(articleInstallationDescriptor.id);
				if (null != part)
				{
					partsToDelete.remove(part.getId());
					part.updateInstallationWith(this.modificationKey, articleInstallationDescriptor);
				}
				else
				{
					if (!articleInstallationDescriptor.id.toLowerCase(Locale.US).equals(HTML_RESOURCES))
					{
						// A new article is built from the installation descriptor and then given
						// that descriptor's installation state.
						Article newArticle = _folioFactory.createArticle(articleInstallationDescriptor, this);
						newArticle.updateInstallationWith(this.modificationKey, articleInstallationDescriptor);
						articlesToAdd.add(newArticle);
						partsToAdd.put(newArticle.getId(), newArticle);
					}
					else
					{
						// "htmlresources" is a special case - it doesnt have the same structure as other Articles
						OtherFolioPart folioPart = _folioFactory.createOtherFolioPart(articleInstallationDescriptor, this);
						folioPart.updateInstallationWith(this.modificationKey, articleInstallationDescriptor);
						partsToAdd.put(folioPart.getId(), folioPart);
					}
				}
			}
			_getArticles().addAll(articlesToAdd);
			_getPartsMap().putAll(partsToAdd);

			List<Article> articlesToRemove = new ArrayList<Article>();
			List<String> partNamesToRemove = new ArrayList<String>();
			List<FolioPart<?>> partsToRemove = new ArrayList<FolioPart<?>>();

			// The loop walks the clone taken before the additions, so parts added in this call
			// cannot be removed by it.
			for (String partName : partsToDelete.keySet())
			{
				FolioPart<?> part = _getPartsMap().get(partName);
				if (null != part)
				{
					if (part instanceof Article)
					{
						articlesToRemove.add((Article) part);
					}
					partNamesToRemove.add(partName);
					partsToRemove.add(part);
				}
			}

			_getArticles().removeAll(articlesToRemove);
			_getPartsMap().removeAll(partNamesToRemove);

			for (FolioPart<?> part : partsToRemove)
			{
				try
				{
					part.unpersist();
				}
				catch (SQLException e)
				{
					DpsLog.w(DpsLogCategory.DATABASE, "Unable to unpersist Part: " + part.getId(), e);
				}
			}
			// Unlike updateArticles, the sort here happens while the write lock is still held.
			Collections.sort(_getArticles(), new ArticleComparatorByIndex(_isRightBinding));
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * Unpersist all the {@link Part}s stored within this {@link Folio}
	 * 
	 * @param modificationKey
	 *            the {@link ModificationKey} that gives permission to modify the {@link Folio}
	 */
	public void reset(ModificationKey modificationKey)
	{
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		// The part and section snapshots are taken before locking; the getters may run the lazy
		// database load on the way.
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		ArrayList<FolioPart<?>> partsToRemove = new ArrayList<FolioPart<?>>(this._getPartsMap().size());
		partsToRemove.addAll(this._getPartsMap().values());
		ArrayList<Section> sectionsToRemove = new ArrayList<Section>(this._getSections().size());
		sectionsToRemove.addAll(this._getSections().values());

		// TODO should we cancel all the operations in progress?
		_writeLock.lock();
		try
		{
			// Captured under the lock before any installation field changes, so CAN_PURCHASE and
			// IS_COMPATIBLE changes are reported against the state from before the reset.
			Queue<Object> oldValues = getCalculatedPropertyValues();

			if (this._isInstalled)
			{
				// isInstalled and installedVersion have no constants in this class, so their
				// property names are written out as literals.
				changes.add(new PropertyChange<Folio>(this, "isInstalled", this._isInstalled, false));
				this._isInstalled = false;
			}
			// -1 is the value a reset puts in; a change is recorded only when the current version
			// differs from it.
			if (this._installedVersion != -1)
			{
				changes.add(new PropertyChange<Folio>(this, "installedVersion", this._installedVersion, -1));
				this._installedVersion = -1;
			}
			if (this._isViewable)
			{
				changes.add(new PropertyChange<Folio>(this, IS_VIEWABLE, this._isViewable, false));
				this._isViewable = false;
			}
			// The scroll position goes back to the start without a change record and without a
			// scroll signal.
			this._scrollPosition = ScrollPosition.BEGINNING;
			// Each part is orphaned while this folio still references it, and only then are the
			// collections cleared.
			for (FolioPart<?> part : partsToRemove)
			{
				part.orphan();
			}
			this._partsMap.clear();
			this._articles.clear();
			// The sections are cleared and the default section is built again, so the "" entry
			// still exists after a reset.
			this._getSections().clear();
			addDefaultSection();
			_persisted.set(false);
			changes.addAll(getCalculatedChanges(oldValues));
		}
		finally
		{
			// The dispatch sits in finally after the unlock, so changes collected before an
			// exception are still sent.
			_writeLock.unlock();
			if (changes.size() > 0)
			{
				_changedSignal.dispatch(changes);
			}
		}
		// delete the parts to be removed
		for (FolioPart<?> part : partsToRemove)
		{
			try
			{
				// Part deletion and section unpersisting run outside the lock. Any exception from
				// a part is logged and the loop moves on to the next part.
				part.delete();
			}
			catch (Exception e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e);
			}
		}
		// unpersist the sections to be removed
		for (Section section : sectionsToRemove)
		{
			try
			{
				section.unpersist();
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "Section [%s] could not be removed from the database", section);
			}
		}
		// resave this object
		try
		{
			// Writes the folio row again; the persist override also saves every current section,
			// the new default section included.
			this.persist();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist [%s] after a reset", this);

		}

		// Finally, the folio's root and any temp file are deleted from disk when they exist.
		if (null != this._root && this._root.exists())
		{
			_fileUtils.recursiveDelete(this._root, null);
		}
		if (null != this._tempFile && this._tempFile.exists())
		{
			_fileUtils.recursiveDelete(this._tempFile, null);
		}
	}

	private void addDefaultSection()
	{
		// Adds the section named "", built with serverVersion 1, only when it is missing, and
		// marks the folio unpersisted when it does. It is called from the constructor and from
		// reset; in the constructor, _folioFactory must already be set.
		if (!this._getSections().containsKey(""))
		{
			SectionDescriptor sectionDescriptor = new SectionDescriptor();
			sectionDescriptor.name = "";
			sectionDescriptor.serverVersion=1;
			Section defaultSection = _folioFactory.createSection(sectionDescriptor, this);
			this._getSections().put(defaultSection.getName(), defaultSection);
			_persisted.set(false);
		}// else, nothing to do
	}

	/**
	 * Adds an {@link Part} to this model object
	 * 
	 * @param part
	 *            the {@link Part} to add
	 */
	void addPart(FolioPart<?> part)
	{
		_writeLock.lock();
		try
		{
			// Every part goes into the map and articles also go into the list. No sort happens
			// here, so the new article sits at the end until the next merge sorts the list.
			this._getPartsMap().put(part.getId(), part);
			if (part instanceof Article)
			{
				this._getArticles().add((Article) part);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	/**
	 * * <br>
	 * Remove given part from this {@link Folio} <br>
	 * 
	 * @param part
	 *            part that is to be removed from myself
	 * @return true , if this folio actually had the part to remove; false, otherwise
	 */
	boolean removePart(FolioPart<?> part)
	{
		boolean wasInvolved = false;
		_writeLock.lock();
		try
		{
			boolean removedFromPartsMap;
			if (_getPartsMap().remove(part.getId()) != null)
			{
				removedFromPartsMap = true;
			}
			else
			{
				removedFromPartsMap = false;
			}
			if (part instanceof Article)
			{
				// An article counts as removed only when it was found in both collections. Because
				// && short-circuits, an article missing from the map is not looked up in the list.
				wasInvolved = removedFromPartsMap && _getArticles().remove((Article) part);
			}
			else
			{
				wasInvolved = removedFromPartsMap;
			}

		}
		finally
		{
			_writeLock.unlock();
		}
		return wasInvolved;
	}

	/**
	 * Provides the Id associated with this {@link Folio }
	 * 
	 * @return the ID
	 */
	public String getId()
	{
		// Like the other simple getters, this reads under the read lock, so it does not see a
		// half-finished write made under the write lock.
		_readLock.lock();
		try
		{
			return this._id;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Retrieves the folio format version
	 * 
	 * @return the folio version
	 */
	public Version getFormatVersion()
	{
		_readLock.lock();
		try
		{
			return this._formatVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Retrieves the folio subpath
	 * 
	 * @return the subpath, or null
	 */
	public String getSubpath()
	{
		_readLock.lock();
		try
		{
			return this._subpath;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * * <br>
	 * Retirve the price set for this Folio <br>
	 * 
	 * @return price
	 */
	public String getPrice()
	{
		_readLock.lock();
		try
		{
			return this._price;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * * <br>
	 * Retrieve the Folio filter corresponding to this folio <br>
	 * 
	 * @return filter
	 */
	public String getFilter()
	{
		_readLock.lock();
		try
		{
			return this._filter;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * * <br>
	 * Retrieve the Cover Date of this folio <br>
	 * 
	 * @return cover date
	 */
	public Date getCoverDate()
	{
		_readLock.lock();
		try
		{
			return this._coverDate;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	/**
	 * * <br>
	 * Retrieve the issueId corresponding to this folio <br>
	 * 
	 * @return issueId
	 */
	public String getIssueId()
	{
		_readLock.lock();
		try
		{
			return this._issueId;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	
	/**
	 * * <br>
	 * Retrieve the product Id corresponding to this folio <br>
	 * @return
	 */
	public String getProductId()
	{
		_readLock.lock();
		try
		{
			return this._productId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	
	/**
	 * Determines if this folio can be purchased
	 * 
	 * @return true if this folio can be purchased
	 */
	public boolean canPurchase()
	{
		_readLock.lock();
		try
		{
			// True only when no state-changing operation is running, the folio is not free, it has
			// no entitlement type and it has a non-empty price. Example: price "2.99", not free,
			// entitlement "" and no operation gives true; any non-empty entitlement type gives
			// false.
			return _currentStateChangingOperation == null && !this._isFree && Strings.isNullOrEmpty(this._entitlementType)
					&& !Strings.isNullOrEmpty(this._price);
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean isDownloading()
	{
		// The operation is fetched before the read lock is taken; any BaseFolioDownload subclass
		// counts as downloading.
		Operation<?> currentStateChangingOperation = this._getCurrentStateChangingOperation();
		_readLock.lock();
		try
		{
			return currentStateChangingOperation instanceof BaseFolioDownload;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public boolean canDownload()
	{
		_readLock.lock();
		try
		{
			// ensure the object is in the right state
			if (super.canDownload())
			{
				// On top of the superclass checks, a paid folio also needs a non-empty entitlement
				// type; a free folio passes regardless of its entitlement.
				if (!isFree() && Strings.isNullOrEmpty(this._entitlementType))
				{
					return false;
				}
				return true;
			}
			else
			{
				return false;
			}

		}
		finally
		{
			_readLock.unlock();
		}
	}

	public boolean hasSections()
	{
		_readLock.lock();
		try
		{
			return this._hasSections;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public SignalingMap<String, Section> getSections()
	{
		// Returns the live map, not a copy, after making sure the lazy load has run.
		return _getSections();
	}

	/**
	 * @return _sections
	 */
	private SignalingHashMap<String, Section> _getSections()
	{
		// getAndSet sets the flag before the query runs, so a failed query is not retried, and a
		// second caller that arrives during the load gets the map as it stands at that moment. The
		// query selects the rows whose folioId column refers to this folio and runs outside the
		// lock.
		if (!this._haveLoadedSections.getAndSet(true))
		{
			try
			{
				List<Section> results = Section.getDao().queryBuilder().where().eq("folioId", this).query();
				for (Section section : results)
				{
					this._sections.put(section.getName(), section);
				}
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing Articles");
			}
		}

		_readLock.lock();
		try
		{
			// The read lock covers only the field read; callers receive the live map.
			return this._sections;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	@Override
	public SignalingMap<String, FolioPart<?>> getPartsMap()
	{

		return _getPartsMap();
	}

	/**
	 * @return _partsMap
	 */
	private SignalingHashMap<String, FolioPart<?>> _getPartsMap()
	{
		// The same one-time lazy load is used here: articles are loaded first and sorted by index,
		// then the other parts, all keyed by id in _partsMap.
		if (!this._haveLoadedParts.getAndSet(true))
		{
			try
			{
				List<Article> articles = Article.getDao().queryBuilder().where().eq("folioId", this).query();
				for (Article article : articles)
				{
					this._partsMap.put(article.getId(), article);
					_articles.add(article);
				}
				Collections.sort(_articles, new ArticleComparatorByIndex(_isRightBinding));
				List<OtherFolioPart> otherFolioParts = OtherFolioPart.getDao().queryBuilder().where().eq("folioId", this).query();
				for (OtherFolioPart otherFolioPart : otherFolioParts)
				{
					this._partsMap.put(otherFolioPart.getId(), otherFolioPart);
				}
			}
			catch (SQLException e)
			{
				DpsLog.e(DpsLogCategory.DATABASE, "Folio#_getPartsMap(): There was a problem accessing the Database", e);
			}
		}
		_readLock.lock();
		try
		{
			return this._partsMap;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	public SignalingArrayList<Article> getArticles()
	{
		// ensure that the parts are loaded
		return _getArticles();

	}

	/**
	 * @return _articles
	 */
	private SignalingArrayList<Article> _getArticles()
	{
		// Called for its side effect: it runs the lazy part load, which also fills _articles.
		_getPartsMap();
		return this._articles;
	}

	/**
	 * Retrieves the target viewer version
	 * 
	 * @return the viewer version
	 */
	public Version getTargetViewerVersion()
	{
		_readLock.lock();
		try
		{
			return this._targetViewerVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Retrieves the date
	 * 
	 * @return the date
	 */
	public Date getDate()
	{
		_readLock.lock();
		try
		{
			return this._date;
		}
		finally
		{
			_readLock.unlock();
		}

	}

	/**
	 * @return lastUpdated
	 */
	public Date getLastUpdated()
	{
		_readLock.lock();
		try
		{
			return this._lastUpdated;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Getter for magazine title.
	 * 
	 * @return Title of the magazine
	 */
	public String getMagazineTitle()
	{
		_readLock.lock();
		try
		{
			return this._magazineTitle;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Retrieves the folio number
	 * 
	 * @return the number
	 */
	public String getFolioNumber()
	{
		_readLock.lock();
		try
		{
			return this._folioNumber;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Retrieves the description
	 * 
	 * @return the description
	 */
	public String getDescription()
	{
		_readLock.lock();
		try
		{
			return this._description;
		}
		finally
		{
			_readLock.unlock();
		}

	}

	/**
	 * Getter for supported orientations.
	 * 
	 * @return Folio supported orientations.
	 */
	public SupportedOrientations getSupportedOrientations()
	{
		_readLock.lock();
		try
		{
			return this._supportedOrientations;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * * <br>
	 * Retrieve the entitlement type for this folio <br>
	 * 
	 * @return entitlement type
	 */
	public String getEntitlementType()
	{
		_readLock.lock();
		try
		{
			return this._entitlementType;
		}
		finally
		{
			_readLock.unlock();
		}

	}

	/**
	 * * <br>
	 * Retrieve the subscriberId for this folio <br>
	 * 
	 * @return subscriberId
	 */
	public String getSubscriberId()
	{
		_readLock.lock();
		try
		{
			return this._subscriberId;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * * <br>
	 * Retrieve the subscriber type for this folio
	 * 
	 * @return
	 */
	public String getSubscriberType()
	{
		_readLock.lock();
		try
		{
			return this._subscriberType;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Determines if the folio is right binding ie. opens right to left
	 * 
	 * @return the binding
	 */
	public boolean isRightBinding()
	{
		_readLock.lock();
		try
		{
			return this._isRightBinding;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Retrieves the set of target dimensions
	 * 
	 * @return the target dimensions
	 */
	public TargetDimension getTargetDimensions()
	{
		_readLock.lock();
		try
		{
			return this._targetDimensions;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * * <br>
	 * Retrieve whether the Folio is free that is, there is no price associated with the folio <br>
	 * 
	 * @return boolean indicating if the folio is free
	 */
	public boolean isFree()
	{
		_readLock.lock();
		try
		{
			return this._isFree;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * @return _scrollPositionChangedSignal
	 */
	public SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal()
	{
		// Null until postConstruct has created it.
		return _scrollPositionChangedSignal;
	}

	/**
	 * Set the last known scroll position in the folio.
	 * 
	 * @param scrollPosition
	 * @param senderObject
	 * @param forceSave
	 *            will force a dispatch when the scroll position has changed
	 */
	public void setScrollPosition(ScrollPosition scrollPosition, Object senderObject, boolean forceSave)
	{
		// propertyChanged starts as forceSave, so a forced call dispatches even when the position
		// did not change. A new position always marks the folio unpersisted, but it dispatches
		// only when equalsIntervalIndexWindow reports it as different from the old one; a move
		// that method treats as equal is stored without any dispatch.
		boolean propertyChanged = forceSave;
		// The old value is read before the lock is taken and is sent as the previous position in
		// the message.
		ScrollPosition previousScrollPosition = this._scrollPosition;
		_writeLock.lock();
		try
		{
			if (!this._scrollPosition.equals(scrollPosition))
			{
				if (!this._scrollPosition.equalsIntervalIndexWindow(scrollPosition))
				{
					propertyChanged = true;
				}
				this._scrollPosition = scrollPosition;
				_persisted.set(false);
			}
		}
		finally
		{
			_writeLock.unlock();
		}
		if (propertyChanged)
		{
			this._scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(previousScrollPosition, scrollPosition, senderObject));
		}
	}

	/**
	 * Get the last known scroll position in the folio.
	 * 
	 * @return
	 */
	public ScrollPosition getScrollPosition()
	{
		_readLock.lock();
		try
		{
			return this._scrollPosition;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Is the folio viewable.
	 * 
	 * @return
	 */
	public boolean isViewable()
	{
		_readLock.lock();
		try
		{
			return this._isViewable;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Set isViewable
	 * 
	 * @param modificationKey
	 * @param isViewable
	 */
	public void setViewable(ModificationKey modificationKey, boolean isViewable)
	{
		if (!validateKey(modificationKey))
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}
		List<PropertyChange<Folio>> changes = null;
		// The comparison happens before locking. Because the values differed, !isViewable is
		// exactly the old field value that the change record reports.
		if (this._isViewable != isViewable)
		{
			_writeLock.lock();
			try
			{

				this._isViewable = isViewable;
				this._persisted.set(false);
				changes = PropertyChange.createList(this, IS_VIEWABLE, !isViewable, isViewable);
			}
			finally
			{
				_writeLock.unlock();
				// The change is dispatched in finally, after the unlock.
				if (null != changes)
				{
					_changedSignal.dispatch(changes);
				}
			}
		} // else, no change
	}

	/**
	 * Retrieves the landscape preview version of this folio
	 * 
	 * @return the landscape preview version
	 */
	public int getLandscapePreviewVersion()
	{
		_readLock.lock();
		try
		{
			return this._landscapePreviewVersion;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	/**
	 * Retrieves the portrait preview version of this folio
	 * 
	 * @return the portrait preview version
	 */
	public int getPortraitPreviewVersion()
	{
		_readLock.lock();
		try
		{
			return this._portraitPreviewVersion;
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
			return this._downloadSize;
		}
		finally
		{
			_readLock.unlock();
		}
	}

	
	/**
	 * * <br>
	 * calculate uncompressed size; falls back to 1.5 times the download size when no part knows its size<br>
	 * 
	 * @return
	 */
	public long calculateUncompressedSize()
	{
		long uncompressedSize = 0l;
		_readLock.lock();
		try
		{

			Collection<FolioPart<?>> parts = this._getPartsMap().values();
			boolean isUncompressedSizeInDb = false;
			// Only positive per-part sizes are summed; when none is positive, the size is
			// estimated as 1.5 times the download size. Example: a download size of 1000 with no
			// known part sizes gives 1500, while parts of 400 and 0 give 400, because one known
			// size turns the estimate off.
			for (FolioPart<?> part : parts)
			{
				if (part.getUncompressedSize() > 0l)
				{
					uncompressedSize += part.getUncompressedSize();
					isUncompressedSizeInDb = true;
				}
			}
			if (!isUncompressedSizeInDb)
			{
				uncompressedSize = (long) ((double) _downloadSize * 1.5);
			}
		}
		finally
		{
			_readLock.unlock();
		}
		return uncompressedSize;
	}
	
	@Override
	public boolean validateKey(ModificationKey modificationKey)
	{
		_readLock.lock();
		try
		{
			// Accepts either the folio's own key or the library model's key, so code holding the
			// library model's key can modify this folio.
			if (super.validateKey(modificationKey) || this._libraryModel.validateKey(modificationKey))
			{
				return true;
			}
			else
			{
				return false;
			}

		}
		finally
		{
			_readLock.unlock();
		}
	}

	// ********************************** overridden methods *************************************/
	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException
	{
		// Gives ContentImpl the shared static DAO.
		return getDao();
	}

	/**
	 * Make sure any children are also persisted
	 */
	@Override
	public void persist() throws SQLException
	{

		_readLock.lock();
		try
		{
			// The folio row is written under the read lock. The sections are persisted after the
			// lock is released, and reaching them may run their lazy load first.
			super.persist();

		}
		finally
		{
			_readLock.unlock();
		}

		for (Section section : this._getSections().values())
		{
			section.persist();
		}
	}

	public boolean isStage()
	{
		// Depends only on the subpath: a null or empty subpath gives false.
		return !Strings.isNullOrEmpty(getSubpath());
	}

	public boolean isCompatible()
	{
		// Only the major and minor numbers are compared; the patch number is ignored. Example:
		// viewer 26.1 against target 26.0 gives true, 26.0 against 26.1 gives false, and 27.0
		// against 26.9 gives true.
		Version myVersion = MainApplication.VIEWER_VERSION;
		Version targetViewerVersion = getTargetViewerVersion();
		return (myVersion.getMajor() > targetViewerVersion.getMajor())
		    || ((myVersion.getMajor() == targetViewerVersion.getMajor()) && (myVersion.getMinor() >= targetViewerVersion.getMinor()));
	}
	
	// ********************************** nested classes **************************************/
	/**
	 * implements comparator interface
	 */
	public static final class ArticleComparatorByIndex implements Comparator<Article>
	{
		// invert sorting order if necessary for righ binding
		public boolean _isReverse = false;

		public ArticleComparatorByIndex(boolean rightBinding)
		{
			_isReverse = rightBinding;
		}

		@Override
		public int compare(Article obj1, Article obj2)
		{
			// The ascending index comparison is multiplied by -1 for right binding, so indexes 0,
			// 1, 2 sort as 2, 1, 0.
			return (_isReverse ? -1 : 1) * Integer.valueOf(obj1.getIndex()).compareTo(Integer.valueOf(obj2.getIndex()));
		}
	}

}
