/*
 * Tracks playback state for one video overlay: the seek position and the playing flag. Each is
 * kept behind the inherited write and read locks and has a signal that its setter fires when
 * asked. The class also holds a finished-playing seek time and a VideoOverlayTracker built from
 * the overlay and the article. reset puts the position back to 0 and the playing flag back to
 * false.
 */
package com.calviza.filliboyakatalog.folioview.model;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.analytics.overlays.VideoOverlayTracker;
import com.calviza.filliboyakatalog.content.overlays.CustomVideoView;
import com.calviza.filliboyakatalog.foliomodel.VideoOverlay;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay> {
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	/**
	 * Stays -1 until setFinishedSeekTime is called, and reset does not touch it.
	 */
	private int _finishedPlayingSeekTime = -1;
	
	/**
	 * Field initializers run after the superclass constructor, which has already injected
	 * _signalFactory.
	 */
	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
	
	private VideoOverlayTracker _tracker;
	
	public VideoOverlayViewModel(final VideoOverlay overlay, final Article article) {
		super(overlay, article);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_tracker = new VideoOverlayTracker(overlay, article);
	}
	
	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}
	public void setSeekTime(final int seekTime, final CustomVideoView instance, final DispatchChange dispatch) {
		_writeLock.lock();
		try {
			_seekTime = seekTime;
		} finally {
			_writeLock.unlock();
		}
		
		// Dispatch happens after unlocking, so listeners run without the write lock held. With NO
		// the value changes without notice, and with YES listeners receive the given instance.
		if (dispatch == DispatchChange.YES) {
			_seekTimeChangedSignal.dispatch(instance);
		}
	}
	public int getSeekTime() {
		_readLock.lock();
		try {
			return _seekTime;
		} finally {
			_readLock.unlock();
		}
	}
	
	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
		return _isPlayingChangedSignal;
	}
	public void setPlaying(final boolean isPlaying, final Object instance, final DispatchChange dispatch) {
		_writeLock.lock();
		try {
			_isPlaying = isPlaying;
		} finally {
			_writeLock.unlock();
		}
		
		// Same rule as setSeekTime: the signal fires only on YES, outside the lock.
		if (dispatch == DispatchChange.YES) {
			_isPlayingChangedSignal.dispatch(instance);
		}
	}
	public boolean isPlaying() {
		_readLock.lock();
		try {
			return _isPlaying;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void setFinishedSeekTime(final int time) {
		_finishedPlayingSeekTime = time;
	}
	public int getFinishedSeekTime() {
		return _finishedPlayingSeekTime;
	}

	@Override
	public void reset() {
		// No signals fire here, so listeners are not told about the reset.
		_writeLock.lock();
		try {
			_isPlaying = false;
			_seekTime = 0;
		} finally {
			_writeLock.unlock();
		}
	}
	
	public VideoOverlayTracker getTracker() {
		return _tracker;
	}
}
