package com.calviza.filliboyakatalog.content.overlays;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.analytics.overlays.VideoOverlayTracker;
import com.calviza.filliboyakatalog.content.MediaPlaybackManager;
import com.calviza.filliboyakatalog.content.delegates.IPlayable;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Dimension;
import com.calviza.filliboyakatalog.foliomodel.SupportedOrientations;
import com.calviza.filliboyakatalog.foliomodel.VideoOverlay;
import com.calviza.filliboyakatalog.folioview.model.ContentViewModel;
import com.calviza.filliboyakatalog.folioview.model.FolioViewModel;
import com.calviza.filliboyakatalog.folioview.model.VideoOverlayViewModel;
import com.calviza.filliboyakatalog.model.Orientation;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.utils.DeviceUtils;
import com.calviza.filliboyakatalog.utils.DpsActivity;

import javax.inject.Inject;

/**
 * Video player which extends the Activity class to allow it to render in fullscreen mode.
 */
public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnReadyListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnErrorListener {
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    DeviceUtils _deviceUtils;

    private VideoOverlayViewModel _videoViewModel;
    private VideoOverlayTracker _tracker;

    private CustomVideoView _videoView = null;
    private CustomVideoControls _videoControls = null;

    private SupportedOrientations _orientationToRequest = null;

    private boolean _isFirstTimeBeingReady = true; // flag used to track whether we toggle into paused or playing if the user enters the video in paused state
    private boolean _orientationLockedByManifest = false; // determined by whether _deviceUtils.setRequestedOrientation returns false; used to prevent auto rotations if manifest is locked into landscape or portrait
    private boolean _needsAnalyticsStartEvent = false; // determines whether we should track a new 'start' analytics event; should be set to false each time it is emitted and reset to true in onResume so that the event is only emitted once per start/resume cycle

    public FullscreenVideoActivity()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrieve video data
        _videoViewModel = _folioViewModel.getFullscreenVideoOverlay();
        // The video comes from the shared folio view model, not from intent extras, so without it
        // there is nothing to play; fail fast.
        if (_videoViewModel == null)
            throw new IllegalStateException("View model did not contain the video overlay");

        _tracker = _videoViewModel.getTracker();

        _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

        final VideoOverlay videoOverlayData = _videoViewModel.model;

        // determine whether we should start in landscape or portrait orientation
        if (_deviceUtils.getCurrentOrientation() == Orientation.LANDSCAPE)
            _orientationToRequest = SupportedOrientations.LANDSCAPE_ONLY;
        else
            _orientationToRequest = SupportedOrientations.PORTRAIT_ONLY;

        // A false return means the manifest fixes the orientation; once set, onReady never
        // requests another orientation.
        _orientationLockedByManifest = !_deviceUtils.setRequestedOrientation(this, _orientationToRequest);

        // setup video view
        setContentView(R.layout.activity_fullscreen_video);

        _videoView = (CustomVideoView)findViewById(R.id.videoView);
        _videoView.setDataUri(videoOverlayData.uri);
        _videoView.addOnReadyListener(this);
        _videoView.addOnFinishedListener(this);
        _videoView.addOnErrorListener(this);

        // setup video controls and fullscreen buttons
        _videoView.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View view) {
                // Controls can only be shown for videos that allow pausing.
                if (_videoViewModel.model.allowPause)
                    toggleControlVisibility();
            }
        });

        _videoControls = (CustomVideoControls)findViewById(R.id.videoControls);
        _videoControls.setCustomVideoView(_videoView);
        _videoControls.setVisibility(View.INVISIBLE);
        _videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
        _videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
        _videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

        // retrieve latest data related to this video, reset if necessary
        // A saved position equal to the finish position means the video last played to its end, so
        // it restarts from the beginning instead of reopening at the end.
        if(_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
            _videoViewModel.reset(); //_videoViewModel values will persist here on app reload.
        }
    }

    @Override
    public void onReady() {
        // Runs on every prepare, including after each onResume. It first may request a better
        // orientation, then sizes the view, seeks and maybe plays.
        final Dimension dim = _videoView.getNativeVideoSize();
        final int nvw = dim.width;
        final int nvh = dim.height;
        // Aspect ratio, e.g. 1920x1080 gives 1.78. A zero height gives Infinity or NaN, which
        // skips both orientation switches.
        final float nvb = (float) nvw / (float) nvh;

        if (!_orientationLockedByManifest) {
            if (nvw == nvh) {
                // square videos render properly in any orientation
                _orientationToRequest = SupportedOrientations.BOTH;
                _deviceUtils.setRequestedOrientation(this, _orientationToRequest);
            } else if (nvb > 1.0f && _orientationToRequest == SupportedOrientations.PORTRAIT_ONLY) {
                // wide videos will render better in landscape than in portrait, do the orientation switch
                _orientationToRequest = SupportedOrientations.LANDSCAPE_ONLY;
                _deviceUtils.setRequestedOrientation(this, _orientationToRequest);
                // Returning here leaves sizing and playback for after the rotation, because the
                // display metrics below would still describe the old orientation.
                return;
            } else if (nvb < 1.0f && _orientationToRequest == SupportedOrientations.LANDSCAPE_ONLY) {
                // narrow videos will render better in portrait than in landscape, do the orientation switch
                _orientationToRequest = SupportedOrientations.PORTRAIT_ONLY;
                _deviceUtils.setRequestedOrientation(this, _orientationToRequest);
                return;
            }
        }

        final DisplayMetrics dm = this.getResources().getDisplayMetrics();
        final int dmw = dm.widthPixels;
        final int dmh = dm.heightPixels;
        final float dmb = (float)dmw / (float)dmh;

        final ViewGroup.LayoutParams lp = _videoView.getLayoutParams();
        // Letterbox fit. E.g. a 1920x1080 video on a 1080x1920 display: 1.78 > 0.5625, so width
        // 1080 and height 1080 / 1.78 = 607.
        if (nvb > dmb) {
            // dock to left/right of surface
            lp.width = dmw;
            lp.height = (int)((float)dmw / nvb);
        }
        else {
            // dock to top/bottom of surface
            lp.width = (int)((float)dmh * nvb);
            lp.height = dmh;
        }
        _videoView.setLayoutParams(lp);

        // regardless of whether play state will change, make sure we are at the saved seek position
        final int seekTime = _videoViewModel.getSeekTime();
        _videoView.seekTo(seekTime, true);
        _videoControls.setSeekBarProgress(seekTime);

        // Plays if the model says it was playing, or on the first ready of a video not played in
        // context. The first-time flag keeps later prepares after onResume from auto-playing a
        // video the user paused.
        if (_videoViewModel.isPlaying() || (!_videoViewModel.model.playInContext && _isFirstTimeBeingReady) ) {
            _needsAnalyticsStartEvent = false; // we are about to start playing, don't send another start event to avoid doubling up events
            if (!_videoViewModel.model.playInContext)
                _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
            else
                _tracker.trackVideoResume(_videoView.getProgress());
            _videoView.play();
        }

        _isFirstTimeBeingReady = false;
    }

    @Override
    public void onFinishedPlaying() {
        // onDestroy tracks the stop for videos not played in context
        if (_videoViewModel.model.playInContext)
            _tracker.trackVideoStop(_videoView.getProgress());
        // The finish position is recorded before reset, so the next onCreate can tell the video
        // had completed.
        _videoViewModel.setFinishedSeekTime(_videoView.getProgress());
        _videoViewModel.reset();
        this.finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // State is saved only from a prepared player and not across a configuration change.
        // Changes are not dispatched here; onDestroy dispatches the final state when finishing.
        if (_videoView.isPrepared() && !isChangingConfigurations()) {
            // save current play state and position for restoration
            _videoViewModel.setSeekTime(_videoView.getProgress(), _videoView, ContentViewModel.DispatchChange.NO);

            // the stop event for a finishing activity is tracked in onDestroy
            if(this.isFinishing()){
                // When finishing, the real play state is kept for the caller. Otherwise it is
                // stored as paused so that returning to the activity does not auto-play in
                // onReady.
                boolean playing = _videoView.getState() == CustomVideoView.State.PLAYING;
                _videoViewModel.setPlaying(playing, _videoView, ContentViewModel.DispatchChange.NO);
            } else {
                _videoViewModel.setPlaying(false, _videoView, ContentViewModel.DispatchChange.NO);
            }
        }
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _tracker.trackVideoPause(_videoView.getProgress());
            _videoView.pause();
        }
        // Always released, even on rotation; onResume prepares again, which leads to another
        // onReady.
        _videoView.unprepare();
    }

    @Override
    protected void onResume() {
        super.onResume();

        _needsAnalyticsStartEvent = true; // going to a fresh start/resume-from-pause cycle, allow a start event for the next play toggle to generate
        _videoView.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isFinishing()) { // if the activity is destroyed but not finishing, rotation logic was triggered and we will be drawn again after
            _videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView, ContentViewModel.DispatchChange.YES); // override any undispatched changes and make sure new state is sent into the view model
            _videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView, ContentViewModel.DispatchChange.YES);

            // Matches onReady, which tracks a start only for videos not played in context.
            if(!_videoViewModel.model.playInContext)
                _tracker.trackVideoStop(_videoView.getProgress());
        }

        // Closed on every destroy; a recreated instance builds its own video view.
        _videoView.close();
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // re-create activity because the intent doesn't come in via constructor args, so we can't really re-init the fullscreen view
        this.recreate();
    }

    @Override
    public void onError(MediaPlayer player, int what, int extra) {
        // Any player error closes the fullscreen view.
        DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video (what=%d, extra=%d).", what, extra);

        // the video probably just won't play, close the fullscreen view
        this.finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched first. While a finger is down on visible controls the hide timer
        // is off, so they don't vanish mid-touch; lifting restarts it.
        boolean retVal = super.dispatchTouchEvent(ev);
        if (_videoControls.getVisibility() == View.VISIBLE) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
                _videoControls.setHideTimerEnabled(false);

            if (ev.getAction() == MotionEvent.ACTION_UP)
                _videoControls.setHideTimerEnabled(true);
        }

        return retVal;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Rotation is excluded, and a finishing activity's stop is tracked in onDestroy, so each
        // stop is tracked once.
        if (!isChangingConfigurations() && !this.isFinishing()) {
            // e.g. the activity was hidden by the home screen
            _tracker.trackVideoStop(_videoView.getProgress());
        }
    }

    private void toggleControlVisibility() {
        _tracker.trackStart(false); // pretend the user dismissed or touched a control
        // The hide timer runs only while the controls are visible: it is stopped before hiding and
        // started after showing.
        if (_videoControls.getVisibility() == View.VISIBLE) {
            _videoControls.setHideTimerEnabled(false);
            _videoControls.setVisibility(View.INVISIBLE);
        } else {
            _videoControls.setVisibility(View.VISIBLE);
            _videoControls.setHideTimerEnabled(true);
        }

    }

    // fullscreen button clicked in the control layer
    private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void nothing) {
            FullscreenVideoActivity.this.finish();
        }
    };

    // fired when the play state changes
    private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
        @Override
        public void onDispatch(Object sender) {
            // close the fullscreen view when the view model reports that playback stopped
            if (sender != this && !_videoViewModel.isPlaying()) {
                FullscreenVideoActivity.this._videoView.close();
                FullscreenVideoActivity.this.finish();
            }
        }
    };

    /**
     * At most one start event is tracked per resume cycle, before the first play; every play also
     * tracks a resume. Any state other than PLAYING or PAUSED throws.
     */
    private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
        @Override
        public void onDispatch(IPlayable.PlayState playState) {
            if (playState == IPlayable.PlayState.PLAYING) {
                if (_needsAnalyticsStartEvent) {
                    _needsAnalyticsStartEvent = false;
                    _tracker.trackStart(false);
                    _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
                }
                _tracker.trackVideoResume(_videoView.getProgress());
                _videoView.play();

            } else if (playState == IPlayable.PlayState.PAUSED) {
                _tracker.trackVideoPause(_videoView.getProgress());
                _videoView.pause();
            } else
                throw new IllegalArgumentException("Unexpected play state: " + playState);
        }
    };
}
