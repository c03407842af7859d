/*
 * Builds the work list of a section update: parts not yet installed are taken as they are, and
 * each installed part the server has newer is swapped for a fresh copy. The swap takes a snapshot
 * of the old part's server data and moves an OtherFolioPart's directory aside. It then detaches
 * and stores the old part, makes the new part from the snapshot and joins it to the folio and
 * section. Every detached part and every new part lands in one SectionBackupInfo, which the caller
 * reads after the run.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.operation.exceptions.SectionDownloadException;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Folio;
import com.calviza.filliboyakatalog.model.FolioFactory;
import com.calviza.filliboyakatalog.model.FolioPart;
import com.calviza.filliboyakatalog.model.OtherFolioPart;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.model.vo.ArticleInstallationDescriptor;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * Updates a section: downloads its parts that the server has in a newer version, and the parts
 * that are new. An installed part is not overwritten: it is set aside (orphaned, its files kept)
 * and a new part takes its place in the folio and the section and is downloaded. The
 * SectionBackupInfo lists the parts set aside and the parts made or downloaded new, so that
 * FolioUpdate can delete the old ones once the whole update succeeded, or delete the new ones and
 * bring the old ones back when it is rolled back.
 * <p>
 * An OtherFolioPart is installed at a fixed place in the folio's root, so the directory of the one
 * set aside is renamed with the suffix "TEMP_BACKUP" (the one that FolioUpdate renames back on a
 * roll back).
 */
@DatabaseTable
public class SectionUpdate extends BaseSectionDownload {

	/**
	 * Suffix of the directory of an OtherFolioPart that is set aside.
	 */
	public static final String BACKUP_DIRECTORY_SUFFIX = "TEMP_BACKUP";

	/**
	 * Made on the first getDao call and shared by all instances.
	 */
	private static Dao<SectionUpdate, String> _dao = null;

	@Inject
	FolioFactory _folioFactory;

	/**
	 * One per update object, so reruns of the same update collect into the same lists.
	 */
	private final SectionBackupInfo _sectionBackupInfo = new SectionBackupInfo();

	public static Dao<SectionUpdate, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(SectionUpdate.class);
		}
		return _dao;
	}

	public SectionUpdate() {
		super();
	}

	public SectionBackupInfo getSectionBackupInfo() {
		return _sectionBackupInfo;
	}

	@Override
	protected Collection<FolioPart<?>> preparePartsToDownload(Section section) throws Throwable {
		final List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
		final Folio folio = section.getFolio();
		boolean hasNewArticles = false;

		// Iterates a copy because replacePart removes the old part from the section's parts and
		// adds the new one, which would change the map under the loop.
		for (FolioPart<?> part : new ArrayList<FolioPart<?>>(section.getPartsMap().values())) {
			if (!part.isInstalled()) {
				// A part that is new, or was made new by an earlier run of this update.
				_sectionBackupInfo.addNewPart(part);
				parts.add(part);
			} else if (part.canUpdate()) {
				final FolioPart<?> newPart = replacePart(part, section, folio);
				hasNewArticles |= newPart instanceof Article;
				parts.add(newPart);
			}
		}

		if (hasNewArticles) {
			// A new article joins the folio's list at its end; the list is kept in reading order.
			Collections.sort(folio.getArticles(), new Folio.ArticleComparatorByIndex(folio.isRightBinding()));
		}
		return parts;
	}

	/**
	 * Sets the installed part aside and puts a new part with the server's version in its place.
	 */
	private FolioPart<?> replacePart(FolioPart<?> oldPart, Section section, Folio folio) throws SQLException, SectionDownloadException {
		// Taken before the part is detached and without local data, so the new part gets the
		// server's values but none of the old part's installation state.
		final ArticleInstallationDescriptor descriptor = oldPart.createArticleInstallationDescriptor(false);

		if (oldPart instanceof OtherFolioPart) {
			final File root = oldPart.getRoot();
			if (root.exists()) {
				// For a root /a/res the old files move to /a/resTEMP_BACKUP, leaving /a/res free
				// for the new part's install; a root that does not exist is left as it is.
				final File backup = new File(root.getAbsolutePath() + BACKUP_DIRECTORY_SUFFIX);
				if (!root.renameTo(backup)) {
					throw new SectionDownloadException("Unable to set aside " + root + " for the update of " + oldPart);
				}
				// The stored root follows the files, so deleting the old part later removes the
				// backup directory.
				oldPart.setRoot(_key, backup);
			}
		}

		oldPart.orphan();
		oldPart.persist();
		_sectionBackupInfo.addOrphanedPart(oldPart);

		final FolioPart<?> newPart = oldPart instanceof Article
				? _folioFactory.createArticle(descriptor, folio)
				: _folioFactory.createOtherFolioPart(descriptor, folio);
		// Made with the folio as its parent but not yet among the folio's parts: it is joined to
		// both again, as a roll back joins the old part.
		newPart.orphan();
		// associateFolio returns early when the folio is already the part's folio, which is why
		// the orphan before it matters.
		newPart.associateFolio(folio);
		newPart.associateSection(section);
		newPart.persist();
		_sectionBackupInfo.addNewPart(newPart);

		DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate: %s set aside for a new version", oldPart);
		return newPart;
	}

	/**
	 * The parts an update set aside and the ones it made new. The lists are the live ones, so a
	 * later run of the same update adds to what was handed out before.
	 */
	public static class SectionBackupInfo {
		private final ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>();
		private final ArrayList<FolioPart<?>> _newParts = new ArrayList<FolioPart<?>>();

		public ArrayList<FolioPart<?>> getOrphanedParts() {
			return _orphanedParts;
		}

		public ArrayList<FolioPart<?>> getNewParts() {
			return _newParts;
		}

		/**
		 * Adding a part twice keeps one entry, so a rerun that finds the same part again does not
		 * list it a second time.
		 */
		void addOrphanedPart(FolioPart<?> part) {
			synchronized (_orphanedParts) {
				if (!_orphanedParts.contains(part)) {
					_orphanedParts.add(part);
				}
			}
		}

		void addNewPart(FolioPart<?> part) {
			synchronized (_newParts) {
				if (!_newParts.contains(part)) {
					_newParts.add(part);
				}
			}
		}
	}
}
