/*
 * Runs one section's download as a sequence of part downloads on the operation's own thread.
 * doWork resolves the section and asks the subclass for the parts. It queues them, then drains the
 * queue through nextPart and downloadPart. prioritizePart and getPendingParts may run on other
 * threads and share the queues under _partLock. Progress is shared under _progressLock:
 * _finishedBytes counts finished parts, and the part progress handler adds the running part's
 * counts on top.
 */
package com.calviza.filliboyakatalog.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.library.operation.exceptions.SectionDownloadException;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.FolioPart;
import com.calviza.filliboyakatalog.model.Section;
import com.calviza.filliboyakatalog.persistence.PersistenceManager;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.operation.Operation;
import com.calviza.filliboyakatalog.utils.operation.OperationState;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Downloads the parts of one section, one part at a time, each through a PartDownload that runs on
 * this operation's thread. Parts go in their natural order (FolioPart's download priority), except
 * that a part asked for by prioritizePart goes next. The section is this operation's owner, so the
 * operation is the section's current state changing operation while it runs.
 * <p>
 * Pause, resume, cancel and suspend are passed on to the running PartDownload. A part that fails
 * does not stop the others; at the end the failures are thrown together as a
 * SectionDownloadException. Such a failure is not terminal: the operation stays with its section
 * and a resume downloads the parts that are still missing.
 * <p>
 * The progress counts the bytes of the section's parts: those already installed and the ones of
 * the part that is downloading.
 */
public abstract class BaseSectionDownload extends Operation<BaseSectionDownload.Progress> {

	public static final String SECTION = "sectionId";

	@Inject
	static PersistenceManager _persistenceManager;

	@Inject
	LibraryOperationFactory _operationFactory;

	@DatabaseField(columnName = SECTION, foreign = true)
	private Section _section;

