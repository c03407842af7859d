/*
 * Settings of a frame-sequence overlay: the frames for each orientation, how automatic playback
 * starts, runs and stops, and which gestures may drive it.
 */
package com.calviza.filliboyakatalog.foliomodel;

import java.util.List;

/**
 * A sequence of images of the same size played as frames, one list per orientation. It can start
 * on its own after a delay, be tapped to play or pause, swiped to scrub, and loop.
 */
public class ImageSequenceOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    public List<Asset> portraitAssets;
    public List<Asset> landscapeAssets;
    public boolean autoStart;
    /**
     * Milliseconds the overlay must be in view before it starts on its own.
     */
    public int autoStartDelay;
    /**
     * A float, so a fractional rate such as 0.5 plays one frame every two seconds.
     */
    public float framesPerSecond;
    /**
     * How many times the sequence plays; a negative count plays it without end.
     */
    public int loopCount;
    /**
     * Play the frames from last to first.
     */
    public boolean reverseImageOrder;
    /**
     * Playback ends on the last frame rather than on the one it started from.
     */
    public boolean autoPlayStopAtLast;
    public boolean tapEnabled;
    public boolean swipeEnabled;
    /**
     * Scrubbing past either end wraps around to the other end.
     */
    public boolean circularViewEnabled;

    public ImageSequenceOverlay(String id)
    {
        super(id);
    }
}
