/*
 * A self-inflating control bar that receives a SignalFactory by dependency injection and exposes
 * two signals for its buttons. Its visibility drives a polling loop. Making it VISIBLE posts a
 * runnable that copies duration, position and play state from the attached CustomVideoView every
 * 250 ms. Any other visibility stops the loop and cancels a pending auto-hide. The video's ready
 * and finished listeners also trigger a refresh. Detaching from the window removes both runnables,
 * so nothing fires on a view that is no longer shown.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.calviza.filliboyakatalog.MainApplication;
import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.content.delegates.IPlayable;
import com.calviza.filliboyakatalog.signal.Signal;
import com.calviza.filliboyakatalog.signal.SignalFactory;

import javax.inject.Inject;

/**
 * The control bar of a video (R.layout.video_controls): a play/pause button, a seek bar and a
 * full screen button. The buttons only announce their clicks through signals; whoever owns the
 * video acts on them. The seek bar follows the video while the bar is shown and seeks it when the
 * user drags it. Once enabled, the hide timer hides the bar after a while. Call it on the UI thread.
 */
public class CustomVideoControls extends FrameLayout
{
    /**
     * Whether the video is shown full screen; the full screen button then offers to leave it.
     */
    public static enum FullscreenState
    {
        YES,
        NO
    }

    /**
     * Three seconds, counted from the latest setHideTimerEnabled(true) call.
     */
    private static final int HIDE_DELAY_MS = 3000;
    /**
     * Four refreshes per second while the bar is visible.
     */
    private static final int PROGRESS_UPDATE_INTERVAL_MS = 250;

    /**
     * Null until init injects it, so injection has to come before any signal is created.
     */
    @Inject
    SignalFactory _signalFactory;

    private SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;
    private SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;

    private ImageButton _togglePlayButton;
    private ImageButton _fullscreenButton;
    private SeekBar _seekBar;
    /**
     * Null until setCustomVideoView; every path that reads it checks for null first, so the bar
     * works without a video and simply shows nothing from it.
     */
    private CustomVideoView _videoView = null;

