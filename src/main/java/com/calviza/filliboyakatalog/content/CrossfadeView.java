/*
 * Stacks up to three content views that fill the same bounds: an optional background, a required
 * foreground and an optional viewport-sized layer on top. The foreground starts invisible. When
 * its lifecycle reports it is ready, it fades in over 200 ms and the background becomes GONE; if
 * it stops being ready, the background comes back and any pending fade is cancelled. Ready
 * callbacks may arrive off the UI thread, so visibility changes are posted, and a fade asked for
 * before the view has a handler is deferred until it is attached to a window. Lifecycle and
 * scaling calls are forwarded to each child that exists, and the viewport child also gets the
 * viewport converted into its own coordinates.
 */
package com.calviza.filliboyakatalog.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.content.delegates.ContentLifecycleDelegate;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.utils.UiUtils;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A view containing two content views: one whose visibility is managed
 * automatically to be visible while the other is not ready. The other crossfades
 * into view when it is ready for display.
 * 
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent,
        OnImmediateScreenChangeListener
{
	public CrossfadeView(Context context, LoadPriority.ContentType contentType,
	        IContent backgroundView, IContent foregroundView)
	{
		// Builds the view without a viewport-sized layer.
		this(context, contentType, backgroundView, foregroundView, null);
	}

	public CrossfadeView(Context context, LoadPriority.ContentType contentType,
	        IContent backgroundView, IContent foregroundView, IContent viewportSizedContent)
	{
		super(context);

		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

		// The foreground is the one required child; the lifecycle, memory and crossfade code use
		// it without a null check.
		if (foregroundView == null)
		{
			throw new IllegalArgumentException("Foreground view was null");
		}

		// The viewport child is later cast to IScalableContent for scaling calls, so the wrong
		// type is rejected here instead.
		if (viewportSizedContent != null && !(viewportSizedContent instanceof IScalableContent))
		{
			throw new IllegalArgumentException("Viewport view must implement IScalableContent");
		}

		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
		_viewportView = viewportSizedContent;

		// Initialize so that the background view is shown
		// until foreground is ready to display
		_foregroundView.getView().setVisibility(View.INVISIBLE);
		// Drives the crossfade: readiness fades the foreground in, and losing readiness reverses
		// the fade through posted visibility changes, because this callback may run on any thread.
		_foregroundViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener()
		{
			@Override
			public void onReadyToDisplay(IContent sender, boolean isReady)
			{
				if (isReady)
				{
					// Any one child becoming ready marks the whole view ready, even while the
					// background is still shown.
					_lifecycleDelegate.setReadyToDisplay(true);
					postCrossfadeToForegroundView();
				}
				// Once it is no longer ready, show the background view
				else
				{
					// Only posts a change when the background is actually hidden, for example
					// after a finished fade made it GONE.
					if (_backgroundView != null
					        && _backgroundView.getView().getVisibility() != View.VISIBLE)
						UiUtils.postVisibility(_backgroundView.getView(), View.VISIBLE);

					UiUtils.postVisibility(_foregroundView.getView(), View.INVISIBLE);

					// Clears the initiated flag so that a fade already posted but not yet run does
					// nothing.
					postCancelCrossfadeToForegroundView();
				}
			}
		};
		_foregroundView.getLifecycleDelegate().setOnReadyToDisplayListener(
		        _foregroundViewStateChangedListener);
		if (_viewportView != null)
		{
			_viewportView.getView().setVisibility(View.INVISIBLE);

			_viewportViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener()
			{
				@Override
				public void onReadyToDisplay(IContent sender, boolean isReady)
				{
					// The viewport layer has no fade; it is simply shown or hidden as its
					// readiness changes.
					UiUtils.postVisibility(_viewportView.getView(),
					        isReady ? View.VISIBLE : View.INVISIBLE);
				}
			};
			_viewportView.getLifecycleDelegate().setOnReadyToDisplayListener(
			        _viewportViewStateChangedListener);
		}

		// Set up listener for backgroundView view
		if (_backgroundView != null)
		{
			// Children are drawn in the order they are added, so the background goes first to sit
			// underneath the foreground.
			addView(_backgroundView.getView(), ViewGroup.LayoutParams.FILL_PARENT);

			// The background can only mark the composite ready, never not ready; resetting happens
			// in onOutside and onExitFar.
			_backgroundViewStateChangedListener = new IContentLifecycle.OnReadyToDisplayListener()
			{
				@Override
				public void onReadyToDisplay(IContent sender, boolean isReady)
				{
					if (isReady)
						_lifecycleDelegate.setReadyToDisplay(true);
				}
			};
			_backgroundView.getLifecycleDelegate().setOnReadyToDisplayListener(
			        _backgroundViewStateChangedListener);
		}

		addView(_foregroundView.getView(), ViewGroup.LayoutParams.FILL_PARENT);

		// Added last, so the viewport layer draws above the foreground.
		if (_viewportView != null)
			addView(_viewportView.getView(), ViewGroup.LayoutParams.FILL_PARENT);

		// The subclass forwards each lifecycle transition to the children first, in background,
		// foreground, viewport order, and then runs the composite's own handling.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType)
		{

			@Override
			public void onFar(int subPriority)
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onFar(subPriority);
				_foregroundView.getLifecycleDelegate().onFar(subPriority);
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onFar(subPriority);

				super.onFar(subPriority);
			}

			@Override
			public void onNear(int subPriority)
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onNear(subPriority);
				_foregroundView.getLifecycleDelegate().onNear(subPriority);
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onNear(subPriority);

				super.onNear(subPriority);
			}

			@Override
			public void onInView()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onInView();
				_foregroundView.getLifecycleDelegate().onInView();
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onInView();

				super.onInView();
			}

			@Override
			public void onOutside()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onOutside();
				_foregroundView.getLifecycleDelegate().onOutside();
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onOutside();

				// After leaving view, the composite reports not ready until a child reports ready
				// again.
				setReadyToDisplay(false);

				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onExitFar();
				_foregroundView.getLifecycleDelegate().onExitFar();
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onExitFar();

				// Same reset as onOutside, done when leaving the far range as well, for example
				// when ContentPool takes the view back.
				setReadyToDisplay(false);

				super.onExitFar();
			}
		};
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(int layerType)
	{
		// Reports false and leaves the layer type unchanged.
		return false;
	}

	@Override
	public void onImmediateScreenEnter()
	{
		// Only acts while the foreground is not yet ready: it forces the background visible and
		// passes the event on, so the placeholder can react at once.
		if (_backgroundView instanceof OnImmediateScreenChangeListener &&
		        !_foregroundView.getLifecycleDelegate().isReadyToDisplay())
		{
			if (_backgroundView.getView().getVisibility() != View.VISIBLE)
			{
				_backgroundView.getView().setVisibility(View.VISIBLE);
			}
			((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
		}
	}

	/**
	 * Takes no action when the view leaves the screen.
	 */
	@Override
	public void onImmediateScreenExit()
	{
	}

	// ///////////////////////////////////
	// Layout methods
	// ///////////////////////////////////

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		// Replays a fade that was asked for from another thread while the view had no handler;
		// getAndSet makes sure it is replayed only once.
		synchronized (_needsCrossfadeOnAttach)
		{
			if (_needsCrossfadeOnAttach.getAndSet(false))
				postCrossfadeToForegroundView();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The size from each spec is used whatever its mode, so this view always takes the full
		// space offered.
		int myWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int myHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(myWidth, myHeight);

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// Children may be at most the parent's size; the layout step then stretches every
			// child to the full bounds anyway.
			child.measure(View.MeasureSpec.makeMeasureSpec(myWidth, View.MeasureSpec.AT_MOST),
			        View.MeasureSpec.makeMeasureSpec(myHeight, View.MeasureSpec.AT_MOST));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int myWidth = getWidth();
		int myHeight = getHeight();

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			// A background that went GONE after the fade is skipped; every other child is given
			// the full bounds.
			if (child.getVisibility() != View.GONE)
				child.layout(0, 0, myWidth, myHeight);
		}
	}

	// ///////////////////////////////////
	// Crossfade logic
	// ///////////////////////////////////

	/**
	 * Crossfades from the thumbnail view to the full size view
	 */
	private void postCrossfadeToForegroundView()
	{
		// Set before any dispatch, so a cancel that arrives between posting and running can clear
		// it and turn the posted fade into a no-op.
		_crossfadeToForegroundInitiated.set(true);
		if (_threadUtils.isMainThread())
			crossfadeToForegroundView();
		else
		{
			synchronized (_needsCrossfadeOnAttach)
			{
				// With no handler there is nothing to post to, so the request is stored and
				// onAttachedToWindow runs it later.
				if (getHandler() == null) {
					_needsCrossfadeOnAttach.set(true);
				} else {
					post(new Runnable()
					{
						@Override
						public void run()
						{
							crossfadeToForegroundView();
						}
					});
				}
			}
		}
	}

	private void crossfadeToForegroundView()
	{
		if (!_threadUtils.isMainThread())
			throw new RuntimeException("Crossfading must be performed on the ui thread");

		// Rechecks the flag on the UI thread, because a cancel may have run after the fade was
		// posted.
		if (_crossfadeToForegroundInitiated.get())
		{
			// Fades from fully transparent to opaque; setFillAfter keeps the final alpha once the
			// animation ends.
			AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(CROSSFADE_DURATION);
			animation.setFillAfter(true);
			animation.setAnimationListener(new Animation.AnimationListener()
			{

				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// The background is hidden only after the fade finishes, so the area is never
					// empty while the foreground is still partly transparent.
					if(_backgroundView != null)
						_backgroundView.getView().setVisibility(View.GONE);
				}
			});

			// Starts the animation at the current frame time instead of waiting for the next draw.
			animation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
			_foregroundView.getView().setAnimation(animation);
			_foregroundView.getView().setVisibility(View.VISIBLE);
		}
	}

	private void postCancelCrossfadeToForegroundView()
	{
		if (_threadUtils.isMainThread())
			cancelCrossfadeToForegroundView();
		else
		{
			synchronized (_needsCrossfadeOnAttach)
			{
				if (getHandler() == null) {
					// Drops a deferred fade, so attaching later will not fade in a foreground that
					// is no longer ready.
					_needsCrossfadeOnAttach.set(false);
				} else {
					post(new Runnable()
					{
						@Override
						public void run()
						{
							cancelCrossfadeToForegroundView();
						}
					});
				}
			}
		}
	}

	private void cancelCrossfadeToForegroundView()
	{
		if (!_threadUtils.isMainThread())
			throw new RuntimeException("Crossfading must be performed on the ui thread");

		// getAndSet means only the first cancel clears the animation; later cancels find the flag
		// already false and do nothing.
		if (_crossfadeToForegroundInitiated.getAndSet(false))
		{
			_foregroundView.getView().clearAnimation();
		}
	}

	// ///////////////////////////////////
	// Zoom and scroll logic
	// ///////////////////////////////////

	@Override
	public void setScalingFactor(float newScale, float oldScale, Rect viewport, boolean slowScaling)
	{
		synchronized (this)
		{
			// Repeated calls at the same scale are skipped unless slowScaling is set; for example
			// two calls with 2.0 and slowScaling false update the children only once.
			if (slowScaling || newScale != _viewportViewScale)
			{
				// Rejects zero, negative values and NaN, because any comparison with NaN is false,
				// and leaves the stored scale unchanged.
				if (!(newScale > 0f))
					return;

				_viewportViewScale = newScale;

				// The background and foreground are cast to IScalableContent and get a null
				// viewport; only the viewport child is given a rectangle.
				if (_backgroundView != null)
					((IScalableContent) _backgroundView).setScalingFactor(newScale, oldScale, null,
					        slowScaling);
				((IScalableContent) _foregroundView).setScalingFactor(newScale, oldScale, null, slowScaling);
				if (_viewportView != null)
				{
					// This view's own bounds in parent coordinates, used to turn the parent's
					// viewport into one relative to this view.
					_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
					UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect,
					        viewport, _viewportRect);
					((IScalableContent) _viewportView).setScalingFactor(newScale, oldScale, _viewportRect,
					        slowScaling);
				}
				// Asks for a new layout pass after the children's scale changes.
				requestLayout();
			}
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewport, boolean slowScaling)
	{
		synchronized (this)
		{
			// Viewport changes matter only to the viewport child; without one this call does
			// nothing.
			if (_viewportView != null)
			{
				// Used to convert relative sub-views viewport into global
				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect,
				        viewport, _viewportRect);

				((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, slowScaling);
			}
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
	{
		// Adds up the estimates of all children that exist; for example a foreground of 400 plus a
		// background of 100 and no viewport child gives 500.
		int memoryEstimate = _foregroundView.getMemoryEstimate(state);
		if (_backgroundView != null)
			memoryEstimate += _backgroundView.getMemoryEstimate(state);
		if (_viewportView != null)
			memoryEstimate += _viewportView.getMemoryEstimate(state);

		return memoryEstimate;
	}

	/**
	 * Created last in the constructor; the ready listeners set earlier read it when they fire.
	 */
	protected final ContentLifecycleDelegate _lifecycleDelegate;
	protected final IContent _backgroundView;
	protected final IContent _foregroundView;
	protected final IContent _viewportView;
	@Inject
	ThreadUtils _threadUtils;
	private IContentLifecycle.OnReadyToDisplayListener _foregroundViewStateChangedListener = null;
	private IContentLifecycle.OnReadyToDisplayListener _viewportViewStateChangedListener = null;
	private IContentLifecycle.OnReadyToDisplayListener _backgroundViewStateChangedListener = null;
	/**
	 * True from the moment a fade is asked for until it is cancelled, and read on the UI thread to
	 * decide whether a posted fade still runs.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
	/**
	 * Also used as the lock object, so the check for a handler and the pending fade flag change
	 * together.
	 */
	private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);

	/**
	 * Fade length in milliseconds, passed to AlphaAnimation.setDuration.
	 */
	private static final int CROSSFADE_DURATION = 200;

	// Cached viewport stored as instance variable to save memory allocation
	// every time it is used
	private float _viewportViewScale = 1f;
	/**
	 * Both rectangles are reused on each scaling call and changed only inside synchronized(this)
	 * blocks.
	 */
	private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
	private final Rect _viewportRect = new Rect(0, 0, 0, 0);
}
