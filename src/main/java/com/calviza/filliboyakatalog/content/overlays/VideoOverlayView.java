/*
 * Shows a video overlay on a page and drives its player from the play state kept in a
 * ContentPlayDelegate. Play, pause, release and reset on that delegate call startPlaying,
 * pausePlaying, releasePlayer and resetPlayer here. The OverlayLifecycleDelegate reacts to the
 * overlay coming into view, moving near, far or outside by posting pauses, releases or resets to
 * the UI thread, and it also runs autostart. Taps, bound actions and the controls' signals all go
 * through the play delegate, so its state stays the one record of whether the video plays. The
 * video view is built on the first in-context play and dropped on reset, while handlers on the
 * view model's signals keep this overlay in step with the full screen activity.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.analytics.overlays.ITrackableOverlay;
import com.calviza.filliboyakatalog.analytics.overlays.OverlayTracker;
import com.calviza.filliboyakatalog.analytics.overlays.VideoOverlayTracker;
import com.calviza.filliboyakatalog.content.IPlayableContent;
import com.calviza.filliboyakatalog.content.MediaPlaybackManager;
import com.calviza.filliboyakatalog.content.delegates.ContentPlayDelegate;
import com.calviza.filliboyakatalog.content.delegates.IContentLifecycle;
import com.calviza.filliboyakatalog.content.delegates.IPlayable;
import com.calviza.filliboyakatalog.content.overlays.binding.IOverlayActionTarget;
import com.calviza.filliboyakatalog.content.overlays.binding.OverlayBindingActionService;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.OnEventOverlayBinding;
import com.calviza.filliboyakatalog.foliomodel.Overlay;
import com.calviza.filliboyakatalog.foliomodel.OverlayAction;
import com.calviza.filliboyakatalog.foliomodel.VideoOverlay;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnDoubleTapListener;
import com.calviza.filliboyakatalog.folioview.gesture.HasOnGestureListener;
import com.calviza.filliboyakatalog.folioview.gesture.OnGestureListener;
import com.calviza.filliboyakatalog.folioview.model.ContentViewModel;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.folioview.model.VideoOverlayViewModel;
import com.calviza.filliboyakatalog.model.Article;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.ActivityLifecycleService;
import com.calviza.filliboyakatalog.utils.concurrent.BackgroundExecutor;
import com.calviza.filliboyakatalog.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

/**
 * A video overlay (R.layout.video_overlay; the video goes into R.id.videoContainer). A video that
 * plays in context plays inside the overlay's bounds, with controls if the overlay shows them; any
 * other video plays full screen: the view model is handed to FolioViewModel.setFullscreenVideoOverlay
 * and FullscreenVideoActivity is started. Position and play state live in the view model, which
 * outlives this view, so playing carries over between the page and full screen. The player is
 * released whenever the overlay leaves the view. Call it on the UI thread, except executeAction.
 */
