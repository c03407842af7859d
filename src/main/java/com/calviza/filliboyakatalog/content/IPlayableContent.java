package com.calviza.filliboyakatalog.content;

import com.calviza.filliboyakatalog.content.delegates.IPlayable;

/**
 * Interface for the content which contains playable media.
 */
public interface IPlayableContent {
    /**
     * Returns the play delegate for view.
     * @return The play delegate
     */
    IPlayable getPlayDelegate();
}
