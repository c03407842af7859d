/*
 * Keeps a three-state play status and reports each actual transition to a single optional
 * listener.
 */
package com.calviza.filliboyakatalog.content.delegates;

public class ContentPlayDelegate implements IPlayable
{
	private PlayState _state = PlayState.RESET;
	private OnPlayStateChangedListener _listener;

	@Override
	public boolean play()
	{
		// Any state but PLAYING may start, so play returns false and fires nothing when already
		// playing.
		if (_state != PlayState.PLAYING)
		{
			_state = PlayState.PLAYING;
			if (_listener != null)
			{
				_listener.onPlayStateChange(PlayState.PLAYING);
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean pause()
	{
		// Only PLAYING can pause; pausing from RESET or PAUSED returns false.
		if (_state == PlayState.PLAYING)
		{
			_state = PlayState.PAUSED;
			if (_listener != null)
			{
				_listener.onPlayStateChange(PlayState.PAUSED);
			}
			return true;
		}
		return false;
	}

	@Override
	public void release()
	{
		if (_state == PlayState.PLAYING)
		{

		}
	}

	@Override
	public boolean reset()
	{
		// Reset works from PLAYING or PAUSED, so a paused item can go straight back to RESET.
		if (_state != PlayState.RESET)
		{
			_state = PlayState.RESET;
			if (_listener != null)
			{
				_listener.onPlayStateChange(PlayState.RESET);
			}
			return true;
		}
		return false;
	}

	@Override
	public PlayState getPlayState()
	{
		return _state;
	}

	@Override
	public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener)
	{
		_listener = listener;
	}
}
