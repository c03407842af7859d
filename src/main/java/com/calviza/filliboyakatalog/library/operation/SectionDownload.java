/*
 * Lists a section's parts that are not installed as the work of a download, and watches the parts
 * of high priority together with every OtherFolioPart. The check runs when the parts are prepared
 * and again after each part that downloads without error. Once none of the watched parts is
 * missing, it dispatches the priority signal, and the flag keeps it from firing twice until the
 * parts are prepared again.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.FolioPart;
import com.calviza.filliboyakatalog.model.OtherFolioPart;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * Downloads the parts of a section that are not installed (see BaseSectionDownload).
 * <p>
 * The priority download of the section is its parts of high download priority together with the
 * OtherFolioParts whose files the articles share. Once all of them are installed, the priority
 * download done signal is dispatched (on this operation's thread): the folio can be read while the
 * other parts still download. A section without high priority parts never dispatches it.
 */
@DatabaseTable
public class SectionDownload extends BaseSectionDownload {

	/**
	 * Made on the first getDao call and shared by all instances.
	 */
	private static Dao<SectionDownload, String> _dao = null;

	@Inject
	SignalFactory _sectionSignalFactory;

	private SignalFactory.SignalImpl<Void> _priorityDownloadDoneSignal;
	private boolean _priorityDownloadDone = false;

	public static Dao<SectionDownload, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionDownload.class);
		}
		return _dao;
	}

	public SectionDownload() {
		super();
	}

	@Override
	public void postConstruct() {
		_priorityDownloadDoneSignal = _sectionSignalFactory.createSignal();
		super.postConstruct();
	}

	public Signal<Void> getPriorityDownloadDoneSignal() {
		return _priorityDownloadDoneSignal;
	}

	/**
	 * Downloads the article next if this download has not reached it yet.
	 */
	public void reprioritizeArticle(Article article) {
		prioritizePart(article);
	}

	@Override
	protected Collection<FolioPart<?>> preparePartsToDownload(Section section) {
		final List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
		for (FolioPart<?> part : section.getPartsMap().values()) {
			if (!part.isInstalled()) {
				parts.add(part);
			}
		}
		// Cleared for each new preparation, then checked at once. With a high article A already
		// installed and only a normal article B left, the signal is dispatched before any download
		// starts.
		_priorityDownloadDone = false;
		checkPriorityDownloadDone(section);
		return parts;
	}

	@Override
	protected void onPartDownloadDone(FolioPart<?> part, Throwable throwable) {
		// A failed part cannot complete the priority set, so only a success checks again.
		if (throwable == null) {
			checkPriorityDownloadDone(getSection());
		}
	}

	private void checkPriorityDownloadDone(Section section) {
		if (_priorityDownloadDone || section == null) {
			return;
		}
		boolean hasPriorityParts = false;
		for (FolioPart<?> part : section.getPartsMap().values()) {
			final boolean isHighPriority = FolioPart.HIGH_DOWNLOAD_PRIORITY.equalsIgnoreCase(part.getDownloadPriority());
			hasPriorityParts |= isHighPriority;
			// The loop returns at the first watched part that is missing, so the signal waits
			// until all of them are installed.
			if ((isHighPriority || part instanceof OtherFolioPart) && !part.isInstalled()) {
				return;
			}
		}
		if (hasPriorityParts) {
			_priorityDownloadDone = true;
			_priorityDownloadDoneSignal.dispatch(null);
		}
	}
}
