/*
 * Drives an HTML asset view from range events: entering near or in-view range schedules a load,
 * leaving range schedules an unload, and losing focus either marks the view for reload or unloads
 * it. Work is posted to the view rather than run inline, and each new request cancels any pending
 * one, so only the latest load or unload runs. FAR is not overridden, so it only updates the
 * priority.
 */
package com.calviza.filliboyakatalog.content.delegates;

import com.calviza.filliboyakatalog.content.HtmlAssetView;
import com.calviza.filliboyakatalog.content.LoadPriority;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate
{
	private final HtmlAssetView _htmlAssetView;
	private final Object _loadContentLock = new Object();
	/**
	 * The runnables are created once so removeCallbacks can match and cancel the same instances
	 * later.
	 */
	private Runnable _loadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_htmlAssetView.loadContent();
		}
	};
	private Runnable _unloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_htmlAssetView.unloadContent();
		}
	};

	HtmlAssetLifecycleDelegate(HtmlAssetView view, LoadPriority.ContentType contentType)
	{
		super(view, contentType);
		_htmlAssetView = view;
	}

	@Override
	public void onInView()
	{
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

		loadContent();
	}

	@Override
	public void onNear(int subPriority)
	{
		super.onNear(subPriority);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

		loadContent();
	}

	@Override
	public void onOutside()
	{
		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

		unloadContent();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

		unloadContent();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		// Still within range: force a reload on the next focus instead of unloading now
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
		{
			// Reached for FAR, NEAR or IN_VIEW, whose ordinals exceed OUTSIDE; EXIT_FAR and
			// OUTSIDE take the unload branch.
			_htmlAssetView.forceNextReload();
		}
		else
		{
			unloadContent();
		}
	}

	private void loadContent()
	{
		postExclusively(_loadRunnable);
	}

	private void unloadContent()
	{
		postExclusively(_unloadRunnable);
	}

	private void postExclusively(Runnable runnable)
	{
		// For example onNear followed by onOutside before the queue runs leaves only the unload;
		// the lock keeps the remove-then-post pair from interleaving across threads.
		synchronized (_loadContentLock)
		{
			// Remove any previous requests to load/unload content
			removeSupercededCallbacks();
			_htmlAssetView.post(runnable);
		}
	}

	private void removeSupercededCallbacks()
	{
		_htmlAssetView.removeCallbacks(_unloadRunnable);
		_htmlAssetView.removeCallbacks(_loadRunnable);
	}
}
