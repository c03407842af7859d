/*
 * Dagger 1 binding that fills the injected fields of a BaseFolioDownload. attach asks the Linker
 * for one binding per dependency, plus the members binding of the Operation supertype.
 * getDependencies reports all of them to the graph for linking and checking. injectMembers takes a
 * value from each binding through get(), writes it into the matching field, then hands the same
 * object to the supertype binding. attach must run before the other two methods, because until
 * then every binding field is null.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.calviza.filliboyakatalog.analytics.TrackerService;
import com.calviza.filliboyakatalog.distribution.DistributionService;
import com.calviza.filliboyakatalog.image.BitmapFactory;
import com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider;
import com.calviza.filliboyakatalog.utils.AlertUtils;
import com.calviza.filliboyakatalog.utils.FileUtils;
import com.calviza.filliboyakatalog.utils.NetworkUtils;
import com.calviza.filliboyakatalog.utils.NotificationHelper;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing injection of fields and methods in {@link BaseFolioDownload}.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload>
                                                    implements
                                                        MembersInjector<BaseFolioDownload>
{
	/**
	 * Each field holds the binding returned in attach and stays null until attach has run.
	 */
	private Binding<PersistenceUtils> _persistenceUtils;
	private Binding<LibraryOperationFactory> _operationFactory;
	private Binding<DownloadManager> _downloadManager;
	private Binding<DistributionService> _distributionService;
	private Binding<NotificationHelper> _notificationHelper;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<TrackerService> _trackerService;
	private Binding<BackgroundExecutor> _executor;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<AlertUtils> _alertUtils;
	private Binding<FileUtils> _fileUtils;
	private Binding<FolioPreviewProvider> _folioPreviewProvider;
	
	/**
	 * Members binding of Operation, so that fields declared on the superclass are injected as
	 * well.
	 */
	private Binding<Operation> operationSupertype;
	
	/** Constructs a InjectAdapter for this {@link BaseFolioDownload}. */
	public BaseFolioDownload$$InjectAdapter()
	{
		// The provides key is null because this binding only injects members and never constructs
		// the abstract BaseFolioDownload. The string is the members key used to look this binding
		// up, and NOT_SINGLETON keeps it from caching an instance.
		super(null, "members/com.calviza.filliboyakatalog.library.operation.BaseFolioDownload", NOT_SINGLETON, BaseFolioDownload.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// These keys are plain class names without the members/ prefix, so they ask for provided
		// instances of each dependency rather than for injection into them.
		_persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.calviza.filliboyakatalog.library.operation.PersistenceUtils", BaseFolioDownload.class);
		_operationFactory = (Binding<LibraryOperationFactory>) linker.requestBinding("com.calviza.filliboyakatalog.library.operation.LibraryOperationFactory", BaseFolioDownload.class);
		_downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.calviza.filliboyakatalog.library.operation.DownloadManager", BaseFolioDownload.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("com.calviza.filliboyakatalog.distribution.DistributionService", BaseFolioDownload.class);
		_notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.calviza.filliboyakatalog.utils.NotificationHelper", BaseFolioDownload.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.calviza.filliboyakatalog.image.BitmapFactory", BaseFolioDownload.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding("com.calviza.filliboyakatalog.analytics.TrackerService", BaseFolioDownload.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.NetworkUtils", BaseFolioDownload.class);
		_alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.AlertUtils", BaseFolioDownload.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.calviza.filliboyakatalog.utils.FileUtils", BaseFolioDownload.class);
		_folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.calviza.filliboyakatalog.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
		// members binding of the Operation supertype
		final String operationKey = "members/com.calviza.filliboyakatalog.utils.operation.Operation";
		// mustHaveInjections is false, so linking does not fail when Operation declares no
		// injectable members.
		operationSupertype = (Binding<Operation>) linker.requestBinding(operationKey, BaseFolioDownload.class, /* mustHaveInjections */ false, /*library*/true);
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All thirteen bindings are listed as members-injection dependencies and none as get
		// dependencies, since this binding provides no instance of its own.
		injectMembersBindings.add(_persistenceUtils);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_notificationHelper);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_trackerService);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_alertUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_folioPreviewProvider);
		injectMembersBindings.add(operationSupertype);
	}
	
	@Override
	public void injectMembers(BaseFolioDownload folioDownload)
	{
		// Fields are assigned directly, so they must stay non-private and in this package.
		folioDownload._persistenceUtils = _persistenceUtils.get();
		folioDownload._operationFactory = _operationFactory.get();
		folioDownload._downloadManager = _downloadManager.get();
		folioDownload._distributionService = _distributionService.get();
		folioDownload._notificationHelper = _notificationHelper.get();
		folioDownload._bitmapFactory = _bitmapFactory.get();
		folioDownload._trackerService = _trackerService.get();
		folioDownload._executor = _executor.get();
		folioDownload._networkUtils = _networkUtils.get();
		folioDownload._alertUtils = _alertUtils.get();
		folioDownload._fileUtils = _fileUtils.get();
		folioDownload._folioPreviewProvider = _folioPreviewProvider.get();
		// Supertype injection runs last, after every subclass field has been set.
		operationSupertype.injectMembers(folioDownload);
	}
}
