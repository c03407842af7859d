/*
 * Pairs a button event, of which CLICK is the only type, with the action it runs. The reader sets
 * the action after construction, so it is null until then.
 */
package com.calviza.filliboyakatalog.foliomodel;

import java.io.Serializable;

/**
 * Ties an event of an overlay to the action it runs.
 */
public class OnEventOverlayBinding implements Serializable
{
    private static final long serialVersionUID = 1L;

    public enum Type
    {
        CLICK
    }

    public final Type type;
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type type)
    {
        this.type = type;
    }
}
