/*
 * Contract for content that can be played, paused and reset, with a listener told of each new
 * PlayState; in ContentPlayDelegate the boolean results report whether the state changed.
 */
package com.calviza.filliboyakatalog.content.delegates;

public interface IPlayable
{
    public static interface OnPlayStateChangedListener
    {
        public void onPlayStateChange(PlayState playState);
    }

    public static enum PlayState
    {
        RESET,
        PLAYING,
        PAUSED
    }

    public boolean play();

    public boolean pause();

    public void release();

    public boolean reset();

    public PlayState getPlayState();

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
}
