/*
 * Model that the reader fills from a multiState element: the states in document order, each with
 * the overlays read from its state element, and the auto-start settings, whose defaults of false
 * and 0 stay when the attributes are absent.
 */
package com.calviza.filliboyakatalog.foliomodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An overlay that shows one of several states at a time, like a slideshow; each state holds the
 * overlays shown while it is current. It can start playing through its states on its own after a
 * delay.
 */
public class MultiStateOverlay extends Overlay
{
    private static final long serialVersionUID = 1L;

    /**
     * One state: its id, by which actions may name it, and its overlays.
     */
    public static class State implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Null when the state element has no id attribute, because the reader passes the attribute
         * as it is.
         */
        public final String id;
        public List<Overlay> overlays = new ArrayList<Overlay>();

        public State(String id)
        {
            this.id = id;
        }
    }

    public List<State> states = new ArrayList<State>();
    public boolean autoStart;
    /**
     * Milliseconds the overlay must be in view before it starts on its own.
     */
    public int autoStartDelay;

    public MultiStateOverlay(String id)
    {
        super(id);
    }
}
