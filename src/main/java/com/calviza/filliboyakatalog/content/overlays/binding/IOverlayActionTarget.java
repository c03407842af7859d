/*
 * Declares how a bound overlay action reaches its target view and how the target reports back. The
 * caller hands over an ExecutionDelegate, and the target calls done or cancel once, so whatever
 * waits on the action can continue. The video overlay, for example, posts the action to the UI
 * thread and calls done after running it.
 */
package com.calviza.filliboyakatalog.content.overlays.binding;

import com.calviza.filliboyakatalog.foliomodel.OnEventOverlayBinding;
import com.calviza.filliboyakatalog.foliomodel.OverlayAction;

/**
 * An overlay view that bound actions can be aimed at. OverlayActionTasks resolves an action's
 * target to the view that implements this and hands it the action.
 */
public interface IOverlayActionTarget
{
    /**
     * Told by the target when an action it was given has finished (done) or will never finish
     * (cancel). Exactly one of the two should be called for each executed action.
     */
    public static interface ExecutionDelegate
    {
        void done();

        void cancel();
    }

    /**
     * Runs the action on this view. May be called off the UI thread; the view posts any view work
     * to the UI thread itself. The delegate is told when the action has completed.
     *
     * @param action The action to run
     * @param delegate Told when the action is done or canceled
     * @param event The event whose binding started the action
     */
    void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type event);
}