	/**
	 * False after loading from the database, when only the id of _section is filled in.
	 */
	private final AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);

	/**
	 * Guards the two part queues and _currentPartDownload. The progress fields use _progressLock
	 * instead.
	 */
	private final Object _partLock = new Object();
	/** Parts to download next, before the rest of the queue; guarded by _partLock. */
	private final LinkedList<FolioPart<?>> _prioritizedParts = new LinkedList<FolioPart<?>>();
	/** The parts this run still has to download; guarded by _partLock. */
	private PriorityQueue<FolioPart<?>> _partQueue = new PriorityQueue<FolioPart<?>>();
	/** The running part download, or null; guarded by _partLock. */
	private Operation<PartDownload.Progress> _currentPartDownload = null;
	/** Bytes of the parts that are installed; the progress adds the running part's bytes. */
	private long _finishedBytes = 0L;

	protected BaseSectionDownload() {
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		// A failed run can be resumed, and the resume downloads only the parts that are still not
		// installed.
		_isFailureTerminal = false;
	}

	public void setSection(Section section) {
		_section = section;
		// Marks the section as loaded so that _getSection will not query the database for it
		// again.
		_haveLoadedSection.set(true);
		setOwner(section);
	}

	public Section getSection() {
		return _getSection();
	}

	protected Section _getSection() {
		// getAndSet makes the query happen at most once. If the query fails, the flag stays set
		// and the id-only section is returned from then on. A query that finds nothing replaces
		// _section with null.
		if (!_haveLoadedSection.getAndSet(true) && _section != null) {
			try {
				setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Database exception when getting section %s", _section.getLocalStorageId());
			}
		}
		return _section;
	}

	@Override
	public Progress getProgress() {
		synchronized (_progressLock) {
			// Progress is computed from the section on first demand and kept until it is set
			// again.
			if (super.getProgress() == null) {
				setProgress(computeProgress());
			}
			return super.getProgress();
		}
	}

	/**
	 * The parts this run downloads, each not installed; prepares them if needed (an update makes
	 * new parts for the changed ones here).
	 */
	protected abstract Collection<FolioPart<?>> preparePartsToDownload(Section section) throws Throwable;

	/**
	 * Called on this operation's thread after each part, with its failure or null.
	 */
	protected void onPartDownloadDone(FolioPart<?> part, Throwable throwable) {
	}

	/**
	 * Moves the part ahead of the others if this run has not downloaded it yet.
	 * @return true if the part is waiting in this run
	 */
	protected boolean prioritizePart(FolioPart<?> part) {
		synchronized (_partLock) {
			// The part is taken out of whichever queue holds it, so it never appears twice. Placed
			// at the head, the most recently prioritized part goes first. A part that is already
			// running or done is in neither queue, so false is returned.
			if (_partQueue.remove(part) || _prioritizedParts.remove(part)) {
				_prioritizedParts.addFirst(part);
				return true;
			}
			return false;
		}
	}

	/**
	 * The parts of this run that are not downloaded yet, in the order they will go.
	 */
	protected List<FolioPart<?>> getPendingParts() {
		synchronized (_partLock) {
			final List<FolioPart<?>> pending = new ArrayList<FolioPart<?>>(_prioritizedParts);
			// A PriorityQueue iterates in no set order. A copy is polled instead, which lists the
			// queued parts in download order without emptying the real queue.
			final PriorityQueue<FolioPart<?>> queue = new PriorityQueue<FolioPart<?>>(_partQueue);
			while (!queue.isEmpty()) {
				pending.add(queue.poll());
			}
			return pending;
		}
	}

	@Override
	protected void doWork() throws Throwable {
		final Section section = _getSection();
		if (section == null) {
			throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
		}

		// The server version is recorded as installed under this operation's key before any part
		// is fetched. The installed flag is set only after all parts succeed.
		section.setInstalledVersion(_key, section.getCurrentServerVersion());

		final Collection<FolioPart<?>> parts = preparePartsToDownload(section);
		synchronized (_partLock) {
			// Priorities from an earlier run are dropped, and the queue is rebuilt from this run's
			// parts.
			_prioritizedParts.clear();
			// PriorityQueue rejects an initial capacity below 1, hence the floor for an empty
			// collection.
			_partQueue = new PriorityQueue<FolioPart<?>>(parts.isEmpty() ? 1 : parts.size());
			_partQueue.addAll(parts);
		}
		synchronized (_progressLock) {
			final Progress progress = computeProgress();
			// Installed bytes become the starting point of _finishedBytes, so a resumed run
			// reports the earlier work as done.
			_finishedBytes = progress.getBytesDownloaded();
			updateProgress(progress);
		}

		final List<Throwable> failures = new ArrayList<Throwable>();
		FolioPart<?> part;
		while ((part = nextPart()) != null) {
			// Checked before each part, so an interruption takes effect between parts.
			checkForInterruption();
			final Throwable throwable = downloadPart(part);
			if (throwable != null) {
				// A failed part is recorded and the loop goes on with the next one.
				failures.add(throwable);
			}
			onPartDownloadDone(part, throwable);
		}
		// Checked once more after the last part, before the section can be marked installed.
		checkForInterruption();

		if (!failures.isEmpty()) {
			throw new SectionDownloadException("Failed to download " + failures.size() + " part(s) of section [" + section.getName() + "]", failures);
		}

		section.setInstalled(_key, true);
	}

	private FolioPart<?> nextPart() {
		synchronized (_partLock) {
			final FolioPart<?> part = _prioritizedParts.poll();
			return part != null ? part : _partQueue.poll();
		}
	}

	/**
	 * Runs the part's download on this thread.
	 * @return the download's failure, or null
	 */
	private Throwable downloadPart(FolioPart<?> part) {
		// A download left on the part (one that failed before) is dropped; the new one picks up the
		// temporary file where it stopped.
		final Operation<?> leftOver = part.getCurrentStateChangingOperation();
		if (leftOver != null) {
			leftOver.cancel();
		}

		// Articles make their own download; other parts get one from the factory.
		final Operation<PartDownload.Progress> partDownload = part instanceof Article
				? ((Article) part).createDownload()
				: _operationFactory.createPartDownload(part);
		// The progress handler is added before the download becomes current or runs, so its first
		// progress already counts.
		partDownload.getProgressSignal().add(_partProgressHandler);
		synchronized (_partLock) {
			_currentPartDownload = partDownload;
		}
		// An interruption that came before the part was set as current is passed on here.
		if (isPaused()) {
			partDownload.pause();
		} else if (isCancelled()) {
			partDownload.cancel();
		} else if (isSuspended()) {
			partDownload.suspend();
		}

		try {
			// A part download cancelled before it ran is already finished.
			if (!partDownload.isDone()) {
				partDownload.run();
			}
		} finally {
			synchronized (_partLock) {
				// Cleared in finally so that a run() that throws does not leave the overrides
				// pointing at a finished download.
				_currentPartDownload = null;
			}
			partDownload.getProgressSignal().remove(_partProgressHandler);
		}

		if (partDownload.getState() == OperationState.COMPLETED) {
			synchronized (_progressLock) {
				// Example: parts of 100, 200 and 300 bytes with the first installed give a total
				// of 600 and a _finishedBytes of 100. While the 200-byte part has 50 bytes down,
				// progress shows 150, and after it completes, 300. Negative sizes count as 0, as
				// in computeProgress.
				_finishedBytes += Math.max(0L, part.getDownloadSize());
				updateProgress(getProgress().cloneForUpdate(_finishedBytes, _finishedBytes, _finishedBytes));
			}
			return null;
		}
		// Any state other than COMPLETED or FAILED, such as a cancel, returns null and is not
		// counted as a failure. Only FAILED hands back its throwable.
		return partDownload.getState() == OperationState.FAILED ? partDownload.getThrowable() : null;
	}

	/**
	 * The section's bytes, with those of its installed parts counted as done.
	 */
	private Progress computeProgress() {
		long totalBytes = 0L;
		long installedBytes = 0L;
		final Section section = _getSection();
		if (section != null) {
			for (FolioPart<?> part : section.getPartsMap().values()) {
				// Every part of the section counts toward the total, not only the parts this run
				// downloads.
				final long size = Math.max(0L, part.getDownloadSize());
				totalBytes += size;
				if (part.isInstalled()) {
					installedBytes += size;
				}
			}
		}
		final Progress progress = new Progress(totalBytes);
		progress.setBytesDownloaded(installedBytes);
		progress.setBytesValidated(installedBytes);
		progress.setBytesExtracted(installedBytes);
		return progress;
	}

	private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<PartDownload.Progress> partDownload) {
			final PartDownload.Progress partProgress = partDownload.getProgress();
			if (partProgress != null) {
				synchronized (_progressLock) {
					// The part's counts are relative to that part, so they are added on top of the
					// bytes already finished.
					updateProgress(getProgress().cloneForUpdate(
							_finishedBytes + partProgress.getBytesDownloaded(),
							_finishedBytes + partProgress.getBytesValidated(),
							_finishedBytes + partProgress.getBytesExtracted()));
				}
			}
		}
	};

	//
	// Interruptions are passed on to the running part download
	//

	private Operation<PartDownload.Progress> getCurrentPartDownload() {
		synchronized (_partLock) {
			return _currentPartDownload;
		}
	}

	@Override
	public boolean pause() {
		final boolean paused = super.pause();
		final Operation<PartDownload.Progress> partDownload = getCurrentPartDownload();
		// The part download is paused only when this operation's own pause took effect.
		if (paused && partDownload != null) {
			partDownload.pause();
		}
		return paused;
	}

	@Override
	public boolean resume() {
		final Operation<PartDownload.Progress> partDownload = getCurrentPartDownload();
		// Only a paused part download goes on; one that is not running must not be started again.
		if (partDownload != null && partDownload.isPaused()) {
			partDownload.resume();
		}
		return super.resume();
	}

	@Override
	public boolean cancel() {
		final boolean cancelled = super.cancel();
		final Operation<PartDownload.Progress> partDownload = getCurrentPartDownload();
		// A part download that has just ended is still current until run() returns; cancelling
		// it would clean up its part with a key that is no longer valid.
		if (cancelled && partDownload != null && !partDownload.isDone()) {
			partDownload.cancel();
		}
		return cancelled;
	}

	@Override
	public boolean suspend() {
		final boolean suspended = super.suspend();
		final Operation<PartDownload.Progress> partDownload = getCurrentPartDownload();
		// Suspend is passed on whether or not this operation's own suspend succeeded.
		if (partDownload != null) {
			partDownload.suspend();
		}
		return suspended;
	}

	/**
	 * The byte counts of a section download.
	 */
	public static class Progress extends DownloadProgress {

		public Progress(long totalBytes) {
			super(totalBytes);
		}

		/**
		 * A copy with the given counts; a null count keeps this one's.
		 */
		public Progress cloneForUpdate(Long bytesDownloaded, Long bytesValidated, Long bytesExtracted) {
			// The total always carries over from this progress.
			final Progress progress = new Progress(getTotalBytes());
			progress.setBytesDownloaded(bytesDownloaded != null ? bytesDownloaded : getBytesDownloaded());
			progress.setBytesValidated(bytesValidated != null ? bytesValidated : getBytesValidated());
			progress.setBytesExtracted(bytesExtracted != null ? bytesExtracted : getBytesExtracted());
			return progress;
		}
	}
}
