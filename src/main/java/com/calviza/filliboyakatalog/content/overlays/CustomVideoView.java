/*
 * Wraps a MediaPlayer behind a State field and mirrors the playback position in _position, so the
 * position survives unprepare and is restored in onPrepared. The surface holder arrives through
 * SurfaceHolder.Callback independently of the player; whichever of the two comes second connects
 * them. Player callbacks compare their MediaPlayer against _player, so events from a released
 * player are ignored. Listener lists are copy-on-write, so a listener can add or remove listeners
 * while a dispatch is iterating.
 */
package com.calviza.filliboyakatalog.content.overlays;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.calviza.filliboyakatalog.R;
import com.calviza.filliboyakatalog.debug.log.DpsLog;
import com.calviza.filliboyakatalog.debug.log.DpsLogCategory;
import com.calviza.filliboyakatalog.foliomodel.Dimension;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays one video on a surface (R.layout.video_player, R.id.surfaceView) through a MediaPlayer.
 * prepare() loads the video and tells the ready listeners once it can play; unprepare() releases
 * the player, keeping the position; close() also drops the listeners. Call it on the UI thread.
 */
public class CustomVideoView extends FrameLayout implements SurfaceHolder.Callback
{
    /**
     * Called from onPrepared after the state becomes READY, the duration is stored and any saved
     * position has been sought.
     */
    public static interface OnReadyListener
    {
        void onReady();
    }

    /**
     * Called when playback reaches the end, but not for a player that has already reported an
     * error.
     */
    public static interface OnFinishedListener
    {
        void onFinishedPlaying();
    }

    /**
     * Also called when opening fails, with MEDIA_ERROR_UNKNOWN and either MEDIA_ERROR_IO or 0 as
     * extra.
     */
    public static interface OnErrorListener
    {
        void onError(MediaPlayer player, int what, int extra);
    }

    public static enum State
    {
        /**
         * No player: not prepared yet, unprepared or closed.
         */
        IDLE,
        /**
         * A player exists, but prepareAsync has not finished yet.
         */
        PREPARING,
        /**
         * Prepared and not playing.
         */
        READY,
        PLAYING,
        PAUSED,
        /**
         * The position is held at the duration until play rewinds or a seek moves it.
         */
        FINISHED,
        /**
         * The failed player stays in _player, so prepare does nothing until unprepare or close
         * releases it.
         */
        ERROR
    }

    private final List<OnReadyListener> _readyListeners = new CopyOnWriteArrayList<OnReadyListener>();
    private final List<OnFinishedListener> _finishedListeners = new CopyOnWriteArrayList<OnFinishedListener>();
    private final List<OnErrorListener> _errorListeners = new CopyOnWriteArrayList<OnErrorListener>();

    private SurfaceView _surfaceView;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed.
     */
    private SurfaceHolder _surfaceHolder = null;
    /**
     * Set from prepare until unprepare; callbacks compare against it to tell the current player
     * from a released one.
     */
    private MediaPlayer _player = null;
    private Uri _dataUri = null;
    private State _state = State.IDLE;

    /**
     * The position in milliseconds, kept while no player is prepared.
     */
    private int _position = 0;
    /**
     * Set in onPrepared and reset to 0 only when the URI changes, so it survives unprepare.
     */
    private int _duration = 0;

    public CustomVideoView(Context context)
    {
        super(context);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        inflate(context, R.layout.video_player, this);
        _surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        _surfaceView.getHolder().addCallback(this);
        // Tells clicks on the surface to this view's click listener.
        setClickable(true);
    }

    public void setDataUri(Uri uri)
    {
        // A null-aware inequality check. Setting the same URI again, or null when the URI is
        // already null, changes nothing and keeps the saved position.
        if (uri == null ? _dataUri != null : !uri.equals(_dataUri))
        {
            // The old player is released first; unprepare saves its position, which the next line
            // then discards because a new video starts at 0.
            unprepare();
            _dataUri = uri;
            _position = 0;
            _duration = 0;
        }
    }

