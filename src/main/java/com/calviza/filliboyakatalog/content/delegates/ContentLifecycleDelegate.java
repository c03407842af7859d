/*
 * Tracks where a content item sits relative to the visible range and whether it is focused, and
 * turns each range change into a cached LoadPriority built from the fixed content type, the
 * current state and a sub-priority. Subclasses extend the on* callbacks to load or unload views
 * and read _state afterwards, so they call super first. A ready-to-display flag notifies one
 * optional listener when it flips.
 */
package com.calviza.filliboyakatalog.content.delegates;

import com.calviza.filliboyakatalog.content.IContent;
import com.calviza.filliboyakatalog.content.LoadPriority;

public class ContentLifecycleDelegate implements IContentLifecycle
{
	protected LoadPriority _loadPriority;
	protected LifecycleState _state = LifecycleState.OUTSIDE;
	protected boolean _isFocused = false;
	protected OnReadyToDisplayListener _readyToDisplayListener = null;
	protected boolean _readyToDisplay = false;

	protected final IContent _content;
	protected final LoadPriority.ContentType _contentType;

	public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType)
	{
		_content = content;
		_contentType = contentType;
	}

	@Override
	public void onOutside()
	{
		_state = LifecycleState.OUTSIDE;
	}

	@Override
	public void onFar(int subPriority)
	{
		_state = LifecycleState.FAR;
		updateLoadPriority(subPriority);
	}

	@Override
	public void onNear(int subPriority)
	{
		_state = LifecycleState.NEAR;
		updateLoadPriority(subPriority);
	}

	@Override
	public void onInView()
	{
		_state = LifecycleState.IN_VIEW;
		// In view always uses sub-priority 0, so repeated calls reuse the cached priority.
		updateLoadPriority(0);
	}

	@Override
	public void onExitFar()
	{
		_state = LifecycleState.EXIT_FAR;
		// Clearing the priority makes getLoadPriority return null until the next onFar, onNear or
		// onInView; onOutside keeps the last one.
		_loadPriority = null;
	}

	@Override
	public void onFocus()
	{
		_isFocused = true;
	}

	@Override
	public void onUnfocus()
	{
		_isFocused = false;
	}

	@Override
	public synchronized LifecycleState getLifecycleState()
	{
		return _state;
	}

	@Override
	public synchronized boolean isFocused()
	{
		return _isFocused;
	}

	@Override
	public synchronized void setReadyToDisplay(boolean ready)
	{
		// The listener only hears real changes, so setReadyToDisplay(true) twice notifies once,
		// and it is called while this object's lock is held.
		if (_readyToDisplay != ready)
		{
			_readyToDisplay = ready;
			if (_readyToDisplayListener != null)
			{
				_readyToDisplayListener.onReadyToDisplay(_content, ready);
			}
		}
	}

	public synchronized LoadPriority getLoadPriority()
	{
		return _loadPriority;
	}

	@Override
	public synchronized void setOnReadyToDisplayListener(OnReadyToDisplayListener listener)
	{
		_readyToDisplayListener = listener;
	}

	@Override
	public synchronized boolean isReadyToDisplay()
	{
		return _readyToDisplay;
	}

	protected void updateLoadPriority(int subPriority)
	{
		// A new LoadPriority is made only when some part differs: onNear(2) twice keeps one
		// instance, while onFar(2) after it builds a FAR one.
		if (_loadPriority == null || _loadPriority.getContentType() != _contentType || _loadPriority.getLifecycleState() != _state
				|| _loadPriority.getSubPriority() != subPriority)
		{
			_loadPriority = new LoadPriority(_contentType, _state, subPriority);
		}
	}
}
