package com.calviza.filliboyakatalog.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.calviza.filliboyakatalog.model.Folio;

import java.lang.ref.WeakReference;

import net.jcip.annotations.GuardedBy;

/**
 * A helper class used to manage the HUD on the Folio View Activity.
 * This class provides control over the timing and visibility of the
 * HUD.
 */
public class HudViewController
{
	/**
	 * Constructs a new HudViewController.
	 * @param activity The activity that contains the HUD.
	 */
	HudViewController(Activity activity)
	{
		// Fails fast so the weak reference never starts out empty.
		if(activity == null)
		{
			throw new NullPointerException("Expected a non-null activity!");
		}
		
		// Weak reference so the controller and pending timer tasks do not keep a destroyed
		// activity alive.
		_activity = new WeakReference<Activity>(activity);
	}

	/**
	 * Initialize the Hud UI with the settings appropriate for the given Folio.
	 * @param folio The Folio that is being viewed.
	 */
	public void initWithFolio(Folio folio)
	{
		Activity activity = _activity.get();
		if(activity != null)
		{
			// requestWindowFeature must be called before the activity sets its content, so this
			// has to run early in activity creation.
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
			
			ActionBar bar = activity.getActionBar();
			bar.setHomeButtonEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setTitle(folio.getMagazineTitle());
			bar.setSubtitle(folio.getFolioNumber());
		}
	}

	/**
	 * Starts the timer that will hide the HUD at the end of it's execution,
	 * unless the timer is interupted or stopped.
	 */
	public synchronized void startHudTimer()
	{
		// Cancels any pending task first so only one hide is ever scheduled.
		stopHudTimer();
		_hudTimerTask = new HudTimerTask(this);
		View view = getContentView();
		// Throws if the activity is gone, since getContentView then returns null.
		view.postDelayed(_hudTimerTask, HUD_TIMEOUT);
	}

	/**
	 * Stops the Hud's timer if it is currently running.
	 */
	public synchronized void stopHudTimer()
	{
		if(_hudTimerTask != null)
		{
			View view = getContentView();
			// Removes by identity, which is why the same task reference is kept in _hudTimerTask.
			view.removeCallbacks(_hudTimerTask);
			_hudTimerTask = null;
		}
	}

	/**
	 * Hides the Hud.
	 */
	@SuppressLint("InlinedApi")
	public void hideHud()
	{
		Activity activity = _activity.get();
		if(activity != null)
		{
			ActionBar actionBar = activity.getActionBar();
			actionBar.hide();
		}
		
		View view = getContentView();
		if(view != null)
		{
			// System UI flags used here need API 16 or later.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// Collapse the status bar.
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
			}
			
			// Hiding cancels any pending auto-hide so it cannot fire again.
			stopHudTimer();
		}
	}

	/**
	 * Shows the Hud.
	 */
	@SuppressLint("InlinedApi")
	public void showHud()
	{
		Activity activity = _activity.get();
		if(activity != null)
		{
			// Show the Action Bar:
			ActionBar actionBar = activity.getActionBar();
			actionBar.show();

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// Expand the status bar, if present:
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}
		
		View view = getContentView();
		if(view != null)
		{
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				// Keep the layout stable and full screen while the status bar is shown.
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			
			// Each show restarts the 3000 ms auto-hide countdown.
			startHudTimer();
		}
	}

	/**
	 * Checks if the Hud is visible.
	 * @return If the Hud is visible.
	 */
	public boolean hudIsVisible()
	{
		boolean isVisible = false;
		
		Activity activity = _activity.get();
		if(activity != null)
		{
			// The action bar is the visibility signal; with no activity the HUD counts as hidden.
			isVisible = activity.getActionBar().isShowing();
		}
		
		return isVisible;
	}
	
	/**
	 * Get the activities content view.
	 * 
	 * @return The content view, or null if the activity is gone.
	 */
	private View getContentView()
	{
		View view = null;
		
		Activity activity = _activity.get();
		if(activity != null)
		{
			view = activity.findViewById(android.R.id.content);
		}
		
		return view;
	}

	/**
	 * Task that hides the Hud when run.
	 */
	static final class HudTimerTask implements Runnable
	{
		/**
		 * Constructs a new HudTimerTask.
		 * @param controller The controller whose Hud gets hidden.
		 */
		HudTimerTask(HudViewController controller)
		{
			_controller = controller;
		}

		/**
		 * Hides the Hud.
		 * 
		 * @category Runnable Interface
		 */
		@Override
		public void run()
		{
			// Runs on the UI thread via View.postDelayed.
			_controller.hideHud();
		}

		private final HudViewController _controller;
	}

	/**
	 * Milliseconds before the shown HUD hides itself: 3 seconds.
	 */
	final static long HUD_TIMEOUT = 3000L;
	@GuardedBy("this")
	private Runnable _hudTimerTask = null;
	
	private final WeakReference<Activity> _activity;
}