public class VideoOverlayView extends FrameLayout implements IOverlayView, IPlayableContent, IOverlayActionTarget, ITrackableOverlay,
        HasOnGestureListener, HasOnDoubleTapListener
{
    /**
     * Receives the view model when the video is handed over to full screen.
     */
    @Inject
    FolioViewModel _folioViewModel;

    /**
     * Told that this overlay has the focus each time playing starts, including the full screen
     * path.
     */
    @Inject
    MediaPlaybackManager _mediaManager;

    /**
     * Passed to the lifecycle delegate, which uses it for the autostart delay.
     */
    @Inject
    BackgroundExecutor _executor;

    /**
     * Moves autostart, bound actions and the posted lifecycle pauses and resets onto the UI
     * thread.
     */
    @Inject
    ThreadUtils _threadUtils;

    private final Article _article;
    private final VideoOverlayViewModel _viewModel;
    private final VideoOverlay _overlay;
    private final VideoOverlayTracker _tracker;
    private final FrameLayout _videoContainer;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    private final ContentPlayDelegate _playDelegate;
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Created by the first in-context play and set back to null by resetPlayer, so most uses check
     * it for null first.
     */
    private CustomVideoView _videoView = null;
    /**
     * Exists only when the overlay shows controls and the video view has been created.
     */
    private CustomVideoControls _videoControls = null;

    /**
     * True while the video should start playing as soon as the player is ready.
     */
    private boolean _playWhenReady = false;

    /**
     * True from handing the video to the full screen activity until it reports back; meanwhile the
     * view model belongs to the activity, so pausing here (the folio activity pauses) leaves it.
     */
    private boolean _showingFullscreen = false;

    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel viewModel, Orientation orientation,
            OverlayBindingActionService bindingService, ActivityLifecycleService activityLifecycleService)
    {
        super(context);

        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // Checked first because _overlay and _tracker are both read from the view model.
        if (viewModel == null)
        {
            throw new IllegalArgumentException("View model is null");
        }

        _article = article;
        _viewModel = viewModel;
        _overlay = viewModel.model;
        _tracker = viewModel.getTracker();

        if (_overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The layout is attached to this view, so findViewById on the next line finds the
        // container inside it.
        inflate(context, R.layout.video_overlay, this);
        _videoContainer = (FrameLayout) findViewById(R.id.videoContainer);

        // Play and pause touch the player only when the delegate's own state changed, so a second
        // play on a playing video is a no-op. Reset always reaches the player, even when the state
        // did not change.
        _playDelegate = new ContentPlayDelegate()
        {
            @Override
            public boolean play()
            {
                boolean changed = super.play();
                if (changed)
                {
                    startPlaying();
                }
                return changed;
            }

            @Override
            public boolean pause()
            {
                boolean changed = super.pause();
                if (changed)
                {
                    pausePlaying();
                }
                return changed;
            }

            @Override
            public void release()
            {
                super.release();
                releasePlayer();
            }

            @Override
            public boolean reset()
            {
                boolean changed = super.reset();
                resetPlayer();
                return changed;
            }
        };

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, _overlay.autoStart, _overlay.autoStartDelay, _executor,
                activityLifecycleService)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                // Adds again the handlers that onExitFar removed.
                listenToViewModel();
                setReadyToDisplay(true);
            }

            @Override
            public void onNear(int subPriority)
            {
                super.onNear(subPriority);
                listenToViewModel();
                // A nearby overlay that is not in view stops and frees its player but keeps its
                // position, and it stays ready to display.
                postPause();
                setReadyToDisplay(true);
            }

            @Override
            public void onFar(int subPriority)
            {
                super.onFar(subPriority);
                postPause();
                setReadyToDisplay(false);
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                // Outside the near range the position is forgotten as well, so the video starts
                // from the beginning next time.
                postReset();
                setReadyToDisplay(false);
            }

            @Override
            public void onExitFar()
            {
                super.onExitFar();
                postReset();
                // The view model outlives this view.
                _viewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
                _viewModel.getSeekTimeChangedSignal().remove(_seekTimeChangedHandler);
                setReadyToDisplay(false);
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                postPause();
            }

            /**
             * Runs on the autostart executor's thread.
             */
            @Override
            public void onAutoStart()
            {
                // Passes true to trackStart here, where a tap passes false.
                _threadUtils.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _tracker.trackStart(true);
                        _playDelegate.play();
                    }
                });
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Acts on tap up instead of waiting for the tap to be confirmed. The confirmed tap
                // below only swallows the event.
                onTap();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                return true;
            }
        };

        // Registered before any lifecycle callback arrives, so changes made by the full screen
        // activity reach a newly built view.
        listenToViewModel();
    }

    @Override
    public IPlayable getPlayDelegate()
    {
        return _playDelegate;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    /**
     * Takes the confirmed single tap, so that a tap here does nothing else.
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        return _gestureListener;
    }

    @Override
    public void postInitialize()
    {
    }

    @Override
    public Overlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }

    @Override
    public void resetToInitialState()
    {
        // Goes through the delegate so that its state and the player are reset together.
        _playDelegate.reset();
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        return false;
    }

    /**
     * The player's memory is not bitmap memory, so it is not counted.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        return 0;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    /**
     * PLAY, PAUSE and RESET act on the video; it is done once the action has been carried out.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, OnEventOverlayBinding.Type event)
    {
        // Posted because callers may be on a background thread. done runs after the action, on the
        // UI thread.
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                switch (action.type)
                {
                    case PLAY:
                        _playDelegate.play();
                        break;
                    case PAUSE:
                        _playDelegate.pause();
                        break;
                    case RESET:
                        _playDelegate.reset();
                        break;
                    default:
                        DpsLog.w(DpsLogCategory.OVERLAYS, "Video overlay %s does not support action %s", _overlay.id, action.type);
                        break;
                }
                // Reached even for an unsupported action, so whatever waits on the delegate always
                // moves on; cancel is never called.
                delegate.done();
            }
        });
    }

    /**
     * A tap starts the video; on a playing video it shows or hides the controls, or pauses it if
     * it has no controls and may be paused.
     */
    void onTap()
    {
        // Any state other than PLAYING starts the video, whether it was paused or never started.
        if (_playDelegate.getPlayState() != IPlayable.PlayState.PLAYING)
        {
            _tracker.trackStart(false);
            _playDelegate.play();
        }
        else if (_videoControls != null)
        {
            // The hide timer is turned off while the controls are hidden and turned on again once
            // they are shown.
            if (_videoControls.getVisibility() == View.VISIBLE)
            {
                _videoControls.setHideTimerEnabled(false);
                _videoControls.setVisibility(View.INVISIBLE);
            }
            else
            {
                _videoControls.setVisibility(View.VISIBLE);
                _videoControls.setHideTimerEnabled(true);
            }
        }
        else if (_overlay.allowPause)
        {
            _playDelegate.pause();
        }
    }

    private void startPlaying()
    {
        _mediaManager.setFocusContent(this);

        // Full screen only videos leave before a video view is created, so no player is built on
        // the page for them.
        if (!_overlay.playInContext)
        {
            showFullscreen();
            return;
        }

        createVideoViewIfNeeded();
        // Set before prepare so that the onReady listener knows it must start the player.
        _playWhenReady = true;
        // Recorded without dispatch. The isPlaying handler ignores changes sent by this view
        // anyway.
        _viewModel.setPlaying(true, this, ContentViewModel.DispatchChange.NO);
        // After a pause the view is still prepared and plays at once. After releasePlayer has
        // unprepared it, prepare runs first and onReady then calls startPlayer.
        if (_videoView.isPrepared())
        {
            startPlayer();
        }
        else
        {
            _videoView.prepare();
        }
    }

    private void startPlayer()
    {
        // Cleared so that a later onReady cannot start the player a second time.
        _playWhenReady = false;
        int position = _videoView.getProgress();
        // A position of 0 is tracked as a start and any other position as a resume. For example, a
        // view seeked to a saved 12000 is tracked as resumed at 12000.
        if (position == 0)
        {
            _tracker.trackVideoStart(_videoView.getDuration(), position);
        }
        else
        {
            _tracker.trackVideoResume(position);
        }
        _videoView.play();
    }

    private void pausePlaying()
    {
        _playWhenReady = false;
        // Only a player that is actually playing is paused and tracked, so pausing a video that is
        // still preparing records no pause.
        if (_videoView != null && _videoView.getState() == CustomVideoView.State.PLAYING)
        {
            _videoView.pause();
            _tracker.trackVideoPause(_videoView.getProgress());
        }
        // While full screen, saveState would write this view's position and false over the playing
        // state the activity keeps.
        if (!_showingFullscreen)
        {
            saveState(false);
        }
    }

    /**
     * Frees the player; the position stays in the view model for the next play.
     */
    private void releasePlayer()
    {
        // Cleared so that an onReady arriving after the release does not start playback.
        _playWhenReady = false;
        if (_videoView != null)
        {
            if (!_showingFullscreen)
            {
                saveState(false);
            }
            // The view stays in the container, so the next play prepares this same view again
            // instead of building a new one.
            _videoView.unprepare();
        }
    }

    /**
     * Stops the video, removes it from the overlay and forgets its position.
     */
    private void resetPlayer()
    {
        _playWhenReady = false;
        // A reset also ends a full screen handover from this side.
        _showingFullscreen = false;
        if (_videoView != null)
        {
            // A stop is tracked only for a video that has reached playing or paused.
            if (_videoView.getState() == CustomVideoView.State.PLAYING || _videoView.getState() == CustomVideoView.State.PAUSED)
            {
                _tracker.trackVideoStop(_videoView.getProgress());
            }
            // Removed completely, so the next play builds a new view that seeks to the view
            // model's reset position.
            _videoView.close();
            _videoContainer.removeView(_videoView);
            _videoView = null;
        }
        if (_videoControls != null)
        {
            removeView(_videoControls);
            _videoControls = null;
        }
        // Dispatches only when the view model was playing, so listeners hear of a stop only when
        // there was one. The view model is reset before that dispatch.
        if (_viewModel.isPlaying())
        {
            _viewModel.reset();
            _viewModel.setPlaying(false, this, ContentViewModel.DispatchChange.YES);
        }
        else
        {
            _viewModel.reset();
        }
    }

    private void saveState(boolean playing)
    {
        // An unprepared player's position is not saved, so the view model keeps what it had. The
        // player is passed as sender so that the seek handler here skips its own save.
        if (_videoView != null && _videoView.isPrepared())
        {
            _viewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
        }
        _viewModel.setPlaying(playing, this, ContentViewModel.DispatchChange.NO);
    }

    /**
     * Hands the video to the full screen activity, from the position it has reached here.
     */
    private void showFullscreen()
    {
        // Paused on the page so that the page and full screen never play at the same time.
        if (_videoView != null && _videoView.getState() == CustomVideoView.State.PLAYING)
        {
            _videoView.pause();
        }
        if (_videoView != null && _videoView.isPrepared())
        {
            _viewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);
        }
        // Marked as playing so the handed-over state says the video should play.
        _viewModel.setPlaying(true, this, ContentViewModel.DispatchChange.NO);
        // The view model is handed over, and the flag set, before the activity starts, so both are
        // in place when the folio activity pauses.
        _folioViewModel.setFullscreenVideoOverlay(_viewModel);
        _showingFullscreen = true;

        // The current activity is preferred. Starting an activity from a context that is not an
        // Activity requires FLAG_ACTIVITY_NEW_TASK.
        Context context = MainApplication.getCurrentActivity();
        if (context == null)
        {
            context = getContext();
        }
        Intent intent = new Intent(context, FullscreenVideoActivity.class);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private void createVideoViewIfNeeded()
    {
        if (_videoView != null)
        {
            return;
        }

        _videoView = new CustomVideoView(getContext());
        _videoView.setDataUri(_overlay.uri);
        // Starts from the saved seek time, for example the position where full screen playback
        // left off.
        _videoView.seekTo(_viewModel.getSeekTime(), true);
        _videoView.addOnReadyListener(new CustomVideoView.OnReadyListener()
        {
            @Override
            public void onReady()
            {
                // Starts only if play was asked for since the prepare. A pause or release in
                // between clears the flag, so the player stays stopped.
                if (_playWhenReady)
                {
                    startPlayer();
                }
            }
        });
        _videoView.addOnFinishedListener(new CustomVideoView.OnFinishedListener()
        {
            @Override
            public void onFinishedPlaying()
            {
                // The finished position is stored before the reset, and the reset then drops the
                // view.
                _tracker.trackVideoStop(_videoView.getProgress());
                _viewModel.setFinishedSeekTime(_videoView.getProgress());
                _playDelegate.reset();
            }
        });
        _videoView.addOnErrorListener(new CustomVideoView.OnErrorListener()
        {
            @Override
            public void onError(MediaPlayer player, int what, int extra)
            {
                DpsLog.e(DpsLogCategory.VIDEO, "Video overlay %s failed (what=%d, extra=%d)", _overlay.id, what, extra);
                // Resetting drops the failed player, so the next tap builds a new one.
                _playDelegate.reset();
            }
        });
        _videoContainer.addView(_videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        if (_overlay.showControls)
        {
            _videoControls = new CustomVideoControls(getContext());
            _videoControls.setCustomVideoView(_videoView);
            _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.NO);
            // Controls start hidden; a tap on the playing video shows them.
            _videoControls.setVisibility(View.INVISIBLE);
            _videoControls.getFullscreenClickedSignal().add(new Signal.Handler<Void>()
            {
                @Override
                public void onDispatch(Void nothing)
                {
                    showFullscreen();
                }
            });
            _videoControls.getTogglePlayClickedSignal().add(new Signal.Handler<IPlayable.PlayState>()
            {
                @Override
                public void onDispatch(IPlayable.PlayState playState)
                {
                    // PLAYING from the controls plays. Any other state pauses, but only if the
                    // overlay allows pausing.
                    if (playState == IPlayable.PlayState.PLAYING)
                    {
                        _playDelegate.play();
                    }
                    else if (_overlay.allowPause)
                    {
                        _playDelegate.pause();
                    }
                }
            });
            // Added to this view rather than to the container, aligned to the bottom over the
            // video.
            addView(_videoControls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    /**
     * Follows the changes the full screen activity makes to the view model; adding twice is
     * harmless.
     */
    private void listenToViewModel()
    {
        _viewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
        _viewModel.getSeekTimeChangedSignal().add(_seekTimeChangedHandler);
    }

    private void postPause()
    {
        // Pause comes before release, so the pause is tracked and the position saved before the
        // player is unprepared.
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _playDelegate.pause();
                _playDelegate.release();
            }
        });
    }

    private void postReset()
    {
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _playDelegate.reset();
            }
        });
    }

    /**
     * The full screen activity reports where the video got to when it closes: the overlay takes
     * over from there, playing on in context if the video was still playing.
     */
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>()
    {
        @Override
        public void onDispatch(Object sender)
        {
            // Ignores changes made by this view or its player; any other sender is taken to be the
            // full screen activity.
            if (sender == VideoOverlayView.this || sender == _videoView)
            {
                return;
            }
            _showingFullscreen = false;

            if (_videoView != null)
            {
                // An existing view jumps to the position the activity reached.
                _videoView.seekTo(_viewModel.getSeekTime(), true);
            }

            if (_viewModel.isPlaying() && _overlay.playInContext)
            {
                // The delegate stayed PLAYING throughout full screen, so play() would change
                // nothing and do nothing. startPlaying is therefore called directly.
                if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING)
                {
                    startPlaying();
                }
                else
                {
                    _playDelegate.play();
                }
            }
            else if (_playDelegate.getPlayState() == IPlayable.PlayState.PLAYING)
            {
                if (_overlay.playInContext)
                {
                    _playDelegate.pause();
                }
                else
                {
                    // A full screen only video has nothing to show on the page once closed.
                    _playDelegate.reset();
                }
            }
        }
    };

    private final Signal.Handler<CustomVideoView> _seekTimeChangedHandler = new Signal.Handler<CustomVideoView>()
    {
        @Override
        public void onDispatch(CustomVideoView sender)
        {
            // Skips positions saved from this view's own player and follows seeks made elsewhere.
            if (sender != _videoView && _videoView != null)
            {
                _videoView.seekTo(_viewModel.getSeekTime(), true);
            }
        }
    };
}