    public void addOnReadyListener(OnReadyListener listener)
    {
        _readyListeners.add(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener)
    {
        _finishedListeners.add(listener);
    }

    public void addOnErrorListener(OnErrorListener listener)
    {
        _errorListeners.add(listener);
    }

    public State getState()
    {
        return _state;
    }

    /**
     * @return true once the player can play, seek and report its duration
     */
    public boolean isPrepared()
    {
        return _state == State.READY || _state == State.PLAYING || _state == State.PAUSED || _state == State.FINISHED;
    }

    /**
     * Loads the video; the ready listeners are told when it can play. Does nothing while a player
     * is already preparing or prepared.
     */
    public void prepare()
    {
        // Any existing player blocks this, including one that is preparing or one that failed with
        // an error.
        if (_player != null || _dataUri == null)
        {
            return;
        }

        final MediaPlayer player = new MediaPlayer();
        _player = player;
        _state = State.PREPARING;

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // Ignores the callback if the player was released, or replaced, before preparation
                // finished.
                if (mp != _player)
                {
                    return;
                }
                _state = State.READY;
                _duration = mp.getDuration();
                // A saved position of 0 needs no seek; for example, a video unprepared at 42000 ms
                // resumes there.
                if (_position > 0)
                {
                    mp.seekTo(_position);
                }
                for (OnReadyListener listener : _readyListeners)
                {
                    listener.onReady();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Completion that follows an error is ignored, so the state stays ERROR.
                if (mp != _player || _state == State.ERROR)
                {
                    return;
                }
                _state = State.FINISHED;
                setKeepScreenOn(false);
                // getProgress does not query the player while FINISHED, so the reported position
                // stays at the end.
                _position = _duration;
                for (OnFinishedListener listener : _finishedListeners)
                {
                    listener.onFinishedPlaying();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                if (mp == _player)
                {
                    notifyError(mp, what, extra);
                }
                // Returning true marks the error as handled, which keeps MediaPlayer from also
                // calling the completion listener.
                return true;
            }
        });

        try
        {
            player.setDataSource(getContext(), _dataUri);
            // If no surface exists yet, surfaceCreated attaches it later.
            if (_surfaceHolder != null)
            {
                player.setDisplay(_surfaceHolder);
            }
            player.prepareAsync();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Could not open video %s", _dataUri);
            notifyError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
        catch (RuntimeException e)
        {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Could not open video %s", _dataUri);
            notifyError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Releases the player and its resources, keeping the position for the next prepare.
     */
    public void unprepare()
    {
        if (_player != null)
        {
            // The position must be read while the player still exists, because getProgress asks
            // the player.
            _position = getProgress();
            MediaPlayer player = _player;
            // The field is cleared before release, so any late callback from this player fails the
            // identity check.
            _player = null;
            player.release();
        }
        _state = State.IDLE;
        setKeepScreenOn(false);
    }

    /**
     * Releases the player and forgets the listeners.
     */
    public void close()
    {
        unprepare();
        _readyListeners.clear();
        _finishedListeners.clear();
        _errorListeners.clear();
    }

    public void play()
    {
        if (_player != null && isPrepared() && _state != State.PLAYING)
        {
            // For example, a video that finished at 60000 ms rewinds to 0 and plays from the
            // start.
            if (_state == State.FINISHED)
            {
                _player.seekTo(0);
                _position = 0;
            }
            _player.start();
            _state = State.PLAYING;
            setKeepScreenOn(true);
        }
    }

    public void pause()
    {
        if (_player != null && _state == State.PLAYING)
        {
            _player.pause();
            // Saved now so that getProgress and a later prepare see the paused position.
            _position = _player.getCurrentPosition();
            _state = State.PAUSED;
            setKeepScreenOn(false);
        }
    }

    /**
     * Moves to a position; kept for the next prepare when no player is prepared.
     *
     * @param milliseconds The position
     * @param exact true seeks to exactly that frame, false to the nearest key frame
     */
    public void seekTo(int milliseconds, boolean exact)
    {
        // Negative input is clamped; for example, -500 becomes 0. The position is stored even
        // without a player, so the next onPrepared applies it.
        _position = Math.max(0, milliseconds);
        if (_player != null && isPrepared())
        {
            if (exact)
            {
                _player.seekTo(_position, MediaPlayer.SEEK_CLOSEST);
            }
            else
            {
                _player.seekTo(_position);
            }
            if (_state == State.FINISHED)
            {
                // Leaving FINISHED means play will not rewind to 0, and getProgress reads the
                // player again.
                _state = State.PAUSED;
            }
        }
    }

    /**
     * @return The position in milliseconds
     */
    public int getProgress()
    {
        // Returns the saved value unless the player is prepared and not finished, in which case
        // the live position is read first and saved.
        if (_player != null && isPrepared() && _state != State.FINISHED)
        {
            _position = _player.getCurrentPosition();
        }
        return _position;
    }

    /**
     * @return The length in milliseconds; 0 until prepared
     */
    public int getDuration()
    {
        return _duration;
    }

    /**
     * @return The video's own size in pixels; 0 by 0 until prepared
     */
    public Dimension getNativeVideoSize()
    {
        if (_player != null && isPrepared())
        {
            return new Dimension(_player.getVideoWidth(), _player.getVideoHeight());
        }
        return new Dimension(0, 0);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // The surface may arrive before or after prepare; prepare uses the stored holder if it is
        // already here.
        _surfaceHolder = holder;
        if (_player != null)
        {
            _player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        _surfaceHolder = null;
        if (_player != null)
        {
            // Detaches the player from the destroyed surface; the player itself keeps its state.
            _player.setDisplay(null);
        }
    }

    private void notifyError(MediaPlayer player, int what, int extra)
    {
        DpsLog.e(DpsLogCategory.VIDEO, "Video error (what=%d, extra=%d) for %s", what, extra, _dataUri);
        // The player is not released here; it stays in _player with state ERROR until unprepare.
        _state = State.ERROR;
        setKeepScreenOn(false);
        for (OnErrorListener listener : _errorListeners)
        {
            listener.onError(player, what, extra);
        }
    }
}
