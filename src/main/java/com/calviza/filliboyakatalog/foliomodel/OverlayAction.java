/*
 * Model of a single play, pause, reset or state-change action. The reader builds it from one
 * element whose name picks the type, and copies the target and stateId attributes as they are.
 */
package com.calviza.filliboyakatalog.foliomodel;

/**
 * An action that an overlay view carries out on itself or on another overlay of the same article
 * (the view implements IOverlayActionTarget and reads the type).
 */
public class OverlayAction extends BaseOverlayAction
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        PLAY,
        PAUSE,
        RESET,
        /**
         * Show the state named by stateId of a multi-state overlay.
         */
        GO_TO_STATE,
        NEXT_STATE,
        PREVIOUS_STATE
    }

    public Type type;
    /**
     * Id of the overlay to act on; null acts on the overlay whose binding runs the action.
     */
    public String target;
    /**
     * The state for GO_TO_STATE.
     */
    public String stateId;
}
