/*
 * Lifecycle handling for a web overlay that may start on its own: with auto-start and zero delay
 * it loads as soon as it is near or in view; otherwise it only marks itself ready in view and
 * loads when onAutoStart arrives. Leaving range unloads the view and resets the inherited
 * auto-start state. Loads and unloads are posted to the view, each cancelling the pending one, so
 * only the latest request runs.
 */
package com.calviza.filliboyakatalog.content.delegates;

import com.calviza.filliboyakatalog.content.overlays.OverlayLifecycleDelegate;
import com.calviza.filliboyakatalog.content.overlays.web.WebOverlayView;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate
{
	private final WebOverlayView _webOverlayView;
	private final Object _loadContentLock = new Object();
	private final boolean _shouldAutoStart;
	/**
	 * A copy of the delay also passed to the parent; zero selects immediate loading in onNear,
	 * onInView and onUnfocus.
	 */
	private final int _autoStartDelay;
	private Runnable _loadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_webOverlayView.loadContent();
		}
	};
	private Runnable _unloadRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_webOverlayView.unloadContent();
		}
	};

	WebOverlayLifecycleDelegate(WebOverlayView view, boolean shouldAutoStart, int viewableDurationBeforeAutoStart,
			Executor mainThreadExecutor, ActivityLifecycleService activityLifecycleService)
	{
		super(view, shouldAutoStart, viewableDurationBeforeAutoStart, mainThreadExecutor, activityLifecycleService);
		_webOverlayView = view;
		_autoStartDelay = viewableDurationBeforeAutoStart;
		_shouldAutoStart = shouldAutoStart;
	}

	@Override
	public void onAutoStart()
	{
		super.onAutoStart();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

		if (_shouldAutoStart)
		{
			// The start is recorded with the true flag before the load is posted, and nothing
			// happens when auto-start is off.
			_webOverlayView.getTracker().trackStart(true);
			loadContent();
		}
	}

	@Override
	public void onInView()
	{
		super.onInView();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

		if (_shouldAutoStart && _autoStartDelay == 0)
		{
			loadContent();
		}
		else
		{
			// Delayed or manual overlays only report readiness here, with no load posted.
			setReadyToDisplay(true);
		}
	}

	@Override
	public void onNear(int subPriority)
	{
		super.onNear(subPriority);

		DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

		if (_shouldAutoStart && _autoStartDelay == 0)
		{
			loadContent();
		}
	}

	@Override
	public void onOutside()
	{
		super.onOutside();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

		unloadContent();
		resetAutoStart();
	}

	@Override
	public void onExitFar()
	{
		super.onExitFar();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

		unloadContent();
		resetAutoStart();
	}

	@Override
	public void onUnfocus()
	{
		super.onUnfocus();

		DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

		// Still within range and started without delay: force a reload on the next focus instead of unloading now
		if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0)
		{
			// Only immediate auto-start overlays in FAR, NEAR or IN_VIEW keep their content; every
			// other case unloads, so a delayed overlay in view unloads on unfocus.
			_webOverlayView.forceNextReload();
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
		// The lock pairs the removal of both pending runnables with the new post, so concurrent
		// callers cannot leave two requests queued.
		synchronized (_loadContentLock)
		{
			// Remove any previous requests to load/unload content
			removeSupercededCallbacks();
			_webOverlayView.post(runnable);
		}
	}

	private void removeSupercededCallbacks()
	{
		_webOverlayView.removeCallbacks(_unloadRunnable);
		_webOverlayView.removeCallbacks(_loadRunnable);
	}
}
