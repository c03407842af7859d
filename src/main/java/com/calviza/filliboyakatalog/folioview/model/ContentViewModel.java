/*
 * Base for per-overlay view models. It holds a required model object and its article, gives
 * subclasses one read/write lock pair per instance, and injects a SignalFactory while it is being
 * constructed. Subclasses implement reset to clear their own state.
 */
package com.calviza.filliboyakatalog.folioview.model;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {
	/**
	 * Controls whether or not users of the setters should be
	 * dispatching change signals.
	 */
	public enum DispatchChange {
		YES,
		NO
	}
	
	@Inject SignalFactory _signalFactory;
	
	/**
	 * Subclasses guard their own mutable fields with this lock.
	 */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _writeLock = _lock.writeLock();
	protected final Lock _readLock = _lock.readLock();
	
	public final T model;
	public final Article article;
	
	public ContentViewModel(final T overlay, final Article article) {
		if (overlay == null) {
			throw new IllegalArgumentException("Overlay must not be null");
		}
		
		model = overlay;
		this.article = article;
		
		// Injecting here sets _signalFactory before subclass field initializers run, and
		// VideoOverlayViewModel relies on that to create its signals.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Resets the model's state variables.
	 */
	public abstract void reset();
}