    private final Runnable _hideRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Goes through the overridden setVisibility, so hiding also stops the progress loop
            // and cancels the hide timer.
            setVisibility(View.INVISIBLE);
        }
    };

    private final Runnable _progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            updateFromVideo();
            // The loop reschedules itself only while visible. Together with the removal in
            // setVisibility, this ends it once the bar is hidden.
            if (getVisibility() == View.VISIBLE)
            {
                postDelayed(this, PROGRESS_UPDATE_INTERVAL_MS);
            }
        }
    };

    public CustomVideoControls(Context context)
    {
        super(context);
        init(context);
    }

    public CustomVideoControls(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CustomVideoControls(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        // Both signals are created before any click listener exists, so a click can never dispatch
        // on a null signal.
        _fullscreenClickedSignal = _signalFactory.createSignal();
        _togglePlayClickedSignal = _signalFactory.createSignal();

        // Inflating with this view as the root attaches the layout's children here; the
        // findViewById lookups below rely on these ids being in that layout.
        inflate(context, R.layout.video_controls, this);
        _togglePlayButton = (ImageButton) findViewById(R.id.buttonTogglePlay);
        _seekBar = (SeekBar) findViewById(R.id.seekBar);
        _fullscreenButton = (ImageButton) findViewById(R.id.buttonFullscreen);

        _togglePlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Asks for the state the video should go to.
                boolean playing = _videoView != null && _videoView.getState() == CustomVideoView.State.PLAYING;
                // For example, while the video is PLAYING a click asks for PAUSED; in every other
                // state, and when no video is attached, it asks for PLAYING.
                _togglePlayClickedSignal.dispatch(playing ? IPlayable.PlayState.PAUSED : IPlayable.PlayState.PLAYING);
                updateFromVideo();
            }
        });

        _fullscreenButton.setContentDescription(getResources().getString(R.string.fullscreenVideoLabel));
        _fullscreenButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The signal carries Void, so its payload is always null.
                _fullscreenClickedSignal.dispatch(null);
            }
        });

        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek the video; the setProgress calls from
                // updateFromVideo report fromUser as false, so polling never feeds back into a
                // seek.
                if (fromUser && _videoView != null)
                {
                    _videoView.seekTo(progress, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // The bar starts offering to enter full screen and showing the play icon until a video
        // says otherwise.
        setFullscreenState(FullscreenState.NO);
        updatePlayButton(false);
    }

    /**
     * The video the seek bar follows and seeks, and whose play state the toggle button shows.
     */
    public void setCustomVideoView(CustomVideoView videoView)
    {
        // There is no null check here, and each call adds another ready listener and finished
        // listener to the given video.
        _videoView = videoView;
        _videoView.addOnReadyListener(new CustomVideoView.OnReadyListener()
        {
            @Override
            public void onReady()
            {
                updateFromVideo();
            }
        });
        _videoView.addOnFinishedListener(new CustomVideoView.OnFinishedListener()
        {
            @Override
            public void onFinishedPlaying()
            {
                updateFromVideo();
            }
        });
        updateFromVideo();
    }

    public void setFullscreenState(FullscreenState state)
    {
        _fullscreenButton.setImageResource(state == FullscreenState.YES ? R.drawable.ic_video_collapse : R.drawable.ic_video_expand);
    }

    public Signal<Void> getFullscreenClickedSignal()
    {
        return _fullscreenClickedSignal;
    }

    /**
     * Dispatches the state the user asks for: PLAYING or PAUSED.
     */
    public Signal<IPlayable.PlayState> getTogglePlayClickedSignal()
    {
        return _togglePlayClickedSignal;
    }

    /**
     * @param progress The position in milliseconds
     */
    public void setSeekBarProgress(int progress)
    {
        // Uses the same milliseconds scale as the max, which updateFromVideo sets from the video's
        // duration.
        _seekBar.setProgress(progress);
    }

    /**
     * While enabled, the bar hides itself HIDE_DELAY_MS after it was enabled; disabling stops the
     * timer.
     */
    public void setHideTimerEnabled(boolean enabled)
    {
        // Removing first means enabling again restarts the three-second countdown instead of
        // queuing a second hide.
        removeCallbacks(_hideRunnable);
        if (enabled)
        {
            postDelayed(_hideRunnable, HIDE_DELAY_MS);
        }
    }

    @Override
    public void setVisibility(int visibility)
    {
        super.setVisibility(visibility);
        // Removing before posting keeps a single progress loop running, however often the
        // visibility is set.
        removeCallbacks(_progressRunnable);
        if (visibility == View.VISIBLE)
        {
            post(_progressRunnable);
        }
        else
        {
            // Once hidden, a pending auto-hide has nothing left to do.
            removeCallbacks(_hideRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        removeCallbacks(_progressRunnable);
        removeCallbacks(_hideRunnable);
        super.onDetachedFromWindow();
    }

    private void updateFromVideo()
    {
        if (_videoView == null)
        {
            return;
        }
        int duration = _videoView.getDuration();
        // The max changes only for a known, new length. For example, before preparation the
        // duration is 0 and the old max is kept; a 90000 ms video sets the max to 90000 once.
        if (duration > 0 && _seekBar.getMax() != duration)
        {
            _seekBar.setMax(duration);
        }
        _seekBar.setProgress(_videoView.getProgress());
        updatePlayButton(_videoView.getState() == CustomVideoView.State.PLAYING);
    }

    private void updatePlayButton(boolean playing)
    {
        _togglePlayButton.setImageResource(playing ? R.drawable.ic_video_pause : R.drawable.ic_video_play);
        _togglePlayButton.setContentDescription(getResources().getString(playing ? R.string.pause : R.string.play));
    }
}
