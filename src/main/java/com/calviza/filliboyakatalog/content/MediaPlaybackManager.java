package com.calviza.filliboyakatalog.content;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

/**
 * Manages playback of media in viewport.
 */
@Singleton
public class MediaPlaybackManager
{
    /**
     * Content that has current focus in viewport.
     */
    @GuardedBy("this")
    private IPlayableContent _focusContent = null;

    @Inject
    public MediaPlaybackManager()
    {
    }

    /**
     * Sets the view at current page.
     * @param focusOverlay The view at current page
     */
    public void setFocusContent(IPlayableContent focusOverlay)
    {
        // Passing the current content again does nothing, so its playback is not interrupted.
        if (_focusContent != focusOverlay)
        {
            // The outgoing content is paused and then released before focus moves, and null simply
            // clears focus.
            if (_focusContent != null)
            {
                _focusContent.getPlayDelegate().pause();
                _focusContent.getPlayDelegate().release();
            }
            _focusContent = focusOverlay;
        }
    }

    /**
     * Resets the state of this class.
     */
    public void reset()
    {
        if (_focusContent != null)
        {
            // Calls reset rather than pause and release, and always drops focus afterwards.
            _focusContent.getPlayDelegate().reset();
            _focusContent = null;
        }
    }

    /**
     * Handles the onPause event for the activity. Pauses media playback with viewport, but does not reset state.
     */
    public void onActivityPause()
    {
        if (_focusContent != null)
        {
            // Focus is kept, so a later setFocusContent with the same content does not resume or
            // reset it.
            _focusContent.getPlayDelegate().pause();
            _focusContent.getPlayDelegate().release();
        }
    }
}
